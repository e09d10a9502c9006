/*
 * Uses reflection to reach into the launcher frame's mods page, moves its existing centre content
 * into a card layout behind two tab buttons, and adds a Panel of preset checkboxes for automatic
 * mods. Panel keeps unconfirmed choices per instance as drafts, confirms them through
 * VersionModProfiles for one instance or as a Minecraft-version template, and can sync at once on
 * a SwingWorker. Client properties on the page record the added components, and the last one set
 * stops a second attach. saveGlobalDefaults separately writes changed checkbox states from a
 * browser panel as launcher-wide defaults.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Adds an automatic mods tab to the launcher's mods page.
 * Confirmed choices either install now or are applied before the next start.
 */
public final class AutomaticModsUi {
    /**
     * Theme colours are copied once when the class initializes, so a later reassignment of a
     * ModernTheme field is not seen here.
     */
    private static Color BG = ModernTheme.BACKGROUND;
    private static Color SURFACE = ModernTheme.SURFACE;
    private static Color TEXT = ModernTheme.TEXT;
    private static Color MUTED = ModernTheme.MUTED;
    private static Color LINE = ModernTheme.LINE;
    private static Color GREEN = ModernTheme.ACCENT;

    private AutomaticModsUi() {}

    /**
     * Reads the private fields app and modsPage from the frame; the page must use a BorderLayout
     * with a centre component, and any reflective or runtime failure is rethrown as one
     * IllegalStateException.
     */
    public static void attach(JFrame frame) {
        try {
            AppContext app = (AppContext) field(frame, "app");
            JPanel page = (JPanel) field(frame, "modsPage");
            // The marker is only set at the end of a successful attach, so a repeated call returns
            // here without adding a second set of tabs.
            if (page.getClientProperty("astra.automaticMods") != null) return;

            JComboBox<?> instances = (JComboBox<?>) field(page, "instanceBox");
            if (!(page.getLayout() instanceof BorderLayout pageLayout)) throw new IllegalStateException("Mods page layout unavailable");
            Component browseContent = pageLayout.getLayoutComponent(BorderLayout.CENTER);
            if (browseContent == null) throw new IllegalStateException("Mods content unavailable");

            CardLayout pageCards = new CardLayout();
            JPanel cards = new JPanel(pageCards);
            cards.setOpaque(false);
            // The refresh callback calls the page's private no-argument refreshInstalled so the
            // installed list updates after an install.
            Panel automatic = new Panel(app, () -> invoke(page, "refreshInstalled"));

            JPanel wrapper = new JPanel(new BorderLayout(0, 10));
            wrapper.setOpaque(false);
            JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
            tabs.setOpaque(false);
            JButton browse = LauncherControls.button("Browse mods", false);
            JButton automaticTab = LauncherControls.button("Automatic mods", false);
            browse.setPreferredSize(new Dimension(150, 34));
            automaticTab.setPreferredSize(new Dimension(180, 34));
            browse.setSelected(true);
            // Records which tab is visible; true here because the browse card is the first card
            // added and is shown by default.
            page.putClientProperty("astra.modBrowserActive", true);
            tabs.add(browse); tabs.add(automaticTab);
            wrapper.add(tabs, BorderLayout.NORTH); wrapper.add(cards, BorderLayout.CENTER);

            // The original centre content is taken out of the page so the wrapper can occupy the
            // centre slot and the content can live inside the card panel instead.
            page.remove(browseContent);
            cards.add(browseContent, "browse"); cards.add(automatic, "automatic");
            page.add(wrapper, BorderLayout.CENTER);
            browse.addActionListener(e -> {
                pageCards.show(cards, "browse"); browse.setSelected(true); automaticTab.setSelected(false);
                page.putClientProperty("astra.modBrowserActive", true);
            });
            automaticTab.addActionListener(e -> {
                // The panel is reloaded from the combo's current selection before it becomes
                // visible, so it never shows a stale instance.
                automatic.select(instance(instances)); pageCards.show(cards, "automatic"); browse.setSelected(false); automaticTab.setSelected(true);
                page.putClientProperty("astra.modBrowserActive", false);
            });
            // Combo changes update the panel even while the browse tab is showing, keeping both
            // views on the same instance.
            instances.addActionListener(e -> automatic.select(instance(instances)));
            page.putClientProperty("astra.modCards", cards);
            page.putClientProperty("astra.modTabs", tabs);
            page.putClientProperty("astra.modBrowse", browseContent);
            page.putClientProperty("astra.browseButton", browse);
            page.putClientProperty("astra.automaticButton", automaticTab);
            page.putClientProperty("astra.automaticMods", automatic);
            tabs.revalidate(); wrapper.revalidate();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("Could not add automatic mod controls", failure);
        }
    }

