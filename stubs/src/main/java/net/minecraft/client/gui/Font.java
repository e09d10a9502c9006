// Stand-in for Minecraft's Font: fixed-width glyphs, 6 px wide and 8 px tall.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) { return text.length() * 6; }

    /** Keeps the longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / 6));
    }
}
