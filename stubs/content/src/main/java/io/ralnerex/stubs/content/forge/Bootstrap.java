// Stand-in Forge client main, the main class of the Forge profile a stand-in installer writes.
package io.ralnerex.stubs.content.forge;

import net.minecraft.client.main.Main;

/** Says which Forge starts, then runs the game's main with all the arguments (the game reads only --gameDir). */
public final class Bootstrap {
    private Bootstrap() {}

    public static void main(String[] args) throws Exception {
        String forge = "?", minecraft = "?";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--fml.forgeVersion")) forge = args[i + 1];
            if (args[i].equals("--fml.mcVersion")) minecraft = args[i + 1];
        }
        System.out.println("Forge " + forge + " for Minecraft " + minecraft + " (stand-in) is starting the game");
        Main.main(args);
    }
}
