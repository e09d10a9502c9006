/*
 * Installs and launches real game processes from a ContentStub server whose endpoint settings are
 * copied into system properties. A single AppContext and data folder are shared by every test in
 * the class. Each test therefore uses its own instance id and must leave the vault holding a
 * signed-in owner. The end helper reads a launched process's command line from /proc, runs checks
 * while the game is up, then closes its stdin and waits for both the process and the launcher's
 * running flag to settle. waitFor polls a file for text, so tests can tell when the game reached a
 * given point.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ralnerex.stubs.content.ContentStub;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installing and launching instances against the stand-in game content, behind a saved signed-in session. */
class LaunchJobsTest {
    @TempDir static Path data;
    static ContentStub content;
    static AppContext app;

    /**
     * astra.data.dir is set before the vault and AppContext are built, and the owner session is
     * saved before the AppContext exists.
     */
    @BeforeAll static void start() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        content = ContentStub.start(0);
        // Copies every property the stub reports into the JVM, so the launcher resolves its
        // downloads to the stub.
        content.properties().forEach(System::setProperty);
        new TokenVault(new AppPaths()).save(SignedInSession.owner());
        app = new AppContext();
        // No launcher mods: a Fabric launch would otherwise fetch them from Modrinth.
        for (LauncherModService.Preset preset : LauncherModService.presets()) app.launcherMods.setGlobalEnabled(preset.id(), false);
    }

    @AfterAll static void stop() {
        // Clears exactly the keys set in start, so later test classes in the same JVM do not
        // inherit the stub's endpoints.
        content.properties().keySet().forEach(System::clearProperty);
        content.close();
    }

    @Test void installVerifiesEveryFileThenPlayStartsTheGameWithTheBridge() throws Exception {
        Models.Instance instance = add(new Models.Instance("fabric-1", "Fabric", "26.1", "fabric", 2048));
        // repair performs the full install; the empty lambda drops the progress updates.
        app.launcher.repair(instance, status -> { });
        Path game = app.paths.game();
        Path client = game.resolve("versions/26.1/26.1.jar");
        assertArrayEquals(content.clientJar(), Files.readAllBytes(client));
        // repair writes the resolved loader profile id back onto the same Instance object passed
        // in.
        assertEquals("fabric-loader-0.7.1-26.1", instance.launchVersionId);
        // instances.json keeps what the install recorded, so a restart neither prunes the profile nor forgets the loader.
        Models.Instance saved = new AppContext().instances.get(instance.id);
        assertEquals(instance.launchVersionId, saved.launchVersionId);
        assertEquals("0.7.1", saved.loaderVersion);
        assertTrue(Files.isRegularFile(game.resolve("versions/fabric-loader-0.7.1-26.1/fabric-loader-0.7.1-26.1.json")));
        assertTrue(Files.isRegularFile(game.resolve("libraries/io/ralnerex/astra-stub-loader/0.7.1/astra-stub-loader-0.7.1.jar")));
        try (var objects = Files.walk(game.resolve("assets/objects"))) {
            // Each asset object's file name must equal the SHA-1 of its contents, so every stored
            // object is checked against its own name.
            for (Path object : objects.filter(Files::isRegularFile).toList()) assertEquals(object.getFileName().toString(), HttpUtil.digest(object, "SHA-1"));
        }

        // A client that no longer matches its listed SHA-1 is refused and not kept.
        Files.delete(client);
        // The deleted jar makes repair fetch it again, and the changed bytes at the client URL no
        // longer match the listed SHA-1.
        content.replace(content.clientUrl(), "changed".getBytes());
        try {
            assertTrue(assertThrows(Exception.class, () -> app.launcher.repair(instance, status -> { })).getMessage().contains("SHA-1 mismatch"));
            assertFalse(Files.exists(client));
        } finally {
            // Puts the original bytes back even if the assertions fail, because the launch below
            // and the other tests need a valid client.
            content.replace(content.clientUrl(), content.clientJar());
        }

        LaunchService.LaunchResult result = app.launcher.launch(instance, status -> { });
        Path gameDir = app.instances.gameDir(instance);
        // The check runs while the game is still alive: the launcher must report it running and
        // the game log must show the settings button added by the bridge.
        List<String> command = end(result, () -> {
            assertTrue(app.launcher.isGameRunning());
            waitFor(gameDir.resolve("logs/latest.log"), "button: [Astra settings]");
        });
        assertTrue(command.contains("net.fabricmc.loader.impl.launch.knot.KnotClient"), command.toString());
        // The value right after --gameDir must be the instance's own folder, not the shared game
        // folder.
        assertEquals(gameDir.toString(), command.get(command.indexOf("--gameDir") + 1));
        assertTrue(Files.isRegularFile(gameDir.resolve("mods/AstraBridge-fabric-26.1-0.7.1.jar")));
        // The launcher writes account and client files into the instance folder, and these files
        // carry the signed-in session's username.
        assertTrue(Files.readString(gameDir.resolve(".astra-accounts.properties")).contains("account.0.name=Steve"));
        assertTrue(Files.readString(gameDir.resolve(".astra-client.json")).contains("\"username\":\"Steve\""));
        assertFalse(app.launcher.isGameRunning());
        // Statistics shows the play time that the launch recorded once the game stopped.
        waitFor(data.resolve("playtime.properties"), "ms.fabric-1=");
        assertTrue(PlayTime.millis(instance) > 0);
    }

    @Test void vanillaAndForgeInstancesAsAModpackCreatesThemLaunchAndJoin() throws Exception {
        Models.Instance vanilla = add(new Models.Instance("vanilla-1", "Vanilla", "26.1", "vanilla", 2048));
        // QuickPlay.launch both installs and starts the game; the title-screen line shows the
        // vanilla client is up.
        List<String> joined = end(QuickPlay.launch(app, vanilla, QuickPlay.address("127.0.0.1:25570"), status -> { }),
                () -> waitFor(app.instances.gameDir(vanilla).resolve("logs/latest.log"), "Screen: Title screen"));
        assertTrue(joined.contains("net.minecraft.client.main.Main"), joined.toString());
        // The join target must be the final two arguments, so the game receives
        // --quickPlayMultiplayer followed by the address.
        assertEquals(List.of("--quickPlayMultiplayer", "127.0.0.1:25570"), joined.subList(joined.size() - 2, joined.size()));

        Models.Instance forge = new Models.Instance("forge-1", "Forge", "26.1", "forge", 2048);
        // Forge uses an explicitly chosen loader version, which yields a version id of the form
        // game version, "forge", loader version.
        forge.loaderVersion = "0.7.1";
        add(forge);
        LaunchService.LaunchResult result = app.launcher.launch(forge, status -> { });
        // Waits on the log that the LaunchResult names, not on the instance's latest.log.
        List<String> command = end(result, () -> waitFor(result.log(), "Forge 0.7.1 for Minecraft 26.1"));
        assertEquals("26.1-forge-0.7.1", result.versionId());
        assertTrue(command.contains("io.ralnerex.stubs.content.forge.Bootstrap"), command.toString());
    }

    /**
     * Checks the two refusals in order: no session at all, then a session whose ownsGame is false.
     * In both cases no game may start.
     */
    @Test void refusesToLaunchWithoutASignedInOwner() throws Exception {
        Models.Instance instance = add(new Models.Instance("refused-1", "Refused", "26.1", "vanilla", 2048));
        Models.AuthSession notOwner = SignedInSession.owner();
        notOwner.ownsGame = false;
        try {
            app.auth.logout();
            assertEquals("Sign in with your Microsoft/Minecraft account first.",
                    assertThrows(Exception.class, () -> app.launcher.launch(instance, status -> { })).getMessage());
            app.vault.save(notOwner);
            assertEquals("Minecraft: Java Edition ownership could not be verified for this account.",
                    assertThrows(Exception.class, () -> app.launcher.launch(instance, status -> { })).getMessage());
            assertFalse(app.launcher.isGameRunning());
        } finally {
            // Other tests share this AppContext, so the finally block always restores a signed-in
            // owner.
            app.auth.logout();
            app.vault.save(SignedInSession.owner());
        }
    }

    private static Models.Instance add(Models.Instance instance) throws Exception {
        app.instances.add(instance);
        return instance;
    }

    /** Runs check while the game runs, then closes its input and waits for it to end; returns its command line (Linux). */
    private static List<String> end(LaunchService.LaunchResult result, Check check) throws Exception {
        Process process = result.process();
        try {
            // Read whole from /proc: ProcessHandle.Info stops at the first empty argument.
            List<String> command = List.of(Files.readString(Path.of("/proc", Long.toString(process.pid()), "cmdline")).split("\0"));
            check.run();
            // Closing stdin is the only signal the test sends; the process then has 30 seconds to
            // exit, or the assertion fails.
            process.getOutputStream().close();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            // The launcher notices the end of the game on its own.
            for (int i = 0; i < 100 && app.launcher.isGameRunning(); i++) Thread.sleep(100);
            return command;
        } finally {
            // Kills the process in every case, so a failed check never leaves a game running into
            // the next test.
            process.destroyForcibly();
        }
    }

    private static void waitFor(Path log, String text) throws Exception {
        // Polls every 100 ms, 300 times, so about 30 seconds in total; a file that does not exist
        // yet just counts as not ready.
        for (int i = 0; i < 300; i++) {
            if (Files.isRegularFile(log) && Files.readString(log).contains(text)) return;
            Thread.sleep(100);
        }
        // On timeout the message includes the whole log, or "(none)" if the file never appeared.
        throw new AssertionError("\"" + text + "\" not in " + log + ":\n" + (Files.exists(log) ? Files.readString(log) : "(none)"));
    }

    /**
     * Unlike Runnable, a Check may throw checked exceptions, which waitFor does.
     */
    interface Check { void run() throws Exception; }
}
