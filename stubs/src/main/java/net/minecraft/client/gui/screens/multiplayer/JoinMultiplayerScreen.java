// Stand-in for Minecraft's server list: an empty screen the bridge opens.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    public JoinMultiplayerScreen(Screen lastScreen) { super(Component.literal("Play Multiplayer")); }
}
