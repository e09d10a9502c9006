// Stand-in for Minecraft's title screen: empty, since the bridge's mixin replaces its menu and drawing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title screen")); }

    @Override protected void init() {}

    /** Declared here, not only inherited, so the bridge's mixin has it to hook. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
