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
public final class LauncherModsScreen extends Screen implements AstraOverlay {
    private static final int BACKGROUND = 0xB80B0D0F, SURFACE = 0xFA181B1E, BORDER = 0xFF31373C, GREEN = 0xFF4C8B3C, TEXT = 0xFFE2E5E8, MUTED = 0xFF9DA3A8;
    private final Screen parent;
    private List<String> modules = List.of();
    private int page;

    public LauncherModsScreen(Screen parent) { super(Component.literal("Client modules")); this.parent = parent; }
    @Override protected void init() {
        // Every key besides schema and spectator_boost is a preset id written by the launcher.
        Properties settings = FeatureSettings.load();
        modules = settings.stringPropertyNames().stream().filter(key -> !key.equals("schema") && !key.equals("spectator_boost")).sorted().toList();
        // Same panel and row layout as AccountScreen.
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        int row = y + 82, visible = Math.max(1, (height - 164) / 30);
        page = Math.min(page, Math.max(0, (modules.size() - 1) / visible));
        int start = page * visible;
        for (int i = start; i < Math.min(modules.size(), start + visible); i++, row += 30) {
            String id = modules.get(i);
            boolean enabled = Boolean.parseBoolean(settings.getProperty(id));
            addRenderableWidget(AstraButton.create(Component.literal(id + (enabled ? "   [ON]" : "   [OFF]")), button -> { FeatureSettings.set(id, !enabled); rebuildWidgets(); }).bounds(x + 20, row, width - 40, 24).build());
        }
        if (modules.size() > visible) {
            AstraButton previous = AstraButton.create(Component.literal("Previous"), button -> { page--; rebuildWidgets(); }).bounds(x + 20, y + height - 62, 100, 22).build();
            previous.active = page > 0; addRenderableWidget(previous);
            AstraButton next = AstraButton.create(Component.literal("Next"), button -> { page++; rebuildWidgets(); }).bounds(x + width - 120, y + height - 62, 100, 22).build();
            next.active = start + visible < modules.size(); addRenderableWidget(next);
        }
        addRenderableWidget(AstraButton.create(Component.literal("Back to Astra"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, BACKGROUND);
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        graphics.fill(x, y, x + width, y + height, SURFACE); graphics.fill(x, y, x + 3, y + height, GREEN); graphics.fill(x, y, x + width, y + 1, BORDER); graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.text(font, "CLIENT MODULES", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Changes apply the next time this instance starts", x + 20, y + 38, GREEN, false);
        graphics.text(font, modules.isEmpty() ? "The launcher has set no client modules for this instance yet." : "Choose a module to turn it on or off.", x + 20, y + 58, MUTED, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    @Override public void onClose() { AstraScreen.open(minecraft, parent); }
    @Override public Screen astraParent() { return parent; }
}
