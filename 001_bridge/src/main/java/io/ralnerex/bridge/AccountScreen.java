/*
 * Shows the accounts saved in a properties file in the game directory as a paged list of buttons,
 * and records the picked account's uuid in a separate request file. The constructor loads the list
 * once. After that, init lays out the current page of account buttons, a Microsoft login button,
 * Previous/Next buttons when needed, and a back button. Choosing an account writes the request
 * through a temp file and then opens a fresh copy of this screen marked with the chosen uuid.
 * Closing reopens the parent, which astraParent also reports to AstraScreen.closeOverlay.
 */
package io.ralnerex.bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AccountScreen extends Screen implements AstraOverlay {
    /**
     * Colors are packed ARGB ints; BACKGROUND has a partial alpha so the screen behind stays
     * visible.
     */
    private static final int BACKGROUND = 0xB80B0D0F, SURFACE = 0xFA181B1E, BORDER = 0xFF31373C, GREEN = 0xFF4C8B3C, TEXT = 0xFFE2E5E8, MUTED = 0xFF9DA3A8;
    private final Screen parent;
    private record Account(String uuid, String name) {}
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Holds the uuid from the snapshot's "active" key and is compared case-insensitively to mark
     * one row; it stays null if reading the snapshot fails.
     */
    private String active;
    /**
     * Zero-based page index; it survives rebuildWidgets and is clamped on every init.
     */
    private int page;

    public AccountScreen(Screen parent) { super(Component.literal("Astra accounts")); this.parent = parent; load(); }
    @Override protected void init() {
        // The panel is centred and at most 560x300, keeping 16 px side and 12 px top/bottom
        // margins; a 400 px wide window gives width 368 and x 16.
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        // Rows start 82 px below the panel top and are 30 px apart, with 164 px kept for the
        // header and bottom buttons; a 300 px panel fits (300-164)/30 = 4 rows, and at least one
        // row is always shown.
        int row = y + 82, visible = Math.max(1, (height - 164) / 30);
        // Keeps page within range after a resize or list change: 5 accounts with 4 rows give a
        // last page of (5-1)/4 = 1, and an empty list gives 0.
        page = Math.min(page, Math.max(0, (accounts.size() - 1) / visible));
        int start = page * visible;
        for (int i = start; i < Math.min(accounts.size(), start + visible); i++, row += 30) {
            Account account = accounts.get(i);
            // The lambda captures this row's account, so each button chooses its own uuid.
            addRenderableWidget(AstraButton.create(Component.literal(account.name + (account.uuid.equalsIgnoreCase(active) ? "   [ACTIVE]" : "")), button -> choose(account.uuid)).bounds(x + 20, row, width - 40, 24).build());
        }
        addRenderableWidget(AstraButton.create(Component.literal("Login with Microsoft"), button -> AstraScreen.open(minecraft, new LoginScreen(this))).bounds(x + 20, y + height - 92, width - 40, 24).build());
        // Paging only appears when the list overflows one page, and the active flags disable
        // Previous on page 0 and Next on the last page, so the buttons never move page out of
        // range.
        if (accounts.size() > visible) {
            // rebuildWidgets runs init again, which lays out the new page.
            AstraButton previous = AstraButton.create(Component.literal("Previous"), button -> { page--; rebuildWidgets(); }).bounds(x + 20, y + height - 62, 100, 22).build();
            previous.active = page > 0; addRenderableWidget(previous);
            AstraButton next = AstraButton.create(Component.literal("Next"), button -> { page++; rebuildWidgets(); }).bounds(x + width - 120, y + height - 62, 100, 22).build();
            next.active = start + visible < accounts.size(); addRenderableWidget(next);
        }
        addRenderableWidget(AstraButton.create(Component.literal("Back to Astra"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, BACKGROUND);
        // The geometry is recomputed rather than stored and must match init, or the panel and its
        // buttons drift apart.
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        graphics.fill(x, y, x + width, y + height, SURFACE); graphics.fill(x, y, x + 3, y + height, GREEN); graphics.fill(x, y, x + width, y + 1, BORDER); graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.text(font, "ASTRA ACCOUNTS", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Choose the account for the next launch", x + 20, y + 38, GREEN, false);
        graphics.text(font, accounts.isEmpty() ? "Add your account with Microsoft below." : "Select a saved Microsoft profile below.", x + 20, y + 58, MUTED, false);
        // The superclass call comes last so the widgets are drawn over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    @Override public void onClose() { AstraScreen.open(minecraft, parent); }
    @Override public Screen astraParent() { return parent; }

    /**
     * The snapshot file holds the account list; the file from request receives the chosen uuid.
     */
    private Path snapshot() { return FabricLoader.getInstance().getGameDir().resolve(".astra-accounts.properties"); }
    private Path request() { return FabricLoader.getInstance().getGameDir().resolve(".astra-next-account"); }
    /**
     * A missing file leaves the properties empty, giving active "" and no accounts. A read error
     * returns before active is set. A non-numeric count becomes 0, at most 20 entries are read,
     * entries with a blank uuid are skipped and a blank name becomes "Minecraft account".
     */
    private void load() {
        Properties saved = new Properties();
        Path path = snapshot();
        if (Files.isRegularFile(path)) try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { saved.load(reader); }
        catch (IOException ignored) { return; }
        active = saved.getProperty("active", "");
        int count; try { count = Integer.parseInt(saved.getProperty("count", "0")); } catch (NumberFormatException ignored) { count = 0; }
        for (int i = 0; i < count && i < 20; i++) {
            String uuid = saved.getProperty("account." + i + ".uuid", "").trim(), name = saved.getProperty("account." + i + ".name", "Minecraft account").trim();
            if (!uuid.isEmpty()) accounts.add(new Account(uuid, name.isEmpty() ? "Minecraft account" : name));
        }
    }
    /**
     * The temp file sits in the same directory, so the move replaces the request in one step when
     * ATOMIC_MOVE is supported and falls back to a plain replace otherwise. The finally block
     * removes the temp file if the move did not happen. An IOException ends the method silently
     * and this screen stays open.
     */
    private void choose(String uuid) {
        if (uuid == null || uuid.isBlank()) return;
        Path output = request();
        try {
            Files.createDirectories(output.getParent());
            Path temporary = Files.createTempFile(output.getParent(), ".astra-account-", ".tmp");
            try {
                try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) { writer.write(uuid); }
                try { Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException unsupported) { Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temporary); }
            // The new screen reloads its list from the snapshot file. Its active field changes only
            // once the launcher reads the request, so the choice is handed to the new screen.
            AccountScreen next = new AccountScreen(parent);
            next.active = uuid;
            AstraScreen.open(minecraft, next);
        } catch (IOException ignored) {}
    }
}
