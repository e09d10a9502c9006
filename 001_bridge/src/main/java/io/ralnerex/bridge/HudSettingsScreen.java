/*
 * Shows a single toggle for the spectator_boost feature setting on the shared Astra panel, plus a
 * button back to the Astra screen. init reads the stored value and labels the toggle from it; a
 * click writes the inverse and rebuilds, so init runs again and the label follows the stored
 * value. extractRenderState paints the panel and header text before the widgets.
 */
package io.ralnerex.bridge;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Movement settings of the running game; a toggle takes effect on the next tick.
 */
public final class HudSettingsScreen extends AstraPanel {

    public HudSettingsScreen(Screen parent) { super(Component.literal("HUD & movement"), parent); }
    @Override protected void init() {
        // MinecraftMixin reads spectator_boost every tick.
        int width = panelWidth(), x = panelX(), height = panelHeight(), y = panelY();
        // A missing key counts as on, so a fresh instance shows [ON].
        boolean boost = FeatureSettings.enabled("spectator_boost", true);
        addRenderableWidget(AstraButton.create(Component.literal("Spectator boost" + (boost ? "   [ON]" : "   [OFF]")), button -> { FeatureSettings.set("spectator_boost", !boost); rebuildWidgets(); }).bounds(x + 20, y + 82, width - 40, 24).build());
        addRenderableWidget(AstraButton.create(Component.literal("Back to Astra"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawPanel(graphics);
        int x = panelX(), y = panelY();
        graphics.text(font, "HUD & MOVEMENT", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Changes apply at once", x + 20, y + 38, GREEN, false);
        graphics.text(font, "Spectator boost: holding sprint while spectating flies faster.", x + 20, y + 58, MUTED, false);
        // Widgets are drawn last so the buttons sit over the panel fill.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
