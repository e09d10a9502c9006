/*
 * Builds the launcher window: nine pages stacked as cards in one CardLayout panel, plus a sidebar
 * of navigation buttons whose keys match the card names, so showPage can switch the card and mark
 * the matching button in one step. The pages share the services in the AppContext and the saved
 * "instance.selected.id" key, which the Play, Instances, Settings and Logs pages read or write to
 * agree on one current instance. Slow work runs in SwingWorkers (PlayPage.work, InstancesPage.run
 * and runContentTask), and its results are applied in done() on the event thread. The mods and the
 * two content pages pass their own fields to shared helpers for layout, listing, searching,
 * installing and importing, and each search carries a generation number so that stale results are
 * dropped. After account or instance changes, refreshAll reloads each page separately, so one
 * failing page does not stop the others.
 */
package ralnerex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The sidebar launcher window and its pages.
 *
 * <p>The adapters (DesktopLauncherTheme, NativeDesktop and the classes it attaches) reach the
 * fields and methods below by their names through reflection, so the names, types and the
 * nesting of the page classes are part of the contract.</p>
 */
public class MainFrame extends JFrame {
    // Palette roles. ModernTheme.paletteFields resets every static non-final Color field here to
    // the role of the same name whenever the appearance changes.
    static Color BACKGROUND = ModernTheme.color("BACKGROUND");
    static Color SIDEBAR = ModernTheme.color("SIDEBAR");
    static Color CARD_2 = ModernTheme.color("CARD_2");
    static Color BORDER = ModernTheme.color("BORDER");
    static Color TEXT = ModernTheme.color("TEXT");
    static Color MUTED = ModernTheme.color("MUTED");
    static Color ACCENT = ModernTheme.color("ACCENT");

    /** Sidebar icons; adapters read the constants by name (FOLDER, WRENCH, DOC). */
    enum IconType { PLAY, GRID, CUBE, IMAGE, SUN, PERSON, SERVER, GEAR, LIST, FOLDER, WRENCH, DOC }

    /** A launcher task that reports progress, run off the event thread. */
    private interface Job { void run(LaunchService.Progress progress) throws Exception; }

    /**
     * Service bundle (config, instances, launcher, auth, modrinth, skins, servers and more) that
     * every inner page reaches through MainFrame.this; it is assigned before any page is built
     * because the page constructors already read from it.
     */
    final AppContext app;
    /** Page container; every page is one card named by its navigation key. */
    final JPanel content = new JPanel(new CardLayout());
    /** Navigation key to sidebar button, in sidebar order. */
    final Map<String, AbstractButton> nav = new LinkedHashMap<>();
    /**
     * Written only by showPage; holds the navigation key of the card that is showing now.
     */
    String activePage;
    /**
     * Set once in the constructor before logoPanel runs, because logoPanel scales this image and
     * would fail on null.
     */
    BufferedImage logoImage;
    /** Minecraft versions from the manifest; empty until the background load finishes. */
    List<Models.VersionInfo> versions = new ArrayList<>();

    /**
     * Page fields are final and all assigned before the sidebar is built; pages refer to one
     * another (for example the Instances page's Play button uses playPage), which works because
     * those references run only from listeners after construction.
     */
    final PlayPage playPage;
    final InstancesPage instancesPage;
    final ModsPage modsPage;
    final ContentPage resourcePacksPage;
    final ContentPage shadersPage;
    final SkinsPage skinsPage;
    final ServersPage serversPage;
    final SettingsPage settingsPage;
    final LogsPage logsPage;

    /**
     * Builds every page and the sidebar, then hands the still undisplayable frame to the theme and
     * desktop adapters. The order matters: the page extras go in before the theme rebuilds the
     * pages, and NativeDesktop needs the themed sidebar.
     */
    public MainFrame(AppContext app) {
        super("Astra Client " + AppPaths.VERSION);
        // Must come before the pages are created: PlayPage refills its instances, SettingsPage
        // loads its controls and the content pages fill their instance combos, all from app.
        this.app = app;
        // Loaded before the sidebar because logoPanel, called a few lines below, scales this
        // image.
        logoImage = logo();
        getContentPane().setLayout(new BorderLayout());
        content.setBackground(BACKGROUND);

        // Pages are built in this order and before the sidebar; page() then registers each one as
        // a card under its key.
        playPage = new PlayPage();
        instancesPage = new InstancesPage();
        modsPage = new ModsPage();
        // Resource packs and shaders share one class; the second argument, the project type,
        // decides which searches run and which folder imports go to.
        resourcePacksPage = new ContentPage("Resource Packs", "resourcepack");
        shadersPage = new ContentPage("Shaders", "shader");
        skinsPage = new SkinsPage();
        serversPage = new ServersPage();
        settingsPage = new SettingsPage();
        logsPage = new LogsPage();

        // Vertical BoxLayout column: logo, nav buttons with spacers, glue, then the account block
        // at the bottom.
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(SIDEBAR);
        sidebar.add(logoPanel());
        sidebar.add(Box.createVerticalStrut(14));
        // Each call adds a nav button and a card under the same key; that key is what showPage,
        // the nav map and NavigationHistory use.
        page(sidebar, "play", "Play", IconType.PLAY, playPage);
        page(sidebar, "instances", "Instances", IconType.GRID, instancesPage);
        page(sidebar, "mods", "Mods", IconType.CUBE, modsPage);
        page(sidebar, "resourcepacks", "Resource Packs", IconType.IMAGE, resourcePacksPage);
        page(sidebar, "shaders", "Shaders", IconType.SUN, shadersPage);
        page(sidebar, "skins", "Skins", IconType.PERSON, skinsPage);
        page(sidebar, "servers", "Servers", IconType.SERVER, serversPage);
        page(sidebar, "settings", "Settings", IconType.GEAR, settingsPage);
        page(sidebar, "logs", "Logs", IconType.LIST, logsPage);
        // The glue takes the spare height, pushing the account block to the bottom of the sidebar.
        sidebar.add(Box.createVerticalGlue());
        // The account block is the last sidebar child; the theme hides it.
        JPanel accountBlock = new JPanel(new BorderLayout());
        accountBlock.setOpaque(false);
        accountBlock.add(label("Astra Client " + AppPaths.VERSION, 11, Font.PLAIN, MUTED), BorderLayout.CENTER);
        sidebar.add(accountBlock);
        getContentPane().add(sidebar, BorderLayout.WEST);
        getContentPane().add(content, BorderLayout.CENTER);
        // Shows the Play card and selects its button before the adapters attach, so the window
        // opens on Play.
        showPage("play");

        LauncherUiEnhancements.installSettings(settingsPage);
        LauncherUiEnhancements.installInstances(instancesPage);
        LauncherUiEnhancements.installSkins(skinsPage);
        LauncherUiEnhancements.fabricOnly(instancesPage.loaderBox);
        // Fixed start size; setLocationRelativeTo(null) then centres the window on the screen.
        setSize(1480, 880);
        setLocationRelativeTo(null);

        DesktopLauncherTheme.install(this);
        NativeDesktop.attach(this);
        // The runtime gets the Play page and the launcher; it is what later writes "PLAY" back
        // onto the play button once the game ends.
        LauncherUiRuntime.install(playPage, app.launcher);
        AccountUi.keepAccounts(app.auth);
        // Runs last and asynchronously, so the constructor returns while the manifest loads; until
        // then versions stays empty, which showCreateForm checks for.
        loadVersions(false);
    }

    /**
     * Pairs one sidebar button with one card under the same key, so showPage can find both.
     */
    private void page(JPanel sidebar, String key, String label, IconType icon, JPanel page) {
        addNav(sidebar, key, label, icon);
        content.add(page, key);
    }

    /**
     * Appends the button and a small spacer to the end of parent. Callers may add the card named
     * key before or after this.
     */
    private void addNav(JPanel parent, String key, String label, IconType icon) {
        // The button's action captures key, so a click calls showPage with exactly the card name
        // registered for it.
        NavButton button = new NavButton(label, icon);
        button.addActionListener(event -> showPage(key));
        // LinkedHashMap keeps insertion order, so nav iterates in sidebar order.
        nav.put(key, button);
        parent.add(button);
        parent.add(Box.createVerticalStrut(3));
    }

    /**
     * Switches the card, records activePage and marks exactly one button selected; CardLayout.show
     * does nothing for an unknown name, but activePage and the buttons still change.
     */
    private void showPage(String name) {
        ((CardLayout) content.getLayout()).show(content, name);
        activePage = name;
        // Only the entry whose key equals name ends selected; every other button is cleared, so at
        // most one nav button shows as selected.
        for (Map.Entry<String, AbstractButton> entry : nav.entrySet()) entry.getValue().setSelected(entry.getKey().equals(name));
        // Each switch, including the first one from the constructor, is passed to
        // NavigationHistory.
        NavigationHistory.visit(this, name);
    }

    /** Reloads every page from the services. Failures of single pages are only logged. */
    private void refreshAll() {
        // Each reload is wrapped on its own, so a RuntimeException in one page is logged and the
        // remaining pages still refresh.
        quietly(playPage::refreshAccount);
        // Refills the Play combo with the saved instance id, so a newly created or deleted
        // instance shows up there.
        quietly(() -> playPage.refillInstances(app.config.get("instance.selected.id", "")));
        quietly(instancesPage::applyFilter);
        quietly(modsPage::refreshInstalled);
        quietly(resourcePacksPage::refreshInstalled);
        quietly(shadersPage::refreshInstalled);
        // The library is reloaded before refresh(), so the skin preview is drawn for the selection
        // that survived the reload.
        quietly(skinsPage::refreshLibrary);
        quietly(skinsPage::refresh);
        quietly(serversPage::refresh);
        quietly(settingsPage::refreshAccount);
        quietly(() -> LaunchFlowUi.refresh(this));
    }

    /** The instance the pages work on: the saved choice, else the one shown on the Play page. */
    private Models.Instance selectedInstance() {
        // When the saved id does not resolve to a stored instance, the Play combo's selection is
        // used instead; that may be null when nothing is selected there either.
        Models.Instance saved = app.instances.get(app.config.get("instance.selected.id", ""));
        return saved != null ? saved : playPage.selected();
    }

