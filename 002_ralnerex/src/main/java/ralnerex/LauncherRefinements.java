/*
 * Adds launcher features to a frame that is already built, reaching its private fields through
 * LibraryUi and its private showPage method through reflection. attach adds controls to the mods,
 * servers and skins pages, connects automatic diagnostics, relabels the Minecraft settings page
 * and starts a per-frame background worker that polls for server list changes. The per-frame State
 * is stored under the frame's LaunchService, so started and closed, which receive only that
 * service, can minimize and restore the window and request a capture. attach must run first,
 * because started and closed return early when no State is registered, and the window-closed
 * listener stops the worker and removes the entry.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Connects launcher preferences to existing pages. */
public final class LauncherRefinements {
    /**
     * Weak keys let an entry go once its service is unreachable; the synchronized wrapper
     * serializes puts, gets and removes made from different threads.
     */
    private static final Map<LaunchService, State> states = Collections.synchronizedMap(new WeakHashMap<>());

    private LauncherRefinements() {}

    /** Opens a sidebar page from elsewhere in the launcher. */
    public static void show(JFrame frame, String pageName) {
        try {
            // getDeclaredMethod searches only the frame's runtime class, so showPage must be
            // declared there; setAccessible lets a private method be invoked. Any failure,
            // including an exception thrown inside showPage (wrapped as
            // InvocationTargetException), becomes an IllegalStateException.
            Method method = frame.getClass().getDeclaredMethod("showPage", String.class);
            method.setAccessible(true);
            method.invoke(frame, pageName);
        } catch (Exception caught) {
            throw new IllegalStateException("Could not open " + pageName, caught);
        }
    }

