// Stand-in for Minecraft's GuiGraphicsExtractor: records every fill, text and blit instead of drawing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    /** One draw call; kind is "fill", "text" or "blit", and text holds the string or the texture id. */
    public record Drawn(String kind, String text, int x, int y, int width, int height, int argb) {}

    private final List<Drawn> drawn = new ArrayList<>();

    public List<Drawn> drawn() { return drawn; }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        drawn.add(new Drawn("fill", "", x1, y1, x2 - x1, y2 - y1, argb));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        drawn.add(new Drawn("text", text, x, y, font.width(text), 8, argb));
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, false);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        centeredText(font, text.getString(), centerX, y, argb);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("blit", texture.toString(), x, y, width, height, 0));
    }
}
