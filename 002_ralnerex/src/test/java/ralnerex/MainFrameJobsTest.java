/*
 * Drives the launcher window's pages as a user would: clicking buttons found by their text, and
 * waiting for results on disk or on screen. Each test opens a fresh MainFrame over its own temp
 * folder through MainFrameTest.open and disposes it afterwards. Clicks are queued with invokeLater
 * so that modal cards do not block the test thread. Every check then goes through until, which
 * polls on the event thread for up to about 15 seconds. create makes the one instance most tests
 * need, and answerStatus plays a server for the ping test.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the launcher window's own pages, driven as a user does. Needs a display (xvfb-run). */
class MainFrameJobsTest {
    @TempDir Path data;
    MainFrame launcher;

    @BeforeEach void open() throws Exception { launcher = MainFrameTest.open(data); }

    @AfterEach void close() throws Exception { MainFrameTest.close(launcher); }

    /**
     * The new instance takes the defaults: the single version from the cached list, the fabric
     * loader and 4096 MB.
     */
    @Test void aNewInstanceIsListedAndSavedAsFabric() throws Exception {
        Models.Instance created = create("Survival");
        Models.Instance saved = new InstanceStore(launcher.app.paths).get(created.id);
        assertEquals("Survival 1.21.1 fabric 4096", saved.name + " " + saved.minecraftVersion + " " + saved.loader + " " + saved.memoryMb);
        onEdt(() -> assertEquals(List.of(created), Collections.list(launcher.instancesPage.listModel.elements())));

        // Mods → Installed: the toggle beside Delete renames the selected jar.
        Path jar = Files.createDirectories(launcher.app.instances.modsDir(created)).resolve("x.jar");
        // An empty file is enough, since disabling only renames it.
        Files.write(jar, new byte[0]);
        show("mods");
        // Picks the first tabbed pane with more than one tab and selects its second tab,
        // Installed.
        onEdt(() -> find(launcher.modsPage, JTabbedPane.class, tabs -> tabs.getTabCount() > 1).setSelectedIndex(1));
        onEdt(launcher.modsPage::refreshInstalled);
        // The list may not hold the jar yet, so selecting row 0 is repeated until the selected
        // value is that jar.
        until(() -> { launcher.modsPage.installed.setSelectedIndex(0); return jar.equals(launcher.modsPage.installed.getSelectedValue()); });
        click("Disable mod");
        // Disabling adds ".disabled" to the jar's full file name.
        until(() -> Files.exists(jar.resolveSibling("x.jar.disabled")));
    }

