// Stand-in for Minecraft's AbstractWidget: bounds, message, hover and click of a widget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** An inactive widget ignores clicks. */
    public boolean active = true;
    private final int x, y, width, height;
    private final Component message;
    private boolean hovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    /** The stand-in has no keyboard focus, so only the mouse highlights. */
    public boolean isHoveredOrFocused() { return hovered; }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * The button argument is ignored here, so any button clicks; Minecraft's widget answers only
     * the left button by default and plays a click sound.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !isMouseOver(mouseX, mouseY)) return false;
        onClick();
        return true;
    }

    protected abstract void onClick();
}
