// Stand-in for Minecraft's Gui: holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /**
     * null closes the screen, or shows the title screen when no world is joined; a screen, also the
     * open one again, is sized to the window and rebuilt.
     */
    public void setScreen(Screen screen) {
        if (screen == null && minecraft.player == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) {
            screen.show(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
