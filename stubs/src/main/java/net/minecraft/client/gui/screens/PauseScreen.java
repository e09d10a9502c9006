// Stand-in for Minecraft's pause menu: empty, the bridge's mixin appends its button.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.literal("Game Menu")); }

    @Override protected void init() {}
}
