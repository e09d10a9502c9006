/*
 * Restyles an already built MainFrame in place. install reads the frame's page panels by
 * reflection, clears each page with removeAll and adds the same controls back in new layouts, then
 * walks the whole component tree to remap colors, fonts and control UIs. Client properties on the
 * root pane and on each page mark finished work, so a second install call returns at once and a
 * page is not rebuilt twice. Resize listeners added during install keep the sidebar width, artwork
 * visibility and split orientation in step with the window. The public paint, style and factory
 * methods share the palette fields and the mapColor rules.
 */
package ralnerex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Post-construction desktop UI theme adapter.
 *
 * <p>The existing MainFrame builds a working compact sidebar launcher. This
 * adapter keeps that functionality and applies a flatter, denser palette,
 * restrained borders, compact controls, and cleaner button colors.</p>
 */
public final class DesktopLauncherTheme {
    /**
     * Palette colors are read once from ModernTheme.color when the class loads. The fields are
     * public and not final, and methods read them at call time. Reassigning one changes later
     * styling and painting, but a component that was already given a Color keeps the old instance.
     */
    public static Color BACKGROUND = ModernTheme.color("BACKGROUND");
    public static Color SIDEBAR = ModernTheme.color("SIDEBAR");
    public static Color PANEL = ModernTheme.color("PANEL");
    public static Color PANEL_ALT = ModernTheme.color("PANEL_ALT");
    public static Color INPUT = ModernTheme.color("INPUT");
    public static Color BORDER = ModernTheme.color("BORDER");
    public static Color BORDER_SOFT = ModernTheme.color("BORDER_SOFT");
    public static Color TEXT = ModernTheme.color("TEXT");
    public static Color MUTED = ModernTheme.color("MUTED");
    public static Color MUTED_2 = ModernTheme.color("MUTED_2");
    public static Color GREEN = ModernTheme.color("GREEN");
    public static Color GREEN_HOVER = ModernTheme.color("GREEN_HOVER");
    public static Color GREEN_DARK = ModernTheme.color("GREEN_DARK");
    public static Color DANGER = ModernTheme.color("DANGER");
    public static Color DANGER_HOVER = ModernTheme.color("DANGER_HOVER");
    /**
     * Base font that button and header fonts are derived from. styleTree and label build fonts
     * with the same family name, so every text ends up in one family.
     */
    private static final Font UI_FONT = new Font("Segoe UI", Font.PLAIN, 13);

    /**
     * Holds only static methods, so no instances are needed.
     */
    private DesktopLauncherTheme() {}

    public static void install(MainFrame frame) {
        // A null frame is ignored. The flag is set before any restyling starts, so a repeated call
        // returns here even if a later step throws and stops partway.
        if (frame == null || Boolean.TRUE.equals(frame.getRootPane().getClientProperty("astra.desktopTheme"))) return;
        frame.getRootPane().putClientProperty("astra.desktopTheme", Boolean.TRUE);

        // Global UIManager defaults come first so that components created afterwards pick them up.
        // Components that already exist keep their colors until styleTree runs at the end.
        installDefaults();
        frame.getContentPane().setBackground(BACKGROUND);
        // The frame is shrunk only when it is still exactly 1480 by 880, and then re-centered on
        // screen. A frame at any other size keeps its size and position.
        frame.setMinimumSize(new Dimension(780, 540));
        if (frame.getWidth() == 1480 && frame.getHeight() == 880) { frame.setSize(1360, 800); frame.setLocationRelativeTo(null); }

        // Pages are restyled in a fixed order. A ReflectiveOperationException from any step skips
        // every later page and InstanceSelectionCoordinator. A ClassCastException from a typed
        // field read is not caught here and leaves install through the caller.
        try {
            compactSidebar(frame);
            Object play = field(frame, "playPage");
            redesignPlay(frame, play);
            // The artwork watcher runs separately from the rebuild. It only needs the play page
            // object, which keeps its identity after redesignPlay.
            refreshPlayArtworkWhenVersionsArrive(frame, play);

            Object instances = field(frame, "instancesPage");
            redesignInstances(instances);

            Object mods = field(frame, "modsPage");
            redesignMods(mods);

            compactPage(field(frame, "skinsPage"));
            redesignContentPage(field(frame, "resourcePacksPage"));
            redesignContentPage(field(frame, "shadersPage"));
            compactPage(field(frame, "serversPage"));
            compactSettings(field(frame, "settingsPage"));
            compactPage(field(frame, "logsPage"));
            InstanceSelectionCoordinator.install(frame);
        } catch (ReflectiveOperationException ignored) {
            // The existing functional UI remains intact if a page field cannot be read.
        }

        // Window chrome and the tree pass sit outside the try block, so they run even when a page
        // redesign was skipped.
        LauncherWindowChrome.install(frame);
        // The tree pass comes last, so panels created by the redesign methods are also recolored
        // and their fonts normalized.
        styleTree(frame.getContentPane());
        frame.getContentPane().revalidate();
        frame.getContentPane().repaint();
    }

    /**
     * These entries change the UIManager defaults for the whole application, not just this frame.
     * LauncherControls.installDefaults runs last, so any key it also sets replaces the value set
     * here.
     */
    private static void installDefaults() {
        UIManager.put("Panel.background", PANEL);
        UIManager.put("Label.foreground", TEXT);
        UIManager.put("Label.font", UI_FONT);
        UIManager.put("Button.font", UI_FONT.deriveFont(Font.BOLD, 12f));
        UIManager.put("Button.foreground", TEXT);
        UIManager.put("Button.background", PANEL_ALT);
        UIManager.put("Button.disabledText", MUTED);
        UIManager.put("Button.disabledForeground", MUTED);
        UIManager.put("ToggleButton.foreground", TEXT);
        UIManager.put("ToggleButton.disabledText", MUTED);
        UIManager.put("CheckBox.foreground", TEXT);
        UIManager.put("CheckBox.disabledText", MUTED);
        UIManager.put("RadioButton.foreground", TEXT);
        UIManager.put("RadioButton.disabledText", MUTED);
        UIManager.put("TextField.background", INPUT);
        UIManager.put("TextField.foreground", TEXT);
        UIManager.put("TextField.caretForeground", TEXT);
        UIManager.put("ComboBox.background", INPUT);
        UIManager.put("ComboBox.foreground", TEXT);
        UIManager.put("List.background", INPUT);
        UIManager.put("List.foreground", TEXT);
        UIManager.put("List.selectionBackground", GREEN_DARK);
        UIManager.put("List.selectionForeground", TEXT);
        UIManager.put("ScrollPane.background", PANEL);
        UIManager.put("Viewport.background", PANEL);
        UIManager.put("ToolTip.background", PANEL_ALT);
        UIManager.put("ToolTip.foreground", TEXT);
        UIManager.put("ToolTip.border", new LineBorder(BORDER));
        LauncherControls.installDefaults();
    }

