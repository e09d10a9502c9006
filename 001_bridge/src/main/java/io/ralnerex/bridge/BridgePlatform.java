/*
 * Wraps reading and setting the client's current screen behind two static methods; every Astra
 * screen switch goes through open.
 */
package io.ralnerex.bridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class BridgePlatform {
    private BridgePlatform() {}

    public static Screen screen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    public static void open(Minecraft minecraft, Screen screen) {
        minecraft.gui.setScreen(screen);
    }
}