    /**
     * Catches only RuntimeException; Errors still propagate to the caller.
     */
    private static void quietly(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            // The failure is reported and swallowed, so refreshAll goes on with the next page.
            reportRefreshFailure(failure);
        }
    }

    /** Shared with InstanceSelectionCoordinator, so every page that fails to refresh is reported alike. */
    static void reportRefreshFailure(Throwable failure) {
        // Goes to standard error only; nothing is shown to the user.
        System.err.println("[Astra] A page could not refresh: " + LibraryUi.message(failure));
    }

    /**
     * force is passed through to listVersions; the Refresh versions button passes true, while
     * startup and the empty-list retry in showCreateForm pass false.
     */
    private void loadVersions(boolean force) {
        // Set on the event thread before the worker starts, so the Instances info line shows
        // loading at once.
        instancesPage.info.setText("Loading Minecraft versions…");
        new SwingWorker<List<Models.VersionInfo>, Void>() {
            @Override protected List<Models.VersionInfo> doInBackground() throws Exception {
                // Runs on a worker thread so the manifest download does not block the window.
                return app.versions.listVersions(force);
            }
            @Override protected void done() {
                try {
                    // versions is replaced only when the load succeeds; on failure the previous
                    // list, possibly empty, stays in place.
                    versions = get();
                    instancesPage.info.setText(versions.size() + " Minecraft versions available.");
                } catch (Exception failure) {
                    instancesPage.info.setText("Minecraft versions could not be loaded: " + LibraryUi.message(failure));
                }
            }
        }.execute();
    }

    /** Microsoft sign-in with a device code shown in an overlay; the session is saved by AuthService. */
    private void showPairingDialog() {
        // The whole build is inside try, so a RuntimeException while building the dialog becomes
        // the error message at the end instead of escaping the click handler.
        try {
            // Modal: setVisible(true) below blocks the event thread's caller until the dialog is
            // disposed, which is why the worker is started just before it.
            AstraDialog dialog = new AstraDialog(this, "Connect Microsoft account", true);
            JLabel code = label("· · ·", 30, Font.BOLD, TEXT);
            JTextArea detail = LauncherSettings.note("Asking Microsoft for a sign-in code…", 3);
            JButton open = LauncherControls.button("Open sign-in page", true);
            JButton copy = LauncherControls.button("Copy code", false);
            JButton cancel = LauncherControls.button("Cancel", false);
            // Open and Copy stay disabled until Microsoft returns a code, so their listeners can
            // rely on pairing[0] being set.
            open.setEnabled(false);
            copy.setEnabled(false);
            // Polled by finishBrowserPairing through cancelled::get, so Cancel or closing the
            // window stops the background wait.
            AtomicBoolean cancelled = new AtomicBoolean();
            // One-element array so the lambdas can store the pairing after they were created,
            // while the variable itself stays effectively final.
            AuthService.BrowserPairing[] pairing = new AuthService.BrowserPairing[1];
            // Before a code has arrived pairing[0] is null, so only the flag is set; afterwards
            // the pairing is cancelled as well.
            Runnable stop = () -> {
                cancelled.set(true);
                if (pairing[0] != null) pairing[0].cancel();
            };
            SwingWorker<Models.AuthSession, Object> worker = new SwingWorker<>() {
                @Override protected Models.AuthSession doInBackground() throws Exception {
                    AuthService.BrowserPairing started = app.auth.beginBrowserPairing();
                    // Published before the blocking finish call, so the event thread can show the
                    // code while the worker waits for confirmation.
                    publish(started);
                    // Status texts are published as Strings; process tells them apart from the
                    // pairing object by type.
                    return app.auth.finishBrowserPairing(started, cancelled::get, text -> publish(text));
                }
                @Override protected void process(List<Object> chunks) {
                    for (Object chunk : chunks) {
                        // A pairing chunk fills the code, the instructions and the two buttons;
                        // any other chunk only replaces the detail text.
                        if (chunk instanceof AuthService.BrowserPairing started) {
                            pairing[0] = started;
                            code.setText(started.pairCode);
                            detail.setText("Open " + started.browserUrl + ", sign in with the Microsoft account that owns Minecraft and confirm this code.");
                            open.setEnabled(true);
                            copy.setEnabled(true);
                        } else detail.setText(String.valueOf(chunk));
                    }
                }
                @Override protected void done() {
                    // After a cancel the dialog is already gone or closing, so done leaves it
                    // untouched.
                    if (cancelled.get()) return;
                    try {
                        // get throws when sign-in failed; the dialog then stays open with the
                        // error and Cancel becomes Close.
                        Models.AuthSession session = get();
                        dialog.dispose();
                        // Reloads every page so the new account shows on Play, Settings and Skins.
                        refreshAll();
                        playPage.status.setText("Connected as " + session.username + ".");
                    } catch (Exception failure) {
                        detail.setText("Sign-in failed: " + LibraryUi.message(failure));
                        open.setEnabled(false);
                        cancel.setText("Close");
                    }
                }
            };
            open.addActionListener(event -> {
                // Safe to read because the button is enabled only in process, after pairing[0] was
                // set.
                String url = pairing[0].browserUrl;
                // Browsing runs on a daemon thread so the event thread does not wait on the
                // desktop; a failure to open is ignored and the code stays shown.
                Thread browser = new Thread(() -> { try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) { } }, "astra-sign-in-browser");
                browser.setDaemon(true);
                browser.start();
            });
            // Copies the label's text, which process set to the pairing code.
            copy.addActionListener(event -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code.getText()), null));
            cancel.addActionListener(event -> { stop.run(); dialog.dispose(); });
            // Closing the window with its frame control cancels the sign-in the same way as the
            // Cancel button.
            dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { stop.run(); } });

            JPanel root = new JPanel(new BorderLayout(0, 14));
            root.setBackground(BACKGROUND);
            root.setBorder(new CompoundBorder(new LineBorder(ACCENT), new EmptyBorder(18, 20, 16, 20)));
            root.add(column(label("Connect Microsoft account", 20, Font.BOLD, TEXT),
                    label("Minecraft: Java Edition must be owned by this account.", 12, Font.PLAIN, MUTED)), BorderLayout.NORTH);
            JPanel body = column(code, Box.createVerticalStrut(8), detail);
            root.add(body, BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            actions.setOpaque(false);
            actions.add(cancel);
            actions.add(copy);
            actions.add(open);
            root.add(actions, BorderLayout.SOUTH);
            LibraryUi.style(root);
            dialog.setContentPane(root);
            dialog.setSize(540, 300);
            // Started before setVisible, because the modal setVisible call does not return until
            // the dialog closes.
            worker.execute();
            dialog.setVisible(true);
        } catch (RuntimeException failure) {
            // Shown only when building the dialog itself threw.
            AstraDialogs.showMessageDialog(this, "Could not open the account screen.", "Astra accounts", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** One-time notice over the window, closed by its button, Escape, Back or a click outside. */
    private void showSuccessOverlay(String title, String detail) {
        // Non-modal, so setVisible returns at once and the window stays usable behind the notice.
        AstraDialog overlay = new AstraDialog(this, title, false);
        JButton close = LauncherControls.button("Continue", true);
        close.addActionListener(event -> overlay.dispose());
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(BACKGROUND);
        root.setBorder(new CompoundBorder(new LineBorder(ACCENT), new EmptyBorder(20, 22, 16, 22)));
        root.add(column(label(title, 20, Font.BOLD, TEXT), Box.createVerticalStrut(6), label(detail, 12, Font.PLAIN, MUTED)), BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        actions.setOpaque(false);
        actions.add(close);
        root.add(actions, BorderLayout.SOUTH);
        // Enter presses Continue.
        overlay.getRootPane().setDefaultButton(close);
        overlay.setContentPane(root);
        overlay.setSize(440, 180);
        overlay.setVisible(true);
    }

    /**
     * Fallback artwork when no official version image is available: a blocky landscape whose
     * colours follow the version, so every version looks different but stays the same.
     */
    private BufferedImage versionArtwork(Models.Instance instance, int width, int height) {
        // Clamped to at least 1 pixel because BufferedImage rejects a zero or negative size.
        int w = Math.max(1, width), h = Math.max(1, height);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The hash is spread, because Random's first values barely differ for close seeds.
        Random random = new Random(Objects.hashCode(instance == null ? null : instance.minecraftVersion) * 0x9E3779B97F4A7C15L);
        // One hue drives the whole picture; the sky gradient below runs from a lighter to a darker
        // shade of it, top to bottom.
        float hue = random.nextFloat();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.45f, 0.62f), 0, h, Color.getHSBColor(hue, 0.6f, 0.16f)));
        g.fillRect(0, 0, w, h);
        // Block size scales with width but never drops under 8 pixels: a 380-pixel banner gives
        // 11, a 200-pixel one gives 6, raised to 8.
        int block = Math.max(8, w / 32);
        // Grass hue is offset from the sky hue and wrapped into 0..1 by % 1f; the dirt is two
        // darker steps of the grass colour.
        Color grass = Color.getHSBColor((hue + 0.28f) % 1f, 0.55f, 0.5f), dirt = grass.darker().darker();
        // The ground line starts at three fifths of the height.
        int level = h * 3 / 5;
        for (int x = 0; x < w; x += block) {
            // Each column moves the ground one block up, down or not at all (nextInt(3) - 1 is -1,
            // 0 or 1), clamped between a third of the height and two blocks above the bottom; for
            // h = 210 and block = 11 that is 70 to 188.
            level = Math.max(h / 3, Math.min(h - block * 2, level + (random.nextInt(3) - 1) * block));
            g.setColor(grass);
            // One block of grass on top, then dirt from below it to the bottom edge.
            g.fillRect(x, level, block, block);
            g.setColor(dirt);
            g.fillRect(x, level + block, block, h - level - block);
        }
        g.dispose();
        return image;
    }

    /** The bundled app icon when present, otherwise a drawn emblem. */
    private static BufferedImage logo() {
        // getResourceAsStream returns null when the icon is not bundled, which falls through to
        // the drawn emblem.
        try (InputStream input = MainFrame.class.getResourceAsStream("/astra/app-icon.png")) {
            if (input != null) {
                BufferedImage image = ImageIO.read(input);
                // ImageIO.read returns null for a format it cannot decode, which also falls
                // through to the drawn emblem.
                if (image != null) return image;
            }
        } catch (IOException ignored) {
        }
        // Fallback emblem: an 88-pixel rounded square in the accent colour with a centred "A".
        BufferedImage image = new BufferedImage(88, 88, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(ACCENT);
        g.fillRoundRect(0, 0, 88, 88, 22, 22);
        // The letter takes a colour that ModernTheme picks to stand out against the accent.
        g.setColor(ModernTheme.readable(ACCENT));
        g.setFont(new Font("Segoe UI", Font.BOLD, 54));
        int width = g.getFontMetrics().stringWidth("A");
        // Horizontally centred from the measured glyph width; the baseline at 64 sits the letter
        // in the lower part of the square.
        g.drawString("A", (88 - width) / 2, 64);
        g.dispose();
        return image;
    }

    private JPanel logoPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setOpaque(false);
        // BoxLayout in the sidebar aligns children by alignmentX, so every child uses
        // LEFT_ALIGNMENT to keep one left edge.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The theme recognises the logo label by a preferred width of at least 60.
        JLabel icon = new JLabel(new ImageIcon(logoImage.getScaledInstance(44, 44, java.awt.Image.SCALE_SMOOTH)));
        icon.setPreferredSize(new Dimension(60, 44));
        panel.add(icon, BorderLayout.WEST);
        panel.add(column(label("ASTRA", 15, Font.BOLD, TEXT), label("CLIENT", 10, Font.BOLD, MUTED)), BorderLayout.CENTER);
        // Caps the height at 52 so the vertical BoxLayout does not stretch the logo row; the width
        // may grow freely.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        return panel;
    }

    /**
     * Creates a fresh Segoe UI font per label; a missing font falls back to the platform's
     * default.
     */
    static JLabel label(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", style, size));
        label.setForeground(color);
        return label;
    }

    /** Transparent vertical stack; null parts are skipped. */
    static JPanel column(Component... parts) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (Component part : parts) {
            if (part == null) continue;
            // Setting LEFT_ALIGNMENT on each JComponent keeps the Y_AXIS BoxLayout from offsetting
            // children whose default alignment differs.
            if (part instanceof JComponent component) component.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(part);
        }
        return panel;
    }

    /** Transparent left-aligned row. */
    static JPanel row(Component... parts) {
        // FlowLayout with an 8-pixel horizontal gap and no vertical gap; the row itself is
        // left-aligned for BoxLayout parents.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (Component part : parts) panel.add(part);
        return panel;
    }

    /**
     * Runs action on every document change, including programmatic setText calls, so the listener
     * fires for code changes as well as typing.
     */
    static void onChange(JTextField field, Runnable action) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { action.run(); }
            @Override public void removeUpdate(DocumentEvent event) { action.run(); }
            @Override public void changedUpdate(DocumentEvent event) { action.run(); }
        });
    }

    /**
     * Shared scroll pane: a thin border in the palette's border colour and 18 pixels per wheel or
     * arrow step.
     */
    static JScrollPane scroll(Component view) {
        JScrollPane scroll = new JScrollPane(view);
        scroll.setBorder(new LineBorder(BORDER));
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        return scroll;
    }

    static String html(String text) {
        // "&" is escaped first, so the entities added for "<" and ">" are not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c"; null becomes "".
        return Objects.toString(text, "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String loaderName(String loader) {
        // Capitalises the first letter: null gives "Vanilla", "fabric" gives "Fabric", and ""
        // stays "". The Play page also uses it for the graphics mode, turning "fancy" into
        // "Fancy".
        String value = Objects.toString(loader, "vanilla");
        return value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    /** Round initial badge used until a skin face is available. */
    static ImageIcon avatar(String name, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(CARD_2);
        // Rounded square with corner arcs a third of the size, filled in CARD_2 with a one-pixel
        // accent outline.
        g.fillRoundRect(0, 0, size, size, size / 3, size / 3);
        g.setColor(ACCENT);
        g.drawRoundRect(0, 0, size - 1, size - 1, size / 3, size / 3);
        // Uses the first character upper-cased; a null or blank name shows "?".
        String initial = name == null || name.isBlank() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        g.setColor(TEXT);
        // Font size is half the badge, at least 10; a 30-pixel badge uses 15-point text.
        g.setFont(new Font("Segoe UI", Font.BOLD, Math.max(10, size / 2)));
        int width = g.getFontMetrics().stringWidth(initial);
        // Centred horizontally from the measured width; the baseline is half the size plus half
        // the ascent, less 2 pixels.
        g.drawString(initial, (size - width) / 2, size / 2 + g.getFontMetrics().getAscent() / 2 - 2);
        g.dispose();
        return new ImageIcon(image);
    }

    /** Removes the scroll bars of a combo popup (or any tree) while keeping wheel scrolling. */
    static void hideScrollbars(Component component) {
        // A zero preferred size collapses a scroll bar, while the pane itself keeps scrolling with
        // the mouse wheel.
        if (component instanceof JScrollPane pane) {
            // A combo popup's scroller has no horizontal bar.
            for (Component bar : new Component[] {pane.getVerticalScrollBar(), pane.getHorizontalScrollBar()})
                if (bar != null) bar.setPreferredSize(new Dimension(0, 0));
        }
        // Recurses through every child, so panes nested anywhere below component are handled as
        // well.
        if (component instanceof Container container) for (Component child : container.getComponents()) hideScrollbars(child);
    }

    /** Arrow button of StyledComboBoxUI. */
    static class ComboArrowButton extends JButton {
        ComboArrowButton() {
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusable(false);
            setRolloverEnabled(true);
            // Fixed 30 by 30 arrow area inside the combo.
            setPreferredSize(new Dimension(30, 30));
        }

        @Override protected void paintComponent(Graphics graphics) {
            // The theme paints everything; super is not called, so the button draws no default
            // body.
            DesktopLauncherTheme.paintComboArrow(this, graphics);
        }
    }

    /** Sidebar entry; selected while its page shows. */
    static final class NavButton extends JButton {
        NavButton(String text, IconType type) {
            // The icon takes the button's type; NavIcon draws in the current foreground colour,
            // which paintComponent sets.
            super(text, new NavIcon(type));
            setHorizontalAlignment(SwingConstants.LEFT);
            setIconTextGap(11);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setFont(new Font("Segoe UI", Font.PLAIN, 13));
            setBorder(new EmptyBorder(9, 10, 9, 10));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            // Width may stretch across the sidebar, while the height is held at 38 so BoxLayout
            // does not spread buttons out.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /** A plain Basic UI, so the system look and feel paints no button body of its own. */
        @Override public void updateUI() {
            setUI(new BasicButtonUI());
        }

        @Override protected void paintComponent(Graphics graphics) {
            // The theme paints the background first; the foreground is then set from the selected
            // and hover state so that super draws the text and the NavIcon in that colour.
            DesktopLauncherTheme.paintNav(this, graphics, isSelected());
            setForeground(isSelected() || getModel().isRollover() ? ModernTheme.TEXT : ModernTheme.MUTED);
            super.paintComponent(graphics);
        }
    }

    /** 16 px line icon drawn in the button's text colour. */
    private record NavIcon(IconType type) implements Icon {
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }

        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Works on a copy of the Graphics so the stroke and translation do not leak into the
            // button's painting; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(component.getForeground());
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // After the translation, every shape below is drawn in a 0..16 box whatever the icon's
            // position.
            g.translate(x, y);
            switch (type) {
                case PLAY -> g.fillPolygon(new int[] {4, 13, 4}, new int[] {2, 8, 14}, 3);
                case GRID -> { g.drawRect(1, 1, 5, 5); g.drawRect(9, 1, 5, 5); g.drawRect(1, 9, 5, 5); g.drawRect(9, 9, 5, 5); }
                case CUBE -> { g.drawPolygon(new int[] {8, 15, 8, 1}, new int[] {1, 4, 7, 4}, 4); g.drawLine(1, 4, 1, 12); g.drawLine(15, 4, 15, 12); g.drawLine(8, 7, 8, 15); g.drawLine(1, 12, 8, 15); g.drawLine(15, 12, 8, 15); }
                case IMAGE -> { g.drawRect(1, 2, 14, 12); g.drawPolyline(new int[] {2, 6, 9, 11, 14}, new int[] {12, 7, 10, 8, 11}, 5); g.fillOval(10, 4, 3, 3); }
                case SUN -> { g.drawOval(5, 5, 6, 6); g.drawLine(8, 0, 8, 2); g.drawLine(8, 14, 8, 16); g.drawLine(0, 8, 2, 8); g.drawLine(14, 8, 16, 8); g.drawLine(3, 3, 4, 4); g.drawLine(12, 12, 13, 13); g.drawLine(3, 13, 4, 12); g.drawLine(12, 4, 13, 3); }
                case PERSON -> { g.drawOval(5, 1, 6, 6); g.drawArc(2, 9, 12, 12, 0, 180); }
                case SERVER -> { g.drawRoundRect(1, 1, 14, 6, 3, 3); g.drawRoundRect(1, 9, 14, 6, 3, 3); g.fillOval(11, 3, 2, 2); g.fillOval(11, 11, 2, 2); }
                // Gear: a ring of radius 4 with a small hub, and eight spokes every 45 degrees
                // from radius 5 to 7 around the centre (8, 8).
                case GEAR -> { g.drawOval(4, 4, 8, 8); g.drawOval(7, 7, 2, 2); for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4; g.drawLine((int) Math.round(8 + 5 * Math.cos(a)), (int) Math.round(8 + 5 * Math.sin(a)), (int) Math.round(8 + 7 * Math.cos(a)), (int) Math.round(8 + 7 * Math.sin(a))); } }
                case LIST -> { g.drawLine(5, 3, 15, 3); g.drawLine(5, 8, 15, 8); g.drawLine(5, 13, 15, 13); g.fillOval(1, 2, 2, 2); g.fillOval(1, 7, 2, 2); g.fillOval(1, 12, 2, 2); }
                case FOLDER -> g.drawPolygon(new int[] {1, 6, 8, 15, 15, 1}, new int[] {3, 3, 5, 5, 14, 14}, 6);
                case WRENCH -> { g.drawLine(3, 13, 10, 6); g.drawArc(8, 1, 7, 7, 200, 250); }
                case DOC -> { g.drawPolygon(new int[] {3, 10, 13, 13, 3}, new int[] {1, 1, 4, 15, 15}, 5); g.drawLine(5, 7, 11, 7); g.drawLine(5, 10, 11, 10); }
            }
            g.dispose();
        }
    }

    /** On/off switch painted by the theme. */
    static final class Switch extends JToggleButton {
        Switch() {
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            // Fixed 56 by 28 switch; the theme draws the track and knob from the selected state.
            setPreferredSize(new Dimension(56, 28));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override protected void paintComponent(Graphics graphics) {
            DesktopLauncherTheme.paintToggle(this, graphics);
        }
    }

    private static JPanel cell(String caption, JLabel value) {
        // Small bold caption above its value label, 3 pixels apart.
        return column(label(caption, 10, Font.BOLD, MUTED), Box.createVerticalStrut(3), value);
    }

    /** Play page: the selected instance, the account for the next launch and the launch actions. */
    final class PlayPage extends JPanel {
        final JLabel instanceName = label("No instance selected", 24, Font.BOLD, TEXT);
        final JLabel instanceSub = label("Create an instance to start playing.", 12, Font.PLAIN, MUTED);
        final JLabel instanceArtwork = new JLabel();
        final JLabel accountName = label("", 13, Font.BOLD, TEXT);
        final JLabel accountSub = label("", 11, Font.PLAIN, MUTED);
        final JLabel accountAvatar = new JLabel();
        final JButton accountButton = LauncherControls.button("Connect account", false);
        final JButton play = LauncherControls.button("PLAY", true);
        final JButton repair = LauncherControls.button("Repair", false);
        final JButton createInstance = LauncherControls.button("New instance", false);
        final JComboBox<Object> instanceBox = new JComboBox<>();
        final JTextField instanceSearch = DesktopLauncherTheme.createTextField("");
        final JProgressBar progress = new JProgressBar();
        final JLabel status = label("Ready", 11, Font.PLAIN, MUTED);
        final JLabel playerAvatar = new JLabel();
        final JLabel playerName = label("", 15, Font.BOLD, TEXT);
        final JLabel playerMeta = label("", 11, Font.PLAIN, MUTED);
        final JLabel playerSync = label("", 11, Font.PLAIN, MUTED);
        final JLabel gameDefaults = label("", 12, Font.PLAIN, TEXT);
        final JLabel environmentInfo = label("", 12, Font.PLAIN, TEXT);
        /**
         * Value labels start as "—" and are rewritten by updateSelected for each selection.
         */
        private final JLabel versionValue = label("—", 13, Font.BOLD, TEXT);
        private final JLabel loaderValue = label("—", 13, Font.BOLD, TEXT);
        private final JLabel ramValue = label("—", 13, Font.BOLD, TEXT);
        private final JLabel javaValue = label("—", 13, Font.BOLD, TEXT);
        private final JLabel stateValue = label("—", 13, Font.BOLD, TEXT);
        /**
         * Caption cells wrapping the value labels; they sit together in one row of the hero panel.
         */
        final Component versionCell = cell("VERSION", versionValue);
        final Component loaderCell = cell("LOADER", loaderValue);
        final Component ramCell = cell("MEMORY", ramValue);
        final Component javaCell = cell("JAVA", javaValue);
        final Component statusCell = cell("STATUS", stateValue);
        /** Raised while the combo is rebuilt, so its selection events are not user choices. */
        boolean changingInstances;

        PlayPage() {
            super(new BorderLayout(0, 12));
            setBorder(new EmptyBorder(16, 20, 14, 20));
            JButton accounts = LauncherControls.button("Accounts", false);
            JButton skins = LauncherControls.button("Manage skins", false);
            JButton settings = LauncherControls.button("Edit settings", false);
            JButton mods = LauncherControls.button("Open mods", false);
            instanceSearch.putClientProperty("JTextField.placeholderText", "Search instances");
            // The bar's visibility doubles as the page's busy flag: updateSelected, doPlay and
            // repairSelected check it.
            progress.setVisible(false);
            // Banner area of 380 by 210 pixels; updateSelected fills it with
            // InstanceArtwork.banner.
            instanceArtwork.setPreferredSize(new Dimension(380, 210));

            JPanel top = new JPanel(new BorderLayout(16, 0));
            top.setOpaque(false);
            top.add(DesktopLauncherTheme.createHeader("Play", null), BorderLayout.WEST);
            top.add(row(accountAvatar, column(accountName, accountSub), accountButton), BorderLayout.EAST);
            add(top, BorderLayout.NORTH);

            JPanel hero = new JPanel(new BorderLayout(18, 0));
            hero.setOpaque(false);
            hero.add(column(instanceName, instanceSub, Box.createVerticalStrut(10), instanceBox, Box.createVerticalStrut(6), instanceSearch,
                    Box.createVerticalStrut(10), row(play, repair, createInstance), Box.createVerticalStrut(10),
                    row(versionCell, loaderCell, ramCell, javaCell, statusCell)), BorderLayout.CENTER);
            hero.add(instanceArtwork, BorderLayout.EAST);
            JPanel lower = new JPanel(new GridLayout(1, 3, 16, 0));
            lower.setOpaque(false);
            lower.add(column(label("PLAYER", 10, Font.BOLD, MUTED), row(playerAvatar, column(playerName, playerMeta, playerSync)), row(accounts, skins)));
            lower.add(column(label("MINECRAFT SETTINGS", 10, Font.BOLD, MUTED), gameDefaults, row(settings)));
            lower.add(column(label("INSTALLATION FILES", 10, Font.BOLD, MUTED), environmentInfo, row(mods)));
            JPanel body = new JPanel(new BorderLayout(0, 16));
            body.setOpaque(false);
            body.add(hero, BorderLayout.NORTH);
            body.add(lower, BorderLayout.CENTER);
            add(body, BorderLayout.CENTER);
            add(column(progress, status), BorderLayout.SOUTH);

            accountButton.addActionListener(event -> {
                // With no session the button starts a sign-in; with one it opens the accounts
                // dialog, matching the "Switch" text refreshAccount sets.
                if (app.auth.session() == null) showPairingDialog();
                else AccountUi.show(MainFrame.this);
            });
            accounts.addActionListener(event -> AccountUi.show(MainFrame.this));
            skins.addActionListener(event -> showPage("skins"));
            settings.addActionListener(event -> showPage("settings"));
            mods.addActionListener(event -> showPage("mods"));
            play.addActionListener(event -> {
                // doPlay throws for problems found before the launch starts; they appear in the
                // status line instead of a dialog.
                try { doPlay(); } catch (Exception failure) { status.setText(LibraryUi.message(failure)); }
            });
            repair.addActionListener(event -> repairSelected());
            // LauncherUiRuntime writes PLAY back once the game has ended; the status cell follows.
            play.addPropertyChangeListener("text", event -> { if ("PLAY".equals(event.getNewValue())) updateSelected(); });
            createInstance.addActionListener(event -> instancesPage.showCreateForm());
            // Ignores events raised while refillInstances rebuilds the combo; only real choices
            // refresh the page.
            instanceBox.addActionListener(event -> { if (!changingInstances) updateSelected(); });
            onChange(instanceSearch, () -> {
                // Typing keeps the instance now chosen; with none chosen, the saved instance is
                // preselected again if it matches the new search.
                Models.Instance selected = selected();
                refillInstances(selected == null ? app.config.get("instance.selected.id", "") : selected.id);
            });
            // Fills the account area and then the combo once at construction; later updates come
            // from refreshAll.
            refreshAccount();
            refillInstances(app.config.get("instance.selected.id", ""));
        }

        private Models.Instance selected() {
            // The combo holds plain Objects, so anything that is not an Instance, or no selection,
            // yields null.
            return instanceBox.getSelectedItem() instanceof Models.Instance instance ? instance : null;
        }

        /** Rebuilds the combo from the instances matching the search text and selects id. */
        void refillInstances(String id) {
            // Case-insensitive search: the query is lower-cased with ROOT and matched against the
            // lower-cased text InstanceArtwork.selection gives each instance.
            String query = instanceSearch.getText().strip().toLowerCase(Locale.ROOT);
            // Raised so the selection events from removing and adding items do not call
            // updateSelected each time; finally resets it even if listing fails.
            changingInstances = true;
            try {
                instanceBox.removeAllItems();
                Models.Instance match = null;
                for (Models.Instance instance : LibraryState.ordered(app.instances.list(), null)) {
                    if (!query.isEmpty() && !InstanceArtwork.selection(instance).toLowerCase(Locale.ROOT).contains(query)) continue;
                    instanceBox.addItem(instance);
                    // Only instances that pass the search can match, so an id that is filtered out
                    // leaves nothing selected.
                    if (instance.id.equals(id)) match = instance;
                }
                if (match != null) instanceBox.setSelectedItem(match);
                else instanceBox.setSelectedIndex(-1);
            } finally {
                changingInstances = false;
            }
            // One update after the rebuild, with changingInstances already lowered.
            updateSelected();
        }

        void updateSelected() {
            Models.Instance instance = selected();
            // Idle means no task of this page is running and no game is running; Play and Repair
            // are enabled only then and with an instance chosen.
            boolean idle = !progress.isVisible() && !app.launcher.isGameRunning();
            play.setEnabled(instance != null && idle);
            repair.setEnabled(instance != null && idle);
            // Summary of launcher-wide defaults; with nothing saved it reads English en_us, 12
            // chunks, Fancy graphics and a 120 FPS limit.
            gameDefaults.setText("<html><b>Language:</b> " + html(app.config.get("minecraft.language", "en_us"))
                    + "<br><b>Render distance:</b> " + app.config.getInt("minecraft.renderDistance", 12) + " chunks"
                    + "<br><b>Graphics:</b> " + loaderName(app.config.get("minecraft.graphicsMode", "fancy"))
                    + "<br><b>FPS limit:</b> " + app.config.getInt("minecraft.maxFps", 120) + "</html>");
            // Only says whether Java is downloaded automatically; the label shows no Java version.
            String java = app.config.getBool("java.auto", true) ? "Automatic" : "Custom";
            if (instance == null) {
                instanceName.setText("No instance selected");
                instanceSub.setText(app.instances.list().isEmpty() ? "Create an instance to start playing." : "Choose an instance to play.");
                // Without an instance, every detail cell but Java shows "—".
                for (JLabel value : new JLabel[] {versionValue, loaderValue, ramValue, stateValue}) value.setText("—");
                javaValue.setText(java);
                instanceArtwork.setIcon(null);
                environmentInfo.setText("<html><b>Java:</b> " + java + "</html>");
                return;
            }
            instanceName.setText(instance.name);
            instanceSub.setText("Minecraft " + instance.minecraftVersion + " · " + loaderName(instance.loader));
            versionValue.setText(instance.minecraftVersion);
            loaderValue.setText(loaderName(instance.loader));
            // InstanceArtwork's memory text without a " RAM" suffix, so the narrow cell stays
            // short.
            ramValue.setText(InstanceArtwork.memory(instance).replace(" RAM", ""));
            javaValue.setText(java);
            // The running state is judged by instance id, so only the instance actually started
            // shows "Running".
            boolean running = instance.id.equals(app.gameSession.runningInstanceId());
            // Installed is judged by the presence of versions/<minecraftVersion> in the shared
            // game folder, so another instance with the same version also counts as installed.
            boolean installed = Files.isDirectory(app.paths.game().resolve("versions").resolve(instance.minecraftVersion));
            stateValue.setText(running ? "Running" : installed ? "Installed" : "Not installed");
            long mods = 0;
            // Counts only files ending in ".jar"; a missing mods folder makes Files.list throw,
            // which leaves the count at 0.
            try (Stream<Path> files = Files.list(app.instances.modsDir(instance))) {
                mods = files.filter(file -> file.getFileName().toString().endsWith(".jar")).count();
            } catch (IOException ignored) {
            }
            environmentInfo.setText("<html><b>Java:</b> " + java + "<br><b>Memory:</b> " + InstanceArtwork.memory(instance)
                    + "<br><b>Mods:</b> " + mods + "<br><b>Folder:</b> " + html(app.instances.dir(instance).toString()) + "</html>");
            // Banner drawn to fit the artwork label; versionArtwork is the fallback artwork
            // described above.
            instanceArtwork.setIcon(InstanceArtwork.banner(MainFrame.this, instance, instanceArtwork));
        }

        void refreshAccount() {
            Models.AuthSession session = app.auth.session();
            // Connected needs both a session and a username; otherwise every field shows the
            // signed-out texts.
            boolean connected = session != null && session.username != null;
            String name = connected ? session.username : "No account connected";
            accountName.setText(name);
            accountSub.setText(connected ? "Microsoft account" : "Connect a Microsoft account to play.");
            accountButton.setText(connected ? "Switch" : "Connect account");
            accountAvatar.setIcon(avatar(connected ? name : "?", 30));
            playerAvatar.setIcon(avatar(connected ? name : "?", 68));
            playerName.setText(connected ? name : "Not connected");
            playerMeta.setText(connected ? "Minecraft: Java Edition" : "Sign in to play online and sync skins.");
            // A single space keeps the label's height when nothing is shown.
            playerSync.setText(connected ? "Skin model: " + Objects.toString(session.skinVariant, "classic") : " ");
        }

        /** Launches the selected instance; failures before the start are thrown to the caller. */
        void doPlay() throws Exception {
            Models.Instance selected = selected();
            if (selected == null) throw new IOException("Choose an instance first.");
            // Reloads the instance by id from the store, because the combo item may be stale or
            // already deleted.
            Models.Instance instance = app.instances.get(selected.id);
            if (instance == null) throw new IOException("This instance no longer exists. Choose another one.");
            // Checks the same busy state as updateSelected, so a second click while starting is
            // refused with an error.
            if (progress.isVisible() || app.launcher.isGameRunning()) throw new IOException("Minecraft is already starting or running.");
            app.config.set("instance.selected.id", instance.id);
            // The selection is saved before the launch; if saving throws, the launch does not
            // start and the error reaches the status line.
            app.config.save();
            // The launch itself runs in the worker; only the texts reported through events reach
            // the status line.
            work("Preparing " + instance.name + "…", events -> app.launcher.launch(instance, events), "Minecraft started.");
        }

        private void repairSelected() {
            Models.Instance instance = selected();
            // Returns silently while another task runs or when nothing is chosen.
            if (instance == null || progress.isVisible()) return;
            work("Repairing " + instance.name + "…", events -> {
                app.launcher.repair(instance, events);
                // After repairing, the same post-install step as for a new instance runs in the
                // same worker.
                LauncherUiEnhancements.prepareInstalled(app, instance);
            }, "Repair complete.");
        }

        private void work(String text, Job job, String success) {
            // Indeterminate bar: the launcher's progress interface passes only status texts, no
            // percentages.
            progress.setIndeterminate(true);
            progress.setVisible(true);
            // Buttons are disabled at once; they come back through updateSelected in done.
            play.setEnabled(false);
            repair.setEnabled(false);
            status.setText(text);
            new SwingWorker<Void, String>() {
                @Override protected Void doInBackground() throws Exception {
                    job.run(new LaunchService.Progress() {
                        // Only status messages are forwarded, published as chunks to process on
                        // the event thread.
                        @Override public void status(String message) { publish(message); }
                    });
                    return null;
                }
                @Override protected void process(List<String> messages) {
                    // Published messages arrive in batches; only the newest one is shown.
                    status.setText(messages.get(messages.size() - 1));
                }
                @Override protected void done() {
                    // The bar is hidden before updateSelected runs, so the page counts as idle
                    // again and the buttons can re-enable.
                    progress.setVisible(false);
                    try {
                        get();
                        // get() rethrows a task failure, so the success text appears only when the
                        // job completed.
                        status.setText(success);
                    } catch (Exception failure) {
                        status.setText(LibraryUi.message(failure));
                    }
                    updateSelected();
                }
            }.execute();
        }
    }

    /** Instances page: the instance list, its details and the create, install and delete actions. */
    final class InstancesPage extends JPanel {
        /**
         * Holds only the instances that pass the group filter and the search; applyFilter rebuilds
         * it.
         */
        final DefaultListModel<Models.Instance> listModel = new DefaultListModel<>();
        final JList<Models.Instance> list = new JList<>(listModel);
        final JTextField search = DesktopLauncherTheme.createTextField("");
        final JLabel detailImage = new JLabel();
        final JPanel details = new JPanel();
        final JProgressBar installProgress = new JProgressBar();
        /**
         * Also used by loadVersions for the version status and by run and finish for task results.
         */
        final JLabel info = label(" ", 11, Font.PLAIN, MUTED);
        // New-instance form, shown in an overlay. The loader combo is turned into a fixed Fabric
        // choice by LauncherUiEnhancements.fabricOnly, which also hides its label and spacers.
        final JPanel createForm = new JPanel();
        final JTextField newName = DesktopLauncherTheme.createTextField("");
        final JComboBox<String> newVersion = new JComboBox<>();
        final JComboBox<String> loaderBox = new JComboBox<>(new String[] {"Vanilla", "Fabric", "Forge"});
        /**
         * Memory choices in whole gigabytes; the confirm action turns the chosen text back into
         * megabytes.
         */
        final JComboBox<String> newMemory = new JComboBox<>(new String[] {"2 GB", "3 GB", "4 GB", "6 GB", "8 GB", "12 GB"});

        InstancesPage() {
            super(new BorderLayout(0, 12));
            setBorder(new EmptyBorder(16, 20, 14, 20));
            JButton refresh = LauncherControls.button("Refresh versions", false);
            JButton create = LauncherControls.button("New instance", true);
            JButton play = LauncherControls.button("Play", true);
            JButton install = LauncherControls.button("Install / verify", false);
            JButton open = LauncherControls.button("Open folder", false);
            JButton delete = LauncherControls.button("Delete instance", false);
            search.putClientProperty("JTextField.placeholderText", "Search instances");
            installProgress.setVisible(false);
            // Single selection, so getSelectedValue names the one instance the action buttons act
            // on.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            details.setOpaque(false);
            details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
            detailImage.setPreferredSize(new Dimension(332, 162));

            JPanel top = new JPanel(new BorderLayout(12, 0));
            top.setOpaque(false);
            top.add(DesktopLauncherTheme.createHeader("Instances", null), BorderLayout.WEST);
            top.add(row(refresh, create), BorderLayout.EAST);
            add(top, BorderLayout.NORTH);
            JPanel listPane = new JPanel(new BorderLayout(0, 8));
            listPane.setOpaque(false);
            listPane.add(search, BorderLayout.NORTH);
            listPane.add(scroll(list), BorderLayout.CENTER);
            // The four action buttons stacked vertically with 7-pixel gaps.
            JPanel actions = column(play, Box.createVerticalStrut(7), install, Box.createVerticalStrut(7), open, Box.createVerticalStrut(7), delete);
            JPanel right = new JPanel(new BorderLayout(0, 10));
            right.setOpaque(false);
            right.setPreferredSize(new Dimension(360, 300));
            right.add(detailImage, BorderLayout.NORTH);
            right.add(details, BorderLayout.CENTER);
            right.add(column(actions, Box.createVerticalStrut(8), installProgress, info), BorderLayout.SOUTH);
            JPanel body = new JPanel(new BorderLayout(16, 0));
            body.setOpaque(false);
            body.add(listPane, BorderLayout.CENTER);
            body.add(right, BorderLayout.EAST);
            add(body, BorderLayout.CENTER);
            // The form's components are built once; showCreateForm refills and reuses them every
            // time it opens.
            buildCreateForm();

            refresh.addActionListener(event -> loadVersions(true));
            create.addActionListener(event -> showCreateForm());
            play.addActionListener(event -> {
                Models.Instance instance = list.getSelectedValue();
                if (instance == null) return;
                // Clearing the Play search first means the chosen instance cannot be filtered out
                // of the Play combo before it is selected.
                playPage.instanceSearch.setText("");
                playPage.refillInstances(instance.id);
                showPage("play");
                // Launch problems found before the start go to the Play page's status line, which
                // is the page now shown.
                try { playPage.doPlay(); } catch (Exception failure) { playPage.status.setText(LibraryUi.message(failure)); }
            });
            install.addActionListener(event -> installSelected());
            open.addActionListener(event -> openSelected());
            delete.addActionListener(event -> deleteSelected());
            onChange(search, this::applyFilter);
            list.addListSelectionListener(event -> {
                // Ignores intermediate events while the selection is still moving.
                if (event.getValueIsAdjusting()) return;
                showDetails();
                CompactInstances.refresh(this);
            });
            // First fill of the list at construction.
            applyFilter();
        }

        private void buildCreateForm() {
            createForm.setOpaque(false);
            createForm.setLayout(new BoxLayout(createForm, BoxLayout.Y_AXIS));
            newName.putClientProperty("JTextField.placeholderText", "My instance");
            for (Component part : new Component[] {
                    label("New instance", 20, Font.BOLD, TEXT), Box.createVerticalStrut(14),
                    label("NAME", 10, Font.BOLD, MUTED), Box.createVerticalStrut(4), newName, Box.createVerticalStrut(10),
                    label("MINECRAFT VERSION", 10, Font.BOLD, MUTED), Box.createVerticalStrut(4), newVersion, Box.createVerticalStrut(10),
                    label("LOADER", 10, Font.BOLD, MUTED), Box.createVerticalStrut(4), loaderBox, Box.createVerticalStrut(10),
                    label("MEMORY", 10, Font.BOLD, MUTED), Box.createVerticalStrut(4), newMemory}) {
                if (part instanceof JComponent component) {
                    component.setAlignmentX(Component.LEFT_ALIGNMENT);
                    // Labels keep their size; fields and combos get a maximum height of 36 so
                    // BoxLayout does not stretch them.
                    if (!(part instanceof JLabel)) component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
                }
                createForm.add(part);
            }
            // Fabric is preselected among the loader choices.
            loaderBox.setSelectedItem("Fabric");
            for (JComboBox<?> combo : List.of(newVersion, newMemory)) combo.addFocusListener(new ComboFocusBorderHandler(combo));
        }

        /** Opens the new-instance form with the release versions from the manifest. */
        void showCreateForm() {
            // Offers release versions only; if the manifest has no entry typed "release", every
            // loaded version is offered instead.
            List<String> releases = new ArrayList<>();
            for (Models.VersionInfo version : versions) if ("release".equals(version.type())) releases.add(version.id());
            if (releases.isEmpty()) for (Models.VersionInfo version : versions) releases.add(version.id());
            // Still empty means the version list did not load; the user is told, and one more load
            // without force is started.
            if (releases.isEmpty()) {
                AstraDialogs.showMessageDialog(MainFrame.this, "The Minecraft version list is not loaded yet. Check the connection and press Refresh versions.",
                        "New instance", JOptionPane.INFORMATION_MESSAGE);
                loadVersions(false);
                return;
            }
            newVersion.removeAllItems();
            for (String release : releases) newVersion.addItem(release);
            newName.setText("");
            int memory = app.config.getInt("memory.default.mb", 4096);
            // The configured default is shown only when it is whole gigabytes: 4096 gives "4 GB",
            // 5000 falls back to "4 GB". A value such as 16384 gives "16 GB", which is not in the
            // combo, so the non-editable combo keeps its current selection.
            newMemory.setSelectedItem(memory % 1024 == 0 ? memory / 1024 + " GB" : "4 GB");

            // A new dialog each time; adding createForm to its root moves the shared form there,
            // since a Swing component has a single parent.
            AstraDialog dialog = new AstraDialog(MainFrame.this, "New instance", true);
            JButton cancel = LauncherControls.button("Cancel", false);
            JButton confirm = LauncherControls.button("Create instance", true);
            cancel.addActionListener(event -> dialog.dispose());
            confirm.addActionListener(event -> {
                String version = (String) newVersion.getSelectedItem();
                // With no version chosen, Create does nothing and the dialog stays open.
                if (version == null) return;
                // A blank name becomes "Minecraft " plus the version, such as "Minecraft 1.20.1".
                String name = newName.getText().strip().isEmpty() ? "Minecraft " + version : newName.getText().strip();
                // The loader label is lower-cased for storage: "Fabric" becomes "fabric".
                String loader = String.valueOf(loaderBox.getSelectedItem()).toLowerCase(Locale.ROOT);
                // "6 GB" loses " GB" and is multiplied by 1024, giving 6144 MB.
                int mb = Integer.parseInt(String.valueOf(newMemory.getSelectedItem()).replace(" GB", "")) * 1024;
                dialog.dispose();
                // Each new instance gets a random UUID as its id.
                createInstance(new Models.Instance(UUID.randomUUID().toString(), name, version, loader, mb));
            });
            JPanel root = new JPanel(new BorderLayout(0, 16));
            root.setBackground(BACKGROUND);
            root.setBorder(new CompoundBorder(new LineBorder(ACCENT), new EmptyBorder(18, 20, 16, 20)));
            root.add(createForm, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            buttons.setOpaque(false);
            buttons.add(cancel);
            buttons.add(confirm);
            root.add(buttons, BorderLayout.SOUTH);
            DesktopLauncherTheme.styleTree(root);
            for (JComboBox<?> combo : List.of(newVersion, newMemory)) {
                // Applied after styleTree, so these two combos end with this UI and border
                // whatever styleTree set.
                combo.setUI(new StyledComboBoxUI());
                combo.setBorder(new LineBorder(BORDER, 1, true));
            }
            // Enter presses Create instance.
            dialog.getRootPane().setDefaultButton(confirm);
            dialog.setContentPane(root);
            dialog.setSize(460, 430);
            dialog.setVisible(true);
        }

        private void createInstance(Models.Instance instance) {
            installProgress.setIndeterminate(true);
            installProgress.setVisible(true);
            // Uses the same bar as the install, open and delete actions, so those show as busy
            // while the instance is created.
            info.setText("Creating " + instance.name + "…");
            new SwingWorker<Void, Void>() {
                @Override protected Void doInBackground() throws Exception {
                    app.instances.add(instance);
                    // Adding and preparing run in one worker; a failure in the second step still
                    // leaves the instance added.
                    LauncherUiEnhancements.prepareInstalled(app, instance);
                    return null;
                }
                @Override protected void done() {
                    installProgress.setVisible(false);
                    String failed = null;
                    try {
                        get();
                    } catch (Exception failure) {
                        failed = LibraryUi.message(failure);
                    }
                    // The new instance is made the saved selection whenever it exists in the
                    // store, even if preparing it failed.
                    if (app.instances.get(instance.id) != null) {
                        app.config.set("instance.selected.id", instance.id);
                        // A failed config save replaces any earlier error message.
                        try { app.config.save(); } catch (IOException failure) { failed = LibraryUi.message(failure); }
                    }
                    finish(failed, "Created " + instance.name + ". Play installs Minecraft on the first start.");
                }
            }.execute();
        }

        /** Rebuilds the list from the group filter and the search text, keeping the selection. */
        void applyFilter() {
            Models.Instance previous = list.getSelectedValue();
            // Keeps the list's own selection; without one, it preselects the page-wide selected
            // instance.
            Models.Instance chosen = previous != null ? previous : selectedInstance();
            String keep = chosen == null ? "" : chosen.id;
            String query = search.getText().strip().toLowerCase(Locale.ROOT);
            listModel.clear();
            Models.Instance match = null;
            // LibraryUi applies the page's group filter first; the search text then narrows the
            // result.
            for (Models.Instance instance : LibraryUi.filterInstances(app.instances.list(), this)) {
                if (!query.isEmpty() && !InstanceArtwork.selection(instance).toLowerCase(Locale.ROOT).contains(query)) continue;
                listModel.addElement(instance);
                if (instance.id.equals(keep)) match = instance;
            }
            // As on the other pages, a single instance counts as chosen.
            if (match == null && listModel.size() == 1) match = listModel.get(0);
            // true also scrolls the list so the selected instance is visible.
            if (match != null) list.setSelectedValue(match, true);
            // Called directly because the details must follow even when the selection did not
            // change.
            showDetails();
            CompactInstances.refresh(this);
        }

        private void showDetails() {
            Models.Instance instance = list.getSelectedValue();
            // The details panel is rebuilt from scratch, then revalidated and repainted because
            // its children changed after layout.
            details.removeAll();
            if (instance == null) {
                detailImage.setIcon(null);
                details.add(label(listModel.isEmpty() ? "No instances yet. Create one with New instance." : "Select an instance", 12, Font.PLAIN, MUTED));
            } else {
                // Banner drawn to fit the detail image label.
                detailImage.setIcon(InstanceArtwork.banner(MainFrame.this, instance, detailImage));
                details.add(label(instance.name, 18, Font.BOLD, TEXT));
                detail("Minecraft", instance.minecraftVersion);
                detail("Loader", loaderName(instance.loader));
                detail("Memory", InstanceArtwork.memory(instance));
                detail("Folder", app.instances.dir(instance).toString());
            }
            details.revalidate();
            details.repaint();
        }

        private void detail(String name, String value) {
            JPanel line = new JPanel(new BorderLayout(10, 0));
            line.setOpaque(false);
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            line.add(label(name, 12, Font.PLAIN, MUTED), BorderLayout.WEST);
            JLabel text = label(value, 12, Font.PLAIN, TEXT);
            // The tooltip carries the full value, so a long folder path stays readable when the
            // label is clipped.
            text.setToolTipText(value);
            line.add(text, BorderLayout.CENTER);
            details.add(line);
        }

        private void installSelected() {
            Models.Instance instance = list.getSelectedValue();
            // Returns while another task of this page shows its bar.
            if (instance == null || installProgress.isVisible()) return;
            run("Installing " + instance.name + "…", events -> {
                // Installing and verifying use the launcher's repair routine, followed by the same
                // post-install step as creation.
                app.launcher.repair(instance, events);
                LauncherUiEnhancements.prepareInstalled(app, instance);
            }, instance.name + " is installed and verified.");
        }

        private void openSelected() {
            Models.Instance instance = list.getSelectedValue();
            if (instance == null) return;
            run("Opening " + instance.name + "…", events -> {
                // The folders are created first so the desktop has an existing directory to open;
                // both steps run off the event thread.
                app.instances.ensureInstanceFolders(instance);
                Desktop.getDesktop().open(app.instances.dir(instance).toFile());
            }, "Folder opened.");
        }

        private void deleteSelected() {
            Models.Instance instance = list.getSelectedValue();
            if (instance == null || installProgress.isVisible()) return;
            // Asks on the event thread before any work starts; any answer but Yes stops here.
            if (AstraDialogs.showConfirmDialog(this, "Delete " + instance.name + " with its worlds, mods and settings?",
                    "Delete instance", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            run("Deleting " + instance.name + "…", events -> {
                InstanceOperations.delete(app.instances, instance, true);
                // When the deleted instance was the saved selection, the saved id is cleared so
                // other pages no longer resolve it.
                if (instance.id.equals(app.config.get("instance.selected.id", ""))) {
                    app.config.set("instance.selected.id", "");
                    app.config.save();
                }
            }, instance.name + " was deleted.");
        }

        /**
         * Same pattern as PlayPage.work, but it reports in the info line and ends with finish
         * instead of updateSelected.
         */
        private void run(String text, Job job, String success) {
            installProgress.setIndeterminate(true);
            installProgress.setVisible(true);
            info.setText(text);
            new SwingWorker<Void, String>() {
                @Override protected Void doInBackground() throws Exception {
                    job.run(new LaunchService.Progress() {
                        @Override public void status(String message) { publish(message); }
                    });
                    return null;
                }
                @Override protected void process(List<String> messages) {
                    // Only the newest of the batched messages is shown.
                    info.setText(messages.get(messages.size() - 1));
                }
                @Override protected void done() {
                    installProgress.setVisible(false);
                    String failed = null;
                    try {
                        get();
                    } catch (Exception failure) {
                        failed = LibraryUi.message(failure);
                    }
                    finish(failed, success);
                }
            }.execute();
        }

        /** Reloads the pages after a task; the info line may be out of view, so failures also get a dialog. */
        private void finish(String failed, String success) {
            // refreshAll runs first, so the list and the other pages reflect the created,
            // installed or deleted instance before the result text appears.
            refreshAll();
            info.setText(failed == null ? success : failed);
            if (failed != null) AstraDialogs.showMessageDialog(this, failed, "Instances", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Servers page: the saved server list shared with Minecraft, with a status preview. */
    final class ServersPage extends JPanel {
        /**
         * A view of the servers in the configuration, rebuilt by refresh after each store.
         */
        final DefaultListModel<ServerListService.Server> listModel = new DefaultListModel<>();
        final JList<ServerListService.Server> list = new JList<>(listModel);
        /** Address to last ping result; written by the ping workers. */
        final Map<String, ServerStatusService.Status> statuses = new ConcurrentHashMap<>();
        final JTextField name = DesktopLauncherTheme.createTextField("");
        final JTextField address = DesktopLauncherTheme.createTextField("");
        final JButton ping = LauncherControls.button("Ping", false);
        final JLabel previewName = label("No server selected", 16, Font.BOLD, TEXT);
        final JLabel previewAddress = label(" ", 11, Font.PLAIN, MUTED);
        final JLabel previewMotd = label(" ", 12, Font.PLAIN, TEXT);
        final JLabel previewPlayers = label(" ", 11, Font.PLAIN, MUTED);
        /**
         * One-line status for saving, removing and pinging; updatePreview clears it once a ping
         * result is known.
         */
        final JLabel state = label(" ", 11, Font.PLAIN, MUTED);

        ServersPage() {
            super(new BorderLayout(0, 12));
            setBorder(new EmptyBorder(16, 20, 14, 20));
            JButton save = LauncherControls.button("Save server", true);
            JButton remove = LauncherControls.button("Remove server", false);
            JButton clear = LauncherControls.button("New", false);
            name.putClientProperty("JTextField.placeholderText", "Server name");
            address.putClientProperty("JTextField.placeholderText", "play.example.net");
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            add(DesktopLauncherTheme.createHeader("Servers", null), BorderLayout.NORTH);
            JPanel form = column(label("NAME", 10, Font.BOLD, MUTED), Box.createVerticalStrut(4), name, Box.createVerticalStrut(10),
                    label("ADDRESS", 10, Font.BOLD, MUTED), Box.createVerticalStrut(4), address, Box.createVerticalStrut(10),
                    LibraryUi.row(save, remove, clear, ping), Box.createVerticalStrut(6), state, Box.createVerticalStrut(18),
                    label("PREVIEW", 10, Font.BOLD, MUTED), Box.createVerticalStrut(6), previewName, previewAddress,
                    Box.createVerticalStrut(6), previewMotd, Box.createVerticalStrut(4), previewPlayers);
            // Fields get a maximum height of 36 so the BoxLayout form does not stretch them.
            for (JTextField field : new JTextField[] {name, address}) field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            JPanel right = new JPanel(new BorderLayout());
            right.setOpaque(false);
            right.setPreferredSize(new Dimension(380, 300));
            right.add(form, BorderLayout.NORTH);
            JPanel body = new JPanel(new BorderLayout(16, 0));
            body.setOpaque(false);
            body.add(scroll(list), BorderLayout.CENTER);
            body.add(right, BorderLayout.EAST);
            add(body, BorderLayout.CENTER);

            list.addListSelectionListener(event -> {
                if (event.getValueIsAdjusting()) return;
                ServerListService.Server server = list.getSelectedValue();
                // Selecting a server copies it into the form; clearing the selection leaves the
                // form as it was.
                if (server != null) {
                    name.setText(server.name());
                    address.setText(server.address());
                }
                updatePreview(server);
            });
            save.addActionListener(event -> saveServer());
            remove.addActionListener(event -> removeServer());
            // New clears both the selection and the form, so the next save adds a server unless
            // the address is already listed.
            clear.addActionListener(event -> { list.clearSelection(); name.setText(""); address.setText(""); name.requestFocusInWindow(); });
            ping.addActionListener(event -> pingSelected());
            refresh();
        }

        /** Reloads the list from the configuration, keeping the selected address. */
        void refresh() {
            ServerListService.Server selected = list.getSelectedValue();
            listModel.clear();
            // The list always comes fresh from the configured servers.
            for (ServerListService.Server server : app.servers.configuredServers()) listModel.addElement(server);
            if (selected != null)
                for (int i = 0; i < listModel.size(); i++)
                    if (listModel.get(i).address().equalsIgnoreCase(selected.address())) list.setSelectedIndex(i);
        }

        void pingSelected() {
            Object item = list.getSelectedValue();
            // With nothing selected, the form's address is pinged as an unsaved server whose name
            // may be empty.
            if (item == null && !address.getText().isBlank())
                item = new ServerListService.Server(name.getText().strip(), address.getText().strip());
            if (item == null) return;
            state.setText("Checking the server…");
            // The ping runs in ServerDescriptions; this method only sets the waiting text.
            ServerDescriptions.queue(this, item);
        }

        void updatePreview(ServerListService.Server server) {
            if (server == null) {
                previewName.setText("No server selected");
                previewAddress.setText(" ");
                previewMotd.setText(" ");
                previewPlayers.setText(" ");
                return;
            }
            // Results are looked up by the exact address string, so a different spelling of the
            // same host shows "Not checked yet".
            ServerStatusService.Status status = statuses.get(server.address());
            previewName.setText(server.name());
            previewAddress.setText(server.address());
            if (status == null) {
                previewMotd.setText("Not checked yet.");
                previewPlayers.setText(" ");
            } else if (!status.online()) {
                previewMotd.setText("Server unavailable");
                previewPlayers.setText(" ");
                state.setText(" ");
            } else {
                // All runs of whitespace, line breaks included, collapse to single spaces: "A\n
                // B" becomes "A B".
                previewMotd.setText(status.motd().isBlank() ? "No description provided" : status.motd().replaceAll("\\s+", " "));
                // Players, version and latency on one line, such as "3 / 20 players · <version> ·
                // 45 ms".
                previewPlayers.setText(status.onlinePlayers() + " / " + status.maxPlayers() + " players · " + status.version() + " · " + status.latencyMs() + " ms");
                state.setText(" ");
            }
        }

        private void saveServer() {
            String serverName = name.getText().strip();
            String serverAddress = address.getText().strip();
            // Store writes one "name | address" line per server, so a line break or "|" in either
            // part would break the stored list; (?s) lets ".*" span line breaks so matches finds
            // them anywhere. Addresses over 255 characters are rejected as well.
            if (serverAddress.isEmpty() || serverAddress.length() > 255 || (serverName + serverAddress).matches("(?s).*[\\r\\n|].*")) {
                state.setText("Enter an address without line breaks or \"|\".");
                return;
            }
            // Edits a copy of the list as it is shown, then stores the whole list.
            List<ServerListService.Server> servers = new ArrayList<>(Collections.list(listModel.elements()));
            // An empty name falls back to the address.
            ServerListService.Server saved = new ServerListService.Server(serverName.isEmpty() ? serverAddress : serverName, serverAddress);
            ServerListService.Server selected = list.getSelectedValue();
            // The selected server is replaced in place; its position is found by equals.
            int index = selected == null ? -1 : servers.indexOf(selected);
            // With no selection, an entry with the same address, ignoring case, is replaced:
            // saving "Play.Example.net" replaces "play.example.net" instead of adding a second
            // entry.
            for (int i = 0; index < 0 && i < servers.size(); i++) if (servers.get(i).address().equalsIgnoreCase(serverAddress)) index = i;
            if (index >= 0) servers.set(index, saved); else servers.add(saved);
            store(servers, "Server saved.");
            // Reselects the saved entry, which store has just reloaded into the list; the match is
            // by equals.
            list.setSelectedValue(saved, true);
            ServerDescriptions.queue(this, saved);
        }

        private void removeServer() {
            ServerListService.Server selected = list.getSelectedValue();
            if (selected == null) return;
            List<ServerListService.Server> servers = new ArrayList<>(Collections.list(listModel.elements()));
            // Removes the first entry equal to the selection.
            servers.remove(selected);
            store(servers, selected.name() + " removed.");
            name.setText("");
            address.setText("");
        }

        /** Saves the list and copies it into every instance's servers.dat in the background. */
        private void store(List<ServerListService.Server> servers, String done) {
            StringBuilder lines = new StringBuilder();
            // Each server becomes "name | address" plus a newline; strip drops the final newline.
            // Two servers give "A | a.net\nB | b.net".
            for (ServerListService.Server server : servers) lines.append(server.name()).append(" | ").append(server.address()).append('\n');
            app.config.set("minecraft.servers", lines.toString().strip());
            try {
                // If saving fails, the error is shown and neither the list nor the instances'
                // servers.dat files are updated.
                app.config.save();
            } catch (IOException failure) {
                state.setText(LibraryUi.message(failure));
                return;
            }
            // Reloads from the configuration just saved, so the list shows what was stored.
            refresh();
            state.setText(done);
            new SwingWorker<Void, Void>() {
                @Override protected Void doInBackground() {
                    // Runs in the background with no done handler, so its outcome is not shown on
                    // this page.
                    app.servers.applyAll();
                    return null;
                }
            }.execute();
        }
    }

    /** Minecraft settings: game options kept in the launcher and written into every instance. */
    final class SettingsPage extends JPanel {
        /**
         * Section key to its side button, in the order the sections were added.
         */
        final Map<String, JButton> settingsNav = new LinkedHashMap<>();
        final Switch autoUpdate = new Switch();
        private final CardLayout sectionCards = new CardLayout();
        private final JPanel sections = new JPanel(sectionCards);
        /**
         * Each control registers a loader and a saver: load runs every loader to copy the
         * configuration into the controls, save runs every saver to copy them back, both in
         * construction order.
         */
        private final List<Runnable> loaders = new ArrayList<>();
        private final List<Runnable> savers = new ArrayList<>();
        private final JLabel state = label(" ", 11, Font.PLAIN, MUTED);
        private final JLabel account = label(" ", 13, Font.BOLD, TEXT);
        private final JLabel gameFolder = label(" ", 11, Font.PLAIN, MUTED);
        private final JLabel optionsSource = label(" ", 11, Font.PLAIN, MUTED);
        private final JTextArea options = new JTextArea(18, 40);
        /**
         * Instance whose options.txt is in the All options text; null until that section is shown
         * with an instance selected.
         */
        private Models.Instance optionsInstance;
        /**
         * Values as read from options.txt; changedOptions compares the edited text against it.
         */
        private Map<String, String> optionsLoaded = new LinkedHashMap<>();

        SettingsPage() {
            super(new BorderLayout(0, 12));
            setBorder(new EmptyBorder(16, 20, 14, 20));
            add(DesktopLauncherTheme.createHeader("Settings", null), BorderLayout.NORTH);
            JPanel side = new JPanel();
            side.setOpaque(false);
            side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
            // Fixed 190-pixel side column; its height of 1 leaves the height to the BorderLayout.
            side.setPreferredSize(new Dimension(190, 1));
            sections.setOpaque(false);

            JPanel general = section(side, "general", "General", "Account, runtime, updates and storage.");
            JButton accounts = LauncherControls.button("Accounts", false);
            JButton connect = LauncherControls.button("Connect account", false);
            JButton signOut = LauncherControls.button("Sign out", false);
            accounts.addActionListener(event -> AccountUi.show(MainFrame.this));
            connect.addActionListener(event -> showPairingDialog());
            signOut.addActionListener(event -> {
                // Does nothing without a session; otherwise signs out only after a Yes.
                if (app.auth.session() == null || AstraDialogs.showConfirmDialog(this, "Sign out of " + app.auth.session().username + " on this device?",
                        "Sign out", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                app.auth.logout();
                refreshAll();
            });
            setting(general, "Minecraft account", null, row(account, accounts, connect, signOut));
            toggle(general, "Download Java automatically", "java.auto", true);
            // Stored as megabytes text; showCreateForm reads the same key as a number to preselect
            // memory.
            choice(general, "Memory for new instances", "memory.default.mb", "4096", "2048:2 GB", "3072:3 GB", "4096:4 GB", "6144:6 GB", "8192:8 GB", "12288:12 GB");
            JButton folder = LauncherControls.button("Change folder", false);
            folder.addActionListener(event -> chooseGameFolder());
            setting(general, "Shared game folder", null, row(gameFolder, folder));
            // Built by hand instead of through toggle because autoUpdate is a field; its loader
            // and saver are added a few lines below.
            JPanel updates = column();
            JPanel checkRow = new JPanel(new BorderLayout(16, 0));
            checkRow.setOpaque(false);
            checkRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            checkRow.add(label("Update Astra automatically", 13, Font.PLAIN, TEXT), BorderLayout.CENTER);
            checkRow.add(autoUpdate, BorderLayout.EAST);
            JButton check = LauncherControls.button("Check for update", false);
            check.addActionListener(event -> checkForUpdate());
            updates.add(checkRow);
            updates.add(row(check));
            updates.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
            general.add(updates);
            loaders.add(() -> autoUpdate.setSelected(app.config.getBool("update.auto", true)));
            savers.add(() -> app.config.setBool("update.auto", autoUpdate.isSelected()));

            JPanel gameplay = section(side, "minecraft", "Minecraft", "Gameplay defaults.");
            choice(gameplay, "Language", "minecraft.language", "en_us", "en_us:English (US)", "en_gb:English (UK)", "de_de:Deutsch", "fr_fr:Français",
                    "es_es:Español", "it_it:Italiano", "pl_pl:Polski", "pt_br:Português (Brasil)");
            // The slider shows degrees: stored 0.0 shows 70°, and saving 90° stores (90 - 70) / 40
            // = 0.5; the slider runs from 30 to 110.
            slider(gameplay, "Field of view", "minecraft.fov", 0.0, 30, 110, 70, 40, "°");
            // Stored 0.5 shows 100%; saving 150% stores 0.75.
            slider(gameplay, "Mouse sensitivity", "minecraft.sensitivity", 0.5, 0, 200, 0, 200, "%");
            choice(gameplay, "Main hand", "minecraft.mainHand", "right", "right:Right", "left:Left");
            choice(gameplay, "Attack indicator", "minecraft.attackIndicator", "crosshair", "crosshair:Crosshair", "hotbar:Hotbar", "off:Off");
            toggle(gameplay, "Auto-jump", "minecraft.autoJump", false);
            toggle(gameplay, "View bobbing", "minecraft.viewBobbing", true);
            toggle(gameplay, "Pause when the window loses focus", "minecraft.pauseOnLostFocus", true);
            toggle(gameplay, "Realms notifications", "minecraft.realmsNotifications", true);
            toggle(gameplay, "Allow server listings", "minecraft.allowServerListing", true);

            JPanel video = section(side, "video", "Video", "Graphics and window.");
            // Loaded values are clamped into 2..64, so a stored 80 shows as 64.
            number(video, "Render distance (chunks)", "minecraft.renderDistance", 12, 2, 64);
            number(video, "Simulation distance (chunks)", "minecraft.simulationDistance", 8, 2, 32);
            number(video, "Maximum frame rate", "minecraft.maxFps", 120, 10, 260);
            choice(video, "Graphics", "minecraft.graphicsMode", "fancy", "fast:Fast", "fancy:Fancy", "fabulous:Fabulous");
            choice(video, "Clouds", "minecraft.clouds", "fancy", "fancy:Fancy", "fast:Fast", "off:Off");
            choice(video, "Particles", "minecraft.particles", "all", "all:All", "decreased:Decreased", "minimal:Minimal");
            // Stored 0.5 shows 50%; saving 80% stores 0.8.
            slider(video, "Brightness", "minecraft.brightness", 0.5, 0, 100, 0, 100, "%");
            number(video, "Mipmap levels", "minecraft.mipmapLevels", 4, 0, 4);
            toggle(video, "VSync", "minecraft.vsync", true);
            toggle(video, "Fullscreen", "minecraft.fullscreen", false);
            toggle(video, "Entity shadows", "minecraft.entityShadows", true);
            number(video, "Window width", "minecraft.width", 1280, 640, 7680);
            number(video, "Window height", "minecraft.height", 720, 480, 4320);

            JPanel audio = section(side, "audio", "Audio", "Volume per sound category.");
            // Each category is kept as 0..1 and shown as 0..100%; music defaults to 0.35, which
            // shows as 35%.
            for (String[] volume : new String[][] {{"master", "Master volume", "1.0"}, {"music", "Music", "0.35"}, {"jukebox", "Jukebox / note blocks", "1.0"},
                    {"weather", "Weather", "1.0"}, {"blocks", "Blocks", "1.0"}, {"hostile", "Hostile creatures", "1.0"}, {"neutral", "Friendly creatures", "1.0"},
                    {"players", "Players", "1.0"}, {"ambient", "Ambient / environment", "1.0"}, {"voice", "Voice / speech", "1.0"}})
                slider(audio, volume[1], "minecraft.volume." + volume[0], Double.parseDouble(volume[2]), 0, 100, 0, 100, "%");
            toggle(audio, "Directional audio", "minecraft.directionalAudio", false);
            toggle(audio, "Show subtitles", "minecraft.subtitles", false);

            JPanel controls = section(side, "controls", "Controls", "Mouse and key bindings (Minecraft key names such as key.keyboard.w).");
            toggle(controls, "Raw mouse input", "minecraft.rawMouseInput", true);
            toggle(controls, "Invert mouse", "minecraft.invertMouse", false);
            toggle(controls, "Discrete scrolling", "minecraft.discreteScroll", false);
            // Each binding is stored under "minecraft.bind." plus the short name, with the
            // Minecraft key name as its default.
            for (String[] bind : new String[][] {{"forward", "Walk forwards", "key.keyboard.w"}, {"left", "Strafe left", "key.keyboard.a"},
                    {"back", "Walk backwards", "key.keyboard.s"}, {"right", "Strafe right", "key.keyboard.d"}, {"jump", "Jump", "key.keyboard.space"},
                    {"sneak", "Sneak", "key.keyboard.left.shift"}, {"sprint", "Sprint", "key.keyboard.left.control"}, {"attack", "Attack / destroy", "key.mouse.left"},
                    {"use", "Use item / place block", "key.mouse.right"}, {"drop", "Drop item", "key.keyboard.q"}, {"inventory", "Inventory", "key.keyboard.e"},
                    {"chat", "Open chat", "key.keyboard.t"}, {"playerlist", "List players", "key.keyboard.tab"}, {"screenshot", "Take screenshot", "key.keyboard.f2"},
                    {"togglePerspective", "Toggle perspective", "key.keyboard.f5"}, {"swapOffhand", "Swap item with offhand", "key.keyboard.f"}})
                text(controls, bind[1], "minecraft.bind." + bind[0], bind[2]);

            JPanel chat = section(side, "interface", "Interface", "Chat and on-screen interface.");
            // GUI scale is stored as "0" to "4", where "0" is shown as Auto.
            choice(chat, "GUI scale", "minecraft.guiScale", "0", "0:Auto", "1:1", "2:2", "3:3", "4:4");
            slider(chat, "Chat text opacity", "minecraft.chatOpacity", 1.0, 0, 100, 0, 100, "%");
            slider(chat, "Chat text size", "minecraft.chatScale", 1.0, 0, 100, 0, 100, "%");
            slider(chat, "Chat width", "minecraft.chatWidth", 1.0, 0, 100, 0, 100, "%");
            toggle(chat, "Chat colours", "minecraft.chatColors", true);
            toggle(chat, "Web links in chat", "minecraft.chatLinks", true);
            toggle(chat, "Ask before opening links", "minecraft.chatLinksPrompt", true);
            // Narrator modes are stored as the numbers "0" to "3".
            choice(chat, "Narrator", "minecraft.narrator", "0", "0:Off", "1:Everything", "2:Chat", "3:System");
            toggle(chat, "Force Unicode font", "minecraft.forceUnicode", false);
            toggle(chat, "Reduced debug info", "minecraft.reducedDebugInfo", false);
            toggle(chat, "Autosave indicator", "minecraft.showAutosaveIndicator", true);
            toggle(chat, "Hide splash texts", "minecraft.hideSplashTexts", false);

            JPanel all = section(side, "alloptions", "All options", "Every line of the selected instance's options.txt, as key:value.");
            // Monospaced so key:value lines line up.
            options.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            JScrollPane optionsScroll = scroll(options);
            optionsScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
            optionsScroll.setPreferredSize(new Dimension(520, 380));
            all.add(optionsSource);
            all.add(Box.createVerticalStrut(6));
            all.add(optionsScroll);

            JPanel advanced = section(side, "advanced", "Advanced", "Keep the launcher and the game in step.");
            JButton importOptions = LauncherControls.button("Import from selected instance", false);
            importOptions.addActionListener(event -> importFromGame());
            setting(advanced, "Copy the settings last changed in Minecraft into the launcher", null, importOptions);
            number(advanced, "Keep launcher logs (days)", "logs.retention.days", 14, 1, 365);
            number(advanced, "Keep at most this many log files", "logs.retention.maxFiles", 30, 5, 500);

            add(side, BorderLayout.WEST);
            add(sections, BorderLayout.CENTER);
            add(state, BorderLayout.SOUTH);
            // Shows General first; only the All options section loads anything when shown.
            showSection("general");
            // Runs after every control registered its loader, so each one starts from the stored
            // configuration.
            load();
        }

        private JPanel section(JPanel side, String key, String title, String subtitle) {
            JPanel body = column(label(title, 18, Font.BOLD, TEXT), label(subtitle, 12, Font.PLAIN, MUTED), Box.createVerticalStrut(12));
            body.setBorder(new EmptyBorder(0, 16, 8, 8));
            JPanel holder = new JPanel(new BorderLayout());
            holder.setOpaque(false);
            holder.add(body, BorderLayout.NORTH);
            // Each section scrolls on its own; the holder keeps the column in NORTH so it stays at
            // its preferred height instead of stretching.
            JScrollPane pane = new JScrollPane(holder);
            pane.setBorder(null);
            pane.getVerticalScrollBar().setUnitIncrement(18);
            sections.add(pane, key);
            JButton button = LauncherControls.button(title, false);
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            button.addActionListener(event -> showSection(key));
            // Button and card share the key, so showSection can select both.
            settingsNav.put(key, button);
            side.add(button);
            side.add(Box.createVerticalStrut(4));
            // Callers add their settings to this column, below the title and subtitle.
            return body;
        }

        private void showSection(String key) {
            sectionCards.show(sections, key);
            for (Map.Entry<String, JButton> entry : settingsNav.entrySet()) entry.getValue().setSelected(entry.getKey().equals(key));
            // All options is reread from disk on each visit, replacing any unsaved text in the
            // area.
            if (key.equals("alloptions")) loadOptions();
        }

        private void setting(JPanel body, String text, String hint, JComponent control) {
            JPanel line = new JPanel(new BorderLayout(16, 0));
            line.setOpaque(false);
            line.setBorder(new EmptyBorder(6, 0, 6, 0));
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The hint line is null for every setting added here, and column skips null parts.
            line.add(column(label(text, 13, Font.PLAIN, TEXT), hint == null ? null : label(hint, 11, Font.PLAIN, MUTED)), BorderLayout.CENTER);
            line.add(control, BorderLayout.EAST);
            // The height is capped at the larger of 44 and the row's preferred height, so
            // BoxLayout does not stretch rows to fill the section.
            line.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(44, line.getPreferredSize().height)));
            body.add(line);
        }

        private void toggle(JPanel body, String text, String key, boolean fallback) {
            Switch control = new Switch();
            // A missing key loads fallback; the saver always writes the switch state.
            loaders.add(() -> control.setSelected(app.config.getBool(key, fallback)));
            savers.add(() -> app.config.setBool(key, control.isSelected()));
            setting(body, text, null, control);
        }

        /** Each option is "value:Label". */
        private void choice(JPanel body, String text, String key, String fallback, String... choices) {
            JComboBox<String> control = new JComboBox<>();
            List<String> values = new ArrayList<>();
            for (String option : choices) {
                // Splits at the first colon, so a label may contain further colons; each option
                // must contain one.
                int split = option.indexOf(':');
                values.add(option.substring(0, split));
                control.addItem(option.substring(split + 1));
            }
            control.setPreferredSize(new Dimension(200, 34));
            // The stored value is lower-cased and looked up among the values; an unknown value
            // selects the first option. Stored "EN_GB" selects English (UK).
            loaders.add(() -> control.setSelectedIndex(Math.max(0, values.indexOf(app.config.get(key, fallback).toLowerCase(Locale.ROOT)))));
            // With no selection, the first value is saved.
            savers.add(() -> app.config.set(key, values.get(Math.max(0, control.getSelectedIndex()))));
            setting(body, text, null, control);
        }

        private void number(JPanel body, String text, String key, int fallback, int min, int max) {
            SpinnerNumberModel model = new SpinnerNumberModel(fallback, min, max, 1);
            JSpinner control = new JSpinner(model);
            // The "#" pattern shows plain digits, so 7680 appears without a grouping separator.
            control.setEditor(new JSpinner.NumberEditor(control, "#"));
            control.setPreferredSize(new Dimension(110, 32));
            // Clamped into min..max before display, so out-of-range stored numbers show as the
            // nearest bound.
            loaders.add(() -> model.setValue(Math.max(min, Math.min(max, app.config.getInt(key, fallback)))));
            savers.add(() -> app.config.setInt(key, model.getNumber().intValue()));
            setting(body, text, null, control);
        }

        /** The slider shows offset + value × scale; the configuration keeps value. */
        private void slider(JPanel body, String text, String key, double fallback, int min, int max, double offset, double scale, String unit) {
            // Starts at min; the loader moves it to the stored value.
            JSlider control = new JSlider(min, max, min);
            JLabel shown = label("", 12, Font.PLAIN, MUTED);
            shown.setPreferredSize(new Dimension(48, 20));
            // Registered before any loader runs, so the loaded position also updates the text
            // beside the slider.
            control.addChangeListener(event -> shown.setText(control.getValue() + unit));
            // Rounded to a whole slider step: brightness 0.337 shows 34%, which a save then stores
            // as 0.34.
            loaders.add(() -> control.setValue((int) Math.round(offset + app.config.getDouble(key, fallback) * scale)));
            savers.add(() -> app.config.setDouble(key, (control.getValue() - offset) / scale));
            setting(body, text, null, row(control, shown));
        }

        private void text(JPanel body, String text, String key, String fallback) {
            JTextField control = DesktopLauncherTheme.createTextField("");
            control.setPreferredSize(new Dimension(220, 32));
            loaders.add(() -> control.setText(app.config.get(key, fallback)));
            // A blank field keeps the previously stored binding; otherwise the stripped text is
            // stored.
            savers.add(() -> { if (!control.getText().isBlank()) app.config.set(key, control.getText().strip()); });
            setting(body, text, null, control);
        }

        private void load() {
            for (Runnable loader : loaders) loader.run();
            // Shows the folder in use now; a folder chosen in chooseGameFolder replaces this text
            // until the next load.
            gameFolder.setText(app.paths.game().toString());
            refreshAccount();
        }

        void refreshAccount() {
            Models.AuthSession session = app.auth.session();
            account.setText(session == null || session.username == null ? "Not connected" : session.username);
        }

        private void loadOptions() {
            optionsInstance = selectedInstance();
            // Cleared first so a missing instance starts from an empty snapshot.
            optionsLoaded = new LinkedHashMap<>();
            if (optionsInstance == null) {
                optionsSource.setText("Select an instance on the Play page to edit its options.txt.");
                options.setText("");
                options.setEnabled(false);
                return;
            }
            try {
                optionsLoaded = app.minecraftOptions.readForInstance(optionsInstance);
                StringBuilder lines = new StringBuilder();
                // LinkedHashMap keeps the order readForInstance returned, one "key:value" per
                // line.
                for (Map.Entry<String, String> entry : optionsLoaded.entrySet()) lines.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
                options.setText(lines.toString());
                // Moves the view back to the first line after the text is replaced.
                options.setCaretPosition(0);
                options.setEnabled(true);
                optionsSource.setText(optionsInstance.name + " · " + app.instances.gameDir(optionsInstance).resolve("options.txt"));
            } catch (IOException failure) {
                optionsSource.setText(LibraryUi.message(failure));
            }
        }

        /** The lines of All options whose value differs from what was loaded. */
        private Map<String, String> changedOptions() {
            Map<String, String> changed = new LinkedHashMap<>();
            // Without a loaded instance nothing counts as changed, so save writes no options.txt.
            if (optionsInstance == null) return changed;
            // Splits on any line break sequence, so Windows and Unix line ends both work.
            for (String line : options.getText().split("\\R")) {
                int split = line.indexOf(':');
                // Lines without a colon, or starting with one, are skipped.
                if (split <= 0) continue;
                // The key is stripped but the value is kept as typed; "renderDistance:16" against
                // a loaded "12" counts as changed. A line that was deleted is not reported, so
                // deleting a line does not remove that option.
                String key = line.substring(0, split).strip(), value = line.substring(split + 1);
                if (!value.equals(optionsLoaded.get(key))) changed.put(key, value);
            }
            return changed;
        }

        /**
         * Stores every setting and writes them into the instances. Edited All options lines go into
         * that instance first and are then imported, so they win over the sections.
         */
        void save() {
            // Savers run on the event thread before the worker, so the configuration in memory
            // already holds every control's value when it is saved.
            for (Runnable saver : savers) saver.run();
            Models.Instance edited = optionsInstance;
            // The edited instance and its changes are captured now; the worker uses these copies,
            // not the live fields.
            Map<String, String> changed = changedOptions();
            state.setText("Saving…");
            new SwingWorker<Integer, Void>() {
                @Override protected Integer doInBackground() throws Exception {
                    app.config.save();
                    if (edited != null && !changed.isEmpty()) {
                        app.minecraftOptions.writeForInstance(edited, changed);
                        app.minecraftOptions.syncFromGame(edited);
                    }
                    // applyAll's return value is the instance count shown in the message.
                    return app.minecraftOptions.applyAll();
                }
                @Override protected void done() {
                    try {
                        state.setText("Saved. Settings were written to " + get() + " instance(s).");
                    } catch (Exception failure) {
                        state.setText(LibraryUi.message(failure));
                    }
                    // Loaders run again so the controls show what the import brought in.
                    load();
                    // The All options text is reloaded only if it had been loaded before.
                    if (optionsInstance != null) loadOptions();
                    // Refreshes the Play page's summary of language, render distance, graphics and
                    // FPS limit.
                    playPage.updateSelected();
                }
            }.execute();
        }

        private void importFromGame() {
            Models.Instance instance = selectedInstance();
            if (instance == null) {
                state.setText("Select an instance first.");
                return;
            }
            state.setText("Importing settings from " + instance.name + "…");
            new SwingWorker<Integer, Void>() {
                @Override protected Integer doInBackground() throws Exception {
                    // The number returned is the count shown in the message.
                    return app.minecraftOptions.syncFromGame(instance);
                }
                @Override protected void done() {
                    try {
                        state.setText(get() + " setting(s) imported from " + instance.name + ".");
                    } catch (Exception failure) {
                        state.setText(LibraryUi.message(failure));
                    }
                    // Reloads the controls whether or not the import succeeded.
                    load();
                }
            }.execute();
        }

        private void chooseGameFolder() {
            LauncherFileChooser chooser = new LauncherFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Choose the shared Minecraft game folder");
            chooser.setSelectedFile(app.paths.game().toFile());
            // Cancel, or an approval without a file, leaves everything unchanged.
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) return;
            try {
                // The choice is stored; the message tells the user that Astra uses it after a
                // restart.
                app.paths.saveGameDirectory(chooser.getSelectedFile().toPath());
                gameFolder.setText(chooser.getSelectedFile().toString());
                state.setText("The new game folder is used after Astra restarts.");
            } catch (IOException failure) {
                state.setText(LibraryUi.message(failure));
            }
        }

        private void checkForUpdate() {
            state.setText("Checking for updates…");
            new SwingWorker<UpdateService.UpdateInfo, Void>() {
                @Override protected UpdateService.UpdateInfo doInBackground() throws Exception {
                    return app.updater.check();
                }
                @Override protected void done() {
                    try {
                        UpdateService.UpdateInfo update = get();
                        // A null result from check means no newer version.
                        state.setText(update == null ? "Astra Client is up to date." : "Version " + update.version() + " is available.");
                    } catch (Exception failure) {
                        state.setText(LibraryUi.message(failure));
                    }
                }
            }.execute();
        }
    }

    /** Logs page: the newest game log of the selected instance. */
    final class LogsPage extends JPanel {
        final JLabel source = label(" ", 11, Font.PLAIN, MUTED);
        final JTextArea text = new JTextArea();
        /**
         * Counts reloads; a worker's result is shown only if no newer reload started in the
         * meantime.
         */
        private long generation;
        /**
         * Log file shown now; openFolder opens its parent folder.
         */
        private Path shown;

        LogsPage() {
            super(new BorderLayout(0, 12));
            setBorder(new EmptyBorder(16, 20, 14, 20));
            JButton refresh = LauncherControls.button("Refresh log", false);
            JButton open = LauncherControls.button("Open log folder", false);
            JPanel top = new JPanel(new BorderLayout(12, 0));
            top.setOpaque(false);
            top.add(DesktopLauncherTheme.createHeader("Logs", null), BorderLayout.WEST);
            top.add(row(refresh, open), BorderLayout.EAST);
            add(top, BorderLayout.NORTH);
            text.setEditable(false);
            text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            JPanel body = new JPanel(new BorderLayout(0, 6));
            body.setOpaque(false);
            body.add(source, BorderLayout.NORTH);
            body.add(scroll(text), BorderLayout.CENTER);
            add(body, BorderLayout.CENTER);
            refresh.addActionListener(event -> reload());
            open.addActionListener(event -> openFolder());
            // CardLayout makes a card visible when it is shown, which fires componentShown, so the
            // log reloads on each visit to the page.
            addComponentListener(new ComponentAdapter() { @Override public void componentShown(ComponentEvent event) { reload(); } });
        }

        void reload() {
            Models.Instance instance = selectedInstance();
            // Incremented before the empty case too, so a worker still running for an earlier
            // instance is discarded.
            long run = ++generation;
            if (instance == null) {
                shown = null;
                source.setText("Select an instance to see its latest game log.");
                text.setText("");
                return;
            }
            source.setText("Reading the latest log of " + instance.name + "…");
            new SwingWorker<String, Void>() {
                private Path file;
                @Override protected String doInBackground() throws IOException {
                    file = latestLog(instance);
                    // Reads at most the last 1_048_576 bytes of the file; a missing log gives "".
                    return file == null ? "" : tail(file, 1_048_576);
                }
                @Override protected void done() {
                    // A newer reload has started since this one, so its result is dropped.
                    if (run != generation) return;
                    try {
                        String log = get();
                        shown = file;
                        source.setText(file == null ? instance.name + " has no game log yet. Logs appear after the first start." : instance.name + " · " + file);
                        text.setText(log);
                        // The caret goes to the end so the newest lines are in view.
                        text.setCaretPosition(log.length());
                    } catch (Exception failure) {
                        source.setText(LibraryUi.message(failure));
                    }
                }
            }.execute();
        }

        /** The newest launcher-captured game log or Minecraft's own latest.log. */
        private Path latestLog(Models.Instance instance) throws IOException {
            // Gathers Minecraft's latest.log and the launcher's captured .log files, then picks
            // the one modified last.
            List<Path> candidates = new ArrayList<>();
            Path own = app.instances.gameDir(instance).resolve("logs").resolve("latest.log");
            if (Files.isRegularFile(own)) candidates.add(own);
            Path captured = app.instances.logDir(instance);
            if (Files.isDirectory(captured))
                try (Stream<Path> files = Files.list(captured)) {
                    // Only regular files ending in ".log" directly in the capture folder count.
                    files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".log")).forEach(candidates::add);
                }
            Path newest = null;
            long time = Long.MIN_VALUE;
            for (Path candidate : candidates) {
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                // Strictly greater, so on equal times the first candidate wins, and latest.log is
                // added first.
                if (modified > time) { time = modified; newest = candidate; }
            }
            return newest;
        }

        private String tail(Path file, int limit) throws IOException {
            try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
                // Starts limit bytes before the end, or at 0 for a shorter file: a 3,000,000-byte
                // file is read from 1,951,424.
                channel.position(Math.max(0, channel.size() - limit));
                // Capacity is the smaller of limit and the file size, so a small file gets a small
                // buffer.
                ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(limit, channel.size()));
                // Reads until the buffer is full or a read returns no bytes.
                while (buffer.hasRemaining() && channel.read(buffer) > 0) { }
                buffer.flip();
                // Decoded as UTF-8; starting mid-file can split a character, and the decoder
                // replaces such bytes.
                return StandardCharsets.UTF_8.decode(buffer).toString();
            }
        }

        private void openFolder() {
            Models.Instance instance = selectedInstance();
            // Prefers the folder of the log on screen, then the launcher log folder when no
            // instance is selected, else the instance's log folder.
            Path folder = shown != null ? shown.getParent() : instance == null ? app.paths.logs() : app.instances.logDir(instance);
            // Opening runs on a daemon thread; errors are passed back to the event thread through
            // invokeLater.
            Thread opener = new Thread(() -> {
                try {
                    Files.createDirectories(folder);
                    Desktop.getDesktop().open(folder.toFile());
                } catch (Exception failure) {
                    SwingUtilities.invokeLater(() -> source.setText(LibraryUi.message(failure)));
                }
            }, "astra-open-logs");
            opener.setDaemon(true);
            opener.start();
        }
    }

    /**
     * Mods page: the selected instance's mods and a Modrinth search. DesktopLauncherTheme,
     * LauncherUiEnhancements and ContentBrowserUi rebuild it and reach its members by name.
     */
    final class ModsPage extends JPanel {
        final JComboBox<Models.Instance> instanceBox = new JComboBox<>();
        final DefaultListModel<Path> installedModel = new DefaultListModel<>();
        final JList<Path> installed = new JList<>(installedModel);
        final DefaultListModel<Models.ModSearchHit> resultModel = new DefaultListModel<>();
        final JList<Models.ModSearchHit> results = new JList<>(resultModel);
        final JScrollPane resultsScroll = new JScrollPane(results);
        final JTextField search = new AstraTextField("");
        /** Modrinth categories. "Performance" is searched as "optimization"; LauncherUiEnhancements removes it. */
        final JComboBox<String> categoryBox = new JComboBox<>(new String[] {"All", "Adventure",
                "Decoration", "Equipment", "Library", "Magic", "Performance", "Storage", "Technology", "Utility", "Worldgen"});
        final JButton searchButton = LauncherControls.button("Search", true);
        final JButton importButton = LauncherControls.button("Import .jar", false);
        final JButton removeButton = LauncherControls.button("Remove", false);
        final JButton loadMoreButton = LauncherControls.button("Load more", false);
        final JButton installButton = LauncherControls.button("Install", true);
        final JLabel status = LibraryUi.label("");
        final JProgressBar installProgress = new JProgressBar();
        /** A search drops its results when this changed after it started. */
        final AtomicLong searchGeneration = new AtomicLong();
        /**
         * Project ids already in resultModel; later pages skip them so a project is listed once.
         */
        final Set<String> seenProjects = new HashSet<>();
        /** changingInstances is raised while InstanceSelectionCoordinator refills instanceBox. */
        boolean changingInstances, hasMore = true, loadingMore;
        /**
         * Offset the next page starts from; it grows by 30 after each successful page.
         */
        int currentOffset;

        ModsPage() {
            super(new BorderLayout(0, 12));
            // Fills instanceBox before the listeners below are attached, so that fill triggers no
            // reload or search.
            layOutContentPage(this, "Mods", categoryBox, instanceBox, installed, results, resultsScroll, search, searchButton,
                    importButton, removeButton, loadMoreButton, installButton, status, installProgress);

            instanceBox.addActionListener(event -> {
                // Ignored while the combo is being refilled; otherwise the installed list and the
                // search follow the new instance.
                if (changingInstances) return;
                refreshInstalled();
                searchMods(true);
            });
            searchButton.addActionListener(event -> searchMods(true));
            search.addActionListener(event -> searchMods(true));
            // Changing the category starts a new search from the first page.
            categoryBox.addActionListener(event -> searchMods(true));
            loadMoreButton.addActionListener(event -> searchMods(false));
            installButton.addActionListener(event -> installSelected());
            importButton.addActionListener(event -> importJar());
            removeButton.addActionListener(event -> deleteInstalled(installed, status, this::refreshInstalled));
            addComponentListener(new ComponentAdapter() {
                @Override public void componentShown(ComponentEvent event) {
                    // The first visit lists popular mods; a blank query sorts by downloads.
                    if (resultModel.isEmpty() && !loadingMore) searchMods(true);
                }
            });
            refreshInstalled();
        }

        /** Rebuilds installedModel from the selected instance's mods folder. */
        void refreshInstalled() {
            listInstalled(installedModel, instanceBox, status, "mods", app.modrinth::listInstalled);
        }

        /** Starts a new search (true) or loads the next page (false); loadingMore is set before this returns. */
        void searchMods(boolean fresh) {
            if (fresh) {
                // Bumped first, so any search still running drops its results when it returns.
                searchGeneration.incrementAndGet();
                resultModel.clear();
                seenProjects.clear();
                currentOffset = 0;
                hasMore = true;
            } else if (loadingMore || !hasMore) {
                return;
            }
            Models.Instance instance = instanceBox.getSelectedItem() instanceof Models.Instance chosen ? chosen : null;
            String query = search.getText();
            Object chosenCategory = categoryBox.getSelectedItem();
            // No selection gives a null category; "Performance" is sent as "optimization" and any
            // other label is sent as it stands.
            String category = chosenCategory == null ? null
                    : "Performance".equals(chosenCategory) ? "optimization" : chosenCategory.toString();
            // Captured for the lambdas, since currentOffset may change before the search returns.
            int offset = currentOffset;
            loadingMore = true;
            searchPage(searchGeneration, resultModel, seenProjects, status, "mods",
                    () -> app.modrinth.search(instance, query, category, 30, offset), hits -> {
                        loadingMore = false;
                        // Advanced only on success: after two full pages currentOffset is 60.
                        if (hits != null) currentOffset = offset + 30;
                        // More pages are assumed only after a full page of 30; a page of 12, or a
                        // failure, ends paging until a fresh search.
                        hasMore = hits != null && hits.size() >= 30;
                    });
        }

        /** Installs the selected search result with its required dependencies. */
        void installSelected() {
            // Instance and result both must be chosen; the install itself goes through the shared
            // installResult helper.
            installResult(results, instanceBox, status, installProgress, "a mod", this::refreshInstalled, app.modrinth::install);
        }

        /** Copies a chosen .jar into the selected instance's mods folder. */
        void importJar() {
            // The chosen .jar is copied by the Modrinth service, then the installed list is
            // reloaded.
            importFile(this, instanceBox, status, installProgress, "Import mod .jar", this::refreshInstalled,
                    app.modrinth::importJar);
        }
    }

    /**
     * Resource pack or shader page (one instance per project type): installed files and a Modrinth
     * search. Rebuilt like the mods page, with its own member names.
     */
    final class ContentPage extends JPanel {
        /** "Resource Packs" or "Shaders". */
        final String title;
        /** Modrinth project type: "resourcepack" or "shader". */
        final String projectType;
        final JComboBox<Models.Instance> instanceBox = new JComboBox<>();
        final DefaultListModel<Path> installedModel = new DefaultListModel<>();
        final JList<Path> installed = new JList<>(installedModel);
        final DefaultListModel<Models.ModSearchHit> resultModel = new DefaultListModel<>();
        final JList<Models.ModSearchHit> results = new JList<>(resultModel);
        final JScrollPane resultScroll = new JScrollPane(results);
        final JTextField search = new AstraTextField("");
        final JButton searchButton = LauncherControls.button("Search", true);
        final JButton importFile = LauncherControls.button("Import file", false);
        final JButton remove = LauncherControls.button("Remove", false);
        final JButton loadMore = LauncherControls.button("Load more", false);
        final JButton install = LauncherControls.button("Install", true);
        final JLabel state = LibraryUi.label("");
        final JProgressBar progress = new JProgressBar();
        /** A search drops its results when this changed after it started. */
        final AtomicLong generation = new AtomicLong();
        final Set<String> seenProjects = new HashSet<>();
        /** changing is raised while InstanceSelectionCoordinator refills instanceBox. */
        boolean changing, more = true, loading;
        /**
         * Offset of the next page, advanced by 30 after each successful page.
         */
        int offset;

        ContentPage(String title, String projectType) {
            super(new BorderLayout(0, 12));
            this.title = title;
            this.projectType = projectType;
            // Passing null for the category box leaves the search row without a category.
            layOutContentPage(this, title, null, instanceBox, installed, results, resultScroll, search, searchButton,
                    importFile, remove, loadMore, install, state, progress);

            instanceBox.addActionListener(event -> {
                // Ignored while the combo is being refilled; otherwise the installed list and the
                // search follow the new instance.
                if (changing) return;
                refreshInstalled();
                search(true);
            });
            searchButton.addActionListener(event -> search(true));
            search.addActionListener(event -> search(true));
            loadMore.addActionListener(event -> search(false));
            install.addActionListener(event -> installSelected());
            importFile.addActionListener(event -> importSelected());
            remove.addActionListener(event -> deleteInstalled(installed, state, this::refreshInstalled));
            addComponentListener(new ComponentAdapter() {
                @Override public void componentShown(ComponentEvent event) {
                    // On the first visit an empty result list starts a search, unless one is
                    // already loading.
                    if (resultModel.isEmpty() && !loading) search(true);
                }
            });
            refreshInstalled();
        }

        /** Rebuilds installedModel from the selected instance's resourcepacks or shaderpacks folder. */
        void refreshInstalled() {
            // The lower-cased title, such as "resource packs", names the folder in error texts.
            listInstalled(installedModel, instanceBox, state, title.toLowerCase(Locale.ROOT),
                    instance -> app.modrinth.listContent(instance, projectType));
        }

        /** Starts a new search (true) or loads the next page (false); loading is set before this returns. */
        void search(boolean fresh) {
            if (fresh) {
                // Bumped first, so any search still running drops its results when it returns.
                generation.incrementAndGet();
                resultModel.clear();
                seenProjects.clear();
                offset = 0;
                more = true;
            } else if (loading || !more) {
                return;
            }
            Models.Instance instance = instanceBox.getSelectedItem() instanceof Models.Instance chosen ? chosen : null;
            String query = search.getText();
            int from = offset;
            loading = true;
            searchPage(generation, resultModel, seenProjects, state, title.toLowerCase(Locale.ROOT),
                    () -> app.modrinth.searchContent(instance, query, projectType, 30, from), hits -> {
                        loading = false;
                        // Advanced only on success, from the offset captured when the page was
                        // requested.
                        if (hits != null) offset = from + 30;
                        more = hits != null && hits.size() >= 30;
                    });
        }

        /** Downloads the selected search result into the selected instance. */
        void installSelected() {
            installResult(results, instanceBox, state, progress, "a project", this::refreshInstalled,
                    (instance, hit, report) -> app.modrinth.installContent(instance, hit, projectType, report));
        }

        /** Copies a chosen file into the selected instance's resourcepacks or shaderpacks folder. */
        void importSelected() {
            // Shader projects go to shaderpacks; every other type goes to resourcepacks.
            String folder = "shader".equals(projectType) ? "shaderpacks" : "resourcepacks";
            importFile(this, instanceBox, state, progress, "Import " + title.toLowerCase(Locale.ROOT), this::refreshInstalled,
                    (instance, file) -> {
                        // Creates the folder when missing and returns it, so the copy has a target
                        // directory.
                        Path directory = Files.createDirectories(app.instances.gameDir(instance).resolve(folder));
                        // A file of the same name is overwritten; the returned target path is what
                        // importFile reports.
                        return Files.copy(file, directory.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    });
        }
    }

    /**
     * Skins page: the local skin library, the active skin model and an inline Microsoft sign-in.
     * LauncherUiEnhancements wires "Add PNG skin"; CommunitySkins wires browseCommunitySkins and
     * regroups the account and library buttons.
     */
    final class SkinsPage extends JPanel {
        final DefaultListModel<SkinService.LocalSkin> skinModel = new DefaultListModel<>();
        final JList<SkinService.LocalSkin> skinLibrary = new JList<>(skinModel);
        final JLabel account = LibraryUi.label("");
        final JLabel preview = new JLabel();
        final JLabel skinState = LibraryUi.label("Choose or add a skin.");
        final JComboBox<String> variant = new JComboBox<>(new String[] {"Classic", "Slim"});
        final JButton addSkin = LauncherControls.button("Add PNG skin", true);
        final JButton connect = LauncherControls.button("Connect account", false);
        final JButton browser = LauncherControls.button("Open browser", false);
        final JButton copy = LauncherControls.button("Copy code", false);
        final JButton useSkin = LauncherControls.button("Use selected", false);
        final JButton removeSkin = LauncherControls.button("Delete", false);
        final JButton openSkinFolder = LauncherControls.button("Open folder", false);
        final JButton browseCommunitySkins = LauncherControls.button("Community skins", false);
        /** The running inline sign-in; null until Microsoft returned a code. */
        AuthService.BrowserPairing pairing;
        /** changingVariant is raised while refresh() shows the account's model, so no upload follows. */
        boolean pairingActive, changingVariant;

        SkinsPage() {
            super(new BorderLayout(0, 12));
            skinLibrary.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            preview.setPreferredSize(new Dimension(72, 128));
            // Browser and Copy stay disabled until a sign-in code has arrived.
            browser.setEnabled(false);
            copy.setEnabled(false);
            JPanel accountBox = new JPanel(new GridLayout(0, 1, 0, 6));
            accountBox.setOpaque(false);
            accountBox.add(connect);
            accountBox.add(browser);
            accountBox.add(copy);
            JPanel libraryActions = new JPanel(new GridLayout(2, 2, 8, 8));
            libraryActions.setOpaque(false);
            libraryActions.add(useSkin);
            libraryActions.add(removeSkin);
            libraryActions.add(openSkinFolder);
            libraryActions.add(browseCommunitySkins);
            JPanel side = new JPanel();
            side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
            side.setOpaque(false);
            side.setPreferredSize(new Dimension(290, 1));
            // Each part is left-aligned and capped at its preferred height, so the vertical
            // BoxLayout does not stretch them.
            for (JComponent part : new JComponent[] {preview, accountBox, addSkin,
                    contentRow(LibraryUi.label("Model"), variant, null), libraryActions, skinState}) {
                part.setAlignmentX(LEFT_ALIGNMENT);
                part.setMaximumSize(new Dimension(Integer.MAX_VALUE, part.getPreferredSize().height));
                side.add(part);
                side.add(Box.createVerticalStrut(10));
            }
            add(contentRow(DesktopLauncherTheme.createHeader("Skins", null), null, account), BorderLayout.NORTH);
            add(contentRow(null, new JScrollPane(skinLibrary), side), BorderLayout.CENTER);

            skinLibrary.addListSelectionListener(event -> {
                // A settled selection redraws the preview through refresh.
                if (!event.getValueIsAdjusting()) refresh();
            });
            variant.addActionListener(event -> changeVariant());
            connect.addActionListener(event -> {
                // Connect starts a sign-in, and during one it cancels; before a code has arrived
                // pairing is still null, so the click does nothing.
                if (!pairingActive) beginInlinePairing();
                else if (pairing != null) pairing.cancel();
            });
            browser.addActionListener(event -> {
                if (pairing == null) return;
                try {
                    // Unlike the pairing dialog, this opens the browser on the event thread; a
                    // failure shows the address instead.
                    Desktop.getDesktop().browse(URI.create(pairing.browserUrl));
                } catch (Exception exception) {
                    skinState.setText("Could not open the browser. Go to " + pairing.browserUrl);
                }
            });
            copy.addActionListener(event -> {
                if (pairing == null) return;
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(pairing.pairCode), null);
                skinState.setText("Code " + pairing.pairCode + " copied.");
            });
            useSkin.addActionListener(event -> useSelected());
            removeSkin.addActionListener(event -> deleteSelected());
            openSkinFolder.addActionListener(event -> {
                try {
                    Desktop.getDesktop().open(app.skins.libraryDir().toFile());
                } catch (Exception exception) {
                    skinState.setText("Could not open the skin folder: " + LibraryUi.message(exception));
                }
            });
            refreshLibrary();
            refresh();
        }

        /** Reloads the local skin library, keeping the selected file selected. */
        void refreshLibrary() {
            // The selection is restored by file path after the reload.
            SkinService.LocalSkin selected = skinLibrary.getSelectedValue();
            skinModel.clear();
            try {
                for (SkinService.LocalSkin skin : app.skins.listLocalSkins()) {
                    skinModel.addElement(skin);
                    if (selected != null && skin.file().equals(selected.file())) skinLibrary.setSelectedValue(skin, true);
                }
            } catch (IOException exception) {
                skinState.setText("Could not read the skin library: " + LibraryUi.message(exception));
            }
            // Without a previous selection, the first skin is selected so the preview shows
            // something.
            if (skinLibrary.isSelectionEmpty() && !skinModel.isEmpty()) skinLibrary.setSelectedIndex(0);
        }

        /** Shows the signed-in account, its skin model and a preview of the selected skin. */
        void refresh() {
            Models.AuthSession session = app.auth.session();
            boolean signedIn = session != null && session.username != null;
            // A pending sign-in code takes priority over the account name in the label.
            account.setText(pairing != null ? "Microsoft sign-in code: " + pairing.pairCode
                    : signedIn ? "Signed in as " + session.username : "No Minecraft account connected");
            if (signedIn) {
                // The guard keeps the action event from setSelectedItem from starting a model
                // upload.
                changingVariant = true;
                variant.setSelectedItem("slim".equalsIgnoreCase(session.skinVariant) ? "Slim" : "Classic");
                changingVariant = false;
            }
            SkinService.LocalSkin skin = skinLibrary.getSelectedValue();
            BufferedImage image = null;
            try {
                if (skin != null) image = ImageIO.read(skin.file().toFile());
            } catch (IOException ignored) {
                // A skin that cannot be read shows no preview.
            }
            // An unreadable file or no selection shows no preview; otherwise the front view is
            // drawn with the skin's own model.
            preview.setIcon(image == null ? null : new ImageIcon(CommunitySkins.front(image, skin.variant())));
        }

        /** Re-uploads the active skin with the chosen model; without an active skin it only applies to the next upload. */
        void changeVariant() {
            Models.AuthSession session = app.auth.session();
            String model = String.valueOf(variant.getSelectedItem()).toLowerCase(Locale.ROOT);
            // Nothing happens during refresh, without a session, without an active skin (skinUrl
            // null) or when the model is already the account's: choosing Slim when the session
            // says "slim" does nothing.
            if (changingVariant || session == null || session.skinUrl == null || model.equals(session.skinVariant)) return;
            skinState.setText("Changing the skin model…");
            // Runs without a progress bar; success reloads every page so the new model appears
            // everywhere.
            runContentTask(null, () -> app.skins.changeVariant(model), updated -> {
                skinState.setText("Skin model changed to " + model + ".");
                MainFrame.this.refreshAll();
            }, message -> skinState.setText("Could not change the skin model: " + message));
        }

        /** Activates the selected library skin on the Minecraft account. */
        void useSelected() {
            SkinService.LocalSkin skin = skinLibrary.getSelectedValue();
            if (skin == null) {
                skinState.setText("Choose a skin from your library first.");
                return;
            }
            skinState.setText("Activating " + skin.name() + "…");
            // Activation runs off the event thread; the pages reload after success.
            runContentTask(null, () -> app.skins.activate(skin), updated -> {
                skinState.setText("Now wearing " + skin.name() + ".");
                MainFrame.this.refreshAll();
            }, message -> skinState.setText("Could not use the skin: " + message));
        }

        /** Deletes the selected skin from the local library after asking. */
        void deleteSelected() {
            SkinService.LocalSkin skin = skinLibrary.getSelectedValue();
            if (skin == null || AstraDialogs.showConfirmDialog(this, "Delete this skin from your library?\n" + skin.name(),
                    "Delete skin", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            // Deletion runs on the event thread; the library is reloaded afterwards whether or not
            // it worked.
            try {
                app.skins.removeLocal(skin);
                skinState.setText("Deleted " + skin.name() + ".");
            } catch (IOException exception) {
                skinState.setText("Could not delete the skin: " + LibraryUi.message(exception));
            }
            refreshLibrary();
        }

        /**
         * Starts a Microsoft device-code sign-in on this page: the code shows in the account label,
         * browser opens the Microsoft page, copy copies the code and connect cancels while it runs.
         */
        void beginInlinePairing() {
            // A second call while one sign-in runs is ignored.
            if (pairingActive) return;
            pairingActive = true;
            connect.setText("Cancel sign-in");
            skinState.setText("Requesting a Microsoft sign-in code…");
            new SwingWorker<Models.AuthSession, Object>() {
                @Override protected Models.AuthSession doInBackground() throws Exception {
                    AuthService.BrowserPairing started = app.auth.beginBrowserPairing();
                    publish(started);
                    // Unlike the dialog, no cancel check is passed here; the connect button
                    // cancels through pairing.cancel().
                    return app.auth.finishBrowserPairing(started, null, text -> publish(text));
                }

                @Override protected void process(List<Object> chunks) {
                    for (Object chunk : chunks) {
                        if (chunk instanceof AuthService.BrowserPairing started) {
                            pairing = started;
                            // The refresh puts the new code into the account label.
                            refresh();
                            skinState.setText("Open the browser and enter the code.");
                        } else {
                            skinState.setText(String.valueOf(chunk));
                        }
                    }
                    // Browser and Copy follow whether a code is known after each batch.
                    browser.setEnabled(pairing != null);
                    copy.setEnabled(pairing != null);
                }

                @Override protected void done() {
                    // State is reset first, so the buttons return to normal after success, failure
                    // or cancel alike.
                    pairing = null;
                    pairingActive = false;
                    connect.setText("Connect account");
                    browser.setEnabled(false);
                    copy.setEnabled(false);
                    try {
                        Models.AuthSession session = get();
                        // This path stores the session itself before reloading the pages.
                        app.auth.persistSession(session);
                        skinState.setText("Connected as " + session.username + ".");
                        MainFrame.this.refreshAll();
                    } catch (Exception exception) {
                        // On failure the account label is redrawn without the code that has just
                        // been cleared.
                        refresh();
                        skinState.setText("Sign-in failed: " + LibraryUi.message(exception));
                    }
                }
            }.execute();
        }
    }

    /** Fills a content page's instance combo and selects the configured instance. */
    private void fillContentInstances(JComboBox<Models.Instance> box) {
        // addItem on an empty combo selects the first item, so when the saved id matches no
        // instance the first one stays selected.
        String selected = app.config.get("instance.selected.id", "");
        for (Models.Instance instance : app.instances.list()) {
            box.addItem(instance);
            if (selected.equals(instance.id)) box.setSelectedItem(instance);
        }
    }

    /**
     * Lays out a mods or content page: the title header and the instance combo at the top, the
     * installed files and the Modrinth search (with categoryBox where not null) side by side below.
     */
    private void layOutContentPage(JPanel page, String title, JComboBox<String> categoryBox, JComboBox<Models.Instance> instanceBox,
                                   JList<Path> installed, JList<Models.ModSearchHit> results, JScrollPane resultsScroll,
                                   JTextField search, JButton searchButton, JButton importButton, JButton removeButton,
                                   JButton loadMoreButton, JButton installButton, JLabel status, JProgressBar progress) {
        // Filling happens before the page attaches its listeners, so it triggers no reload or
        // search.
        fillContentInstances(instanceBox);
        String kind = title.toLowerCase(Locale.ROOT);
        status.setText("Search Modrinth for " + kind + ".");
        search.putClientProperty("JTextField.placeholderText", "Search " + kind + " on Modrinth");
        installed.setCellRenderer(contentFileRenderer());
        results.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        progress.setVisible(false);
        // Two equal columns 14 pixels apart: installed files on the left, the search on the right.
        JPanel body = new JPanel(new GridLayout(1, 2, 14, 0));
        body.add(contentColumn(LibraryUi.label("Installed " + kind), new JScrollPane(installed),
                LibraryUi.row(importButton, removeButton)));
        // With categoryBox null, the search row has only the field and the button.
        body.add(contentColumn(contentRow(categoryBox, search, searchButton), resultsScroll,
                contentColumn(progress, LibraryUi.row(loadMoreButton, installButton), status)));
        page.add(contentRow(DesktopLauncherTheme.createHeader(title, null), null, instanceBox), BorderLayout.NORTH);
        page.add(body, BorderLayout.CENTER);
    }

    /** Renders installed files by file name. */
    private static ListCellRenderer<Path> contentFileRenderer() {
        // Renders the file name only; the full path stays in the model for deletion.
        return (list, value, index, selected, focus) -> new DefaultListCellRenderer().getListCellRendererComponent(
                list, value == null ? "" : String.valueOf(value.getFileName()), index, selected, focus);
    }

    /** A BorderLayout panel with west, center and east parts; null parts are left out. */
    private static JPanel contentRow(Component west, Component center, Component east) {
        // A row is a column holding only its centre part, with west and east added around it.
        JPanel panel = contentColumn(null, center, null);
        if (west != null) panel.add(west, BorderLayout.WEST);
        if (east != null) panel.add(east, BorderLayout.EAST);
        return panel;
    }

    /** A BorderLayout panel with north, center and south parts; null parts are left out. */
    private static JPanel contentColumn(Component north, Component center, Component south) {
        // BorderLayout with 8-pixel gaps; the panel is transparent so the page background shows
        // through.
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setOpaque(false);
        if (north != null) panel.add(north, BorderLayout.NORTH);
        if (center != null) panel.add(center, BorderLayout.CENTER);
        if (south != null) panel.add(south, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Runs slow page work off the EDT while bar (may be null) shows; success or failure (with the
     * unwrapped message) then runs on the EDT.
     */
    private <T> void runContentTask(JProgressBar bar, Callable<T> work,
                                    Consumer<T> success, Consumer<String> failure) {
        if (bar != null) {
            // The bar is indeterminate because these tasks report no percentages.
            bar.setIndeterminate(true);
            bar.setVisible(true);
        }
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override protected void done() {
                // The bar is hidden before either callback runs.
                if (bar != null) bar.setVisible(false);
                T result;
                try {
                    // get wraps a task failure; LibraryUi.message turns it into the text the
                    // failure callback gets.
                    result = get();
                } catch (Exception exception) {
                    failure.accept(LibraryUi.message(exception));
                    return;
                }
                // Called outside the try, so an exception thrown by the success callback is not
                // reported as a task failure.
                success.accept(result);
            }
        }.execute();
    }

    /** Asks, then deletes the selected installed file and reloads the page's list. */
    private void deleteInstalled(JList<Path> list, JLabel label, Runnable reload) {
        Path file = list.getSelectedValue();
        // No selection, or any answer but Yes, leaves the file in place.
        if (file == null || AstraDialogs.showConfirmDialog(this, "Delete this file from the instance?\n" + file.getFileName(),
                "Delete file", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        try {
            // Runs on the event thread; the list is reloaded before the result text is set.
            app.modrinth.remove(file);
            reload.run();
            label.setText("Deleted " + file.getFileName() + ".");
        } catch (Exception exception) {
            label.setText("Could not delete " + file.getFileName() + ": " + LibraryUi.message(exception));
        }
    }

    /** Lists a page's installed files for an instance. */
    private interface InstalledFiles { List<Path> list(Models.Instance instance) throws IOException; }

    /** Installs a search result into an instance, reporting through progress. */
    private interface ResultInstall {
        /**
         * The install's return value is passed to the success callback but not used by
         * installResult.
         */
        Object install(Models.Instance instance, Models.ModSearchHit hit, ModrinthService.Progress progress) throws Exception;
    }

    /** Copies a chosen file into an instance and returns the copy. */
    private interface FileImport { Path copy(Models.Instance instance, Path file) throws Exception; }

    /** Rebuilds a page's installed list (absolute, normalized paths) for the instance selected in box. */
    private void listInstalled(DefaultListModel<Path> model, JComboBox<Models.Instance> box, JLabel status, String kind,
                               InstalledFiles files) {
        // Cleared first, so the list stays empty when no valid instance is selected or listing
        // fails.
        model.clear();
        // A just-deleted instance may still be selected here; listing its folders would recreate them.
        if (!(box.getSelectedItem() instanceof Models.Instance instance) || app.instances.get(instance.id) == null) return;
        try {
            for (Path file : files.list(instance)) {
                // Stored absolute and normalized, so the entries name files the same way however
                // listing returned them.
                model.addElement(file.toAbsolutePath().normalize());
            }
        } catch (IOException exception) {
            status.setText("Could not read the " + kind + " folder: " + LibraryUi.message(exception));
        }
    }

    /**
     * Runs one page of a Modrinth search for the mods or a content page and appends the projects not
     * seen yet. paged gets the hits (null on failure) first, so the page updates its own paging fields;
     * the result is dropped when generation changed after the search started.
     */
    private void searchPage(AtomicLong generation, DefaultListModel<Models.ModSearchHit> resultModel, Set<String> seenProjects,
                            JLabel status, String kind, Callable<List<Models.ModSearchHit>> search,
                            Consumer<List<Models.ModSearchHit>> paged) {
        // Generation snapshot taken when the search starts; the callbacks compare against it.
        long started = generation.get();
        status.setText("Searching Modrinth…");
        runContentTask(null, search, hits -> {
            // A newer search began meanwhile; neither the results nor the paging state of this one
            // are applied.
            if (started != generation.get()) return;
            // The page updates its offset and paging flags before the hits are appended.
            paged.accept(hits);
            for (Models.ModSearchHit hit : hits) {
                // Set.add is true only for an unseen project, so a project returned on both page 1
                // and page 2 appears once.
                if (seenProjects.add(hit.projectId())) resultModel.addElement(hit);
            }
            // The count is the total shown in the list, across all pages loaded so far.
            status.setText(resultModel.isEmpty() ? "No " + kind + " found." : resultModel.size() + " " + kind + " found.");
        }, message -> {
            if (started != generation.get()) return;
            // A failure also reaches paged, with null, so the page lowers its loading flag and
            // stops paging.
            paged.accept(null);
            status.setText("Search failed: " + message);
        });
    }

    /** Installs the result selected in results into the instance selected in box, then reloads the page's list. */
    private void installResult(JList<Models.ModSearchHit> results, JComboBox<Models.Instance> box, JLabel status,
                               JProgressBar bar, String what, Runnable reload, ResultInstall install) {
        Models.ModSearchHit hit = results.getSelectedValue();
        // Both a result and an instance must be chosen before anything runs.
        if (hit == null || !(box.getSelectedItem() instanceof Models.Instance instance)) {
            status.setText("Choose an instance and " + what + " first.");
            return;
        }
        status.setText("Installing " + hit.title() + "…");
        // Progress texts from the worker are passed to the event thread through invokeLater.
        runContentTask(bar, () -> install.install(instance, hit, text -> SwingUtilities.invokeLater(() -> status.setText(text))),
                installed -> {
                    // The installed list is reloaded before the success text appears.
                    reload.run();
                    status.setText("Installed " + hit.title() + ".");
                }, message -> status.setText("Install failed: " + message));
    }

    /** Copies a file the user chooses into the instance selected in box, then reloads the page's list. */
    private void importFile(JComponent page, JComboBox<Models.Instance> box, JLabel status, JProgressBar bar,
                            String dialogTitle, Runnable reload, FileImport copy) {
        if (!(box.getSelectedItem() instanceof Models.Instance instance)) {
            status.setText("Choose an instance first.");
            return;
        }
        // The chooser runs on the event thread; cancelling returns null and nothing is copied.
        Path file = AstraFileChooser.chooseFile(page, dialogTitle);
        if (file == null) return;
        // The copy runs off the event thread; success reloads the list and names the copied file.
        runContentTask(bar, () -> copy.copy(instance, file), added -> {
            reload.run();
            status.setText("Imported " + added.getFileName() + ".");
        }, message -> status.setText("Import failed: " + message));
    }
}
