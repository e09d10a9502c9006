package io.ralnerex.bridge;

import java.util.List;
import java.util.Properties;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Turns the launcher's client modules on or off for this instance. The launcher installs or removes
 * them when the instance next starts, so a change shows no effect in the running game.
 */
public final class LauncherModsScreen extends AstraPanel {
    private List<String> modules = List.of();

    public LauncherModsScreen(Screen parent) { super(Component.literal("Client modules"), parent); }
    @Override protected void init() {
        // Every key besides schema and spectator_boost is a preset id written by the launcher.
        Properties settings = FeatureSettings.load();
        modules = settings.stringPropertyNames().stream().filter(key -> !key.equals("schema") && !key.equals("spectator_boost")).sorted().toList();
        int width = panelWidth(), x = panelX(), height = panelHeight(), y = panelY();
        int row = y + 82, start = pageStart(modules.size());
        for (int i = start; i < Math.min(modules.size(), start + rows()); i++, row += 30) {
            String id = modules.get(i);
            boolean enabled = Boolean.parseBoolean(settings.getProperty(id));
            addRenderableWidget(AstraButton.create(Component.literal(id + (enabled ? "   [ON]" : "   [OFF]")), button -> { FeatureSettings.set(id, !enabled); rebuildWidgets(); }).bounds(x + 20, row, width - 40, 24).build());
        }
        addPaging(modules.size());
        addRenderableWidget(AstraButton.create(Component.literal("Back to Astra"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawPanel(graphics);
        int x = panelX(), y = panelY();
        graphics.text(font, "CLIENT MODULES", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Changes apply the next time this instance starts", x + 20, y + 38, GREEN, false);
        graphics.text(font, modules.isEmpty() ? "The launcher has set no client modules for this instance yet." : "Choose a module to turn it on or off.", x + 20, y + 58, MUTED, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
