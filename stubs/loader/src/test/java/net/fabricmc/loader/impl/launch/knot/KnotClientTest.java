package net.fabricmc.loader.impl.launch.knot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game with the built bridge in mods/, as a launch does, and checks what its mixins change. */
class KnotClientTest {
    @TempDir Path game;

    @Test void bridgeMixinsChangeTheStandInGame() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.copy(Path.of(System.getProperty("astra.bridge.jar")), game.resolve("mods/AstraBridge-fabric-26.1-0.7.1.jar"));
        Files.writeString(game.resolve(".astra-accounts.properties"), "count=1\nactive=\naccount.0.uuid=uuid-a\naccount.0.name=Alex\n");
        String commands = "click Astra settings\nkey 344\nkey 344\nclick Accounts\nclick Alex\nspectator on\nkey 256\n"
            + "sprint on\ntick\nsprint off\ntick\nclick Astra settings · Right Shift\nquit\n";
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
        try {
            KnotClient.main(new String[] {"--username", "Alex", "--version", "fabric-loader-26.1", "--gameDir", game.toString()});
        } finally {
            System.setIn(stdin);
        }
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
}