    @Test void aSavedServerIsStoredAndItsLoopbackPingIsShown() throws Exception {
        // The server listens on a free loopback port with a backlog of one, and answerStatus
        // serves exactly one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> answerStatus(server)).start();
            String address = "127.0.0.1:" + server.getLocalPort();
            show("servers");
            onEdt(() -> { launcher.serversPage.name.setText("Loopback"); launcher.serversPage.address.setText(address); });
            click("Save server");
            // The players text comes from the served JSON: online 3, max 20 and version name
            // 1.21.1.
            until(() -> launcher.serversPage.previewPlayers.getText().startsWith("3 / 20 players · 1.21.1 · "));
            ServerStatusService.Status status = launcher.serversPage.statuses.get(address);
            // The MOTD is checked without its leading § formatting code.
            assertEquals("Loopback world", status.motd());
            // A saved server is stored in config as name, " | ", address.
            assertEquals("Loopback | " + address, new ConfigStore(launcher.app.paths).get("minecraft.servers", ""));
        }
    }

    @Test void aServerAddedInGameIsCapturedAndKeptWhenTheListIsWrittenBack() throws Exception {
        Models.Instance instance = create("Servers");
        Path file = launcher.app.instances.gameDir(instance).resolve("servers.dat");
        Files.createDirectories(file.getParent());
        var entry = new LinkedHashMap<>(Map.of("name", new ServerListService.Tag(8, "#1 Survival"), "ip", new ServerListService.Tag(8, "mc.example.org")));
        var servers = new ServerListService.Tag(9, new ServerListService.Tags(10, List.of(new ServerListService.Tag(10, entry))));
        // The file is written while the launcher runs, with no button pressed, so the launcher
        // must notice the new servers.dat by itself.
        ServerListService.write(file, new ServerListService.Document(new LinkedHashMap<>(Map.of("servers", servers)), false));
        // A server picked up from the game is stored with a trailing newline.
        until(() -> new ConfigStore(launcher.app.paths).get("minecraft.servers", "").equals("#1 Survival | mc.example.org\n"));
        // apply writes the launcher's list back into the same servers.dat; the entry added in game
        // must keep its name.
        launcher.app.servers.apply(instance);
        var written = (ServerListService.Tags) ServerListService.read(file).root().get("servers").value();
        assertEquals(List.of(new ServerListService.Tag(8, "#1 Survival")), written.values().stream().map(tag -> ((Map<?, ?>) tag.value()).get("name")).toList());
    }

    @Test void savingSettingsWritesTheInstancesOptionsFile() throws Exception {
        Path options = launcher.app.instances.gameDir(create("Settings")).resolve("options.txt");
        show("settings");
        click("Video");
        onEdt(() -> {
            // The row holding the render-distance spinner is the label's grandparent; the first
            // spinner under that row is set.
            Container row = find(launcher.settingsPage, JLabel.class, label -> label.getText().equals("Render distance (chunks)")).getParent().getParent();
            find(row, JSpinner.class, spinner -> true).setValue(20);
        });
        click("Save changes");
        // Saving writes the value to options.txt as "renderDistance:20".
        until(() -> Files.readString(options).contains("renderDistance:20"));
        // The game reads attackIndicator 1 as crosshair, the default choice.
        assertTrue(Files.readString(options).contains("attackIndicator:1\n"));
    }

    @Test void theLogsPageShowsTheSelectedInstancesLatestLog() throws Exception {
        Models.Instance instance = create("Logs");
        Path log = launcher.app.instances.gameDir(instance).resolve("logs").resolve("latest.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, "[Render thread/INFO]: Loaded 7 advancements\n");
        show("logs");
        until(() -> launcher.logsPage.text.getText().contains("Loaded 7 advancements"));
        // The source label names the file shown, as "Logs · " followed by its path.
        onEdt(() -> assertEquals("Logs · " + log, launcher.logsPage.source.getText()));
    }

    @Test void deleteInstanceAfterConfirmRemovesItAndItsFolder() throws Exception {
        Models.Instance instance = create("Doomed");
        Path folder = launcher.app.instances.dir(instance);
        assertTrue(Files.isDirectory(folder));
        // Delete sits under the More… menu and asks for confirmation, so three clicks are queued
        // in order.
        click("More…");
        click("Delete instance");
        click("Yes");
        until(() -> launcher.instancesPage.listModel.isEmpty());
        assertNull(new InstanceStore(launcher.app.paths).get(instance.id));
        // Both checks matter: the instance must leave the saved store, and its folder must not be
        // recreated afterwards.
        assertFalse(Files.exists(folder), "the deleted instance's folder is back");
    }

    @Test void theAccountChosenInGameIsSelectedForTheNextLaunch() throws Exception {
        Models.AuthSession alex = SignedInSession.owner();
        alex.uuid = "1f1e1d1c1b1a19181716151413121110"; alex.username = "Alex";
        launcher.app.vault.save(alex);
        // The owner session is saved last, so it stays current until the request switches
        // accounts.
        launcher.app.vault.save(SignedInSession.owner());
        Path request = launcher.app.instances.gameDir(create("Accounts")).resolve(".astra-next-account");
        // A file named .astra-next-account holding a saved account's uuid, placed in the instance
        // folder, asks for that account.
        Files.writeString(request, alex.uuid);
        // The launcher must both switch the current account and delete the request file.
        until(() -> "Alex".equals(launcher.app.vault.load().username) && !Files.exists(request));
    }

    @Test void backUpNowThenRestoreSnapshotBringsTheSavedWorldBack() throws Exception {
        Path level = Files.createDirectories(launcher.app.instances.gameDir(create("Worlds")).resolve("saves/World")).resolve("level.dat");
        Files.writeString(level, "saved");
        // The tools page is reached through a client property on the content panel, not through a
        // field.
        LauncherFeatures.Panel tools = (LauncherFeatures.Panel) launcher.content.getClientProperty("astra.tools");
        show("tools");
        click("Back up now");
        // A selected snapshot shows the backup finished; Restore snapshot acts on that selection.
        until(() -> tools.backupList.getSelectedValue() != null);
        Files.writeString(level, "changed");
        click("Restore snapshot");
        click("Yes");
        until(() -> Files.readString(level).equals("saved"));
    }

    @Test void crashHelpNamesAnOutOfMemoryCrash() throws Exception {
        Path log = launcher.app.instances.gameDir(create("Crashed")).resolve("logs/latest.log");
        LauncherFeatures.Panel tools = (LauncherFeatures.Panel) launcher.content.getClientProperty("astra.tools");
        show("tools");
        // Tab 1 of the tools page is crash help; with no log yet it reports that it has nothing to
        // analyse.
        onEdt(() -> tools.tabs.setSelectedIndex(1));
        until(() -> tools.status.getText().equals("No local log or crash report for this instance yet."));
        Files.createDirectories(log.getParent());
        Files.writeString(log, "java.lang.OutOfMemoryError: Java heap space\n");
        click("Analyse latest log");
        // Analysing the log names the heap OutOfMemoryError in plain words.
        until(() -> tools.crash.getText().contains("Minecraft ran out of memory."));
    }

    @Test void deletedScreenshotsComeBackAndEditsAreSavedAsACopy() throws Exception {
        Path shot = Files.createDirectories(launcher.app.instances.gameDir(create("Pictures")).resolve("screenshots")).resolve("shot.png");
        // A 64 × 36 RGB image is all black, so any mark the editor adds changes its pixels.
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", shot.toFile());
        LibraryUi.Panel library = (LibraryUi.Panel) launcher.content.getClientProperty("astra.library");
        show("library");
        // Tab 3 of the library is the shared gallery; a loaded preview image shows the screenshot
        // was found.
        onEdt(() -> library.tabs.setSelectedIndex(3));
        until(() -> library.sharedGallery.preview.image != null);
        click("Delete image");
        click("Yes");
        // Each waits for the gallery's own report, which comes once it takes clicks again.
        until(() -> library.status.getText().equals("Image deleted. Use Restore deleted to undo.") && !Files.exists(shot)
                && data.resolve("picture-trash").toFile().list().length == 1);
        click("Restore deleted");
        until(() -> library.status.getText().equals("Restored: shot.png") && Files.exists(shot) && library.sharedGallery.edit.isEnabled());

        // The editor saves a marked copy beside the original, under the name its save dialog suggests.
        SystemFileDialogs.Picker system = SystemFileDialogs.picker;
        // The picker is swapped for one that returns the suggested folder and file name without
        // showing a dialog; the finally block puts the old picker back.
        SystemFileDialogs.picker = (owner, asked) -> asked.directory().resolve(asked.file());
        try {
            click("Edit image");
            PhotoEditor.Canvas canvas = shown(PhotoEditor.class, editor -> true).canvas;
            onEdt(() -> {
                // A press and release at the canvas centre with button 1 is enough to make a mark.
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                    canvas.dispatchEvent(new MouseEvent(canvas, id, 0, InputEvent.BUTTON1_DOWN_MASK, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
            });
            click("Save edited copy");
            // The suggested name adds "-edited" before the extension, beside the original.
            Path edited = shot.resolveSibling("shot-edited.png");
            until(() -> Files.exists(edited));
            BufferedImage before = ImageIO.read(shot.toFile()), after = ImageIO.read(edited.toFile());
            // The whole 64 × 36 pixel arrays are compared; the edited copy must differ from the
            // untouched original.
            assertFalse(Arrays.equals(before.getRGB(0, 0, 64, 36, null, 0, 64), after.getRGB(0, 0, 64, 36, null, 0, 64)));
            click("Close");
        } finally {
            SystemFileDialogs.picker = system;
        }
    }

    /** Creates the only instance through Instances → New instance and returns it once the page reports it created. */
    private Models.Instance create(String name) throws Exception {
        // The version list loads in the background, and the new-instance form needs it.
        until(() -> !launcher.versions.isEmpty());
        show("instances");
        click("New instance");
        until(() -> launcher.instancesPage.newVersion.getItemCount() > 0);
        onEdt(() -> launcher.instancesPage.newName.setText(name));
        click("Create instance");
        // The info text must both start with "Created " plus the name and be showing; matching the
        // text alone could pass too early.
        until(() -> launcher.instancesPage.info.getText().startsWith("Created " + name) && launcher.instancesPage.info.isShowing());
        // Each test starts from an empty data folder, so index 0 is the instance just made.
        return launcher.app.instances.list().get(0);
    }

    private void show(String page) throws Exception { onEdt(() -> launcher.nav.get(page).doClick()); }

    /**
     * Clicks the shown button or menu item with this text, in any window or overlay card. The
     * click is queued, so a modal card it opens does not block the test.
     */
    private static void click(String text) throws Exception {
        // shown blocks on the test thread until the button appears; only the doClick is queued.
        // Because it is queued, a modal card the click opens blocks the event thread and not the
        // test.
        EventQueue.invokeLater(shown(AbstractButton.class, button -> text.equals(button.getText()))::doClick);
    }

    /** Waits for the first shown component of type, in any window or overlay card, that matches. */
    private static <T extends Component> T shown(Class<T> type, Predicate<T> match) throws Exception {
        // The reference carries the match out of the lambda that until runs on the event thread.
        AtomicReference<T> found = new AtomicReference<>();
        until(() -> {
            for (Window window : Window.getWindows())
                if (found.get() == null) found.set(find(window, type, component -> match.test(component) && component.isShowing()));
            return found.get() != null;
        });
        return found.get();
    }

    /** The first component of type under parent, depth first, that matches. */
    private static <T extends Component> T find(Container parent, Class<T> type, Predicate<T> match) {
        for (Component child : parent.getComponents()) {
            // A parent is tested before its children, so an outer match beats an inner one.
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            T inner = child instanceof Container container ? find(container, type, match) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Polls check on the event thread, for at most 15 seconds. */
    private static void until(Callable<Boolean> check) throws Exception {
        // A one-element array lets the lambda on the event thread report back to the test thread.
        boolean[] done = new boolean[1];
        // 300 polls with a 50 ms pause each come to about 15 seconds, plus the time the checks
        // take.
        for (int wait = 0; wait < 300 && !done[0]; wait++) {
            // Any exception from the check counts as not ready yet, for example a file not yet
            // written or a component not yet built.
            EventQueue.invokeAndWait(() -> { try { done[0] = check.call(); } catch (Exception notYet) { done[0] = false; } });
            if (!done[0]) Thread.sleep(50);
        }
        assertTrue(done[0], "timed out");
    }

    /**
     * Runs on the event thread and waits; an assertion failing inside arrives as an exception
     * thrown by invokeAndWait.
     */
    private static void onEdt(Runnable action) throws Exception { EventQueue.invokeAndWait(action); }

    /**
     * Answers one Server List Ping as ServerStatusService reads it. Both request packets and the
     * reply are shorter than 128 bytes, so every length is a one-byte VarInt.
     */
    private static void answerStatus(ServerSocket server) {
        byte[] json = "{\"description\":\"§aLoopback world\",\"players\":{\"online\":3,\"max\":20},\"version\":{\"name\":\"1.21.1\"}}"
                .getBytes(StandardCharsets.UTF_8);
        try (Socket client = server.accept()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            // Each request begins with a one-byte length, so reading it and skipping that many
            // bytes consumes the packet.
            in.skipNBytes(in.read()); // handshake
            in.skipNBytes(in.read()); // status request
            OutputStream out = client.getOutputStream();
            // The frame length counts the packet id byte and the string-length byte on top of the
            // JSON. For example, a 96-byte body gives the header bytes 98, 0, 96.
            out.write(new byte[] {(byte) (json.length + 2), 0, (byte) json.length});
            out.write(json);
            out.flush();
            // Holds the socket open until the launcher closes it; I/O errors are ignored because
            // the thread only serves this one ping.
            in.read(); // until the launcher hangs up
        } catch (IOException ignored) {
        }
    }
}