    /**
     * getDeclaredField looks only at the owner's exact runtime class, not its superclasses, and
     * access checks are switched off before reading.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * InvocationTargetException is also a ReflectiveOperationException, so an exception thrown by
     * the invoked method is logged here rather than propagated.
     */
    private static void invoke(Object owner, String name) {
        try {
            Method method = owner.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(owner);
        } catch (ReflectiveOperationException ignored) {
            System.err.println("[Astra] Mod list could not refresh.");
        }
    }

    /**
     * Depth-first search returning the first JButton whose text equals the given text exactly, or
     * null; buttons that do not match are still searched as containers.
     */
    private static JButton findButton(Container root, String text) {
        for (Component child : root.getComponents()) {
            if (child instanceof JButton button && text.equals(button.getText())) return button;
            if (child instanceof Container nested) {
                JButton found = findButton(nested, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Models.Instance instance(JComboBox<?> combo) {
        // Yields null for an empty selection or any item that is not a Models.Instance.
        return combo.getSelectedItem() instanceof Models.Instance instance ? instance : null;
    }

    /** Persists browser checkbox changes as launcher-wide defaults. */
    public static void saveGlobalDefaults(Object browser) {
        // Expects a JPanel carrying a map of mod id to JCheckBox under astra.launcherModControls;
        // anything else returns silently.
        if (!(browser instanceof JPanel panel)) return;
        Object value = panel.getClientProperty("astra.launcherModControls");
        if (!(value instanceof Map<?, ?> controls)) return;
        try {
            // this$0 is the field the Java compiler gives an inner class for its enclosing
            // instance, so browser must be an inner-class object whose outer object has an app
            // field.
            Object page = field(browser, "this$0");
            AppContext app = (AppContext) field(page, "app"); boolean changed = false;
            // Only entries with a String key and a JCheckBox value whose state differs from the
            // stored global default are written; other entries are skipped.
            for (Map.Entry<?, ?> entry : controls.entrySet()) {
                if (entry.getKey() instanceof String id && entry.getValue() instanceof JCheckBox box
                        && app.launcherMods.globalEnabled(id) != box.isSelected()) {
                    app.launcherMods.setGlobalEnabled(id, box.isSelected()); changed = true;
                }
            }
            // Config is saved and defaults pushed to every instance only when at least one value
            // changed, so an unchanged form costs nothing.
            if (changed) { app.config.save(); app.launcherMods.applyDefaultsToAll(); }
        } catch (Exception failure) {
            System.err.println("[Astra] Could not save automatic mod defaults: " + message(failure));
        }
    }

    /**
     * selected is the instance being edited; pendingSelection always holds the most recent
     * request, so a selection made during an install is applied when it ends. choices and rows are
     * keyed by preset id in preset order; drafts holds unconfirmed values per instance id, and
     * versionDrafts marks ids whose draft used the version scope.
     */
    public static final class Panel extends JPanel {
        final AppContext app; final Runnable refresh;
        private Models.Instance selected;
        Models.Instance pendingSelection;
        private final Map<String, JCheckBox> choices = new LinkedHashMap<>();
        private final Map<String, JPanel> rows = new LinkedHashMap<>();
        private final Map<String, Map<String, Boolean>> drafts = new HashMap<>();
        private final Set<String> versionDrafts = new HashSet<>();
        private final JTextField search = new JTextField();
        private final JComboBox<String> scope = new JComboBox<>(new String[] { "This instance", "This Minecraft version" });
        private final JTextArea title = AutomaticModsUi.note("Choose a Fabric instance above.");
        final JTextArea status = AutomaticModsUi.note("");
        private final JTextArea summary = AutomaticModsUi.note("");
        private final JButton save = LauncherControls.button("Confirm selection", true);
        private final JButton install = LauncherControls.button("Install now", false);
        private final JButton all = LauncherControls.button("Select all", false);
        private final JButton none = LauncherControls.button("Clear selection", false);
        private final JLabel count = AutomaticModsUi.label("", 11, false);
        /**
         * loading suppresses changed() while select() sets checkboxes and scope items
         * programmatically; busy is true while a background install runs.
         */
        private boolean loading; boolean busy;

        public Panel(AppContext app, Runnable refresh) {
            super(new BorderLayout(0, 10)); this.app = app; this.refresh = refresh;
            setBackground(BG); setBorder(new EmptyBorder(12, 6, 6, 6));

            JPanel header = new JPanel(new BorderLayout(0, 8)); header.setOpaque(false);
            JPanel headingText = new JPanel(new BorderLayout(0, 4)); headingText.setOpaque(false);
            headingText.add(label("Automatic mods", 18, true), BorderLayout.NORTH);
            title.setRows(2); headingText.add(title, BorderLayout.CENTER); header.add(headingText, BorderLayout.NORTH);
            scope.setPreferredSize(new Dimension(240, 34));
            scope.getAccessibleContext().setAccessibleName("Apply automatic mod selection to");
            header.add(LibraryUi.row(label("Apply to", 12, false), scope), BorderLayout.CENTER);
            JPanel searchRow = new JPanel(new BorderLayout(8, 0)); searchRow.setOpaque(false);
            searchRow.add(label("Search", 12, false), BorderLayout.WEST);
            search.setBackground(SURFACE); search.setForeground(TEXT); search.setCaretColor(TEXT);
            search.setFont(font(13, false)); search.setBorder(new CompoundBorder(new LineBorder(LINE), new EmptyBorder(7, 8, 7, 8)));
            search.getAccessibleContext().setAccessibleName("Search automatic mods");
            searchRow.add(search, BorderLayout.CENTER); searchRow.add(count, BorderLayout.EAST);
            header.add(searchRow, BorderLayout.SOUTH); add(header, BorderLayout.NORTH);

            JPanel list = AutomaticModsUi.column();
            for (LauncherModService.Preset preset : LauncherModService.presets()) {
                JCheckBox box = LauncherControls.checkbox(preset.name(), false);
                box.setFont(font(13, true)); box.setToolTipText(preset.description());
                JTextArea description = note(preset.description()); description.setFont(font(12, false)); description.setBorder(new EmptyBorder(0, 24, 0, 0));
                JPanel row = new JPanel(new BorderLayout(0, 2)) {
                    @Override public Dimension getPreferredSize() {
                        // Height comes from the wrapped description: it is sized to the row width
                        // minus the 24 px indent (520 before layout, at least 80), then its
                        // preferred height plus 48 is used, with 66 as the floor; a 30 px
                        // description gives 78, a 12 px one gives 66.
                        int width = getWidth() > 0 ? getWidth() : 520; description.setSize(Math.max(80, width - 24), 1000);
                        return new Dimension(200, Math.max(66, description.getPreferredSize().height + 48));
                    }
                    // Capping maximum height at the preferred height lets BoxLayout stretch rows
                    // across the width without stretching them vertically.
                    @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
                };
                row.setAlignmentX(LEFT_ALIGNMENT); row.setBackground(SURFACE); row.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, LINE), new EmptyBorder(7, 12, 9, 12)));
                row.add(box, BorderLayout.NORTH); row.add(description, BorderLayout.CENTER);
                // Each user click on a checkbox goes through changed(), which turns the current
                // state into a draft.
                rows.put(preset.id(), row); choices.put(preset.id(), box); list.add(row); box.addActionListener(e -> changed());
            }
            // Glue takes up spare height so rows stay packed at the top of a short list.
            list.add(Box.createVerticalGlue());
            JScrollPane modList = new JScrollPane(list); modList.setBorder(new LineBorder(LINE));
            modList.getViewport().setBackground(BG); modList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); styleScroll(modList); add(modList, BorderLayout.CENTER);

            JPanel footer = new JPanel(new BorderLayout(0, 6)); footer.setOpaque(false);
            footer.add(LibraryUi.row(all, none, save, install), BorderLayout.NORTH);
            summary.setRows(2); summary.setForeground(TEXT); footer.add(summary, BorderLayout.CENTER);
            status.setRows(2); JScrollPane statusScroll = new JScrollPane(status); statusScroll.setBorder(null);
            statusScroll.setOpaque(false); statusScroll.getViewport().setOpaque(false); styleScroll(statusScroll); footer.add(statusScroll, BorderLayout.SOUTH);
            add(footer, BorderLayout.SOUTH);

            all.addActionListener(e -> setAll(true)); none.addActionListener(e -> setAll(false));
            scope.addActionListener(e -> changed());
            search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { filter(); } public void removeUpdate(DocumentEvent e) { filter(); } public void changedUpdate(DocumentEvent e) { filter(); } });
            save.addActionListener(e -> confirm()); install.addActionListener(e -> install());
            DesktopLauncherTheme.styleTree(scope); LauncherControls.combo(scope);
            // Starting with no instance leaves the controls disabled and shows the prompt text.
            select(null);
        }

        public void select(Models.Instance instance) {
            // While busy only pendingSelection is updated; the install worker's done() calls
            // select again with it.
            pendingSelection = instance; if (busy) return; selected = instance; loading = true;
            boolean fabric = VersionModProfiles.supports(instance);
            try {
                // A stored draft wins over saved choices; when supports is false the map is empty,
                // so every box is cleared and no instance field is read.
                Map<String, Boolean> values = fabric ? drafts.containsKey(instance.id) ? drafts.get(instance.id) : VersionModProfiles.choices(app.launcherMods, instance) : Map.of();
                for (Map.Entry<String, JCheckBox> entry : choices.entrySet()) entry.getValue().setSelected(values.getOrDefault(entry.getKey(), false));
                // Rebuilding the scope items can fire action events into changed(); loading is
                // true here, so they create no draft.
                scope.removeAllItems(); scope.addItem("This instance");
                scope.addItem(fabric ? "All Fabric " + instance.minecraftVersion + " instances" : "This Minecraft version");
                // The scope combo returns to the version entry when the draft for this instance
                // was made with that scope.
                scope.setSelectedIndex(fabric && versionDrafts.contains(instance.id) ? 1 : 0);
                if (instance == null) title.setText("Choose a Fabric instance above.");
                else if (!fabric) title.setText("Automatic mods require Fabric. Select a Fabric instance above.");
                else title.setText(instance.name + " · Minecraft " + instance.minecraftVersion + " · Fabric\nMatching mods and required dependencies install when Minecraft starts.");
                status.setText(fabric && drafts.containsKey(instance.id) ? "Unconfirmed changes. Confirm the selection to apply it." : "Choose mods and confirm. You can install confirmed choices now or on the next game start.");
                updateControls();
            } catch (Exception failure) {
                // On failure both actions are disabled; the finally block still clears loading and
                // refreshes the filter.
                save.setEnabled(false); install.setEnabled(false); status.setText("Could not read mod choices: " + message(failure));
            } finally { loading = false; filter(); }
        }

        private Map<String, Boolean> values() {
            // Snapshot of every checkbox in preset order, used both for drafts and for saving.
            Map<String, Boolean> values = new LinkedHashMap<>(); choices.forEach((id, box) -> values.put(id, box.isSelected())); return values;
        }

        private void changed() {
            // Ignored during programmatic loading, during an install, or without a supported
            // instance.
            if (loading || busy || !VersionModProfiles.supports(selected)) return;
            // Drafts survive switching to another instance, so returning restores the unconfirmed
            // checks.
            drafts.put(selected.id, values());
            if (scope.getSelectedIndex() == 1) versionDrafts.add(selected.id); else versionDrafts.remove(selected.id);
            status.setText("Unconfirmed changes. Confirm the selection to apply it."); updateControls(); filter();
        }

        private void setAll(boolean value) {
            if (busy || !VersionModProfiles.supports(selected)) return;
            // setSelected does not fire action listeners, so changed() is called once here to
            // record the draft.
            choices.values().forEach(box -> box.setSelected(value)); changed();
        }

        private void updateControls() {
            boolean available = !busy && VersionModProfiles.supports(selected);
            // Install stays disabled while a draft exists, so only confirmed choices can be
            // installed.
            save.setEnabled(available); install.setEnabled(available && !drafts.containsKey(selected.id));
            scope.setEnabled(available); all.setEnabled(available); none.setEnabled(available); choices.values().forEach(box -> box.setEnabled(available));
        }

        final void filter() {
            // Matching is a case-insensitive substring test on name plus description; an empty
            // phrase matches every preset.
            String phrase = search.getText().trim().toLowerCase(Locale.ROOT); int visible = 0, selectedCount = 0;
            for (LauncherModService.Preset preset : LauncherModService.presets()) {
                boolean match = (preset.name() + " " + preset.description()).toLowerCase(Locale.ROOT).contains(phrase);
                // visible counts matching rows, while selectedCount counts all checked boxes,
                // hidden ones included; with 10 presets, a search matching 3 and 4 boxes checked,
                // the label reads "3 mods · 4 selected".
                rows.get(preset.id()).setVisible(match); if (match) visible++; if (choices.get(preset.id()).isSelected()) selectedCount++;
            }
            count.setText(visible + " mods · " + selectedCount + " selected");
            summary.setText(!VersionModProfiles.supports(selected) ? "Choose a Fabric instance to manage automatic mods."
                    : selectedCount + " selected · " + (scope.getSelectedIndex() == 1
                            ? "Applies to all Fabric " + selected.minecraftVersion + " instances, including new ones."
                            : "Applies only to " + selected.name + "."));
            // The version-scope summary is longer, so it gets two rows.
            summary.setRows(scope.getSelectedIndex() == 1 ? 2 : 1); revalidate(); repaint();
        }

        private void confirm() {
            if (busy || !VersionModProfiles.supports(selected)) return;
            try {
                // Scope index 1 saves a template for the Minecraft version; otherwise only this
                // instance's choices are saved.
                if (scope.getSelectedIndex() == 1) VersionModProfiles.saveTemplate(selected, values());
                else VersionModProfiles.saveInstance(app.launcherMods, selected, values());
                // Drafts are cleared only after a successful save; a failure keeps them and
                // reports the root-cause message.
                drafts.remove(selected.id); versionDrafts.remove(selected.id);
                status.setText(scope.getSelectedIndex() == 1 ? "Confirmed for Fabric " + selected.minecraftVersion + ". Matching instances receive these choices on their next start." : "Confirmed for " + selected.name + ". Mods install on the next start, or choose Install now.");
                updateControls();
            } catch (Exception failure) { status.setText("Could not save: " + message(failure)); }
        }

        private void install() {
            if (busy || !VersionModProfiles.supports(selected)) return;
            // Unconfirmed changes and a running game both block installing, with a status message
            // instead.
            if (drafts.containsKey(selected.id)) { status.setText("Confirm the selection before installing."); return; }
            if (app.gameSession.isGameRunning()) { status.setText("Close Minecraft before installing mods. You can confirm choices for the next start."); return; }
            // target is captured so later selection changes cannot redirect the running worker;
            // busy disables every control.
            Models.Instance target = selected; busy = true; updateControls(); status.setText("Checking matching builds for Minecraft " + target.minecraftVersion + "…");
            new SwingWorker<LauncherModService.SyncReport, String>() {
                // Inside InstanceOperations.edit, a snapshot labelled "Before automatic mod
                // changes" is taken and then the sync runs; status messages are published to the
                // UI, byte progress is ignored.
                protected LauncherModService.SyncReport doInBackground() throws Exception { return InstanceOperations.edit(app, () -> { InstanceOperations.before(app.instances, target, "Before automatic mod changes"); return app.launcherMods.sync(target, new LauncherModService.Progress() { public void status(String message) { publish(message); } public void bytes(String file, long done, long total) { } }); }); }
                // Only the latest published message is shown, since several may arrive in one
                // batch.
                protected void process(List<String> values) { if (!values.isEmpty()) status.setText(values.get(values.size() - 1)); }
                protected void done() {
                    // busy is cleared before select so the deferred selection is applied; the list
                    // refresh runs only when the sync result is obtained.
                    busy = false; select(pendingSelection);
                    try { LauncherModService.SyncReport report = get(); status.setText("Checked " + target.name + ". Installed: " + report.installed().size() + " · Removed: " + report.removed().size() + " · Unavailable: " + report.unavailable().size() + (report.unavailable().isEmpty() ? "" : "\n" + String.join("\n", report.unavailable()))); refresh.run(); }
                    catch (Exception failure) { status.setText("Installation could not finish: " + message(failure)); }
                }
            }.execute();
        }
    }

    /**
     * Walks to the innermost cause; uses its class simple name when it has no message and cuts
     * longer messages to 500 characters.
     */
    static String message(Throwable failure) { Throwable root = failure; while (root.getCause() != null) root = root.getCause(); String value = root.getMessage(); return value == null ? root.getClass().getSimpleName() : value.length() > 500 ? value.substring(0, 500) : value; }
    /**
     * 24 px per wheel step, a 10 px wide bar, zero-size arrow buttons, and a LINE thumb on a BG
     * track.
     */
    private static void styleScroll(JScrollPane pane) {
        pane.getVerticalScrollBar().setUnitIncrement(24); pane.getVerticalScrollBar().setPreferredSize(new Dimension(10, 0));
        pane.getVerticalScrollBar().setUI(new BasicScrollBarUI() { @Override protected void configureScrollBarColors() { thumbColor = LINE; trackColor = BG; } @Override protected JButton createDecreaseButton(int orientation) { return blank(); } @Override protected JButton createIncreaseButton(int orientation) { return blank(); } JButton blank() { JButton b = new JButton(); b.setPreferredSize(new Dimension()); return b; } });
    }
    private static Font font(int size, boolean bold) { return new Font("Segoe UI", bold ? Font.BOLD : Font.PLAIN, size); }
    /**
     * Bold labels use the main text colour; plain ones use the muted colour.
     */
    private static JLabel label(String text, int size, boolean bold) { JLabel label = new JLabel(text); label.setForeground(bold ? TEXT : MUTED); label.setFont(font(size, bold)); return label; }
    /**
     * Read-only, transparent text area that word-wraps, used where a label would not wrap long
     * text.
     */
    private static JTextArea note(String text) { JTextArea area = new JTextArea(text); area.setEditable(false); area.setOpaque(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setForeground(MUTED); area.setFont(font(12, false)); return area; }
    /**
     * Transparent panel stacking children top to bottom.
     */
    private static JPanel column() { JPanel panel = new JPanel(); panel.setOpaque(false); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); return panel; }
    private static JButton button(String text, boolean primary) {
        return LauncherControls.button(text, primary);
    }
}
