/*
 * Draws buttons as a flat dark fill with a bottom line, adding a brighter line and a left accent
 * bar when hovered or focused, and grey text when inactive. Screens build them with
 * create(...).bounds(...).build(). Without bounds the builder gives a 200x24 button at 0,0.
 */
package io.ralnerex.bridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class AstraButton extends Button {
    private AstraButton(int x, int y, int width, int height, Component message, OnPress pressed) {
        super(x, y, width, height, message, pressed, DEFAULT_NARRATION);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), width = getWidth(), height = getHeight();
        // Covers both mouse hover and keyboard focus, so both get the same highlight.
        boolean emphasized = isHoveredOrFocused();
        graphics.fill(x, y, x + width, y + height, active ? (emphasized ? 0xFF2C3B30 : 0xFF1B2420) : 0xFF191D1B);
        graphics.fill(x, y + height - 1, x + width, y + height, emphasized ? 0xFF79B360 : 0xFF354238);
        if (emphasized) graphics.fill(x, y, x + 2, y + height, 0xFF79B360);
        // (height - 8) / 2 centres an 8 px line of text, so a 24 px button puts it at y + 8.
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), x + width / 2, y + (height - 8) / 2, active ? 0xFFEDF2EA : 0xFF818B84);
    }

    public static Builder create(Component message, OnPress pressed) { return new Builder(message, pressed); }
    public static final class Builder {
        final Component message;
        final OnPress pressed;
        int x, y, width = 200, height = 24;
        Builder(Component message, OnPress pressed) { this.message = message; this.pressed = pressed; }
        public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public AstraButton build() { return new AstraButton(x, y, width, height, message, pressed); }
    }
}
