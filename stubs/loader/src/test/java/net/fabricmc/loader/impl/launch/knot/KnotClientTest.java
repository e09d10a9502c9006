package net.fabricmc.loader.impl.launch.knot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in game with the built bridge in mods/, as a launch does, and checks what its mixins change,
 * the title and icon of its GLFW window included, read back with xprop under the build's display.
 */
class KnotClientTest {
    @TempDir Path game;

    @Test void bridgeMixinsChangeTheStandInGame() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.copy(Path.of(System.getProperty("astra.bridge.jar")), game.resolve("mods/AstraBridge-fabric-26.1-0.7.1.jar"));
        Files.writeString(game.resolve(".astra-accounts.properties"), "count=1\nactive=\naccount.0.uuid=uuid-a\naccount.0.name=Alex\n");
        String commands = "click Astra settings\nkey 344\nkey 344\nclick Accounts\nclick Alex\nspectator on\nkey 256\n"
            + "sprint on\ntick\nsprint off\ntick\nclick Astra settings · Right Shift\n";
        InputStream stdin = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        System.setIn(new PipedInputStream(typed));
        String window = "";
        try {
            FutureTask<Void> run = new FutureTask<>(() -> {
                KnotClient.main(new String[] {"--username", "Alex", "--version", "fabric-loader-26.1", "--gameDir", game.toString()});
                return null;
            });
            new Thread(run, "Game").start();
            typed.write(commands.getBytes(StandardCharsets.UTF_8));
            typed.flush();
            // The bridge sets the icon on the first tick; the window is read until it shows the largest image, then the game quits.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !window.contains("256 x 256") && System.nanoTime() < end; Thread.sleep(200)) {
                window = xprop("Astra Client Minecraft 26.1");
            }
            typed.write("quit\n".getBytes(StandardCharsets.UTF_8));
            typed.close();
            run.get(60, TimeUnit.SECONDS);
        } finally {
            System.setIn(stdin);
        }
        assertEquals("WM_NAME(STRING) = \"Astra Client Minecraft 26.1\"\n_NET_WM_ICON(CARDINAL) = \tIcon (16 x 16):\n"
            + "Icon (32 x 32):\nIcon (48 x 48):\nIcon (256 x 256):", window);
        // The start, then one part per command.
        String[] shown = Files.readString(game.resolve("logs/latest.log")).split("\n> ");
        assertTrue(shown[0].contains("button: [Singleplayer]\n  button: [Multiplayer]\n  button: [Astra settings]\n"
            + "  button: [Options...]\n  button: [Quit Game]\nWindow: Astra Client Minecraft 26.1"), shown[0]);
        assertTrue(shown[1].contains("Screen: Astra Client") && shown[1].contains("button: [Accounts]"), shown[1]);
        assertTrue(shown[2].contains("Screen: Title screen"), shown[2]);
        assertTrue(shown[3].contains("Screen: Astra Client"), shown[3]);
        assertTrue(shown[4].contains("button: [Alex]"), shown[4]);
        assertEquals("uuid-a", Files.readString(game.resolve(".astra-next-account")));
        assertTrue(shown[6].contains("Screen: none (in game)") && shown[6].contains("flying speed 0.05"), shown[6]);
        assertTrue(shown[7].contains("Screen: Game Menu\n  button: [Astra settings  ·  Right Shift]"), shown[7]);
        assertTrue(shown[9].contains("flying speed 0.18"), shown[9]);
        assertTrue(shown[11].contains("flying speed 0.05"), shown[11]);
        assertTrue(shown[12].contains("Screen: Astra Client"), shown[12]);
    }

    /** xprop's WM_NAME of the window with that name and the headers of its _NET_WM_ICON images, without their pixels. */
    private static String xprop(String name) throws Exception {
        Process xprop = new ProcessBuilder("xprop", "-len", "1000000", "-name", name, "WM_NAME", "_NET_WM_ICON").redirectErrorStream(true).start();
        try (InputStream out = xprop.getInputStream()) {
            return new String(out.readAllBytes(), StandardCharsets.UTF_8).lines().filter(line -> line.contains("WM_NAME") || line.contains("Icon ("))
                .map(String::strip).collect(Collectors.joining("\n"));
        }
    }
}
