// Stand-in for Minecraft's KeyboardHandler: the key entry point the bridge's mixin hooks.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    /** Vanilla key handling is not modelled; the bridge's mixin adds Right Shift at HEAD. */
    public void keyPress(long handle, int action, KeyEvent event) {}
}
