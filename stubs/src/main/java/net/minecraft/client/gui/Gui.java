// Stand-in for Minecraft's Gui: holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** null closes the screen; a screen, also the open one again, is sized to the window and rebuilt. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.show(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
