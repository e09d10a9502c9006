/*
 * Checks the launcher window's navigation and its custom title bar, and provides the open and
 * close helpers that MainFrameJobsTest also uses. open starts the launcher the way the program
 * does, over a given data folder. Before starting, it writes a one-version manifest cache and
 * points both HTTP and HTTPS proxies at a closed loopback port. close disposes the window and
 * clears those proxy properties again, so they must always be called as a pair, as the try/finally
 * blocks here do.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (the build runs tests under xvfb-run). */
class MainFrameTest {
    @TempDir Path data;

    @Test void everySidebarEntryShowsItsPage() throws Exception {
        MainFrame launcher = open(data);
        try {
            // Maps each nav key to the page it should show; the library, tools and news pages are
            // found through client properties named "astra." plus the key.
            Map<String, Object> pages = new LinkedHashMap<>();
            EventQueue.invokeAndWait(() -> {
                pages.put("play", launcher.playPage);
                pages.put("instances", launcher.instancesPage);
                pages.put("mods", launcher.modsPage);
                pages.put("resourcepacks", launcher.resourcePacksPage);
                pages.put("shaders", launcher.shadersPage);
                pages.put("skins", launcher.skinsPage);
                pages.put("servers", launcher.serversPage);
                pages.put("settings", launcher.settingsPage);
                pages.put("logs", launcher.logsPage);
                for (String added : new String[] {"library", "tools", "news"}) pages.put(added, launcher.content.getClientProperty("astra." + added));
            });
            for (Map.Entry<String, Object> page : pages.entrySet()) {
                // Each click and its checks run in one event-thread task, so no other event can
                // change the page between them.
                EventQueue.invokeAndWait(() -> {
                    launcher.nav.get(page.getKey()).doClick();
                    assertEquals(page.getKey(), launcher.activePage);
                    Component shown = null;
                    // The last visible card wins, so the check only passes if the expected page is
                    // the one showing.
                    for (Component card : launcher.content.getComponents()) if (card.isVisible()) shown = card;
                    assertSame(page.getValue(), shown, page.getKey());
                    assertTrue(launcher.nav.get(page.getKey()).isSelected());
                });
            }
        } finally {
            close(launcher);
        }
    }

    @Test void draggingTheTopEdgeInTheTitleBarResizesTheWindowWithoutSnapping() throws Exception {
        MainFrame launcher = open(data);
        try {
            EventQueue.invokeAndWait(() -> {
                // Sets known bounds first: top at y 200, height 700.
                launcher.setBounds(200, 200, 1000, 700);
                Component bar = ((BorderLayout) launcher.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
                Point origin = bar.getLocationOnScreen();
                // The press is at screen y 202, two pixels inside the top edge of the title bar;
                // the drag goes to screen y 0 and the release is there too.
                int[][] steps = {{MouseEvent.MOUSE_PRESSED, 202}, {MouseEvent.MOUSE_DRAGGED, 0}, {MouseEvent.MOUSE_RELEASED, 0}};
                for (int[] step : steps)
                    bar.dispatchEvent(new MouseEvent(bar, step[0], System.currentTimeMillis(), step[0] == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                            500 - origin.x, step[1] - origin.y, 500, step[1], 1, false, MouseEvent.BUTTON1));
                // The top moves from 200 to 0, so the height grows from 700 to 900 while x and
                // width stay the same. A snap or maximise would give other bounds.
                assertEquals(new Rectangle(200, 0, 1000, 900), launcher.getBounds());
            });
        } finally {
            close(launcher);
        }
    }

    /** Starts the launcher the way the program does, over data, and returns its shown window. */
    static MainFrame open(Path data) throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        // A fresh cached version list, and HTTP(S) sent to a closed loopback port, keep the
        // started launcher off the network.
        Files.createDirectories(data.resolve("cache"));
        // The cached manifest lists only version 1.21.1, so version lists and new-instance
        // defaults are known in advance.
        Files.writeString(data.resolve("cache").resolve("version_manifest_v2.json"),
                "{\"versions\":[{\"id\":\"1.21.1\",\"type\":\"release\",\"url\":\"https://127.0.0.1:9/1.21.1.json\"}]}");
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        EventQueue.invokeAndWait(() -> {
            // createLauncher runs on the event thread; a checked failure is rethrown unchecked so
            // that invokeAndWait reports it.
            try { NativeDesktop.createLauncher(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
        MainFrame frame = null;
        // If several MainFrames are showing, the last one in Frame.getFrames is returned.
        for (Frame window : Frame.getFrames()) if (window instanceof MainFrame launcher && launcher.isShowing()) frame = launcher;
        assertNotNull(frame);
        return frame;
    }

    static void close(MainFrame launcher) throws Exception {
        EventQueue.invokeAndWait(launcher::dispose);
        // Clears the proxy properties open set, so later tests in the JVM reach the network
        // directly again.
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }
}
