// Stand-in for Minecraft's Options: the sprint key the bridge reads.
package net.minecraft.client;

public class Options {
    public final KeyMapping keySprint = new KeyMapping();
}
