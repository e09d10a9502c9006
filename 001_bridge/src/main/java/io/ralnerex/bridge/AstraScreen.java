/*
 * Main Astra menu. It reads instance details once from a JSON file in the game directory, draws
 * them on a centred panel, and offers buttons that open the client modules, HUD, vanilla options
 * and account screens, each with this screen as parent. closeOverlay climbs through parents that
 * implement AstraOverlay and reopens the first screen that does not. Every screen switch goes
 * through open, which hands off to BridgePlatform.
 */
package io.ralnerex.bridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public final class AstraScreen extends Screen implements AstraOverlay {
    private static final int BACKGROUND = 0xB80B0D0F;
    private static final int SURFACE = 0xFA181B1E;
    private static final int BORDER = 0xFF31373C;
    private static final int GREEN = 0xFF4C8B3C;
    private static final int TEXT = 0xFFE2E5E8;
    private static final int MUTED = 0xFF9DA3A8;

    private final Screen parent;
    private final Metadata metadata;

    private record Metadata(String instanceName, String minecraftVersion, String loader, String username) {
        /**
         * Any read failure, such as a missing file, gives all four defaults; a key missing from
         * readable JSON falls back only for that field.
         */
        static Metadata load() {
            Path file = FabricLoader.getInstance().getGameDir().resolve(".astra-client.json");
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                return new Metadata(
                        value(json, "instanceName", "Astra instance"),
                        value(json, "minecraftVersion", "Minecraft"),
                        title(value(json, "loader", "Fabric")),
                        value(json, "username", "Minecraft account")
                );
            } catch (Exception ignored) {
                return new Metadata("Astra instance", "Minecraft", "Fabric", "Minecraft account");
            }
        }

        private static String value(String json, String name, String fallback) {
            // Finds the first "name": "text" pair anywhere in the text and captures up to the next
            // double quote. Pattern.quote makes the key match literally, and a key whose value is
            // not a string does not match, so the fallback is used.
            Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(name) + "\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(json);
            return matcher.find() ? matcher.group(1) : fallback;
        }

        private static String title(String value) {
            // Upper-cases only the first character, so "fabric" becomes "Fabric"; blank input
            // gives "Fabric".
            return value == null || value.isBlank() ? "Fabric" : Character.toUpperCase(value.charAt(0)) + value.substring(1);
        }
    }

    public AstraScreen(Screen parent) {
        super(Component.literal("Astra Client"));
        this.parent = parent;
        this.metadata = Metadata.load();
    }

    @Override
    protected void init() {
        // The panel is centred and at most 620x330, with at least 12 px of margin on each side.
        int width = Math.min(620, this.width - 24), height = Math.min(330, this.height - 24);
        int x = (this.width - width) / 2, y = (this.height - height) / 2;
        // Two columns with an 8 px gap: a width of 620 gives half 286, with the left column at
        // x+20 and the right one at x+314, ending at x+600.
        int half = (width - 48) / 2, left = x + 20, right = left + half + 8;
        // The button block starts 124 px above the panel bottom but never less than 90 px below
        // its top. A 330 px panel puts the rows at y+206, y+238 and y+270.
        int bottom = y + Math.max(90, height - 124);
        addButton("Client modules", left, bottom, half, () -> open(minecraft, new LauncherModsScreen(this)));
        addButton("HUD & movement", right, bottom, half, () -> open(minecraft, new HudSettingsScreen(this)));
        addButton("Minecraft settings", left, bottom + 32, half, () -> open(minecraft, new OptionsScreen(this, minecraft.options, false)));
        addButton("Accounts", right, bottom + 32, half, () -> open(minecraft, new AccountScreen(this)));
        addButton("Back to game", left, bottom + 64, width - 40, this::onClose);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Recomputed to match init, since the layout is not stored between calls.
        int width = Math.min(620, this.width - 24), height = Math.min(330, this.height - 24);
        int x = (this.width - width) / 2, y = (this.height - height) / 2;
        graphics.fill(0, 0, this.width, this.height, 0x9C080D0A);
        graphics.fill(x, y, x + width, y + height, 0xFA111814);
        graphics.fill(x, y, x + width, y + 2, 0xFF72A858);
        graphics.text(font, "ASTRA CLIENT", x + 20, y + 18, 0xFFE9EFE5, false);
        graphics.text(font, "RIGHT SHIFT  ·  SETTINGS", x + 20, y + 36, 0xFF94B881, false);
        String context = metadata.instanceName + "  ·  " + metadata.minecraftVersion + "  ·  " + metadata.loader;
        // Trimmed to the panel's inner width so a long instance name cannot overflow the panel.
        graphics.text(font, font.plainSubstrByWidth(context, width - 40), x + 20, y + 59, 0xFFA9B5AD, false);
        graphics.text(font, metadata.username, x + 20, y + 73, 0xFFE9EFE5, false);
        // The tagline is drawn only on panels 290 px or taller, where it clears the button block.
        if (height >= 290) graphics.text(font, "Make Minecraft feel like yours.", x + 20, y + 114, 0xFFA9B5AD, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void addButton(String label, int x, int y, int width, Runnable action) {
        addRenderableWidget(AstraButton.create(Component.literal(label), button -> action.run()).bounds(x, y, width, 24).build());
    }

    @Override public void onClose() { open(minecraft, parent); }
    @Override public Screen astraParent() { return parent; }

    /**
     * The climb also stops at null, because instanceof fails for null. For example, accounts →
     * this screen → the game's previous screen ends at that previous screen.
     */
    public static void closeOverlay(Minecraft minecraft, Screen screen) {
        Screen target = screen;
        while (target instanceof AstraOverlay overlay) target = overlay.astraParent();
        open(minecraft, target);
    }

    public static void open(Minecraft minecraft, Screen screen) {
        BridgePlatform.open(minecraft, screen);
    }
}
