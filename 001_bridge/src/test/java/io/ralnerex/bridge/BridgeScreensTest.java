/*
 * Tests the Astra screens by what they draw: each test gets a fresh temporary game folder and
 * opens the Astra menu, then finds a label in a captured frame, clicks its middle and checks the
 * files written to the folder and the screen now open. draw captures one frame of the current
 * screen, texts keeps only its text, click asserts that some widget accepted the press, and
 * settings rereads the launcher mods file from disk.
 */
package io.ralnerex.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the Astra menu on the stand-ins: each test starts in the Right Shift menu. */
class BridgeScreensTest {
    @TempDir Path game;
    private Minecraft minecraft;

    @BeforeEach void openAstraMenu() {
        // Set before any screen opens, so the .astra files are read from and written to this
        // test's folder.
        FabricLoader.setGameDir(game);
        // At 854 by 480 the panel is 560 by 300, and rows() is (300 - 164) / 30 = 4.
        minecraft = new Minecraft(new Window(854, 480));
        AstraScreen.open(minecraft, new AstraScreen(null));
    }

    @Test void accountScreenListsTheSnapshotAndChoosesTheNextLaunchAccount() throws IOException {
        // Two accounts with uuid-b active, which the list marks as "Steve   [ACTIVE]".
        Files.writeString(game.resolve(".astra-accounts.properties"),
            "count=2\nactive=uuid-b\naccount.0.uuid=uuid-a\naccount.0.name=Alex\naccount.1.uuid=uuid-b\naccount.1.name=Steve\n");
        click("Accounts");
        assertTrue(texts().containsAll(List.of("Alex", "Steve   [ACTIVE]")));
        click("Login with Microsoft");
        assertTrue(texts().contains("In the launcher, open Accounts, choose Add account"));
        click("Back");
        click("Alex");
        assertEquals("uuid-a", Files.readString(game.resolve(".astra-next-account")));
        assertInstanceOf(AccountScreen.class, minecraft.gui.screen());
    }

    @Test void launcherModsScreenTogglesAPreset() throws IOException {
        // schema and spectator_boost share the file with the presets but must not get module
        // buttons.
        Files.writeString(game.resolve(".astra-launcher-mods.properties"), "schema=2\nspectator_boost=true\nsodium=true\nzoom=false\n");
        click("Client modules");
        assertTrue(texts().containsAll(List.of("sodium   [ON]", "zoom   [OFF]")));
        assertFalse(texts().stream().anyMatch(text -> text.startsWith("spectator_boost")));
        click("zoom   [OFF]");
        Properties saved = settings();
        assertEquals("true", saved.getProperty("zoom"));
        assertEquals("true", saved.getProperty("sodium"));
        assertTrue(texts().contains("zoom   [ON]"));
    }

    /**
     * No mods file is written, so spectator_boost reads as its default, true, and the toggle
     * starts at [ON].
     */
    @Test void hudSettingsScreenTurnsSpectatorBoostOff() throws IOException {
        click("HUD & movement");
        click("Spectator boost   [ON]");
        assertEquals("false", settings().getProperty("spectator_boost"));
        assertFalse(FeatureSettings.enabled("spectator_boost", true));
        click("Back to Astra");
        assertInstanceOf(AstraScreen.class, minecraft.gui.screen());
    }

    private List<GuiGraphicsExtractor.Drawn> draw() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // The mouse at -1, -1 lies off the screen, so it is over no widget.
        minecraft.gui.screen().extractRenderState(graphics, -1, -1, 0F);
        return graphics.drawn();
    }

    private List<String> texts() {
        return draw().stream().filter(drawn -> drawn.kind().equals("text")).map(GuiGraphicsExtractor.Drawn::text).toList();
    }

    /** Clicks the middle of the drawn label, which lies on its button. */
    private void click(String label) {
        GuiGraphicsExtractor.Drawn text = draw().stream().filter(drawn -> drawn.text().equals(label)).findFirst().orElseThrow();
        // y + 4 falls inside the label's row; the label is the assertion message when no widget
        // takes the click.
        assertTrue(minecraft.gui.screen().mouseClicked(text.x() + text.width() / 2.0, text.y() + 4, 0), label);
    }

    private Properties settings() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(game.resolve(".astra-launcher-mods.properties"))) { properties.load(reader); }
        return properties;
    }
}
