/*
 * Adds one Astra settings button below the vanilla pause menu, after the vanilla init has placed
 * its own widgets.
 */
package io.ralnerex.bridge.mixin;

import io.ralnerex.bridge.AstraButton;
import io.ralnerex.bridge.AstraScreen;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PauseScreen.class, remap = false)
public abstract class PauseScreenMixin extends Screen {
    /**
     * Screen has no no-arg constructor, so extending it to reach width, height, minecraft and
     * addRenderableWidget needs this one.
     */
    protected PauseScreenMixin(Component title) {
        super(title);
    }

    /**
     * Appends the Astra entry point without replacing the pause menu.
     */
    @Inject(method = "init", at = @At("TAIL"), remap = false)
    private void astra$pauseSettings(CallbackInfo callback) {
        // The width is at most 204 and at least 24 pixels under the screen width; a 320×240 screen
        // gives x 58 and y 212.
        final int width = Math.min(204, this.width - 24);
        this.addRenderableWidget(AstraButton.create(
                Component.literal("Astra settings  ·  Right Shift"),
                button -> AstraScreen.open(minecraft, new AstraScreen(this)))
            .bounds((this.width - width) / 2, Math.max(4, this.height - 28), width, 22)
            .build());
    }
}
