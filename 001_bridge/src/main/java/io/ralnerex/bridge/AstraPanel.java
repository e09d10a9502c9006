package io.ralnerex.bridge;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * AccountScreen's palette, panel and paging for the Astra screens added after it, which all go back
 * to the Astra screen they were opened from. The panel is at most 560 wide with a 16 px margin on
 * each side and at most 300 tall, centred on the screen.
 */
abstract class AstraPanel extends Screen implements AstraOverlay {
    static final int BACKGROUND = 0xB80B0D0F, SURFACE = 0xFA181B1E, BORDER = 0xFF31373C, GREEN = 0xFF4C8B3C, TEXT = 0xFFE2E5E8, MUTED = 0xFF9DA3A8;
    private final Screen parent;
    private int page;

    AstraPanel(Component title, Screen parent) { super(title); this.parent = parent; }

    @Override public void onClose() { AstraScreen.open(minecraft, parent); }
    @Override public Screen astraParent() { return parent; }

    int panelWidth() { return Math.min(560, width - 32); }
    int panelHeight() { return Math.min(300, height - 24); }
    int panelX() { return (width - panelWidth()) / 2; }
    int panelY() { return (height - panelHeight()) / 2; }

    /** Dims the screen and draws the panel with its green edge and borders. */
    void drawPanel(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, BACKGROUND);
        int width = panelWidth(), x = panelX(), height = panelHeight(), y = panelY();
        graphics.fill(x, y, x + width, y + height, SURFACE); graphics.fill(x, y, x + 3, y + height, GREEN); graphics.fill(x, y, x + width, y + 1, BORDER); graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
    }

    /** Rows start 82 below the panel's top and step by 30; 164 px is kept for the header and bottom buttons, and at least 1 row. */
    int rows() { return Math.max(1, (panelHeight() - 164) / 30); }

    /** Clamps the page to the pages that count rows fill and returns the index of its first row. */
    int pageStart(int count) {
        page = Math.min(page, Math.max(0, (count - 1) / rows()));
        return page * rows();
    }

    /** Previous and Next, only when count rows fill more than one page; rebuildWidgets reruns init, which clamps page again. */
    void addPaging(int count) {
        if (count <= rows()) return;
        int width = panelWidth(), x = panelX(), height = panelHeight(), y = panelY();
        AstraButton previous = AstraButton.create(Component.literal("Previous"), button -> { page--; rebuildWidgets(); }).bounds(x + 20, y + height - 62, 100, 22).build();
        previous.active = page > 0; addRenderableWidget(previous);
        AstraButton next = AstraButton.create(Component.literal("Next"), button -> { page++; rebuildWidgets(); }).bounds(x + width - 120, y + height - 62, 100, 22).build();
        next.active = (page + 1) * rows() < count; addRenderableWidget(next);
    }
}
