/*
 * Starts the desktop launcher from a native executable. start() resolves the per-user data folder
 * and the install location, then compares release sequences: it hands off to a newer installed
 * copy, or installs this one when the installed copy is missing or older. It then checks for an
 * update within five seconds and otherwise opens the launcher through Main. Paths, the updater,
 * icons and the startup status live in static fields that attach and ManagerPanel read later, so
 * start or previewManager must run first. Startup failures go to a rotating log and a modal dialog
 * with secrets redacted.
 */
package ralnerex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Entry point started by RalneRex.exe: installs, updates and opens the launcher.
 */
public final class NativeDesktop {
    /**
     * Human-readable release version used in titles, logs and the maintenance folder name.
     */
    public static final String VERSION;
    /**
     * Numeric release order compared with the installed copy's sequence and handed to
     * DesktopUpdates.
     */
    public static final long SEQUENCE;

    static {
        Properties release = new Properties();
        try (InputStream input = NativeDesktop.class.getResourceAsStream("/astra/native-release.properties")) {
            // A missing resource or a read error leaves the Properties empty, so the defaults
            // below apply.
            if (input != null) {
                release.load(input);
            }
        } catch (IOException ignored) {
        }
        VERSION = release.getProperty("version", "0.9.3");
        // A non-numeric sequence in the resource makes parseLong throw here, which fails class
        // initialization rather than falling back to the default.
        SEQUENCE = Long.parseLong(release.getProperty("sequence", "28"));
    }

    /**
     * Theme colours copied once at class initialization; every painting and styling helper below
     * reads these copies.
     */
    private static Color BG = ModernTheme.BACKGROUND, PANEL = ModernTheme.SURFACE, TEXT = ModernTheme.TEXT,
            MUTED = ModernTheme.MUTED, GREEN = ModernTheme.ACCENT, LINE = ModernTheme.LINE;
    /**
     * Set by start or previewManager: the running exe, the per-user data folder and the fixed
     * install location. installedSequence, copySelf and updateDirectory dereference them, so they
     * must only be called after that setup.
     */
    private static Path executable, localRoot, installed;
    private static DesktopUpdates updates;
    /**
     * Starts empty, so windows opened before loadIcons succeeds get no icons; StartupProgress and
     * ManagerPanel check isEmpty before reading index 3.
     */
    private static java.util.List<Image> icons = java.util.List.of();
    private static javax.swing.JFrame launcherFrame;
    private static ManagerPanel manager;
    /**
     * True when this run installed the exe or was started with --installed. attach reads it once
     * to show the ready overlay, then clears it.
     */
    private static boolean installedNow;
    /**
     * Volatile because start writes it on the main thread, while ManagerPanel reads it on the
     * event thread when the panel is built.
     */
    private static volatile String startupStatus = "";

    private NativeDesktop() {
    }

    /**
     * Catching LinkageError as well as Exception means errors from class initialization or native
     * linking still reach the failure report and the exit code.
     */
    public static void main(String[] args) throws Exception {
        try {
            start(args);
        } catch (Exception | LinkageError throwable) {
            startupFailure(throwable);
        }
    }

