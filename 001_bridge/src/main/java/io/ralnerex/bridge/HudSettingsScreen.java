package io.ralnerex.bridge;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Movement settings of the running game; a toggle takes effect on the next tick.
 */
public final class HudSettingsScreen extends Screen implements AstraOverlay {
    private static final int BACKGROUND = 0xB80B0D0F, SURFACE = 0xFA181B1E, BORDER = 0xFF31373C, GREEN = 0xFF4C8B3C, TEXT = 0xFFE2E5E8, MUTED = 0xFF9DA3A8;
    private final Screen parent;

    public HudSettingsScreen(Screen parent) { super(Component.literal("HUD & movement")); this.parent = parent; }
    @Override protected void init() {
        // Same panel as AccountScreen. MinecraftMixin reads spectator_boost every tick.
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        boolean boost = FeatureSettings.enabled("spectator_boost", true);
        addRenderableWidget(AstraButton.create(Component.literal("Spectator boost" + (boost ? "   [ON]" : "   [OFF]")), button -> { FeatureSettings.set("spectator_boost", !boost); rebuildWidgets(); }).bounds(x + 20, y + 82, width - 40, 24).build());
        addRenderableWidget(AstraButton.create(Component.literal("Back to Astra"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, BACKGROUND);
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        graphics.fill(x, y, x + width, y + height, SURFACE); graphics.fill(x, y, x + 3, y + height, GREEN); graphics.fill(x, y, x + width, y + 1, BORDER); graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.text(font, "HUD & MOVEMENT", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Changes apply at once", x + 20, y + 38, GREEN, false);
        graphics.text(font, "Spectator boost: holding sprint while spectating flies faster.", x + 20, y + 58, MUTED, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    @Override public void onClose() { AstraScreen.open(minecraft, parent); }
    @Override public Screen astraParent() { return parent; }
}
