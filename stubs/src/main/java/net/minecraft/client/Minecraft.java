// Stand-in for Minecraft's client: the screens, options, player and window the bridge reaches.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** null until a world is joined. */
    public LocalPlayer player;
    private final Window window;
    private volatile boolean running = true;

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public void updateTitle() { window.setTitle("Minecraft 26.1"); }

    public boolean allowsMultiplayer() { return true; }

    /** Ends the game loop after the current step. */
    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    /** One client tick; the stand-in world does nothing on its own, the bridge's mixin adds to it. */
    public void tick() {}
}
