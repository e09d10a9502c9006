// Stand-in for Minecraft's KeyEvent: the GLFW key code of a key action.
package net.minecraft.client.input;

public record KeyEvent(int key) {}