    /**
     * args[0] must be the path of the launching exe. A later --installed argument marks the run as
     * freshly installed.
     */
    private static void start(String[] args) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException("Start RalneRex.exe.");
        }
        executable = Path.of(args[0]).toAbsolutePath().normalize();
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null) {
            throw new java.io.IOException("Windows application-data folder is unavailable.");
        }
        localRoot = Path.of(localAppData, "RalneRex");
        installed = Path.of(localAppData, "Programs", "RalneRex", "RalneRex.exe");
        // An optional configuration file beside the installed exe is published through a system
        // property before the launcher components are created.
        Path configuration = installed.resolveSibling("RalneRex.properties");
        if (Files.isRegularFile(configuration)) {
            System.setProperty("astra.distribution.config", configuration.toString());
        }
        Files.createDirectories(localRoot);
        // The updater keeps its state under localRoot, which is why the folder is created first.
        updates = new DesktopUpdates(localRoot, SEQUENCE);
        // Set from the flag here; the install branch below can also set it, and attach reads it
        // later.
        installedNow = java.util.List.of(args).contains("--installed");
        loadIcons();
        // A global AWT listener gives every window opened afterwards the loaded icon set,
        // including dialogs created by other code.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event instanceof WindowEvent window && window.getID() == WindowEvent.WINDOW_OPENED) {
                window.getWindow().setIconImages(icons);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        StartupProgress startup = new StartupProgress();
        // Leaving this block normally ends startup; breaking out of it opens the launcher.
        launch:
        {
            try {
                // Runs only when this exe is not the installed one. Example: if the installed
                // sequence is 30 and this one is 28, control goes to the installed copy. At 25,
                // this copy is installed. At 28, neither happens and the update check follows.
                if (!sameExecutable(executable, installed)) {
                    long installedVersion = installedSequence();
                    if (Files.isRegularFile(installed) && installedVersion > SEQUENCE) {
                        startup.show("Opening the installed Astra Client…");
                        // handoff starts the installed exe in open mode and exits this JVM.
                        handoff(installed, "--open-after-manager");
                        return;
                    }
                    // An install record that is missing or unreadable counts as 0, so it also
                    // leads to installation.
                    if (!Files.isRegularFile(installed) || installedVersion < SEQUENCE) {
                        startup.show("Installing Astra Client…");
                        // Refuses to install while the previous launcher still holds its lock, or
                        // when a newer copy appeared meanwhile.
                        checkOldLauncher();
                        installCurrentNative();
                        installedNow = true;
                        // Closed here because each show call builds a new window; the update check
                        // below opens its own.
                        startup.close();
                    }
                }
                // With automatic updates off, no network check is made and the launcher opens with
                // a status note.
                if (!updates.automatic()) {
                    startupStatus = "Automatic updates are off.";
                    break launch;
                }
                startup.show("Checking for updates…");
                try {
                    // Null means no newer release. A check slower than five seconds throws and
                    // lands in the catch below.
                    DesktopUpdates.Release release = checkAtStartup();
                    if (release == null) {
                        startupStatus = "You have the latest published version.";
                        break launch;
                    }
                    // A percent of -1 keeps the sliding animation until the first download
                    // callback reports bytes.
                    startup.set("Installing update " + release.version() + "…", -1);
                    // The callback converts bytes into a percentage of release.size(); for
                    // example, 30,000,000 of 120,000,000 bytes gives 25.
                    Path downloaded = updates.download(release, updateDirectory(),
                            bytes -> startup.set("Installing update " + release.version() + "…",
                                    (int) (bytes * 100L / release.size())));
                    // The downloaded exe is started with --finish-install and this process id,
                    // then this JVM exits.
                    handoff(downloaded, "--finish-install");
                } catch (Exception failure) {
                    startupStatus = policyBlocked(failure)
                            ? "Windows application control blocked the update (error 4551). Check Windows Security > App & browser control. The current version remains open."
                            : "Update check could not finish. You can retry in Launcher settings.";
                    break launch;
                }
            } finally {
                // Runs on every exit from the try, including each break, so the progress window
                // never stays open over the launcher.
                startup.close();
            }
            return;
        }
        // Opens the launcher without arguments; ManagerPanel later shows whatever startupStatus
        // holds.
        Main.main(new String[0]);
    }

    /**
     * Runs the launcher-building code on the event thread and waits for it when called from
     * another thread. invokeAndWait wraps thrown errors in InvocationTargetException, so the cause
     * is unwrapped before it is reported and the process exits.
     */
    public static void openLauncher(Runnable launcher) {
        try {
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                launcher.run();
            } else {
                javax.swing.SwingUtilities.invokeAndWait(launcher);
            }
        } catch (Throwable failure) {
            Throwable cause = failure instanceof java.lang.reflect.InvocationTargetException
                    && failure.getCause() != null ? failure.getCause() : failure;
            startupFailure(cause);
        }
    }

    public static void createLauncher() throws Exception {
        // Builds the main window with a new AppContext and shows it; call it on the event thread,
        // as openLauncher does.
        new MainFrame(new AppContext()).setVisible(true);
    }

    /**
     * Always exits with status 1, even when reporting throws; in that case only a redacted
     * one-line message reaches stderr.
     */
    private static void startupFailure(Throwable throwable) {
        try {
            reportStartupFailure(throwable);
        } catch (Throwable reportFailure) {
            System.err.println("Astra startup failed: " + safeMessage(throwable));
        } finally {
            LauncherProcessGuard.exitLauncher(1);
        }
    }

    /**
     * Writes a bounded, redacted report to logs/startup-error.txt, then shows it on stderr when
     * headless, or in a modal dialog otherwise.
     */
    private static void reportStartupFailure(Throwable throwable) throws Exception {
        Path log = null;
        // localRoot is still null when start failed before setting it, so it is derived again
        // here. When the environment variable is missing, AppPaths supplies the root.
        if (localRoot == null) {
            String localAppData = System.getenv("LOCALAPPDATA");
            localRoot = localAppData == null ? new AppPaths().root()
                    : Path.of(localAppData, "RalneRex");
        }
        if (localRoot != null) {
            try {
                Path logs = localRoot.resolve("logs");
                Files.createDirectories(logs);
                log = logs.resolve("startup-error.txt");
                // Keeps exactly one earlier report: the previous log is replaced by the last one
                // before the new one is written.
                if (Files.isRegularFile(log)) {
                    Files.move(log, logs.resolve("startup-error.previous.txt"),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                StringBuilder details = new StringBuilder()
                        .append("Astra Client ").append(VERSION).append('\n')
                        .append("Startup failed at ").append(Instant.now()).append('\n');
                Throwable current = throwable;
                // Walks at most eight links of the cause chain, with at most forty frames each, so
                // the log stays bounded even for deep or looping cause chains.
                for (int index = 0; current != null && index < 8; current = current.getCause(), index++) {
                    details.append(current.getClass().getName()).append(": ")
                            .append(safeMessage(current)).append('\n');
                    StackTraceElement[] frames = current.getStackTrace();
                    for (int frame = 0; frame < Math.min(40, frames.length); frame++) {
                        details.append("  at ").append(frames[frame]).append('\n');
                    }
                }
                Files.writeString(log, details.toString(), java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
            } catch (java.io.IOException ignored) {
                log = null;
            }
        }
        // Effectively final copy so the lambda below can capture it.
        Path startupLog = log;
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            System.err.println("Astra could not open: " + safeMessage(throwable)
                    + (startupLog == null ? "" : "\nStartup log: " + startupLog));
            return;
        }
        Runnable show = () -> {
            // A modal dialog with no owner blocks both the direct run and invokeAndWait until the
            // user closes it, so startupFailure exits only afterwards.
            javax.swing.JDialog dialog = new javax.swing.JDialog((java.awt.Frame) null,
                    "Astra Client", true);
            dialog.setIconImages(icons);
            dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(startupErrorPanel(throwable, startupLog, dialog::dispose));
            dialog.setMinimumSize(new Dimension(440, 300));
            dialog.setSize(620, 410);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        };
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            javax.swing.SwingUtilities.invokeAndWait(show);
        }
    }

    /**
     * Searches up to eight messages in the cause chain for "error=4551". Matching ignores case and
     * allows spaces around the equals sign. A message containing "Error = 4551" matches;
     * "error=45510" does not, because of the word boundary.
     */
    static boolean policyBlocked(Throwable throwable) {
        java.util.regex.Pattern errorCode = java.util.regex.Pattern.compile(
                "(?i)error\\s*=\\s*4551\\b");
        Throwable current = throwable;
        for (int index = 0; current != null && index < 8; current = current.getCause(), index++) {
            String message = current.getMessage();
            if (message != null && errorCode.matcher(message).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns just the redacted message unless the chain matches the policy error, in which case
     * guidance text comes before the redacted details.
     */
    static String startupExplanation(Throwable throwable) {
        if (!policyBlocked(throwable)) {
            return safeMessage(throwable);
        }
        return "Windows application control blocked Astra Client (error 4551)."
                + "\n\nCheck Windows Security > App & browser control for the blocking notice. "
                + "On a managed PC, ask the administrator to review the application policy."
                + "\n\nA launcher update or an antivirus exception does not remove this Windows restriction. "
                + "The blocked executable needs to be reviewed and allowed by the applicable policy."
                + "\n\nTechnical details:\n" + safeMessage(throwable);
    }

    /**
     * Builds the error dialog content. The title is chosen by policyBlocked, the explanation sits
     * in a scroll pane, and the buttons are below; close is whatever the caller uses to dismiss
     * the dialog.
     */
    static javax.swing.JPanel startupErrorPanel(Throwable throwable, Path log, Runnable close) {
        javax.swing.JPanel panel = new javax.swing.JPanel(new BorderLayout(14, 16));
        panel.setBackground(BG);
        panel.setBorder(new javax.swing.border.EmptyBorder(20, 22, 20, 22));
        panel.add(label(policyBlocked(throwable) ? "Windows blocked Astra Client"
                : "Astra could not open", 22, true), BorderLayout.NORTH);
        javax.swing.JTextArea details = text(startupExplanation(throwable)
                + (log == null ? "" : "\n\nFull details are available in the startup log."), 13);
        details.setRows(8);
        // Moves the caret to the start so the scroll pane opens at the top of long text.
        details.setCaretPosition(0);
        details.getAccessibleContext().setAccessibleName("Startup error details");
        panel.add(scroll(details), BorderLayout.CENTER);
        javax.swing.JPanel actions = LibraryUi.row();
        // The log button appears only when the log was actually written.
        if (log != null) {
            javax.swing.JButton open = LauncherControls.button("Open startup log", false);
            actions.add(open);
            open.addActionListener(event -> {
                try {
                    java.awt.Desktop.getDesktop().open(log.toFile());
                } catch (java.io.IOException | UnsupportedOperationException ignored) {
                    details.append("\nStartup log: " + log);
                }
            });
        }
        javax.swing.JButton closeButton = LauncherControls.button("Close", true);
        closeButton.addActionListener(event -> close.run());
        actions.add(closeButton);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Redacts Bearer tokens, token-like key=value or JSON fields, and code= query parameters, then
     * caps the text at 1500 characters. Example: "refresh_token=xyz&x=1" becomes
     * "refresh_token=[redacted]&x=1", and "?code=123&state=4" becomes "?code=[redacted]&state=4".
     */
    private static String safeMessage(Throwable throwable) {
        String message = message(throwable).replaceAll("(?i)Bearer\\s+[^\\s,;]+", "Bearer [redacted]")
                .replaceAll("(?i)((?:access_token|refresh_token|id_token|client_secret|device_code|authorization)[\"']?\\s*[:=]\\s*[\"']?)[^\\s,\"';&]+", "$1[redacted]")
                .replaceAll("(?i)([?&]code=)[^&\\s]+", "$1[redacted]");
        return message.length() > 1500 ? message.substring(0, 1500) : message;
    }

    /**
     * Runs updates.check on a daemon thread and waits at most five seconds. A timeout throws
     * TimeoutException to the caller. The task is cancelled with interruption and the executor
     * shut down on every path. The daemon flag keeps a stuck check from holding the JVM open.
     */
    static DesktopUpdates.Release checkAtStartup() throws Exception {
        java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "astra-update-check");
                    thread.setDaemon(true);
                    return thread;
                });
        java.util.concurrent.Future<DesktopUpdates.Release> check =
                executor.submit(() -> updates.check());
        try {
            return check.get(5, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            check.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * isSameFile lets the file system decide whether both paths are one file. When that fails, for
     * example because the install does not exist yet, it falls back to comparing the normalized
     * paths.
     */
    private static boolean sameExecutable(Path first, Path second) {
        try {
            return Files.isSameFile(first, second);
        } catch (java.io.IOException ignored) {
            return first.equals(second);
        }
    }

    /**
     * Scales the bundled image to seven square sizes from 16 to 256 pixels with bicubic
     * interpolation; index 3 is the 48-pixel image used in headers. Any exception, including a
     * missing resource, leaves icons unchanged.
     */
    private static void loadIcons() {
        try (InputStream input = NativeDesktop.class.getResourceAsStream("/astra/app-icon.png")) {
            BufferedImage source = ImageIO.read(input);
            java.util.ArrayList<Image> scaled = new java.util.ArrayList<>();
            for (int size : new int[]{16, 24, 32, 48, 64, 128, 256}) {
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D graphics = image.createGraphics();
                graphics.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics.drawImage(source, 0, 0, size, size, null);
                graphics.dispose();
                scaled.add(image);
            }
            icons = java.util.List.copyOf(scaled);
        } catch (Exception ignored) {
        }
    }

    /**
     * Depends on private MainFrame members reached by reflection: the fields content, nav and app,
     * addNav, the IconType constant WRENCH and showSuccessOverlay. Renaming any of them except
     * showSuccessOverlay makes this throw IllegalStateException; without showSuccessOverlay the
     * success overlay is silently skipped.
     */
    public static void attach(javax.swing.JFrame frame) {
        launcherFrame = frame;
        // Loads the icons here when start has not run first, so the frame still gets them.
        if (icons.isEmpty()) {
            loadIcons();
        }
        frame.setIconImages(icons);
        frame.setTitle("Astra Client " + VERSION);
        // Every feature module attaches before updateTitleText runs, so title labels added by
        // these modules also receive the version.
        InGameAccounts.attach(frame);
        AutomaticModsUi.attach(frame);
        LibraryUi.attach(frame);
        LaunchFlowUi.attach(frame);
        LauncherFeatures.attach(frame);
        LauncherRefinements.attach(frame);
        updateTitleText(frame.getContentPane());
        // Without start or previewManager there is no updater, so the Launcher page is not added.
        if (updates == null) {
            return;
        }
        try {
            java.lang.reflect.Field contentField = frame.getClass().getDeclaredField("content");
            contentField.setAccessible(true);
            javax.swing.JPanel content = (javax.swing.JPanel) contentField.get(frame);
            // The Settings button's parent is the navigation panel that receives the new entry; a
            // missing button aborts with IllegalStateException.
            AbstractButton settings = ((Map<?, AbstractButton>) LibraryUi.field(frame, "nav")).get("settings");
            java.awt.Container navigationContainer = settings == null ? null : settings.getParent();
            if (!(navigationContainer instanceof javax.swing.JPanel navigation)) {
                throw new IllegalStateException("Settings navigation unavailable");
            }
            Class<?> iconType = Class.forName("ralnerex.MainFrame$IconType");
            java.lang.reflect.Method addNav = frame.getClass().getDeclaredMethod("addNav", javax.swing.JPanel.class,
                    String.class, String.class, iconType);
            addNav.setAccessible(true);
            // The enum constant is looked up by name, because its type is only reachable through
            // reflection.
            Object wrench = java.util.Arrays.stream(iconType.getEnumConstants())
                    .filter(item -> item.toString().equals("WRENCH")).findFirst().orElseThrow();
            manager = new ManagerPanel();
            // Settings wiring must happen before the panel is registered, so the page is complete
            // when first shown.
            LauncherSettings.install(manager, (AppContext) LibraryUi.field(frame, "app"), frame);
            content.add(manager, "launcher");
            // The code expects addNav to append a button and then a second component. The count
            // taken before the call is the button's index, and the next index is its companion.
            int added = navigation.getComponentCount();
            addNav.invoke(frame, navigation, "launcher", "Launcher", wrench);
            java.awt.Component button = navigation.getComponent(added);
            java.awt.Component panel = navigation.getComponent(added + 1);
            // Moves the new button right after Settings and its companion right after the button.
            // For example, with Settings at z-order 4, the button goes to 5 and the companion to
            // 6.
            navigation.setComponentZOrder(button, navigation.getComponentZOrder(settings) + 1);
            navigation.setComponentZOrder(panel, navigation.getComponentZOrder(button) + 1);
            navigation.revalidate();
            content.revalidate();
        } catch (Exception e) {
            throw new IllegalStateException("Could not add Launcher settings", e);
        }
        // One-shot: the flag is cleared before scheduling, so a second attach does not repeat the
        // overlay.
        if (installedNow) {
            installedNow = false;
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    java.lang.reflect.Method success = frame.getClass().getDeclaredMethod(
                            "showSuccessOverlay", String.class, String.class);
                    success.setAccessible(true);
                    success.invoke(frame, "Astra Client is ready",
                            "Installation completed · Version " + VERSION);
                } catch (ReflectiveOperationException ignored) {
                }
            });
        }
    }

    /**
     * Depth-first search that returns the first AbstractButton whose text equals text exactly, or
     * null when none matches.
     */
    private static AbstractButton findButton(java.awt.Container container, String text) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof AbstractButton button && text.equals(button.getText())) {
                return button;
            }
            if (component instanceof java.awt.Container child) {
                AbstractButton found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Rewrites each label that starts with the uppercase title prefix to that prefix plus the
     * version, recursing into nested containers. The new text keeps the prefix, so running it
     * again only rewrites the same labels.
     */
    private static void updateTitleText(java.awt.Container container) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JLabel label && label.getText() != null
                    && label.getText().startsWith("ASTRA CLIENT")) {
                label.setText("ASTRA CLIENT   " + VERSION);
            }
            if (component instanceof java.awt.Container child) {
                updateTitleText(child);
            }
        }
    }

    /**
     * Lets an undecorated window be moved by left-dragging any of the given components. One shared
     * listener instance holds the press point and the window origin.
     */
    private static void draggable(Window window, Component... components) {
        if (window == null) {
            return;
        }
        java.awt.event.MouseAdapter dragger = new java.awt.event.MouseAdapter() {
            Point pointer, origin;

            @Override
            public void mousePressed(java.awt.event.MouseEvent event) {
                if (!SwingUtilities.isLeftMouseButton(event)) {
                    return;
                }
                pointer = event.getLocationOnScreen();
                origin = window.getLocation();
            }

            @Override
            public void mouseDragged(java.awt.event.MouseEvent event) {
                // Ignores drags that did not start with a left press or no longer hold the left
                // button.
                if (pointer == null || (event.getModifiersEx() & java.awt.event.MouseEvent.BUTTON1_DOWN_MASK) == 0) {
                    return;
                }
                Point current = event.getLocationOnScreen();
                // New location = origin + pointer movement. For example, origin (100,50), press at
                // (300,200), drag to (320,190) moves the window to (120,40).
                window.setLocation(origin.x + current.x - pointer.x, origin.y + current.y - pointer.y);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent event) {
                pointer = null;
                origin = null;
            }
        };
        for (Component component : components) {
            component.addMouseListener(dragger);
            component.addMouseMotionListener(dragger);
        }
    }

    /**
     * Reads the sequence recorded under localRoot. A missing or unreadable file, or a non-numeric
     * value, yields 0, so an install without a usable record counts as older than any positive
     * SEQUENCE.
     */
    private static long installedSequence() {
        Properties installed = new Properties();
        try (InputStream input = Files.newInputStream(localRoot.resolve("installed-version.properties"))) {
            installed.load(input);
        } catch (java.io.IOException ignored) {
        }
        try {
            return Long.parseLong(installed.getProperty("sequence", "0"));
        } catch (NumberFormatException broken) {
            return 0;
        }
    }

    /**
     * Background work for ManagerPanel.task; the returned string becomes the status text.
     */
    interface Task {
        String run() throws Exception;
    }

    /**
     * Undecorated, draggable progress window used during install and update. show blocks until the
     * window exists on the event thread, set posts changes asynchronously, and close disposes the
     * window. close does nothing when no window is shown.
     */
    private static final class StartupProgress {
        JDialog window;
        JTextArea status;
        Bar bar;
        /**
         * nanoTime of the last update that set let through, used for throttling.
         */
        long previous;

        void show(String text) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                // Non-modal, so start keeps working while it is visible.
                window = new JDialog((Frame) null, "Astra Client", false);
                window.setUndecorated(true);
                window.setIconImages(icons);
                JPanel panel = new JPanel(new BorderLayout(12, 15));
                panel.setBackground(BG);
                panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
                        new EmptyBorder(22, 24, 22, 24)));
                JLabel title = label("Astra Client", 22, true);
                if (!icons.isEmpty()) {
                    // Index 3 is the 48-pixel icon.
                    title.setIcon(new ImageIcon(icons.get(3)));
                }
                title.setIconTextGap(14);
                panel.add(title, BorderLayout.NORTH);
                status = text(text, 15);
                panel.add(status, BorderLayout.CENTER);
                bar = new Bar();
                // Starts in indeterminate mode, so the bar slides until set gives a percent.
                bar.start();
                panel.add(bar, BorderLayout.SOUTH);
                status.setFocusable(false);
                status.setCursor(Cursor.getDefaultCursor());
                draggable(window, panel, title, status, bar);
                window.setContentPane(panel);
                window.setSize(480, 190);
                window.setLocationRelativeTo(null);
                window.setVisible(true);
            });
        }

        /**
         * Lets at most one update through every 100 ms unless percent is 100 or more, so the final
         * value is never dropped. A percent of -1 keeps the sliding animation.
         */
        void set(String text, int percent) {
            long currentTime = System.nanoTime();
            if (percent < 100 && currentTime - previous < 100_000_000) {
                return;
            }
            previous = currentTime;
            SwingUtilities.invokeLater(() -> {
                // Updates that arrive after close find window null and are ignored.
                if (window != null) {
                    status.setText(text);
                    bar.percent = percent;
                    bar.repaint();
                }
            });
        }

        void close() throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                if (window != null) {
                    bar.stop();
                    window.dispose();
                    window = null;
                }
            });
        }
    }

    /**
     * Launcher settings page. Each button except Uninstall and Cancel runs through task, which
     * allows one job at a time, disables every control meanwhile, and shows the returned text. It
     * reads the static updates and installed fields, so build it only after start or
     * previewManager.
     */
    static final class ManagerPanel extends JPanel {
        /**
         * Starts with the message left by start, such as why the update check was skipped.
         */
        final JTextArea status = text(startupStatus, 14);
        final Bar progress = new Bar();
        final JButton check = button("Check for updates", true), repair = button("Repair Java", false),
                uninstall = button("Uninstall", false), confirm = button("Confirm uninstall", true),
                cancel = button("Cancel", false), auto = button("Automatic updates: On", false);
        final JPanel confirmRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        /**
         * Guards against a second job starting while one runs; set and cleared in task.
         */
        final AtomicBoolean busy = new AtomicBoolean();
        final java.util.List<AbstractButton> controls =
                java.util.List.of(check, repair, uninstall, confirm, cancel, auto);
        /**
         * nanoTime of the last progress update let through.
         */
        long previous;

        ManagerPanel() {
            super(new BorderLayout(18, 18));
            setBackground(BG);
            setBorder(new EmptyBorder(22, 24, 22, 24));
            JPanel header = new JPanel(new BorderLayout(12, 0));
            header.setOpaque(false);
            if (!icons.isEmpty()) {
                header.add(new JLabel(new ImageIcon(icons.get(3))), BorderLayout.WEST);
            }
            header.add(label("Launcher settings", 22, true), BorderLayout.CENTER);
            add(header, BorderLayout.NORTH);

            JPanel body = column();
            addFull(body, label("Astra Client " + VERSION, 16, true));
            addFull(body, text("Updates are installed automatically when Astra starts.", 14));
            addFull(body, auto);
            addFull(body, check);
            body.add(Box.createVerticalStrut(15));
            addFull(body, label("Installation", 16, true));
            addFull(body, repair);
            addFull(body, uninstall);
            confirmRow.setOpaque(false);
            confirmRow.add(confirm);
            confirmRow.add(cancel);
            // Hidden until Uninstall is pressed; Cancel hides it again.
            confirmRow.setVisible(false);
            addFull(body, confirmRow);
            add(scroll(body), BorderLayout.CENTER);

            JPanel footer = new JPanel(new BorderLayout(0, 8));
            footer.setOpaque(false);
            footer.add(status, BorderLayout.CENTER);
            footer.add(progress, BorderLayout.SOUTH);
            add(footer, BorderLayout.SOUTH);

            check.addActionListener(event -> task("Checking for updates…", () -> {
                DesktopUpdates.Release release = updates.check();
                if (release == null) {
                    return "You have the latest published version.";
                }
                // Any live child process blocks the install, because installing hands off and
                // exits this process; the user is told to close it and check again.
                if (ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive)) {
                    return "Update " + release.version() + " is available. Close Minecraft and check again to install it.";
                }
                Path downloaded = updates.download(release, updateDirectory(),
                        bytesRead -> updateProgress(bytesRead, release.size()));
                handoff(downloaded, "--finish-install");
                return "Installing update…";
            }));
            auto.addActionListener(event -> task("Saving preference…", () -> {
                // Flips the automatic flag and keeps the current server.
                updates.configure(updates.server(), !updates.automatic());
                return "Update preference saved.";
            }));
            repair.addActionListener(event -> task("Opening Java repair…", () -> {
                // Starts the installed exe in Java-repair mode and exits; the empty return value
                // is never shown.
                new ProcessBuilder(installed.toString(), "--repair-java").start();
                System.exit(0);
                return "";
            }));
            uninstall.addActionListener(event -> {
                confirmRow.setVisible(true);
                status.setText("Uninstall Astra Client? Your accounts and Minecraft instances will be kept.");
            });
            cancel.addActionListener(event -> {
                confirmRow.setVisible(false);
                status.setText("");
            });
            confirm.addActionListener(event -> task("Preparing uninstallation…", () -> {
                // Hands off to a copy of the running exe in a per-version maintenance folder,
                // rather than to the exe itself, with --finish-uninstall.
                Path copy = copySelf();
                handoff(copy, "--finish-uninstall");
                return "";
            }));
            refresh();
        }

        /**
         * Like StartupProgress.set: at most one update every 100 ms until bytesRead reaches
         * bytesExpected. For example, 50,000,000 of 200,000,000 bytes shows 25.
         */
        void updateProgress(long bytesRead, long bytesExpected) {
            long currentTime = System.nanoTime();
            if (bytesRead < bytesExpected && currentTime - previous < 100_000_000) {
                return;
            }
            previous = currentTime;
            SwingUtilities.invokeLater(() -> {
                status.setText("Installing update…");
                progress.percent = (int) (bytesRead * 100L / bytesExpected);
                progress.repaint();
            });
        }

        /**
         * Re-enables or disables every control from busy and shows the current automatic-update
         * setting.
         */
        void refresh() {
            controls.forEach(control -> control.setEnabled(!busy.get()));
            auto.setText("Automatic updates: " + (updates.automatic() ? "On" : "Off"));
        }

        /**
         * compareAndSet rejects a second job while one runs. done runs on the event thread: it
         * clears busy, then shows either the returned text or the message of the failure's cause,
         * since get() wraps failures.
         */
        void task(String running, Task work) {
            if (!busy.compareAndSet(false, true)) {
                return;
            }
            status.setText(running);
            progress.start();
            refresh();
            new SwingWorker<String, Void>() {
                protected String doInBackground() throws Exception {
                    return work.run();
                }

                protected void done() {
                    busy.set(false);
                    progress.stop();
                    try {
                        status.setText(get());
                    } catch (Exception e) {
                        status.setText(message(e.getCause() == null ? e : e.getCause()));
                    }
                    refresh();
                }
            }.execute();
        }
    }

    /**
     * tryLock returns null when another process holds the lock file, which means the previous
     * launcher is still running. The lock taken here is released as the try block closes. It also
     * refuses when a newer copy is installed.
     */
    private static void checkOldLauncher() throws java.io.IOException {
        Path lock = new AppPaths().root().resolve("launcher.lock");
        if (Files.isRegularFile(lock)) {
            try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(lock,
                    java.nio.file.StandardOpenOption.WRITE);
                    java.nio.channels.FileLock held = channel.tryLock()) {
                if (held == null) {
                    throw new java.io.IOException("Close the previous Astra launcher before installing this version.");
                }
            }
        }
        if (Files.isRegularFile(installed) && installedSequence() > SEQUENCE) {
            throw new java.io.IOException("A newer Astra version is installed. Open the installed launcher.");
        }
    }

    /**
     * Points all static state at a separate root, with executable equal to installed, so the panel
     * can be built without touching the real installation.
     */
    static JPanel previewManager(Path previewRoot) throws Exception {
        localRoot = previewRoot;
        installed = previewRoot.resolve("installed/RalneRex.exe");
        executable = installed;
        updates = new DesktopUpdates(previewRoot, SEQUENCE);
        loadIcons();
        return new ManagerPanel();
    }

    /**
     * Copies the running exe into a per-version maintenance folder under localRoot, replacing an
     * earlier copy of the same version.
     */
    private static Path copySelf() throws java.io.IOException {
        Path directory = localRoot.resolve("maintenance").resolve("v" + VERSION);
        Files.createDirectories(directory);
        Path target = directory.resolve("RalneRex.exe");
        Files.copy(executable, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Starts target with the mode flag and this process id, then exits the JVM immediately, so
     * callers never continue past a successful call.
     */
    static void handoff(Path target, String parameter) throws java.io.IOException {
        new ProcessBuilder(target.toString(), parameter, Long.toString(ProcessHandle.current().pid())).start();
        System.exit(0);
    }

    static DesktopUpdates updater() {
        return updates;
    }

    static Path updateDirectory() {
        // Download target for updates, both at startup and from ManagerPanel.
        return localRoot.resolve("updates");
    }

    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Stretches the component to the column width at its preferred height and adds a 7-pixel gap
     * after it.
     */
    private static void addFull(JPanel panel, javax.swing.JComponent component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        Dimension preferred = component.getPreferredSize();
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferred.height));
        panel.add(component);
        panel.add(Box.createVerticalStrut(7));
    }

    /**
     * Vertical-only scrolling with a slim themed bar. The arrow buttons are zero-size, so only the
     * thumb and track show.
     */
    private static JScrollPane scroll(javax.swing.JComponent content) {
        JScrollPane scrollPane = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(18);
        scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(10, 0));
        scrollPane.getVerticalScrollBar().setUI(new javax.swing.plaf.basic.BasicScrollBarUI() {
            protected void configureScrollBarColors() {
                thumbColor = LINE;
                trackColor = BG;
            }

            protected JButton createDecreaseButton(int orientation) {
                return blank();
            }

            protected JButton createIncreaseButton(int orientation) {
                return blank();
            }

            JButton blank() {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension());
                return button;
            }
        });
        return scrollPane;
    }

    private static JLabel label(String text, int size, boolean bold) {
        JLabel label = new JLabel(text);
        // Bold labels use the main text colour and plain ones the muted colour, in Segoe UI at the
        // given size.
        label.setForeground(bold ? TEXT : MUTED);
        label.setFont(new Font("Segoe UI", bold ? Font.BOLD : Font.PLAIN, size));
        return label;
    }

    /**
     * Read-only, transparent, word-wrapped text used for status and details, with a default of two
     * rows.
     */
    private static JTextArea text(String value, int size) {
        JTextArea area = new JTextArea(value);
        area.setEditable(false);
        area.setOpaque(false);
        area.setForeground(MUTED);
        area.setFont(new Font("Segoe UI", Font.PLAIN, size));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setRows(2);
        return area;
    }

    private static JButton button(String value, boolean primary) {
        return LauncherControls.button(value, primary);
    }

    /**
     * Thin progress bar: percent 0–100 fills that share of the width, and -1 draws a sliding block
     * animated by a 35 ms timer. It is hidden until start.
     */
    static final class Bar extends JComponent {
        int percent = -1, phase;
        final Timer timer = new Timer(35, event -> {
            // Advances 4 of 240 steps per tick, so one sweep takes 60 ticks, about 2.1 seconds.
            phase = (phase + 4) % 240;
            repaint();
        });

        Bar() {
            setPreferredSize(new Dimension(100, 6));
            setVisible(false);
        }

        void start() {
            // Each start resets to indeterminate mode; callers switch to a percent afterwards.
            percent = -1;
            setVisible(true);
            timer.start();
        }

        void stop() {
            timer.stop();
            setVisible(false);
        }

        protected void paintComponent(Graphics graphics) {
            graphics.setColor(PANEL);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(GREEN);
            if (percent >= 0) {
                // For example, a width of 400 at 25 percent fills 100 pixels.
                graphics.fillRect(0, 0, getWidth() * percent / 100, getHeight());
            } else {
                // The block is a quarter of the width, at least 25 pixels, and x follows phase
                // across the width. Past the right edge the overflow is drawn from the left. For
                // example, at width 400 and phase 200, x is 333 and the 33 pixels beyond 400 are
                // drawn at 0.
                int width = Math.max(25, getWidth() / 4), x = phase * getWidth() / 240;
                graphics.fillRect(x, 0, width, getHeight());
                if (x + width > getWidth()) {
                    graphics.fillRect(0, 0, x + width - getWidth(), getHeight());
                }
            }
        }
    }

    /**
     * Falls back to a generic sentence when the exception has no message.
     */
    static String message(Throwable failure) {
        return failure.getMessage() == null ? "The operation could not be completed." : failure.getMessage();
    }

    /**
     * Declared native; start calls it to install the running executable into the install location.
     */
    private static native int installCurrentNative() throws java.io.IOException;

    /**
     * Declared native path chooser taking a title, default path, extension filter, description and
     * option flags.
     */
    static native String choosePathNative(String title, String defaultPath, String extensions,
            String description, int options) throws java.io.IOException;
}
