/*
 * Intercepts each raw key event before vanilla handles it and claims Right Shift on the main game
 * window to toggle the Astra overlay.
 */
package io.ralnerex.bridge.mixin;

import io.ralnerex.bridge.AstraOverlay;
import io.ralnerex.bridge.AstraScreen;
import io.ralnerex.bridge.BridgePlatform;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyboardHandler.class, remap = false)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "keyPress(JILnet/minecraft/client/input/KeyEvent;)V",
        at = @At("HEAD"), cancellable = true, remap = false)
    private void astra$menuKey(long handle, int action, KeyEvent event,
                               CallbackInfo callback) {
        final Minecraft minecraft = Minecraft.getInstance();
        // 344 is GLFW_KEY_RIGHT_SHIFT
        if (handle != minecraft.getWindow().handle()
            || event.key() != 344) return;
        // 1 is GLFW_PRESS
        if (action == 1) {
            // Closes the overlay when it is already showing; otherwise opens a new AstraScreen
            // built around the current screen.
            final Screen current = BridgePlatform.screen(minecraft);
            // Right Shift toggles the Astra overlay.
            if (current instanceof AstraOverlay) AstraScreen.closeOverlay(minecraft, current);
            else AstraScreen.open(minecraft, new AstraScreen(current));
        }
        // Cancelling on release and repeat as well as on press keeps vanilla from ever seeing
        // Right Shift; other keys and other windows returned earlier.
        callback.cancel();
    }
}
