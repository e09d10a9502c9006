/*
 * Replaces the vanilla title screen with a centred column of buttons over a tinted background
 * image and a framed panel. init is cancelled at its start and builds the buttons itself.
 * extractRenderState draws the background, panel, header, widgets and footer text, then cancels.
 * Both methods compute top with the same formula, so changing it or the row offsets in one needs
 * the matching change in the other.
 */
package io.ralnerex.bridge.mixin;

import io.ralnerex.bridge.AstraButton;
import io.ralnerex.bridge.AstraScreen;
import io.ralnerex.bridge.BridgePlatform;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TitleScreen.class, remap = false)
public abstract class TitleScreenMixin extends Screen {
    protected TitleScreenMixin(final Component title) {
        super(title);
    }

    /**
     * Replaces the vanilla title menu with a custom layout that also offers
     * the Astra settings panel.
     */
    @Inject(method = "init", at = @At("HEAD"), cancellable = true, remap = false)
    private void astra$mainMenu(final CallbackInfo callback) {
        // A 320-wide screen gives width min(230, 280) = 230 and left 45.
        final int width = Math.min(230, this.width - 40);
        final int left = (this.width - width) / 2;
        // With height 240, top is max(65, 86) = 86; the floor keeps room above for the header.
        final int top = Math.max(65, this.height / 2 - 34);
        this.addRenderableWidget(AstraButton
            .create(Component.translatable("menu.singleplayer"),
                button -> BridgePlatform.open(minecraft,
                    new SelectWorldScreen(this)))
            .bounds(left, top, width, 24).build());
        final var multiplayer = AstraButton
            .create(Component.translatable("menu.multiplayer"),
                button -> BridgePlatform.open(minecraft,
                    new JoinMultiplayerScreen(this)))
            .bounds(left, top + 29, width, 24).build();
        // The multiplayer button stays visible but inactive when the game disallows multiplayer.
        multiplayer.active = minecraft.allowsMultiplayer();
        this.addRenderableWidget(multiplayer);
        this.addRenderableWidget(AstraButton
            .create(Component.literal("Astra settings"),
                button -> AstraScreen.open(minecraft, new AstraScreen(this)))
            .bounds(left, top + 58, width, 24).build());
        // The bottom row splits the width into halves with a 6-pixel gap, so 230 gives two
        // 112-wide buttons at left and at left + 118.
        this.addRenderableWidget(AstraButton
            .create(Component.translatable("menu.options"),
                button -> BridgePlatform.open(minecraft, new OptionsScreen(this,
                    minecraft.options, false)))
            .bounds(left, top + 87, (width - 6) / 2, 22).build());
        this.addRenderableWidget(AstraButton.create(Component.translatable("menu.quit"),
                button -> minecraft.stop())
            .bounds(left + (width + 6) / 2, top + 87, (width - 6) / 2, 22).build());
        System.out.println("[Astra Bridge] Custom menu ready; Right Shift opens Astra settings.");
        // Cancelling means the vanilla title-screen init never runs.
        callback.cancel();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true,
        remap = false)
    private void astra$drawMenu(final GuiGraphicsExtractor graphics,
                                 final int mouseX, final int mouseY,
                                 final float partialTick, final CallbackInfo callback) {
        // Scales the texture's full source region over the whole screen, and the next fill tints
        // it.
        graphics.blit(RenderPipelines.GUI_TEXTURED,
            Identifier.fromNamespaceAndPath("astra_bridge", "textures/gui/world.png"), 0, 0,
            0.0F, 0.0F, this.width, this.height, 1672, 941, 1672, 941);
        graphics.fill(0, 0, this.width, this.height, 0x7D080D0A);
        final int left = this.width / 2;
        final int top = Math.max(65, this.height / 2 - 34);
        final int panelWidth = 266;
        // The panel spans top - 50 to top + 122, enclosing the header and the last button row,
        // which ends at top + 109. The second fill is a 2-pixel strip along its upper edge.
        graphics.fill(left - panelWidth / 2, top - 50, left + panelWidth / 2,
            top + 122, 0xEC0F1511);
        graphics.fill(left - panelWidth / 2, top - 50, left + panelWidth / 2,
            top - 48, 0xFF72A858);
        graphics.centeredText(font, "ASTRA CLIENT", left, top - 34, 0xFFECF0E9);
        graphics.centeredText(font, "MINECRAFT, YOUR WAY", left, top - 18,
            0xFF91B47E);
        // This is called after the panel so the buttons draw on top of it. Because this mixin
        // extends Screen, it runs Screen's drawing rather than TitleScreen's, so the vanilla title
        // graphics are left out.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, "Astra Client 0.8.6", 12, this.height - 13,
            0xFFC7D2C8, false);
        graphics.text(font, "Right Shift  ·  Astra settings",
            Math.max(12, this.width - 181), this.height - 13, 0xFFC7D2C8,
            false);
        callback.cancel();
    }
}