    public static void attach(JFrame frame) {
        try {
            JPanel content = (JPanel) LibraryUi.field(frame, "content");
            // The marker is set only after every step below succeeds, so a repeat call on a
            // finished frame returns before anything is added twice.
            if (content.getClientProperty("astra.refined") != null) return;
            AppContext app = (AppContext) LibraryUi.field(frame, "app");
            JPanel instances = (JPanel) LibraryUi.field(frame, "instancesPage");
            JPanel servers = (JPanel) LibraryUi.field(frame, "serversPage");
            JPanel mods = (JPanel) LibraryUi.field(frame, "modsPage");
            JPanel skins = (JPanel) LibraryUi.field(frame, "skinsPage");
            CompactInstances.attach(instances);
            ServerDescriptions.attach(servers);
            ContentBrowserUi.attach(frame);
            PlayPresentation.attach(frame);
            State state = new State(frame, app);
            // Registered under app.launcher so started and closed can find the frame, app and
            // worker from the service alone.
            states.put(app.launcher, state);

            Object library = content.getClientProperty("astra.library");
            if (library instanceof LibraryUi.Panel libraryPanel) {
                // Carries the instance selected on the mods page over to the library. It refreshes
                // the library's instances, reselects that instance, switches to tab 1, shows the
                // library page and then runs updateAll.
                JButton update = LauncherControls.button("Update all mods", true);
                update.addActionListener(event -> {
                    try {
                        Object selected = ((JComboBox<?>) LibraryUi.field(mods, "instanceBox")).getSelectedItem();
                        libraryPanel.refreshInstances();
                        // A selection that is not an Instance, such as null, leaves whatever
                        // selection the refresh produced.
                        if (selected instanceof Models.Instance instance) libraryPanel.instances.setSelectedItem(instance);
                        libraryPanel.tabs.setSelectedIndex(1);
                        show(frame, "library");
                        libraryPanel.updateAll();
                    } catch (Exception caught) {
                        AstraDialogs.showMessageDialog(mods, LibraryUi.message(caught), "Mod updates", JOptionPane.ERROR_MESSAGE);
                    }
                });
                // The button is placed only when the mods page exposes an actions panel; otherwise
                // it is created but never shown.
                Object actions = mods.getClientProperty("astra.libraryActions");
                if (actions instanceof JPanel panel) {
                    panel.add(update);
                    LibraryUi.style(panel);
                }
            }

            JCheckBox sync = LauncherControls.checkbox("Sync saved servers with Minecraft", app.servers.enabled());
            JLabel syncStatus = LibraryUi.label("Changes made in Minecraft appear here automatically.");
            // If changing the setting throws, the error text replaces the status and the checkbox
            // keeps the state the user clicked.
            sync.addActionListener(event -> {
                try {
                    app.servers.enabled(sync.isSelected());
                    syncStatus.setText(sync.isSelected()
                            ? "Server sync on. Changes will be merged."
                            : "Server sync off. Each server list stays separate.");
                } catch (Exception failure) {
                    syncStatus.setText(LibraryUi.message(failure));
                }
            });
            LibraryUi.append(servers, BorderLayout.NORTH, LibraryUi.row(sync, syncStatus));
            // Resyncs the checkbox with the stored setting each time the page is shown, so a
            // change made elsewhere is picked up.
            servers.addComponentListener(new ComponentAdapter() {
                @Override public void componentShown(ComponentEvent event) {
                    sync.setSelected(app.servers.enabled());
                }
            });

            JLabel skinStatus = LibraryUi.label("Account skins are saved locally when you switch accounts.");
            // The library view is always refreshed, but the visible view only while the page is
            // showing; failures are swallowed so a skin update never breaks the account switch.
            AccountSkins.attach(app, () -> {
                try {
                    LibraryUi.call(skins, "refreshLibrary");
                    if (skins.isShowing()) LibraryUi.call(skins, "refresh");
                } catch (Exception ignored) {}
            }, skinStatus::setText);
            JButton refresh = LauncherControls.button("Refresh account skin", false);
            refresh.addActionListener(event -> AccountSkins.refresh(app));
            LibraryUi.append(skins, BorderLayout.SOUTH, LibraryUi.row(refresh, skinStatus));
            CommunitySkins.attach(skins, app);

            Object tools = content.getClientProperty("astra.tools");
            if (tools instanceof LauncherFeatures.Panel features) {
                // parseBoolean treats any value other than "true" (ignoring case) as false, so
                // only an unset or "true" setting jumps to the tools page.
                AutoDiagnostics.attach(app, (instance, diagnostic) -> {
                    features.diagnostic(instance, diagnostic);
                    if (Boolean.parseBoolean(LibraryState.get("diagnostics.autoOpen", "true"))) {
                        show(frame, "tools");
                    }
                });
            }

            // Captures server list changes in the background and refreshes the page once the user isn't editing.
            state.worker.scheduleWithFixedDelay(() -> {
                try {
                    // Polls only while sync is enabled; closed can also set the flag from the same
                    // worker thread.
                    if (app.servers.enabled() && app.servers.captureAll() > 0) state.pendingServers = true;
                    // While the flag stays set, each tick queues another check on the event
                    // thread; each check re-reads the conditions itself.
                    if (state.pendingServers) SwingUtilities.invokeLater(() -> {
                        try {
                            JTextField name = (JTextField) LibraryUi.field(servers, "name");
                            JTextField address = (JTextField) LibraryUi.field(servers, "address");
                            // Skips the refresh while the page is hidden or the user is typing in
                            // either field.
                            if (servers.isShowing() && !name.hasFocus() && !address.hasFocus()) {
                                // The flag is cleared only when a refresh runs, so a skipped
                                // tick is retried on the next run. It is cleared before the
                                // refresh, so a change captured meanwhile stays owed.
                                state.pendingServers = false;
                                LibraryUi.call(servers, "refresh");
                            }
                        } catch (Exception ignored) {}
                    });
                } catch (Exception ignored) {}
            }, 1, 3, TimeUnit.SECONDS);
            // windowClosed fires after the frame is disposed, not when it is merely hidden;
            // shutdownNow interrupts a capture in progress, and removing the entry makes started
            // and closed no-ops.
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent event) {
                    state.worker.shutdownNow();
                    states.remove(app.launcher);
                }
            });

            // The nav entry is relabeled only when it is an AbstractButton; a missing key yields
            // null and is skipped.
            Object settingsButton = ((Map<?, ?>) LibraryUi.field(frame, "nav")).get("settings");
            if (settingsButton instanceof AbstractButton settings) {
                settings.setText("Minecraft settings");
                settings.setToolTipText("Game graphics, controls, audio and Minecraft options");
            }
            improveGameSettings((JPanel) LibraryUi.field(frame, "settingsPage"));
            LibraryUi.style(servers); LibraryUi.style(skins);
            for (Component child : content.getComponents()) {
                if (child instanceof JPanel panel) { panel.setOpaque(true); panel.setBackground(ModernTheme.BACKGROUND); }
            }
            content.putClientProperty("astra.refined", true);
            // "tools" is redirected to "news", and only instances, library or news are opened;
            // "play" or any other value leaves the frame on its current page.
            String home = LibraryState.get("launcher.home", "play");
            if (home.equals("tools")) home = "news";
            if (Set.of("instances", "library", "news").contains(home)) show(frame, home);
        } catch (Exception caught) {
            // On failure the refined marker stays unset.
            throw new IllegalStateException("Could not connect launcher preferences", caught);
        }
    }

    /**
     * Minimizes only when launcher.onPlay is "minimize", and records that in State so closed
     * restores only a window this class minimized.
     */
    public static void started(LaunchService service) {
        State state = states.get(service);
        if (state == null) return;
        if (LibraryState.get("launcher.onPlay", "keep").equals("minimize")) SwingUtilities.invokeLater(() -> {
            state.minimized = true; state.frame.setState(JFrame.ICONIFIED);
        });
    }

    public static void closed(LaunchService service) {
        State state = states.get(service);
        if (state == null) return;
        // The capture runs on the single-thread worker, so it never overlaps a scheduled poll; the
        // next poll then schedules the page refresh.
        state.worker.submit(() -> {
            try { if (state.app.servers.captureAll() > 0) state.pendingServers = true; }
            catch (Exception ignored) {}
        });
        // Restores only when started minimized the window and launcher.restore is not set to
        // anything other than "true".
        if (state.minimized && Boolean.parseBoolean(LibraryState.get("launcher.restore", "true")))
            SwingUtilities.invokeLater(() -> {
                state.frame.setState(Frame.NORMAL); state.frame.toFront(); state.minimized = false;
            });
    }

    /**
     * Nav buttons whose key is not in the map keep their current text. The row holding the
     * autoUpdate control is removed from its parent column, and a GridLayout on that column is set
     * to one column.
     */
    private static void improveGameSettings(JPanel page) throws Exception {
        Map<?, ?> nav = (Map<?, ?>) LibraryUi.field(page, "settingsNav");
        Map<String, String> labels = Map.of("general", "Account", "minecraft", "Gameplay", "video", "Video",
                "audio", "Sound", "controls", "Controls", "interface", "Chat & UI",
                "alloptions", "All options", "advanced", "Advanced");
        for (Map.Entry<?, ?> entry : nav.entrySet())
            if (entry.getValue() instanceof AbstractButton button)
                button.setText(labels.getOrDefault(entry.getKey().toString(), button.getText()));
        // Removes the auto-update row from the Minecraft settings page.
        Container checkRow = ((JComponent) LibraryUi.field(page, "autoUpdate")).getParent();
        Container column = checkRow.getParent();
        column.remove(checkRow);
        LayoutManager layout = column.getLayout();
        if (layout instanceof GridLayout grid) grid.setColumns(1);
        polishGameLabels(page);
        LibraryUi.append(page, BorderLayout.NORTH, LauncherSettings.note(
                "Minecraft settings apply to the game. Launcher appearance, startup and sync are under Launcher \u2192 Settings.", 2));
    }

    /**
     * Walks the component tree depth first, replacing exact label texts, hiding one label and the
     * "Check for update" button. The null check is required because a Map.of map throws
     * NullPointerException on containsKey(null).
     */
    private static void polishGameLabels(Container container) {
        Map<String, String> labels = Map.of("Settings", "Minecraft settings", "Launcher and Minecraft preferences.",
                "Game defaults for your Minecraft instances.", "General", "Account & runtime",
                "Account, runtime, updates and storage.", "Your account, Java, memory and game folder.");
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label) {
                String text = label.getText();
                if (text != null && labels.containsKey(text)) label.setText(labels.get(text));
                // Compares against the text read before any replacement.
                if ("Changes are applied to every instance before launch.".equals(text)) label.setVisible(false);
            }
            if (component instanceof JButton button && "Check for update".equals(button.getText())) button.setVisible(false);
            // Every Swing component is a Container, so labels and buttons are descended into as
            // well.
            if (component instanceof Container child) polishGameLabels(child);
        }
    }

    /**
     * The flags are volatile because the worker thread, the event thread and launch callbacks read
     * and write them. The thread is a daemon so that it never keeps the JVM alive on its own.
     */
    private static final class State {
        final JFrame frame; final AppContext app; final ScheduledExecutorService worker;
        volatile boolean minimized; volatile boolean pendingServers;
        State(JFrame frame, AppContext app) {
            this.frame = frame; this.app = app;
            worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "astra-local-sync"); thread.setDaemon(true); return thread;
            });
        }
    }
}
