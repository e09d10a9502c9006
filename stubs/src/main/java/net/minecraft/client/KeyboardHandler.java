// Stand-in for Minecraft's KeyboardHandler: the key entry point the bridge's mixin hooks.
package net.minecraft.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    /** Of vanilla key handling only Escape is modelled: it closes the open screen, or pauses a joined world. */
    public void keyPress(long handle, int action, KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // 256 is GLFW_KEY_ESCAPE, 1 is GLFW_PRESS
        if (handle != minecraft.getWindow().handle() || event.key() != 256 || action != 1) return;
        if (minecraft.gui.screen() != null) minecraft.gui.screen().onClose();
        else if (minecraft.player != null) minecraft.gui.setScreen(new PauseScreen());
    }
}
