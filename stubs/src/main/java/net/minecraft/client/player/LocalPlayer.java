// Stand-in for Minecraft's LocalPlayer: its abilities and whether it spectates.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Abilities;

public class LocalPlayer {
    private final Abilities abilities = new Abilities();
    private final boolean spectator;

    public LocalPlayer(boolean spectator) { this.spectator = spectator; }

    public Abilities getAbilities() { return abilities; }

    public boolean isSpectator() { return spectator; }
}
