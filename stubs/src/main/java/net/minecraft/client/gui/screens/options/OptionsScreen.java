// Stand-in for Minecraft's options screen: an empty screen the bridge opens.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    public OptionsScreen(Screen lastScreen, Options options, boolean inGame) { super(Component.literal("Options")); }
}