    /**
     * Works only when the content pane uses BorderLayout with a JPanel in its WEST slot. Otherwise
     * it returns quietly and the sidebar stays as built.
     */
    private static void compactSidebar(MainFrame frame) throws ReflectiveOperationException {
        LayoutManager contentLayout = frame.getContentPane().getLayout();
        if (!(contentLayout instanceof BorderLayout borderLayout)) return;
        Component component = borderLayout.getLayoutComponent(BorderLayout.WEST);
        if (!(component instanceof JPanel sidebar)) return;

        sidebar.setBackground(SIDEBAR);
        // BorderLayout gives a WEST component its preferred width and stretches its height to fit,
        // so a height of 1 here only carries the width.
        sidebar.setPreferredSize(new Dimension(198, 1));
        sidebar.setBorder(new EmptyBorder(16, 12, 14, 12));

        Component[] children = sidebar.getComponents();
        // The first child panel is treated as the logo. Only labels at least 60 pixels wide are
        // shrunk to 44 by 44 and given the frame's logoImage, cropped to fill the square. If that
        // field is missing or is not a BufferedImage, the existing icon is kept.
        if (children.length > 0 && children[0] instanceof JPanel logo) {
            logo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
            for (Component child : logo.getComponents()) {
                if (child instanceof JLabel icon && icon.getPreferredSize().width >= 60) {
                    icon.setPreferredSize(new Dimension(44, 44));
                    Object logoImage = fieldOrNull(frame, "logoImage");
                    if (logoImage instanceof BufferedImage image) icon.setIcon(new ImageIcon(scaleCrop(image, 44, 44)));
                }
            }
        }

        // Every direct button child of the sidebar gets the same 38-pixel height cap, padding and
        // base font, so the navigation rows line up.
        for (Component child : children) {
            if (child instanceof AbstractButton button) {
                button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
                button.setBorder(new EmptyBorder(9, 10, 9, 10));
                button.setFont(UI_FONT);
            }
        }

        // The last child panel is hidden, not removed, so any code that holds a reference to it
        // keeps working.
        if (children.length > 0 && children[children.length - 1] instanceof JPanel account) {
            account.setVisible(false);
        }

        // Picks 166 pixels when the frame is narrower than 1080 and 198 otherwise. For example, a
        // 1000-pixel frame gets 166. Revalidation happens only when the width actually changes, so
        // repeated resize events do not cause extra layout passes.
        Runnable compactForWidth = () -> {
            int target = frame.getWidth() < 1080 ? 166 : 198;
            if (sidebar.getPreferredSize().width != target) {
                sidebar.setPreferredSize(new Dimension(target, 1));
                sidebar.revalidate();
            }
        };
        frame.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent event) { compactForWidth.run(); } });
        // Runs once now because no resize event arrives until the user or system resizes the
        // frame.
        compactForWidth.run();
    }

    private static void redesignPlay(MainFrame frame, Object playPage) throws ReflectiveOperationException {
        // A page that is not a JPanel, or that is already flagged, is left alone. This makes a
        // repeated call harmless.
        if (!(playPage instanceof JPanel page) || Boolean.TRUE.equals(page.getClientProperty("astra.redesigned"))) return;

        // All named fields are read before removeAll. A missing field therefore throws
        // NoSuchFieldException while the original layout is still intact.
        JLabel instanceName = field(playPage, "instanceName", JLabel.class);
        JLabel instanceSub = field(playPage, "instanceSub", JLabel.class);
        JLabel instanceArt = field(playPage, "instanceArtwork", JLabel.class);
        JLabel accountName = field(playPage, "accountName", JLabel.class);
        JLabel accountSub = field(playPage, "accountSub", JLabel.class);
        JLabel avatar = field(playPage, "accountAvatar", JLabel.class);
        JButton accountAction = field(playPage, "accountButton", JButton.class);
        JButton play = field(playPage, "play", JButton.class);
        JButton repair = field(playPage, "repair", JButton.class);
        JButton create = field(playPage, "createInstance", JButton.class);
        JComboBox<?> instanceBox = field(playPage, "instanceBox", JComboBox.class);
        JTextField search = field(playPage, "instanceSearch", JTextField.class);
        JProgressBar progress = field(playPage, "progress", JProgressBar.class);
        JLabel status = field(playPage, "status", JLabel.class);

        JLabel player = field(playPage, "playerAvatar", JLabel.class);
        JLabel playerName = field(playPage, "playerName", JLabel.class);
        JLabel playerMeta = field(playPage, "playerMeta", JLabel.class);
        JLabel playerSync = field(playPage, "playerSync", JLabel.class);
        JLabel defaults = field(playPage, "gameDefaults", JLabel.class);
        JLabel environment = field(playPage, "environmentInfo", JLabel.class);

        // Buttons that have no field are found by their exact visible text, searching nested
        // containers depth first. Any label that does not match yields null, and compactActions
        // skips nulls.
        List<JButton> buttons = findButtons(page);
        JButton accounts = button(buttons, "Accounts");
        JButton skins = button(buttons, "Manage skins");
        JButton settings = button(buttons, "Edit settings");
        JButton mods = button(buttons, "Open mods");

        // removeAll only detaches the controls. Their listeners, models and field references stay
        // in place, so the page's own logic keeps driving the same objects in the new layout.
        page.removeAll();
        page.setLayout(new BorderLayout(0, 12));
        page.setBorder(new EmptyBorder(16, 20, 14, 20));

        JPanel header = transparent(new BorderLayout(16, 0));
        header.add(header("Play", "Choose an installation and start Minecraft."), BorderLayout.WEST);
        // The account pill holds the avatar, a stacked name and subtitle, and the account action
        // button on the right. It sits in the header's EAST slot, so its 370-pixel preferred width
        // is kept.
        JPanel accountPill = flatPanel(new BorderLayout(9, 0), 8, 10);
        accountPill.setPreferredSize(new Dimension(370, 46));
        avatar.setPreferredSize(new Dimension(30, 30));
        accountPill.add(avatar, BorderLayout.WEST);
        JPanel accountText = transparent();
        accountText.setLayout(new BoxLayout(accountText, BoxLayout.Y_AXIS));
        accountText.add(accountName); accountText.add(accountSub); accountPill.add(accountText, BorderLayout.CENTER);
        accountAction.setPreferredSize(new Dimension(112, 32));
        accountPill.add(accountAction, BorderLayout.EAST);
        header.add(accountPill, BorderLayout.EAST);
        page.add(header, BorderLayout.NORTH);

        JPanel body = transparent(new BorderLayout(0, 12));

        // Compact launch hero without large empty space below the launch actions.
        JPanel hero = flatPanel(new BorderLayout(18, 0), 16, 18);
        // As the NORTH part of body, the hero keeps this 304-pixel height and stretches in width.
        // The lower info panel takes whatever height is left.
        hero.setPreferredSize(new Dimension(800, 304));
        JPanel left = transparent();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        JLabel kicker = label("INSTALLATION", 10, Font.BOLD, MUTED_2);
        kicker.setAlignmentX(Component.LEFT_ALIGNMENT);
        instanceName.setAlignmentX(Component.LEFT_ALIGNMENT); instanceSub.setAlignmentX(Component.LEFT_ALIGNMENT);
        instanceName.setFont(UI_FONT.deriveFont(Font.BOLD, 24f)); instanceSub.setFont(UI_FONT.deriveFont(12f));
        left.add(kicker); left.add(Box.createVerticalStrut(7)); left.add(instanceName);
        left.add(Box.createVerticalStrut(2)); left.add(instanceSub); left.add(Box.createVerticalStrut(10));
        instanceBox.setAlignmentX(Component.LEFT_ALIGNMENT); instanceBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36)); left.add(instanceBox);
        left.add(Box.createVerticalStrut(6)); search.setAlignmentX(Component.LEFT_ALIGNMENT); search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34)); left.add(search);
        left.add(Box.createVerticalStrut(10));

        JPanel actions = transparent(new GridLayout(1, 3, 7, 0)); actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        play.setFont(UI_FONT.deriveFont(Font.BOLD, 14f)); actions.add(play); actions.add(repair); actions.add(create); left.add(actions); left.add(Box.createVerticalStrut(12));

        // With the row count fixed at 1, GridLayout derives the column count from how many cells
        // were actually added. A skipped cell widens the others instead of leaving a gap.
        JPanel stats = transparent(new GridLayout(1, 5, 0, 0));
        stats.setAlignmentX(Component.LEFT_ALIGNMENT);
        stats.setMinimumSize(new Dimension(360, 50));
        stats.setPreferredSize(new Dimension(800, 50));
        stats.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        // Each stat cell field is read by name. A value that is not a Component, including null,
        // is skipped.
        for (String fieldName : List.of("versionCell", "loaderCell", "ramCell", "javaCell", "statusCell")) {
            Object cell = field(playPage, fieldName);
            if (cell instanceof Component component) stats.add(component);
        }
        left.add(stats);
        hero.add(left, BorderLayout.CENTER);

        // Artwork is a fixed right column. Below a useful width it is hidden rather
        // than shrunk or overlapped, preventing it from covering the text.
        JPanel artSlot = transparent(new BorderLayout());
        artSlot.setPreferredSize(new Dimension(380, 210));
        artSlot.setMinimumSize(new Dimension(300, 180));
        instanceArt.setHorizontalAlignment(SwingConstants.CENTER);
        instanceArt.setVerticalAlignment(SwingConstants.CENTER);
        artSlot.add(instanceArt, BorderLayout.CENTER);
        hero.add(artSlot, BorderLayout.EAST);
        body.add(hero, BorderLayout.NORTH);

        // Fill the available width; the column widths adjust with the
        // window instead of clustering into one side of a fixed-width row.
        JPanel lowerInfo = flatPanel(new GridLayout(1, 3, 0, 0), 0, 0);
        lowerInfo.setPreferredSize(new Dimension(800, 192));
        lowerInfo.add(infoSection("PLAYER", playerPanel(player, playerName, playerMeta, playerSync), compactActions(accounts, skins), false));
        lowerInfo.add(infoSection("MINECRAFT SETTINGS", defaults, compactActions(settings), true));
        lowerInfo.add(infoSection("INSTALLATION FILES", environment, compactActions(mods), true));
        body.add(lowerInfo, BorderLayout.CENTER);

        page.add(body, BorderLayout.CENTER);

        JPanel footer = transparent();
        footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 4));
        progress.setForeground(GREEN); progress.setBackground(PANEL_ALT); footer.add(progress);
        footer.add(Box.createVerticalStrut(4)); footer.add(status);
        page.add(footer, BorderLayout.SOUTH);

        // At a page width of 880 the artwork slot is hidden, and at 900 or more it is shown. hero
        // is revalidated only when visibility actually flips.
        page.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e) {
            // Keep the artwork out of collision territory on smaller windows.
            boolean visible = page.getWidth() >= 900;
            if (artSlot.isVisible() != visible) { artSlot.setVisible(visible); hero.revalidate(); }
        }});
        // The flag is set after the new layout is in place, so the guard at the top only skips
        // pages that were fully rebuilt.
        page.putClientProperty("astra.redesigned", Boolean.TRUE);
    }

    private static JPanel playerPanel(JLabel player, JLabel name, JLabel meta, JLabel sync) {
        // Keep the avatar beside the player details.
        JPanel outer = transparent(new BorderLayout()); JPanel row = transparent(new BorderLayout(10, 0));
        // Preferred, minimum and maximum sizes are all pinned to 68, so no layout can stretch or
        // squeeze the avatar.
        player.setPreferredSize(new Dimension(68, 68)); player.setMinimumSize(new Dimension(68, 68)); player.setMaximumSize(new Dimension(68, 68));
        player.setHorizontalAlignment(SwingConstants.CENTER); player.setVerticalAlignment(SwingConstants.TOP);
        row.add(player, BorderLayout.WEST); JPanel text = transparent(); text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(name); text.add(Box.createVerticalStrut(2)); text.add(meta); text.add(Box.createVerticalStrut(5)); text.add(sync); row.add(text, BorderLayout.CENTER);
        outer.add(row, BorderLayout.NORTH); return outer;
    }

    private static void refreshPlayArtworkWhenVersionsArrive(MainFrame frame, Object play) {
        // The client property stops a second timer from being started for the same page.
        if (!(play instanceof JPanel page) || Boolean.TRUE.equals(page.getClientProperty("astra.versionWatcher"))) return;
        page.putClientProperty("astra.versionWatcher", Boolean.TRUE);
        // The counter is a one-element array because a lambda can only capture effectively final
        // locals, yet the count must change on each tick.
        int[] attempts = new int[1];
        // A Swing timer fires on the event dispatch thread every 500 ms, with the first tick
        // immediately because of the zero initial delay. It stops after the first tick that sees a
        // non-empty versions list, or after 120 ticks, which is about 60 seconds.
        Timer timer = new Timer(500, event -> {
            attempts[0]++;
            Object versions = fieldOrNull(frame, "versions");
            if (versions instanceof List<?> list && !list.isEmpty()) {
                // The page's private updateSelected method is called reflectively so the artwork
                // is recomputed once versions exist. If the method is missing or throws, the
                // failure is ignored and the timer still stops.
                try { Method updateSelected = play.getClass().getDeclaredMethod("updateSelected"); updateSelected.setAccessible(true); updateSelected.invoke(play); }
                catch (ReflectiveOperationException ignored) { }
                ((Timer) event.getSource()).stop();
            } else if (attempts[0] >= 120) ((Timer) event.getSource()).stop();
        });
        timer.setInitialDelay(0); timer.start();
        // The running timer is kept on the page as a client property under its own key.
        page.putClientProperty("astra.versionWatcherTimer", timer);
    }

    private static JPanel infoSection(String title, Component body, JPanel actions, boolean separator) {
        JPanel section = transparent(new BorderLayout(0, 8));
        // The outer border is a one-pixel left line when separator is true and empty otherwise.
        // The inner padding is the same in both cases, so all sections line up.
        section.setBorder(new CompoundBorder(separator ? new MatteBorder(0, 1, 0, 0, BORDER_SOFT) : BorderFactory.createEmptyBorder(), new EmptyBorder(14, 16, 12, 16)));
        section.add(label(title, 10, Font.BOLD, MUTED_2), BorderLayout.NORTH);
        section.add(body, BorderLayout.CENTER);
        // An action row with no buttons is left out entirely, so a section whose buttons were all
        // missing gets no empty strip at the bottom.
        if (actions.getComponentCount() > 0) section.add(actions, BorderLayout.SOUTH);
        return section;
    }

    private static JPanel compactActions(JButton... buttons) {
        JPanel row = transparent(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // Clearing the preferred size lets each button compute it again from its text and the new
        // padding. FlowLayout then places the buttons at that size with 6-pixel gaps.
        for (JButton button : buttons) if (button != null) { button.setPreferredSize(null); button.setMaximumSize(new Dimension(150, 32)); button.setBorder(new EmptyBorder(7, 10, 7, 10)); row.add(button); }
        return row;
    }

    private static void redesignInstances(Object instancesPage) throws ReflectiveOperationException {
        // Uses the same flag key as the play page. The two never clash because each client
        // property is stored on its own page object.
        if (!(instancesPage instanceof JPanel page) || Boolean.TRUE.equals(page.getClientProperty("astra.redesigned"))) return;

        // As on the play page, all reads happen before removeAll, so a missing field leaves the
        // old layout in place.
        JList<?> list = field(instancesPage, "list", JList.class);
        JTextField search = field(instancesPage, "search", JTextField.class);
        JLabel image = field(instancesPage, "detailImage", JLabel.class);
        JPanel details = field(instancesPage, "details", JPanel.class);
        JProgressBar progress = field(instancesPage, "installProgress", JProgressBar.class);
        JLabel info = field(instancesPage, "info", JLabel.class);
        List<JButton> buttons = findButtons(page);
        JButton refresh = button(buttons, "Refresh versions");
        JButton create = button(buttons, "New instance");
        JButton play = button(buttons, "Play");
        JButton install = button(buttons, "Install / verify");
        JButton open = button(buttons, "Open folder");
        JButton copyMods = button(buttons, "Copy mods");
        JButton delete = button(buttons, "Delete instance");

        page.removeAll();
        page.setLayout(new BorderLayout(0, 12)); page.setBorder(new EmptyBorder(16, 20, 14, 20));
        JPanel header = transparent(new BorderLayout(12, 0));
        header.add(header("Instances", "Manage versions, loaders and separate game folders."), BorderLayout.WEST); header.add(compactActions(refresh, create), BorderLayout.EAST); page.add(header, BorderLayout.NORTH);

        JPanel listPane = transparent(new BorderLayout(0, 8)); listPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        search.setPreferredSize(new Dimension(100, 34)); listPane.add(search, BorderLayout.NORTH);
        // A fixed cell height of 88 lets the list skip measuring every row through the renderer.
        // The scroll pane is created fresh by the scroll helper.
        list.setFixedCellHeight(88); list.setBackground(PANEL); list.setOpaque(true); JScrollPane scroll = scroll(list); scroll.setBorder(new LineBorder(BORDER_SOFT)); listPane.add(scroll, BorderLayout.CENTER);
        listPane.setMinimumSize(new Dimension(420, 300));

        // The right column sits in BorderLayout EAST, so only its 360-pixel preferred width
        // matters. The list pane in CENTER takes the remaining width.
        JPanel right = transparent(new BorderLayout(0, 10)); right.setBorder(new CompoundBorder(new MatteBorder(0, 1, 0, 0, BORDER_SOFT), new EmptyBorder(12, 14, 12, 12)));
        right.setMinimumSize(new Dimension(320, 300)); right.setPreferredSize(new Dimension(360, 300));
        image.setPreferredSize(new Dimension(332, 162)); image.setHorizontalAlignment(SwingConstants.CENTER); right.add(image, BorderLayout.NORTH);
        JScrollPane detailsScroll = scroll(details); detailsScroll.setBorder(null); detailsScroll.getViewport().setBackground(PANEL); right.add(detailsScroll, BorderLayout.CENTER);

        JPanel footer = transparent(); footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));
        info.setAlignmentX(Component.LEFT_ALIGNMENT); info.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32)); footer.add(info); footer.add(Box.createVerticalStrut(6));
        progress.setPreferredSize(new Dimension(100, 7)); progress.setMinimumSize(new Dimension(20, 7)); progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 7));
        progress.setForeground(GREEN); progress.setBackground(PANEL_ALT); progress.setBorderPainted(false); progress.setAlignmentX(Component.LEFT_ALIGNMENT); footer.add(progress); footer.add(Box.createVerticalStrut(8));
        // Missing buttons are skipped. The others are stacked full width at a fixed height of 36,
        // each followed by a 5-pixel gap.
        for (JButton button : new JButton[] { play, install, open, copyMods, delete }) {
            if (button == null) continue;
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            button.setMinimumSize(new Dimension(120, 36));
            button.setPreferredSize(new Dimension(320, 36));
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            footer.add(button);
            footer.add(Box.createVerticalStrut(5));
        }
        right.add(footer, BorderLayout.SOUTH);

        JPanel body = flatPanel(new BorderLayout(), 0, 0);
        body.add(listPane, BorderLayout.CENTER); body.add(right, BorderLayout.EAST); page.add(body, BorderLayout.CENTER);
        // Run after details has been placed in its new scroll pane. It also hooks later additions,
        // because details may be refilled when the selection changes.
        hideRedundantLoaderDetails(details);
        page.putClientProperty("astra.redesigned", Boolean.TRUE);
    }

    private static void redesignMods(Object modsPage) throws ReflectiveOperationException {
        // Uses its own flag key, astra.contentBrowser, which redesignContentPage also checks.
        if (!(modsPage instanceof JPanel page) || Boolean.TRUE.equals(page.getClientProperty("astra.contentBrowser"))) return;
        JComboBox<?> selector = field(modsPage, "instanceBox", JComboBox.class); JList<?> installed = field(modsPage, "installed", JList.class);
        JList<?> results = field(modsPage, "results", JList.class); JTextField search = field(modsPage, "search", JTextField.class);
        JComboBox<?> category = field(modsPage, "categoryBox", JComboBox.class); JProgressBar progress = field(modsPage, "installProgress", JProgressBar.class);
        JScrollPane scroll = field(modsPage, "resultsScroll", JScrollPane.class); JLabel state = field(modsPage, "status", JLabel.class);
        // Mods pages pass their category combo box. Their field names differ from the generic
        // content page, for example installProgress and resultsScroll instead of progress and
        // resultScroll.
        rebuildContentBrowser(page, "Mods", "Install, compare and manage mods for the selected instance.", selector,
                installed, results, search, category, field(modsPage, "searchButton", JButton.class), field(modsPage, "importButton", JButton.class),
                field(modsPage, "removeButton", JButton.class), field(modsPage, "loadMoreButton", JButton.class), field(modsPage, "installButton", JButton.class),
                progress, state, scroll);
        // The mods-specific enhancements run only after the browser layout has been rebuilt.
        LauncherUiEnhancements.installMods(modsPage);
    }

    private static void redesignContentPage(Object contentPage) throws ReflectiveOperationException {
        if (!(contentPage instanceof JPanel page) || Boolean.TRUE.equals(page.getClientProperty("astra.contentBrowser"))) return;

        // String.valueOf turns a null title into the text "null" rather than throwing, and that
        // text is then used in the headings and the subtitle.
        final String title = String.valueOf(field(contentPage, "title"));
        JComboBox<?> selector = field(contentPage, "instanceBox", JComboBox.class);
        JList<?> installed = field(contentPage, "installed", JList.class);
        JList<?> results = field(contentPage, "results", JList.class);
        JTextField search = field(contentPage, "search", JTextField.class);
        JProgressBar progress = field(contentPage, "progress", JProgressBar.class);
        JScrollPane scroll = field(contentPage, "resultScroll", JScrollPane.class);
        JLabel state = field(contentPage, "state", JLabel.class);
        JButton searchButton = field(contentPage, "searchButton", JButton.class);
        JButton importButton = field(contentPage, "importFile", JButton.class);
        JButton removeButton = field(contentPage, "remove", JButton.class);
        JButton loadMore = field(contentPage, "loadMore", JButton.class);
        JButton installButton = field(contentPage, "install", JButton.class);
        // The subtitle is built from the lowercase title, so a page titled Shaders reads "manage
        // shaders".
        rebuildContentBrowser(page, title, "Install, compare and manage " + title.toLowerCase() + " for the selected instance.",
                selector, installed, results, search, null, searchButton, importButton, removeButton, loadMore,
                installButton, progress, state, scroll);
        LauncherUiEnhancements.installContent(contentPage);
    }

    /** Rebuilds the instance selector and installed/discover content area without touching the launch hero. */
    private static void rebuildContentBrowser(
            JPanel page, String title, String subtitle, JComboBox<?> selector,
            JList<?> installed, JList<?> results, JTextField search, JComboBox<?> category,
            JButton searchButton, JButton importButton, JButton removeButton, JButton loadMore,
            JButton installButton, JProgressBar progress, JLabel state, JScrollPane resultScroll) {
        // Every argument except category must be non-null, because each one is dereferenced or
        // added to a panel. A null category only leaves the category box out of the search row.
        page.removeAll();
        page.setLayout(new BorderLayout(0, 12));
        page.setBorder(new EmptyBorder(16, 20, 14, 20));

        JPanel header = transparent(new BorderLayout(16, 0));
        header.add(header(title, subtitle), BorderLayout.WEST);

        JPanel selectorPanel = transparent(new BorderLayout(0, 4));
        selectorPanel.add(label("INSTANCE", 9, Font.BOLD, MUTED_2), BorderLayout.NORTH);
        selector.setPreferredSize(new Dimension(330, 36));
        selectorPanel.add(selector, BorderLayout.CENTER);
        header.add(selectorPanel, BorderLayout.EAST);
        page.add(header, BorderLayout.NORTH);

        JPanel installedPanel = flatPanel(new BorderLayout(0, 10), 12, 12);
        installedPanel.setMinimumSize(new Dimension(250, 150));
        installedPanel.add(sectionHeading("Installed " + title, "Files currently available in this instance."), BorderLayout.NORTH);
        // The installed list gets 68-pixel rows and the search results get 92-pixel rows. Both use
        // the same wrapped renderer styling.
        normalizeContentList(installed, 68);
        installedPanel.add(scroll(installed), BorderLayout.CENTER);
        JPanel installedActions = transparent(new FlowLayout(FlowLayout.LEFT, 7, 0));
        setCompactButton(importButton, 34); setCompactButton(removeButton, 34);
        installedActions.add(importButton); installedActions.add(removeButton);
        installedPanel.add(installedActions, BorderLayout.SOUTH);

        JPanel discoverPanel = flatPanel(new BorderLayout(0, 10), 12, 12);
        discoverPanel.setMinimumSize(new Dimension(360, 210));
        JPanel discoverHeader = transparent(new BorderLayout(0, 9));
        discoverHeader.add(sectionHeading("Discover " + title + " \u00b7 Modrinth", "Name, author, downloads and a short description are shown per result."), BorderLayout.NORTH);
        JPanel searchRow = transparent(new BorderLayout(7, 0));
        if (category != null) { category.setPreferredSize(new Dimension(145, 34)); searchRow.add(category, BorderLayout.WEST); }
        search.setPreferredSize(new Dimension(200, 34)); searchRow.add(search, BorderLayout.CENTER);
        setCompactButton(searchButton, 34); searchRow.add(searchButton, BorderLayout.EAST);
        discoverHeader.add(searchRow, BorderLayout.SOUTH);
        discoverPanel.add(discoverHeader, BorderLayout.NORTH);

        normalizeContentList(results, 92);
        // The caller's existing scroll pane is reused, not replaced. Code that holds that
        // reference still controls the visible one, and its view is only reset when it does not
        // already show results.
        if (resultScroll.getViewport().getView() != results) resultScroll.setViewportView(results);
        resultScroll.setBorder(new LineBorder(BORDER_SOFT));
        resultScroll.getViewport().setBackground(BACKGROUND);
        styleScrollBar(resultScroll.getVerticalScrollBar()); styleScrollBar(resultScroll.getHorizontalScrollBar());
        // This is set after styleScrollBar, which sets a unit increment of 18. The order matters,
        // because swapping the two lines would leave this bar at 18.
        resultScroll.getVerticalScrollBar().setUnitIncrement(28);
        discoverPanel.add(resultScroll, BorderLayout.CENTER);

        JPanel downloadPanel = transparent(); downloadPanel.setLayout(new BoxLayout(downloadPanel, BoxLayout.Y_AXIS));
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 4)); progress.setForeground(GREEN); progress.setBackground(PANEL_ALT); downloadPanel.add(progress);
        downloadPanel.add(Box.createVerticalStrut(6));
        JPanel downloadActions = transparent(new BorderLayout(7, 0));
        setCompactButton(loadMore, 36); loadMore.setPreferredSize(new Dimension(116, 36));
        setCompactButton(installButton, 36);
        downloadActions.add(loadMore, BorderLayout.WEST); downloadActions.add(installButton, BorderLayout.CENTER);
        downloadPanel.add(downloadActions); discoverPanel.add(downloadPanel, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, installedPanel, discoverPanel);
        // The 0.40 resize weight only applies until the first resize pass, which sets 0.38 or
        // 0.32.
        configureSplitPane(split); split.setResizeWeight(0.40);
        page.add(split, BorderLayout.CENTER);

        Runnable resize = () -> {
            // A width of 0 means the page is not laid out yet and counts as wide. Narrow below 820
            // pixels switches to a vertical split.
            boolean narrow = page.getWidth() > 0 && page.getWidth() < 820; int target = narrow ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;
            if (split.getOrientation() != target) split.setOrientation(target);
            selectorPanel.setPreferredSize(new Dimension(narrow ? 245 : 330, 40));
            installedPanel.setMinimumSize(narrow ? new Dimension(180, 120) : new Dimension(250, 150));
            discoverPanel.setMinimumSize(narrow ? new Dimension(180, 200) : new Dimension(360, 210));
            split.setResizeWeight(narrow ? 0.32 : 0.38);
            // The divider is placed on a later event so the split already has its new size. Narrow
            // uses a third of the height clamped to 130–220: 600 gives 200, 300 gives 130. Wide
            // uses 38% of the width clamped to 250–460: 1000 gives 380, 1400 gives 460. A divider
            // the user dragged is reset on the next resize.
            SwingUtilities.invokeLater(() -> { if (narrow && split.getHeight() > 0) split.setDividerLocation(Math.max(130, Math.min(220, split.getHeight() / 3))); else if (!narrow && split.getWidth() > 0) split.setDividerLocation(Math.max(250, Math.min(460, (int) (split.getWidth() * 0.38)))); });
        };
        page.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent event) { resize.run(); } });
        // The first pass is deferred until after the current layout, when the page has a real
        // width.
        SwingUtilities.invokeLater(resize);

        JPanel statusBar = transparent(new BorderLayout()); statusBar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, BORDER_SOFT), new EmptyBorder(7, 2, 0, 2)));
        statusBar.add(state, BorderLayout.CENTER); page.add(statusBar, BorderLayout.SOUTH);
        // The flag is set last, after the status bar is added, so both callers skip only pages
        // that were fully rebuilt.
        page.putClientProperty("astra.contentBrowser", Boolean.TRUE);
    }

    /** Controls the divider's visible footprint instead of the Basic L&F default. */
    private static void configureSplitPane(JSplitPane split) {
        // The pane is transparent and borderless, so the page background shows around the two
        // panels.
        split.setOpaque(false);
        split.setBackground(BACKGROUND);
        split.setBorder(null);
        split.setDividerSize(8);
        // With continuous layout off, the panels are laid out again only when a divider drag ends,
        // not on every mouse move.
        split.setContinuousLayout(false);
        split.setOneTouchExpandable(false);
        // Replacing the UI is what makes createDefaultDivider apply. The divider is 8 pixels wide,
        // with 3 pixels of empty space on each side and a BACKGROUND fill.
        split.setUI(new BasicSplitPaneUI() {
            @Override public BasicSplitPaneDivider createDefaultDivider() {
                BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this);
                divider.setBackground(BACKGROUND);
                divider.setBorder(new EmptyBorder(0, 3, 0, 3));
                return divider;
            }
        });
    }

    /** Hides detail rows that carry a "Loader" label, also for rows added later. */
    private static void hideRedundantLoaderDetails(JPanel details) {
        // Only direct JPanel children of details are hidden, and only when a JLabel reading
        // exactly "Loader" appears anywhere inside them. Rows are hidden rather than removed, so
        // their owner can still update them.
        Runnable apply = () -> {
            for (Component child : details.getComponents()) {
                if (child instanceof JPanel row && containsLabel(row, "Loader")) row.setVisible(false);
            }
        };
        // Deferred with invokeLater so that rows whose labels are added after the row itself are
        // checked once they are complete. The listener only sees direct additions to details.
        details.addContainerListener(new ContainerAdapter() { @Override public void componentAdded(ContainerEvent event) { SwingUtilities.invokeLater(apply); } });
        apply.run();
    }

    /**
     * Depth-first search through nested containers. The match is exact and case-sensitive, and the
     * search stops at the first hit.
     */
    private static boolean containsLabel(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel label && text.equals(label.getText())) return true;
            if (child instanceof Container nested && containsLabel(nested, text)) return true;
        }
        return false;
    }

    private static JPanel sectionHeading(String title, String subtitle) {
        // Smaller variant of header: a 15-point bold title over an 11-point muted subtitle, both
        // left aligned in a vertical box.
        JPanel panel = transparent(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel titleLabel = label(title, 15, Font.BOLD, TEXT); JLabel subtitleLabel = label(subtitle, 11, Font.PLAIN, MUTED);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT); subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(titleLabel); panel.add(Box.createVerticalStrut(2)); panel.add(subtitleLabel); return panel;
    }

    private static void setCompactButton(JButton button, int height) {
        // The button must be non-null. Clearing the preferred size lets it be recomputed from text
        // and padding. The height is then pinned through the minimum and maximum sizes, and the
        // minimum width is 72 pixels.
        button.setPreferredSize(null); button.setMinimumSize(new Dimension(72, height)); button.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        button.setBorder(new EmptyBorder(7, 11, 7, 11));
    }

    private static void normalizeContentList(JList<?> list, int rowHeight) {
        // Seven visible rows set the scroll pane's preferred height. At 68-pixel rows that is 476
        // pixels.
        list.setFixedCellHeight(rowHeight); list.setVisibleRowCount(7); list.setOpaque(true);
        list.setBackground(PANEL); list.setForeground(TEXT); list.setSelectionBackground(GREEN_DARK); list.setSelectionForeground(TEXT);
        // The existing renderer is wrapped only once per list, tracked by a client property, so
        // repeated calls never stack wrappers. The row height captured here is the one passed on
        // the first call.
        ListCellRenderer<Object> existing = (ListCellRenderer<Object>) list.getCellRenderer();
        if (existing != null && !Boolean.TRUE.equals(list.getClientProperty("astra.normalizedRenderer"))) {
            list.setCellRenderer((l, value, index, selected, focused) -> {
                // The wrapped renderer still produces the row content. The wrapper then forces
                // each row to 120 by rowHeight and runs styleRenderedRow, which also recolors the
                // row through styleTree on every paint of it.
                Component component = existing.getListCellRendererComponent(l, value, index, selected, focused);
                // Even extended renderers cannot push row text outside the
                // control they are drawn into.
                if (component instanceof JComponent c) {
                    c.setMinimumSize(new Dimension(120, rowHeight));
                    c.setPreferredSize(new Dimension(120, rowHeight));
                }
                return styleRenderedRow(component, selected);
            });
            list.putClientProperty("astra.normalizedRenderer", Boolean.TRUE);
        }
    }

    /**
     * Only the outer padding changes, so the page keeps its own layout and the same margins as the
     * rebuilt pages.
     */
    private static void compactPage(Object page) { if (page instanceof JPanel panel) panel.setBorder(new EmptyBorder(16, 20, 14, 20)); }

    private static void compactSettings(Object page) {
        if (!(page instanceof JPanel panel)) return;
        panel.setBorder(new EmptyBorder(16, 20, 14, 20));
        // allComponents takes a snapshot list first, so hiding components during the loop does not
        // disturb the walk. Panels with a preferred width of exactly 190 are narrowed to 160.
        for (Component component : allComponents(panel)) {
            if (component instanceof JPanel container && container.getPreferredSize().width == 190) container.setPreferredSize(new Dimension(160, 1));
            // Only the Save changes button in the page header stays visible;
            // nested copies are hidden together with their otherwise empty parent.
            if (component instanceof JButton button && "Save changes".equals(button.getText()) && !isTopLevelSave(panel, button)) {
                button.setVisible(false);
                // A parent that held nothing but the hidden button is hidden as well, so no empty
                // row is left behind.
                if (button.getParent() != null && button.getParent().getComponentCount() == 1) button.getParent().setVisible(false);
            }
        }
    }

    private static boolean isTopLevelSave(JPanel page, JButton button) {
        // Climbs from the button to the direct child of page that contains it. A button placed
        // directly on the page has no such child, the climb runs up to null, and the button counts
        // as nested.
        Container ancestor = button.getParent();
        while (ancestor != null && ancestor.getParent() != page) ancestor = ancestor.getParent();
        LayoutManager layout = page.getLayout();
        // Only a button inside whatever fills the page's BorderLayout NORTH slot counts as the
        // top-level save.
        return ancestor != null && layout instanceof BorderLayout border && border.getLayoutComponent(BorderLayout.NORTH) == ancestor;
    }

    public static Component styleRenderedRow(Component component, boolean selected) {
        if (component instanceof JComponent jc) {
            // The selection state is stored on the component so that custom painting code can read
            // it through the client property.
            jc.putClientProperty("astra.renderer.selected", selected);
            // Surface panels paint their own background, so their opaque and
            // background properties are left untouched.
            if (!component.getClass().getSimpleName().contains("SurfacePanel")) {
                jc.setOpaque(true); jc.setBackground(selected ? GREEN_DARK : PANEL);
            }
            // The selected row gets a 3-pixel green left bar and 8 pixels of padding, and the
            // unselected row gets no bar and 11 pixels. The left inset is 11 pixels in both cases
            // (3 + 8 and 0 + 11), so row text does not shift on selection.
            jc.setBorder(new CompoundBorder(new MatteBorder(0, selected ? 3 : 0, 1, 0, selected ? GREEN : BORDER_SOFT), new EmptyBorder(5, selected ? 8 : 11, 5, 10)));
        }
        styleTree(component);
        return component;
    }

    public static void styleTree(Component component) {
        // Recolors, refonts and applies type-specific styling to a component and all of its
        // descendants. A null component ends the walk for that branch.
        if (component == null) return;
        Color foreground = component.getForeground();
        Color background = component.getBackground();
        // Colors pass through mapColor. Palette colors and green-dominant colors stay as they are,
        // and purple and other off-palette colors move to theme equivalents.
        if (foreground != null) component.setForeground(mapColor(foreground, false));
        if (background != null) component.setBackground(mapColor(background, true));
        Font font = component.getFont();
        // Font size is clamped to 9–24 and rounded, keeping the style: 30 becomes 24, 8 becomes 9,
        // and 12.6 becomes 13. The family is always replaced.
        if (font != null) { float size = Math.max(9f, Math.min(24f, font.getSize2D())); component.setFont(new Font("Segoe UI", font.getStyle(), Math.round(size))); }

        // The branches are exclusive and the first match wins. JTextArea is not a JTextField, so
        // it has its own branch. AbstractButton comes last and also catches toggles, check boxes
        // and radio buttons.
        if (component instanceof JTextField field) styleTextField(field);
        else if (component instanceof JTextArea area) { area.setBackground(INPUT); area.setForeground(TEXT); area.setCaretColor(TEXT); area.setBorder(new EmptyBorder(8, 9, 8, 9)); }
        else if (component instanceof JComboBox<?> combo) styleCombo(combo);
        else if (component instanceof JList<?> list) { list.setBackground(INPUT); list.setForeground(TEXT); list.setSelectionBackground(GREEN_DARK); list.setSelectionForeground(TEXT); }
        else if (component instanceof JScrollPane scroll) { scroll.setBorder(new LineBorder(BORDER_SOFT)); scroll.getViewport().setBackground(BACKGROUND); styleScrollBar(scroll.getVerticalScrollBar()); styleScrollBar(scroll.getHorizontalScrollBar()); }
        else if (component instanceof JProgressBar progress) { progress.setForeground(GREEN); progress.setBackground(PANEL_ALT); progress.setBorderPainted(false); progress.setOpaque(false); if (!(progress.getUI() instanceof CompactProgressBarUI)) progress.setUI(new CompactProgressBarUI()); }
        else if (component instanceof JSlider slider) { slider.setForeground(GREEN); slider.setBackground(PANEL); slider.setOpaque(false); slider.setFocusable(false); if (!(slider.getUI() instanceof CompactSliderUI)) slider.setUI(new CompactSliderUI(slider)); Dimension preferred = slider.getPreferredSize(); slider.setPreferredSize(new Dimension(Math.max(150, preferred == null ? 150 : preferred.width), 24)); slider.setMinimumSize(new Dimension(80, 22)); slider.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28)); }
        else if (component instanceof JSpinner spinner) { spinner.setBackground(INPUT); spinner.setBorder(new LineBorder(BORDER)); }
        else if (component instanceof JTabbedPane tabs) { tabs.setBackground(PANEL); tabs.setForeground(TEXT); }
        else if (component instanceof AbstractButton button) {
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Presses within 350 ms of the previous one do not fire another action event, so a
            // quick double click acts once.
            button.setMultiClickThreshhold(350);
            // Classes whose simple name contains RoundedButton get fixed padding instead of any
            // border set earlier.
            if (button.getClass().getSimpleName().contains("RoundedButton")) button.setBorder(new EmptyBorder(8, 12, 8, 12));
            ensureButtonContrast(button);
        }
        // A separate if, because a JToggleButton also took the AbstractButton branch above. The
        // toggle is shrunk to switch size and painted by paintToggle instead of the default look;
        // check boxes and radio buttons keep the size of their label.
        if (component instanceof JToggleButton toggle && !(toggle instanceof JCheckBox) && !(toggle instanceof JRadioButton)) { toggle.setOpaque(false); toggle.setContentAreaFilled(false); toggle.setBorderPainted(false); toggle.setPreferredSize(new Dimension(56, 28)); toggle.setMinimumSize(new Dimension(42, 24)); toggle.setMaximumSize(new Dimension(64, 28)); }
        // Recursion reaches every descendant, including the internal children of combo boxes,
        // scroll panes and buttons, because each is a Container.
        if (component instanceof Container container) for (Component child : container.getComponents()) styleTree(child);
    }

    private static void ensureButtonContrast(AbstractButton button) {
        // Keeps ordinary button text readable in both enabled and disabled states;
        // navigation and toggle buttons are left alone.
        if (button.getClass().getSimpleName().contains("NavButton") || button instanceof JToggleButton) return;
        // The enabled listener is added once per button and tracked by a client property, so
        // repeated styleTree passes do not stack listeners.
        if (!Boolean.TRUE.equals(button.getClientProperty("astra.contrastInstalled"))) {
            button.putClientProperty("astra.contrastInstalled", Boolean.TRUE);
            button.addPropertyChangeListener("enabled", change -> button.setForeground(button.isEnabled() ? TEXT : MUTED));
        }
        // Applied right away too, because the listener only reacts to later changes of the enabled
        // state.
        button.setForeground(button.isEnabled() ? TEXT : MUTED);
    }

    /**
     * A one-pixel BORDER line plus 7 by 9 pixels of inner padding. The caret color matches the
     * text, so it stays visible on the INPUT background.
     */
    private static void styleTextField(JTextField field) { field.setBackground(INPUT); field.setForeground(TEXT); field.setCaretColor(TEXT); field.setBorder(new CompoundBorder(new LineBorder(BORDER, 1, false), new EmptyBorder(7, 9, 7, 9))); }

    public static JTextField createTextField(String text) {
        // A null text becomes an empty string before the field is created.
        AstraTextField field = new AstraTextField(text == null ? "" : text);
        field.setFont(UI_FONT);
        styleTextField(field);
        return field;
    }

    public static void styleComboComponent(JComboBox<?> combo) {
        styleCombo(combo);
        // Up to 18 items show in the popup before it scrolls.
        combo.setMaximumRowCount(18);
    }

    private static void styleCombo(JComboBox<?> combo) {
        // Combo styling is delegated entirely to LauncherControls.
        LauncherControls.combo(combo);
    }

    private static void styleScrollBar(JScrollBar bar) {
        // A null bar is skipped. The bar is 9 pixels thick, and each arrow click or wheel step
        // moves 18 pixels unless a caller overrides that afterwards.
        if (bar == null) return; bar.setPreferredSize(new Dimension(9, 9)); bar.setUnitIncrement(18);
        bar.setUI(new BasicScrollBarUI() { @Override protected void configureScrollBarColors() { thumbColor = new Color(70, 76, 80); trackColor = BACKGROUND; }
            // Zero-size arrow buttons let the track fill the whole bar, so no arrow buttons are
            // visible.
            @Override protected JButton createDecreaseButton(int orientation) { return zeroButton(); }
            @Override protected JButton createIncreaseButton(int orientation) { return zeroButton(); }
            private JButton zeroButton() { JButton b = new JButton(); b.setPreferredSize(new Dimension(0, 0)); b.setMinimumSize(new Dimension(0, 0)); b.setMaximumSize(new Dimension(0, 0)); return b; }
            // A disabled bar paints no thumb. Otherwise the thumb is inset 2 pixels on each side,
            // stays at least 3 by 3, and has 4-pixel rounded corners.
            @Override protected void paintThumb(Graphics graphics, JComponent component, Rectangle bounds) { if (!component.isEnabled()) return; graphics.setColor(thumbColor); graphics.fillRoundRect(bounds.x + 2, bounds.y + 2, Math.max(3, bounds.width - 4), Math.max(3, bounds.height - 4), 4, 4); }
        });
    }


    /**
     * Paints the progress bar as flat rectangles inside the bar's insets. Each method works on a
     * copy of the Graphics, so the caller's color is unchanged.
     */
    private static final class CompactProgressBarUI extends BasicProgressBarUI {
        @Override protected void paintDeterminate(Graphics graphics, JComponent component) {
            if (!(component instanceof JProgressBar bar)) return; Insets in = bar.getInsets(); int x = in.left, y = in.top;
            int w = Math.max(0, bar.getWidth() - in.left - in.right); int h = Math.max(1, bar.getHeight() - in.top - in.bottom);
            Graphics2D g = (Graphics2D) graphics.create(); g.setColor(PANEL_ALT); g.fillRect(x, y, w, h);
            double range = (double) bar.getMaximum() - bar.getMinimum(); double value = bar.getValue() - bar.getMinimum();
            // The fill fraction is clamped to 0–1. For example, with minimum 0, maximum 200, value
            // 50 and an inner width of 120, the fill is 30 pixels. An empty or inverted range
            // fills nothing.
            int filled = range <= 0 ? 0 : (int) Math.round(w * Math.max(0, Math.min(1, value / range)));
            g.setColor(bar.isEnabled() ? GREEN : MUTED_2); if (filled > 0) g.fillRect(x, y, filled, h); g.dispose();
        }
        @Override protected void paintIndeterminate(Graphics graphics, JComponent component) {
            if (!(component instanceof JProgressBar bar)) return; Insets in = bar.getInsets(); int x = in.left, y = in.top;
            int w = Math.max(0, bar.getWidth() - in.left - in.right); int h = Math.max(1, bar.getHeight() - in.top - in.bottom);
            Graphics2D g = (Graphics2D) graphics.create(); g.setColor(PANEL_ALT); g.fillRect(x, y, w, h);
            // The segment is a quarter of the width but at least 18 pixels. It moves one pixel per
            // 8 ms from -segment to w and wraps around. At w of 200 the segment is 50 and the
            // offset cycles from -50 to 199. When w is no wider than the segment, the offset stays
            // at 0.
            int segment = Math.max(18, w / 4); int offset = w <= segment ? 0 : (int) ((System.currentTimeMillis() / 8) % (w + segment)) - segment;
            // The left edge is clamped to 0 and the width is cut at the right edge, so the segment
            // slides in and out without leaving the bar. Repaints come from BasicProgressBarUI's
            // indeterminate animation timer.
            g.setColor(bar.isEnabled() ? GREEN : MUTED_2); g.fillRect(x + Math.max(0, offset), y, Math.min(segment, Math.max(0, w - Math.max(0, offset))), h); g.dispose();
        }
    }

    /**
     * Draws the slider as a thin track with a green filled part up to the thumb's center, and a
     * narrow upright bar as the thumb.
     */
    private static final class CompactSliderUI extends BasicSliderUI {
        CompactSliderUI(JSlider slider) { super(slider); }
        /**
         * Fixed preferred sizes, whatever the slider's range or labels.
         */
        @Override public Dimension getPreferredHorizontalSize() { return new Dimension(180, 24); }
        @Override public Dimension getPreferredVerticalSize() { return new Dimension(24, 180); }
        @Override public void paintTrack(Graphics graphics) {
            // A 2-pixel line centered vertically in trackRect. The green part runs from the left
            // edge to the thumb's horizontal center.
            if (slider == null) return; Graphics2D g = (Graphics2D) graphics.create(); int y = trackRect.y + Math.max(1, trackRect.height / 2 - 1);
            int left = trackRect.x, right = trackRect.x + trackRect.width; g.setColor(new Color(67, 73, 77)); g.fillRect(left, y, Math.max(1, right - left), 2);
            int knob = thumbRect.x + thumbRect.width / 2; g.setColor(GREEN); g.fillRect(left, y, Math.max(0, knob - left), 2); g.dispose();
        }
        @Override public void paintThumb(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setColor(slider != null && slider.isEnabled() ? GREEN : MUTED_2);
            // A 5 by 18 rectangle centered in thumbRect. It is grey when the slider is disabled or
            // missing.
            int size = 5; int length = 18; g.fillRect(thumbRect.x + (thumbRect.width - size) / 2, thumbRect.y + (thumbRect.height - length) / 2, size, length);
            g.dispose();
        }
    }

    public static void paintBackground(JComponent component, Graphics graphics) {
        // Fills the whole component, then draws faint squares (alpha 5) in the top-right corner.
        Graphics2D g = (Graphics2D) graphics.create(); g.setColor(BACKGROUND); g.fillRect(0, 0, component.getWidth(), component.getHeight());
        g.setColor(new Color(255, 255, 255, 5)); int step = 32;
        // The pattern covers at most the rightmost 7 columns and top 4 rows of 32-pixel cells, and
        // fills a 31-pixel square where the column plus row index is divisible by 3. At a width of
        // 1000, the columns start at x equal to 776.
        for (int x = Math.max(0, component.getWidth() - step * 7); x < component.getWidth(); x += step) for (int y = 0; y < Math.min(component.getHeight(), step * 4); y += step) if ((x / step + y / step) % 3 == 0) g.fillRect(x, y, step - 1, step - 1);
        g.dispose();
    }

    public static void paintSurface(JComponent component, Graphics graphics, Color fill, Color stroke, boolean shadow) {
        // Surface, navigation and button painting are delegated to ModernTheme and use its rules,
        // not this class's palette logic.
        ModernTheme.surface(component, graphics, fill, stroke, shadow);
    }

    public static void paintNav(AbstractButton button, Graphics graphics, boolean selected) {
        ModernTheme.navigation(button, graphics, selected);
    }

    public static void paintButton(AbstractButton button, Graphics graphics, boolean primary, boolean danger) {
        ModernTheme.button(button, graphics, primary, danger);
    }

    public static void paintToggle(JToggleButton button, Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The pill is 18–22 pixels high and 38–52 wide, centered in the button. A 56 by 28 toggle,
        // as sized by styleTree, gets 52 by 22 at (2, 3).
        int height = Math.max(18, Math.min(22, button.getHeight() - 4)); int width = Math.max(38, Math.min(52, button.getWidth())); int x = Math.max(0, (button.getWidth() - width) / 2); int y = Math.max(0, (button.getHeight() - height) / 2);
        g.setColor(button.isSelected() ? GREEN : new Color(55, 60, 64)); g.fillRoundRect(x, y, width, height, height, height);
        // The knob is the pill height minus 8, but at least 8. For the 52 by 22 pill the knob is
        // 14, with its left edge at 36 when selected and at 6 otherwise.
        int knob = Math.max(8, height - 8); int left = button.isSelected() ? x + width - knob - 4 : x + 4;
        g.setColor(button.isEnabled() ? TEXT : MUTED_2); g.fillOval(left, y + (height - knob) / 2, knob, knob); g.dispose();
    }

    public static void paintArtwork(JComponent component, Graphics graphics, BufferedImage image) {
        Graphics2D g = (Graphics2D) graphics.create(); g.setClip(0, 0, component.getWidth(), component.getHeight());
        // Without an image, a dark fill with a faint 24-pixel checkerboard stands in. With an
        // image, it is scaled to cover the component and cropped by the clip set above.
        if (image == null) { g.setColor(new Color(36, 48, 35)); g.fillRect(0, 0, component.getWidth(), component.getHeight()); g.setColor(new Color(255, 255, 255, 12)); for (int y = 0; y < component.getHeight(); y += 24) for (int x = 0; x < component.getWidth(); x += 24) if ((x / 24 + y / 24) % 2 == 0) g.fillRect(x, y, 24, 24); }
        else drawCrop(g, image, component.getWidth(), component.getHeight());
        // The bottom quarter is darkened with 34% black, so light text drawn over it stays
        // readable. At a height of 200 that band starts at y equal to 150 and is 50 pixels high.
        g.setComposite(AlphaComposite.SrcOver.derive(0.34f)); g.setColor(Color.BLACK); g.fillRect(0, component.getHeight() * 3 / 4, component.getWidth(), component.getHeight() / 4); g.dispose();
    }

    private static void drawCrop(Graphics2D g, BufferedImage image, int width, int height) {
        // Cover scaling: the larger ratio makes the image fill both dimensions, and the overflow
        // is centered with negative offsets. A 400 by 200 image drawn into 44 by 44 uses a ratio
        // of 0.22, giving 88 by 44 at an x offset of -22. The caller's clip or target bounds cut
        // the overflow.
        double ratio = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
        int scaledWidth = Math.max(1, (int) Math.ceil(image.getWidth() * ratio));
        int scaledHeight = Math.max(1, (int) Math.ceil(image.getHeight() * ratio));
        int offsetX = (width - scaledWidth) / 2;
        int offsetY = (height - scaledHeight) / 2;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, offsetX, offsetY, scaledWidth, scaledHeight, null);
    }


    public static void paintComboArrow(AbstractButton button, Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The rollover background is drawn only while the pointer is over the arrow.
        if (button.getModel().isRollover()) { g.setColor(PANEL_ALT); g.fillRect(0, 0, button.getWidth(), button.getHeight()); }
        g.setColor(MUTED); int cx = button.getWidth() / 2; int cy = button.getHeight() / 2;
        // A downward chevron 8 pixels wide and 4 high, centered in the button and drawn with a
        // rounded 1.7-pixel stroke.
        Path2D arrow = new Path2D.Float(); arrow.moveTo(cx - 4, cy - 2); arrow.lineTo(cx, cy + 2); arrow.lineTo(cx + 4, cy - 2);
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.draw(arrow); g.dispose();
    }

    public static void paintCheck(Object checkBox, Component component, Graphics graphics, int x, int y) {
        // size and progress are read reflectively from the passed check box object. A missing
        // field, or one that is not a Number, falls back to 32 and 1.
        int size = intField(checkBox, "size", 32); float progress = floatField(checkBox, "progress", 1f);
        Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The circle's alpha is 90 times progress, clamped to 30–90. Progress 0.5 gives 45, and
        // progress 0 still gives 30, so the circle never fully disappears.
        g.setColor(new Color(GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue(), Math.max(30, Math.min(90, (int) (90 * progress))))); g.fillOval(x + 2, y + 2, size - 4, size - 4);
        g.setColor(TEXT); g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The check mark is placed as fractions of size, so it scales with the circle. It is drawn
        // with a rounded 2.5-pixel stroke in TEXT.
        Path2D check = new Path2D.Float(); check.moveTo(x + size * 0.28, y + size * 0.52); check.lineTo(x + size * 0.44, y + size * 0.68); check.lineTo(x + size * 0.73, y + size * 0.35); g.draw(check); g.dispose();
    }

    /**
     * A null color gives MUTED. A purple color becomes GREEN and keeps its alpha when it is
     * translucent. Every other color goes through the foreground rules of mapColor.
     */
    public static Color iconColor(Color color) { if (color == null) return MUTED; if (isPurple(color)) return color.getAlpha() < 255 ? new Color(GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue(), color.getAlpha()) : GREEN; return mapColor(color, false); }

    private static Color mapColor(Color color, boolean background) {
        // The palette comparison ignores alpha. Colors that already belong to the neutral palette
        // are returned unchanged and are never remapped.
        if (sameRgb(color, BACKGROUND) || sameRgb(color, SIDEBAR) || sameRgb(color, PANEL) || sameRgb(color, PANEL_ALT) || sameRgb(color, INPUT) || sameRgb(color, BORDER) || sameRgb(color, BORDER_SOFT)) return color;
        // Purple matches become GREEN_DARK for backgrounds and GREEN for foregrounds. These colors
        // do not carry over the original alpha.
        if (isPurple(color)) return background ? GREEN_DARK : GREEN;
        // A green channel more than 8 above both red and blue counts as already on theme and is
        // kept.
        if (color.getGreen() > color.getRed() + 8 && color.getGreen() > color.getBlue() + 8) return color;
        int maximum = Math.max(color.getRed(), Math.max(color.getGreen(), color.getBlue()));
        // Dark backgrounds with every channel below 100 are snapped to one of four neutrals by
        // weighted luminance, keeping alpha. A gray of (20, 20, 20) has luminance 20 and becomes
        // INPUT. (40, 40, 40) has luminance 40 and becomes PANEL_ALT.
        if (background && maximum < 100) { int luminance = (color.getRed() * 30 + color.getGreen() * 59 + color.getBlue() * 11) / 100; Color neutral = luminance < 15 ? BACKGROUND : luminance < 23 ? INPUT : luminance < 32 ? PANEL : PANEL_ALT; return new Color(neutral.getRed(), neutral.getGreen(), neutral.getBlue(), color.getAlpha()); }
        // Near-white foregrounds, with all channels above 225, become TEXT and keep their alpha.
        // Other colors fall through unchanged.
        if (!background && color.getRed() > 225 && color.getGreen() > 225 && color.getBlue() > 225) return new Color(TEXT.getRed(), TEXT.getGreen(), TEXT.getBlue(), color.getAlpha());
        return color;
    }

    /**
     * Compares only the low 24 bits of getRGB, which hold red, green and blue, so two colors that
     * differ only in alpha match.
     */
    private static boolean sameRgb(Color a, Color b) { return (a.getRGB() & 0xFFFFFF) == (b.getRGB() & 0xFFFFFF); }
    /**
     * Purple means blue exceeds green by more than 20 and red exceeds green by more than 8. For
     * example, (120, 60, 200) matches.
     */
    private static boolean isPurple(Color color) { return color.getBlue() > color.getGreen() + 20 && color.getRed() > color.getGreen() + 8; }

    static final class CompactComboBoxUI extends BasicComboBoxUI {
        private CompactComboBoxUI() {}
        /**
         * The arrow button is 30 pixels wide, with a left divider line and a 10 by 6 chevron icon
         * drawn with two lines.
         */
        @Override protected JButton createArrowButton() { JButton button = new JButton(); button.setContentAreaFilled(false); button.setBorder(new MatteBorder(0, 1, 0, 0, BORDER)); button.setPreferredSize(new Dimension(30, 30)); button.setIcon(new Icon() { public int getIconWidth() { return 10; } public int getIconHeight() { return 6; } public void paintIcon(Component c, Graphics g, int x, int y) { g.setColor(MUTED); g.drawLine(x, y, x + 5, y + 5); g.drawLine(x + 5, y + 5, x + 10, y); } }); return button; }
        /**
         * The current value area is filled with INPUT. When focused, it gets a one-pixel GREEN
         * outline inset so it stays inside the bounds.
         */
        @Override public void paintCurrentValueBackground(Graphics graphics, Rectangle bounds, boolean focused) { graphics.setColor(INPUT); graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height); if (focused) { graphics.setColor(GREEN); graphics.drawRect(bounds.x, bounds.y, Math.max(0, bounds.width - 1), Math.max(0, bounds.height - 1)); } }
        /**
         * The popup list uses the same input and selection colors as styled JLists, inside a
         * one-pixel BORDER line.
         */
        @Override protected ComboPopup createPopup() { BasicComboPopup popup = new BasicComboPopup(comboBox); popup.setBorder(new LineBorder(BORDER, 1, false)); popup.getList().setBackground(INPUT); popup.getList().setForeground(TEXT); popup.getList().setSelectionBackground(GREEN_DARK); popup.getList().setSelectionForeground(TEXT); return popup; }
    }

    public static JPanel createHeader(String title, String subtitle) {
        // Known page titles always get their fixed subtitle, and the passed subtitle is used only
        // for other titles. A null title is matched as an empty string, which falls to the default
        // and uses the passed subtitle.
        String fallback = switch (title == null ? "" : title) { case "Play" -> "Choose an installation and start Minecraft."; case "Instances" -> "Manage versions, loaders and separate game folders."; case "Mods" -> "Install and manage mods for the selected instance."; case "Skins" -> "Manage and edit your Minecraft skins."; case "Resource Packs" -> "Install and manage packs for the selected instance."; case "Shaders" -> "Install and manage shaders for the selected instance."; case "Servers" -> "Manage the server list used by Minecraft."; case "Settings" -> "Launcher and Minecraft preferences."; case "Logs" -> "Inspect launcher and Minecraft log files."; default -> subtitle; };
        return header(title, fallback);
    }

    /**
     * A 24-point bold title over a 12-point muted subtitle, both left aligned in a vertical box
     * with a 2-pixel gap.
     */
    private static JPanel header(String title, String subtitle) { JPanel panel = transparent(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); JLabel titleLabel = label(title, 24, Font.BOLD, TEXT); JLabel subtitleLabel = label(subtitle, 12, Font.PLAIN, MUTED); titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT); subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT); panel.add(titleLabel); panel.add(Box.createVerticalStrut(2)); panel.add(subtitleLabel); return panel; }
    /**
     * An opaque PANEL-colored box with a one-pixel BORDER_SOFT line. vertical pads the top and
     * bottom and horizontal pads the left and right inside that line.
     */
    private static JPanel flatPanel(LayoutManager layout, int vertical, int horizontal) { JPanel panel = new JPanel(layout); panel.setBackground(PANEL); panel.setBorder(new CompoundBorder(new LineBorder(BORDER_SOFT), new EmptyBorder(vertical, horizontal, vertical, horizontal))); return panel; }
    /**
     * Non-opaque panels let the parent's background show through, so nested layout panels add no
     * color of their own.
     */
    private static JPanel transparent() { JPanel panel = new JPanel(); panel.setOpaque(false); return panel; }
    private static JPanel transparent(LayoutManager layout) { JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel; }
    private static JLabel label(String text, int size, int style, Color color) { JLabel label = new JLabel(text); label.setFont(new Font("Segoe UI", style, size)); label.setForeground(color); return label; }
    /**
     * The viewport gets BACKGROUND, so the space under short lists matches the page, not the list.
     */
    private static JScrollPane scroll(Component component) { JScrollPane scroll = new JScrollPane(component); scroll.setBorder(new LineBorder(BORDER_SOFT)); scroll.getViewport().setBackground(BACKGROUND); return scroll; }

    /**
     * Returns the first button whose text equals the given text exactly, or null when none does.
     */
    private static JButton button(List<JButton> buttons, String text) { for (JButton button : buttons) if (text.equals(button.getText())) return button; return null; }
    /**
     * Pre-order depth-first collection, so on duplicate text the button found earliest in the tree
     * wins in button().
     */
    private static List<JButton> findButtons(Container root) { List<JButton> result = new ArrayList<>(); for (Component child : root.getComponents()) { if (child instanceof JButton button) result.add(button); if (child instanceof Container container) result.addAll(findButtons(container)); } return result; }
    /**
     * Pre-order flat list of every descendant, not including root itself.
     */
    private static List<Component> allComponents(Container root) { List<Component> result = new ArrayList<>(); for (Component child : root.getComponents()) { result.add(child); if (child instanceof Container container) result.addAll(allComponents(container)); } return result; }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException. setAccessible allows reading private fields.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException { Field field = target.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(target); }
    /**
     * A null value passes the cast as null. A value of the wrong type throws ClassCastException,
     * which is not a ReflectiveOperationException.
     */
    private static <T> T field(Object target, String name, Class<T> type) throws ReflectiveOperationException { return type.cast(field(target, name)); }
    /**
     * Any reflective failure becomes null, so callers treat a missing field the same as a null
     * one.
     */
    private static Object fieldOrNull(Object target, String name) { try { return field(target, name); } catch (ReflectiveOperationException ignored) { return null; } }
    /**
     * Falls back when the field is missing, null or not a Number. A Number is narrowed through
     * intValue or floatValue.
     */
    private static int intField(Object target, String name, int fallback) { Object value = fieldOrNull(target, name); return value instanceof Number number ? number.intValue() : fallback; }
    private static float floatField(Object target, String name, float fallback) { Object value = fieldOrNull(target, name); return value instanceof Number number ? number.floatValue() : fallback; }

    /**
     * Draws into a new ARGB image of exactly the target size. The image bounds cut off the
     * overflow that drawCrop centers outside them.
     */
    private static BufferedImage scaleCrop(BufferedImage source, int width, int height) { BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); Graphics2D g = result.createGraphics(); drawCrop(g, source, width, height); g.dispose(); return result; }
}
