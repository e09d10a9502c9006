/*
 * Adds a Tools page (world backups, crash report analysis, play-time table), a News page and a
 * Modpacks category on the Mods page to an already built launcher frame. It reaches the frame's
 * private members through reflection and LibraryUi.field. attach wires everything once and creates
 * a single Panel. That Panel's components are shared by the Tools tabs, the separate news view and
 * the modpack catalog view. Disk and network work runs on SwingWorkers, and each done() applies
 * its result only while a generation counter still matches, so results from an earlier selection
 * or search are dropped. One busy flag lets work() run only one user operation at a time.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/** Launcher tools: play-time statistics, crash help, news, world backups and modpacks. */
public final class LauncherFeatures {
    /**
     * Holder of static wiring methods only; never instantiated.
     */
    private LauncherFeatures() {}

    /** Attaches the Tools and News pages and their shortcuts to the main launcher frame. */
    public static void attach(JFrame frame) {
        // Any reflection, cast or lookup failure below is wrapped in an IllegalStateException with
        // a fixed message, so the caller sees one unchecked error.
        try {
            JPanel content = (JPanel) LibraryUi.field(frame, "content");
            // The "astra.tools" client property marks a content panel that already has the tools
            // attached. Returning here keeps a second call from adding duplicate rail buttons and
            // pages.
            if (content.getClientProperty("astra.tools") != null) return;
            AppContext context = (AppContext) LibraryUi.field(frame, "app");
            // The refresh callback calls the frame's refreshAll by name. Panel runs it after a
            // clone or a modpack install so the frame's own views pick up the new instance.
            Panel panel = new Panel(context, () -> LibraryUi.call(frame, "refreshAll"));
            PlayTime.observe(context);

            @SuppressWarnings("unchecked")
            var nav = (Map<String, Component>) LibraryUi.field(frame, "nav");
            JPanel rail = (JPanel) nav.get("instances").getParent();
            // The icon enum is nested in the frame class and not imported, so it is loaded by name
            // and its constants are read as static fields with get(null).
            Class<?> icon = Class.forName("ralnerex.MainFrame$IconType");
            Field wrench = icon.getDeclaredField("WRENCH");
            wrench.setAccessible(true);
            var addNav = frame.getClass().getDeclaredMethod("addNav", JPanel.class, String.class, String.class, icon);
            addNav.setAccessible(true);
            // addNav is invoked with the rail, page key, label and icon. The lines below read
            // nav.get("tools") and nav.get("news"), so they depend on addNav registering each new
            // button in nav under its key.
            addNav.invoke(frame, rail, "tools", "Tools", wrench.get(null));
            // Giving the tools button the logs button's z-order index puts it just before Logs in
            // the rail. If logs is not a child of the rail, the index is -1 and the button stays
            // where addNav placed it.
            int logsIndex = rail.getComponentZOrder(nav.get("logs"));
            if (logsIndex >= 0) rail.setComponentZOrder(nav.get("tools"), logsIndex);

            // The constraint "tools" is the page key later passed to showPage, so the frame can
            // switch to this card by name.
            content.add(panel, "tools");
            content.putClientProperty("astra.tools", panel);

            // The News button is created with the DOC icon, then taken out of the rail so it can
            // be re-inserted at a chosen position.
            Field newspaper = icon.getDeclaredField("DOC");
            newspaper.setAccessible(true);
            addNav.invoke(frame, rail, "news", "News", newspaper.get(null));
            JButton newsNav = (JButton) nav.get("news");
            rail.remove(newsNav);
            // When a servers button exists, a separator and then the news button go right after
            // it. For example, servers at index 4 puts the separator at 5 and news at 6. Without
            // it, news is appended at the end.
            int servers = rail.getComponentZOrder(nav.get("servers"));
            if (servers >= 0) {
                JSeparator separator = new JSeparator();
                // The 9-pixel maximum height with unlimited width keeps the separator thin in rail
                // layouts that honour maximum sizes.
                separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 9));
                rail.add(separator, servers + 1);
                rail.add(newsNav, servers + 2);
            } else rail.add(newsNav);
            newsNav.setToolTipText("Official Minecraft news");
            // The news view belongs to the same Panel instance, but it is shown as its own "news"
            // card in the content area, not as a Tools tab.
            content.add(panel.newsView, "news");
            content.putClientProperty("astra.news", panel.newsView);

            JPanel mods = (JPanel) LibraryUi.field(frame, "modsPage");
            // The Modpacks category is installed only when the frame has a modsPage.
            if (mods != null) LauncherFeatures.installModpacks(mods, panel);

            // open switches to a Tools tab by its title and shows the tools page. "Modpacks" is
            // routed to the Mods page, because the catalog is not one of the tabs. The instance
            // list is refreshed first so callers can then select an instance that was just added.
            // An unknown title gives index -1, which leaves the tab unchanged but still shows the
            // page.
            Consumer<String> open = tab -> {
                if (tab.equals("Modpacks")) {
                    LauncherFeatures.openModpacks(frame);
                    return;
                }
                panel.refreshInstances();
                int index = panel.tabs.indexOfTab(tab);
                if (index >= 0) panel.tabs.setSelectedIndex(index);
                try {
                    Method showPage = frame.getClass().getDeclaredMethod("showPage", String.class);
                    showPage.setAccessible(true);
                    showPage.invoke(frame, "tools");
                } catch (Exception error) {
                    // The Consumer cannot throw checked reflection exceptions, so they are
                    // rethrown unchecked.
                    throw new IllegalStateException(error);
                }
            };
            JPanel instances = (JPanel) LibraryUi.field(frame, "instancesPage");
            JList<?> installed = (JList<?>) LibraryUi.field(instances, "list");
            JButton clone = LauncherControls.button("Clone / test copy", false);
            JButton snapshots = LauncherControls.button("World backups", false);
            JButton discover = LauncherControls.button("Find modpacks", false);
            clone.addActionListener(event -> {
                // Order matters here. The Backups tab is opened and the same instance is selected
                // in the Panel combo before cloneSelected runs, because cloneSelected reads its
                // source from that combo through selected().
                if (installed.getSelectedValue() instanceof Models.Instance selected) {
                    open.accept("Backups");
                    panel.instances.setSelectedItem(selected);
                    panel.cloneSelected();
                } else AstraDialogs.showMessageDialog(instances, "Select an instance first.", "Clone instance", JOptionPane.INFORMATION_MESSAGE);
            });
            // World backups opens the Backups tab even with nothing selected; only a selected
            // Models.Instance is carried over.
            snapshots.addActionListener(event -> { open.accept("Backups"); if (installed.getSelectedValue() instanceof Models.Instance selected) panel.instances.setSelectedItem(selected); });
            discover.addActionListener(event -> open.accept("Modpacks"));
            LibraryUi.append(instances, BorderLayout.SOUTH, LibraryUi.row(clone, snapshots, discover));
            // The existing "Modpacks" button on the instances page loses all of its previous
            // listeners, so a click only opens the catalog on the Mods page.
            JButton createModpack = CompactInstances.find(instances, "Modpacks");
            if (createModpack != null) {
                for (ActionListener listener : createModpack.getActionListeners()) createModpack.removeActionListener(listener);
                createModpack.addActionListener(event -> LauncherFeatures.openModpacks(frame));
            }

            JPanel logs = (JPanel) LibraryUi.field(frame, "logsPage");
            // The crash button is placed at the top of the logs page and jumps to the Crash help
            // tab.
            JButton crash = LauncherControls.button("Crash help", true);
            crash.addActionListener(event -> open.accept("Crash help"));
            LibraryUi.append(logs, BorderLayout.NORTH, LibraryUi.row(crash));

            LibraryUi.style(panel);
            LibraryUi.style(instances);
            LibraryUi.style(logs);
            NavigationHistory.attach(frame);
            // revalidate makes the rail lay out the buttons that were added, moved and re-inserted
            // above.
            rail.revalidate();
        } catch (Exception error) {
            throw new IllegalStateException("Could not attach launcher tools", error);
        }
    }

    static void openModpacks(JFrame frame) {
        try {
            // The Mods page is shown first, then the stored Modpacks button is clicked
            // programmatically so its listener refreshes, syncs the instance and loads the
            // catalog. If installModpacks never stored the button, only the page is shown.
            JPanel page = (JPanel) LibraryUi.field(frame, "modsPage");
            LauncherRefinements.show(frame, "mods");
            Object picker = page.getClientProperty("astra.modpacksButton");
            if (picker instanceof JButton) ((JButton) picker).doClick();
        } catch (Exception error) {
            // Failures are wrapped like in attach, so callers handle one unchecked exception type.
            throw new IllegalStateException("Could not open Modpacks", error);
        }
    }

    /** Adds the Modpacks category to the Mods page. */
    static void installModpacks(JPanel page, Panel panel) throws Exception {
        // Both client properties must hold JPanels: the card container and the category tab strip.
        // If either is missing, the method returns with the page unchanged.
        if (!(page.getClientProperty("astra.modCards") instanceof JPanel cards)) return;
        if (!(page.getClientProperty("astra.modTabs") instanceof JPanel tabs)) return;
        JButton modpacks = LauncherControls.button("Modpacks", false);
        tabs.add(modpacks);
        cards.add(panel.catalogView, "modpacks");
        // Storing the button lets openModpacks trigger the same click path from elsewhere.
        page.putClientProperty("astra.modpacksButton", modpacks);
        JButton browse = (JButton) page.getClientProperty("astra.browseButton");
        JButton automatic = (JButton) page.getClientProperty("astra.automaticButton");
        @SuppressWarnings("unchecked")
        JComboBox<Object> instance = (JComboBox<Object>) LibraryUi.field(page, "instanceBox");
        // syncInstance copies the Mods page instance choice into panel.instances by matching ids,
        // because the two combos may hold different objects for the same instance. The first match
        // is selected and the loop stops. An id that is missing from the panel leaves its
        // selection as it was. With nothing selected, the panel selection is cleared while
        // changing is true, so the panel's listener ignores that change.
        Runnable syncInstance = () -> {
            if (instance.getSelectedItem() instanceof Models.Instance selected) {
                for (int index = 0; index < panel.instances.getItemCount(); index++) if (panel.instances.getItemAt(index).id.equals(selected.id)) { panel.instances.setSelectedIndex(index); return; }
            } else { panel.changing = true; panel.instances.setSelectedIndex(-1); panel.changing = false; }
        };
        modpacks.addActionListener(event -> {
            // Each click refreshes and syncs first, then shows the "modpacks" card.
            panel.refreshInstances(); syncInstance.run(); ((CardLayout) cards.getLayout()).show(cards, "modpacks");
            // The three category buttons act as one group: this click selects Modpacks and clears
            // the other two.
            browse.setSelected(false); automatic.setSelected(false); modpacks.setSelected(true);
            // The property tells the rest of the page the mod browser is not showing. A search
            // runs only when catalogLoaded is false, so returning to the category keeps the
            // previous results and page.
            page.putClientProperty("astra.modBrowserActive", false); if (!panel.catalogLoaded) panel.searchPacks();
        });
        // Choosing another category clears the Modpacks highlight.
        browse.addActionListener(event -> modpacks.setSelected(false));
        automatic.addActionListener(event -> modpacks.setSelected(false));
        // A different instance on the Mods page can change the version filter, so while Modpacks
        // is showing the catalog is marked stale and searched again.
        instance.addActionListener(event -> { syncInstance.run(); if (modpacks.isSelected()) { panel.catalogLoaded = false; panel.searchPacks(); } });
        LibraryUi.style(tabs);
        LibraryUi.style(panel.catalogView);
    }

    /**
     * Holds all state shared by the Tools tabs, the news view and the catalog view. Every field is
     * read and written on the event thread, and workers hand their results back through done().
     */
    public static final class Panel extends JPanel {
        final AppContext app;
        final Runnable refresh;
        final JTabbedPane tabs = new JTabbedPane();
        /**
         * The central instance selection. Its action listener resets per-instance state, and most
         * tools read their target instance from it.
         */
        final JComboBox<Models.Instance> instances = new JComboBox<>();

        final JPanel newsView;
        final JPanel catalogView;
        final CatalogMedia.Picture newsArtwork = new CatalogMedia.Picture(500, 170);
        final ProjectPreview packPreview = new ProjectPreview();
        final JPanel instanceControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        /**
         * Status line at the bottom of the Tools page. Its text is also copied to the catalog's
         * attribution label.
         */
        final JTextArea status = area("Backups, local crash help and play time.", 1);

        final DefaultListModel<WorldBackups.Backup> backupModel = new DefaultListModel<>();
        final JList<WorldBackups.Backup> backupList = new JList<>(backupModel);
        final JLabel backupInfo = LibraryUi.label("Select a world snapshot.");

        /**
         * Read-only table model for the Statistics tab, rebuilt in full by refreshTime.
         */
        final DefaultTableModel timeModel = new DefaultTableModel(new Object[]{"Instance", "Minecraft", "Observed play time"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        final JCheckBox recording = LauncherControls.checkbox("Record play time", PlayTime.enabled());
        final DefaultListModel<FeatureData.News> newsModel = new DefaultListModel<>();
        final JList<FeatureData.News> newsList = new JList<>(newsModel);
        final JTextArea newsText = area("Official Minecraft articles load automatically.", 5);
        final JLabel newsState = LibraryUi.label("Official Minecraft news");
        final JComboBox<String> newsFilter = new JComboBox<>(new String[]{"All Minecraft news", "Java Edition"});
        /**
         * The full, unfiltered result of the last news load. newsModel holds only the entries that
         * pass newsFilter.
         */
        List<FeatureData.News> news = List.of();
        final JTextField query = new JTextField(18);
        final JCheckBox match = LauncherControls.checkbox("Match selected Minecraft version", true);
        final JCheckBox optional = LauncherControls.checkbox("Optional client mods", true);
        final JComboBox<String> sort = new JComboBox<>(new String[]{"Most downloaded", "Recently updated"});
        final DefaultListModel<FeatureData.Pack> packModel = new DefaultListModel<>();
        final JList<FeatureData.Pack> packList = new JList<>(packModel);
        final JComboBox<FeatureData.PackVersion> versions = new JComboBox<>();
        final JTextArea packInfo = area("Search Modrinth modpack releases. Every installation creates a separate instance.", 5);
        final JButton install = LauncherControls.button("Install modpack", true);
        final JButton next = LauncherControls.button("Next 25", false);
        final JButton previous = LauncherControls.button("Previous", false);
        final JLabel catalogPage = LibraryUi.label("Page 1");
        final JTextArea crash = area("Choose an instance, then analyse its newest local log or crash report.", 15);
        final JButton copyReport = LauncherControls.button("Copy report", false);
        final JButton saveReport = LauncherControls.button("Save report", false);
        /**
         * The crash report shown for the current selection. null means autoCrash may analyse
         * again.
         */
        CrashSupport.Report report;
        /**
         * busy is true while a work() task runs. changing is true while code fills or clears the
         * instance combo, so its listener does not treat those changes as user selections.
         */
        boolean busy;
        boolean changing;
        boolean loadingNews;
        boolean newsLoaded;
        /**
         * catalogLoaded marks that the catalog has been searched for the current settings.
         * Clearing it makes the next opening of Modpacks search again.
         */
        boolean catalogLoaded;
        /**
         * Index of the first catalog row on the current page; it moves in steps of 25.
         */
        int offset;
        /**
         * Each async request captures one of these counters when it starts, and its done() applies
         * the result only if the counter is unchanged. selectionGeneration moves on every instance
         * change; the others move on each new request of their kind.
         */
        long selectionGeneration;
        long catalogGeneration;
        long versionGeneration;
        long newsGeneration;
        /**
         * The latest worker of each kind is kept so a new request can cancel the running one.
         * newsRead is only replaced, never cancelled.
         */
        SwingWorker<?, ?> backupRead;
        SwingWorker<?, ?> packRead;
        SwingWorker<?, ?> versionRead;
        SwingWorker<?, ?> newsRead;
        /**
         * Every 5 seconds, refreshes the play-time table while the panel is showing and the
         * Statistics tab (index 2) is selected.
         */
        final Timer timeTimer;

        public Panel(AppContext app, Runnable refresh) {
            super(new BorderLayout(0, 12));
            this.app = app;
            this.refresh = refresh;
            setBackground(ModernTheme.BACKGROUND);
            setBorder(new EmptyBorder(18, 18, 14, 18));
            JLabel title = LibraryUi.label("Tools");
            title.setFont(new Font("Segoe UI", Font.BOLD, 25));
            JPanel header = new JPanel(new BorderLayout(0, 8));
            header.setOpaque(false);
            header.add(title, BorderLayout.NORTH);
            instances.setRenderer(LibraryUi.renderer());
            instances.setPreferredSize(new Dimension(270, 35));
            JButton refreshInstances = LauncherControls.button("Refresh", false);
            // Refresh is ignored while a task runs. loadTab(true) passes a flag that loadTab
            // itself does not read.
            refreshInstances.addActionListener(event -> { if (!busy) { refreshInstances(); loadTab(true); } });
            instanceControls.setOpaque(false);
            instanceControls.add(LibraryUi.label("Instance"));
            instanceControls.add(instances);
            instanceControls.add(refreshInstances);
            // Hidden at first; loadTab shows it only for the Backups and Crash help tabs.
            instanceControls.setVisible(false);
            header.add(instanceControls, BorderLayout.SOUTH);
            add(header, BorderLayout.NORTH);

            newsView = standalone("Minecraft news", overview());
            catalogView = catalog();
            JLabel attribution = LibraryUi.label("Modrinth · Every modpack uses a separate instance.");
            // Copies every status change into the catalog's attribution label, because the status
            // area sits on the Tools page and is not visible from the Mods page. changedUpdate is
            // empty since attribute changes do not alter the text.
            status.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override public void insertUpdate(javax.swing.event.DocumentEvent event) { attribution.setText(status.getText()); }
                @Override public void removeUpdate(javax.swing.event.DocumentEvent event) { insertUpdate(event); }
                @Override public void changedUpdate(javax.swing.event.DocumentEvent event) {}
            });
            catalogView.add(attribution, BorderLayout.SOUTH);
            // News loads lazily the first time the view is shown; false means no reload if
            // articles are already loaded.
            newsView.addComponentListener(new ComponentAdapter() { @Override public void componentShown(ComponentEvent event) { loadNews(false); } });
            // Tab order is fixed: loadTab and the timer refer to these tabs by index 0, 1 and 2.
            tabs.addTab("Backups", backups());
            tabs.addTab("Crash help", crashPage());
            tabs.addTab("Statistics", statistics());
            add(tabs, BorderLayout.CENTER);
            add(status, BorderLayout.SOUTH);
            // A user choice starts a new selection generation, so pending backup and crash results
            // for the old instance are dropped. It also clears the report and the backup list. The
            // catalog is reset to page one only when the version filter is on, since only then do
            // the results depend on the instance.
            instances.addActionListener(event -> {
                if (changing) return;
                selectionGeneration++;
                report = null;
                crash.setText("Choose Analyse latest log to read this instance's report.");
                copyReport.setEnabled(false);
                saveReport.setEnabled(false);
                backupModel.clear();
                if (match.isSelected()) { catalogLoaded = false; offset = 0; }
                loadTab(false);
            });
            tabs.addChangeListener(event -> loadTab(false));
            timeTimer = new Timer(5000, event -> { if (isShowing() && tabs.getSelectedIndex() == 2) refreshTime(); });
            // Coalescing merges queued ticks into one when the event thread falls behind.
            timeTimer.setCoalesce(true);
            // Each time the Tools page becomes visible, the instance list and the current tab are
            // reloaded.
            addComponentListener(new ComponentAdapter() { @Override public void componentShown(ComponentEvent event) { refreshInstances(); loadTab(false); } });
            refreshInstances();
            LibraryUi.style(this);
            LibraryUi.style(newsView);
            LibraryUi.style(catalogView);
        }

        /**
         * The timer runs only while the panel is displayable. removeNotify stops it so a detached
         * panel stops refreshing the table.
         */
        @Override public void addNotify() { super.addNotify(); timeTimer.start(); loadTab(false); }
        @Override public void removeNotify() { timeTimer.stop(); super.removeNotify(); }

        /**
         * Builds the read-only, word-wrapping, transparent text used for descriptions and
         * messages, 25 columns wide.
         */
        static JTextArea area(String text, int rows) {
            JTextArea component = new JTextArea(text, rows, 25);
            component.setEditable(false); component.setLineWrap(true); component.setWrapStyleWord(true);
            component.setOpaque(false); component.setForeground(ModernTheme.MUTED); return component;
        }

        /**
         * Standard tab layout: a description on top, optional controls under it, and the main
         * content in the centre.
         */
        JPanel page(String description, Component controls, Component center) {
            JPanel page = new JPanel(new BorderLayout(0, 10)); page.setBorder(new EmptyBorder(12, 8, 8, 8));
            page.setBackground(ModernTheme.BACKGROUND); JPanel top = new JPanel(new BorderLayout(0, 6)); top.setOpaque(false);
            top.add(area(description, 2), BorderLayout.NORTH); if (controls != null) top.add(controls, BorderLayout.SOUTH);
            page.add(top, BorderLayout.NORTH); if (center != null) page.add(center, BorderLayout.CENTER); return page;
        }

        /**
         * Passed as a progress callback to background operations, so the text update is posted to
         * the event thread.
         */
        void note(String message) { SwingUtilities.invokeLater(() -> status.setText(message)); }
        /**
         * The exception message is what failed() or work() shows in the status line.
         */
        Models.Instance selected() throws Exception { Object picked = instances.getSelectedItem(); if (picked instanceof Models.Instance selected) return selected; throw new Exception("Select an instance first."); }

        /** Reloads the instance list, keeping the current selection when it still exists. */
        void refreshInstances() {
            // While a task runs the combo is disabled, and it is not rebuilt until the task has
            // finished.
            if (busy) return;
            Models.Instance oldPicked = (Models.Instance) instances.getSelectedItem();
            // The id to keep is the current selection's, or else the configured
            // "instance.selected.id". For example, with nothing selected and the config holding id
            // "abc", the item with that id is selected after the rebuild.
            String wanted = oldPicked == null ? app.config.get("instance.selected.id", "") : oldPicked.id;
            // The changing flag suppresses the combo listener during the clear and refill; the
            // reset it would have done is handled after the finally block.
            changing = true;
            try {
                instances.removeAllItems();
                for (Models.Instance item : LibraryState.ordered(app.instances.list(), null)) instances.addItem(item);
                // If the wanted id is not found, the combo keeps the selection its default model
                // gives the first added item.
                for (int index = 0; index < instances.getItemCount(); index++) if (instances.getItemAt(index).id.equals(wanted)) instances.setSelectedIndex(index);
            } finally { changing = false; }
            Models.Instance newPicked = (Models.Instance) instances.getSelectedItem();
            // Per-instance state is reset when either selection is null, the id differs, or the
            // same instance now reports another Minecraft version. For example, id "abc" going
            // from 1.20.1 to 1.21 still resets the catalog, because the version filter depends on
            // it.
            if (oldPicked == null || newPicked == null || !oldPicked.id.equals(newPicked.id)
                    || !Objects.equals(oldPicked.minecraftVersion, newPicked.minecraftVersion)) {
                selectionGeneration++;
                report = null;
                backupModel.clear();
                catalogLoaded = false;
                offset = 0;
                copyReport.setEnabled(false);
                saveReport.setEnabled(false);
            }
            // The play-time table is rebuilt on every refresh, whether or not the selection
            // changed.
            refreshTime();
        }

        void loadTab(boolean forceNews) {
            // Statistics (index 2) lists every instance, so the instance selector is only shown
            // for the first two tabs.
            instanceControls.setVisible(tabs.getSelectedIndex() < 2); revalidate();
            switch (tabs.getSelectedIndex()) {
                case 0 -> loadBackups();
                case 1 -> autoCrash();
                case 2 -> refreshTime();
            }
        }

        <T> void work(String message, Callable<T> task, Consumer<T> success) {
            // Only one task at a time: a second request is refused with a message. busy stays set
            // and the combo and Install stay disabled from here until done() runs on the event
            // thread. A failure in the task or in success is shown in the status line. Afterwards
            // Install is enabled only when a release is chosen.
            if (busy) { status.setText("Wait for the current operation to finish."); return; }
            busy = true; instances.setEnabled(false); install.setEnabled(false); status.setText(message);
            new SwingWorker<T, Void>() {
                @Override protected T doInBackground() throws Exception { return task.call(); }
                @Override protected void done() { try { success.accept(get()); } catch (Exception error) { status.setText(LibraryUi.message(error)); } finally { busy = false; instances.setEnabled(true); install.setEnabled(versions.getSelectedItem() != null); } }
            }.execute();
        }

        void failed(Exception error) { status.setText(LibraryUi.message(error)); }
        /**
         * Page with a large title, used for the news view that lives outside the tab pane.
         */
        JPanel standalone(String titleText, JComponent body) { JPanel page = new JPanel(new BorderLayout(0, 12)); page.setBackground(ModernTheme.BACKGROUND); page.setBorder(new EmptyBorder(18, 18, 14, 18)); JLabel title = LibraryUi.label(titleText); title.setFont(new Font("Segoe UI", Font.BOLD, 25)); page.add(title, BorderLayout.NORTH); page.add(body); LibraryUi.style(page); return page; }

        JComponent overview() {
            newsFilter.setPreferredSize(new Dimension(200, 34));
            newsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Supplies the title, meta line, description and image for each news row.
            CatalogMedia.rows(newsList, new CatalogMedia.Item<>() {
                public String title(FeatureData.News item) { return item.title(); }
                public String meta(FeatureData.News item) { return item.date() + " · " + (item.java() ? "Java Edition" : "Minecraft"); }
                public String description(FeatureData.News item) { return item.text(); }
                public String icon(FeatureData.News item) { return item.image(); }
            }, 92);
            // Adjusting events are skipped so the article is rendered once per selection. A null
            // selection shows a placeholder text and image caption.
            newsList.addListSelectionListener(event -> { if (!event.getValueIsAdjusting()) { FeatureData.News item = newsList.getSelectedValue(); newsText.setText(item == null ? "No article selected." : item.title() + "\n" + item.date() + "\n\n" + item.text()); newsText.setCaretPosition(0); newsArtwork.show(item == null ? "" : item.image(), item == null ? "Choose an article" : item.title()); } });
            JButton refreshButton = LauncherControls.button("Refresh news", false);
            JButton open = LauncherControls.button("Read on Minecraft.net", true);
            refreshButton.addActionListener(event -> loadNews(true));
            // Only addresses accepted by FeatureData.officialArticle are opened in the browser.
            open.addActionListener(event -> { FeatureData.News item = newsList.getSelectedValue(); if (item != null && FeatureData.officialArticle(item.url())) browse(item.url()); });
            newsFilter.addActionListener(event -> filterNews());
            JSplitPane split = new CatalogSplit(new JScrollPane(newsList), articleBody(), 540, 0.45);
            // The divider starts at 48 percent, and resizing the window shares extra space in the
            // same ratio.
            split.setResizeWeight(0.48); split.setDividerLocation(0.48);
            JPanel page = page("Official Minecraft news. Select an article to read its summary inside Astra.", LibraryUi.row(newsFilter, refreshButton, open), split);
            page.add(newsState, BorderLayout.SOUTH); return page;
        }

        JPanel articleBody() {
            JPanel body = new JPanel(new BorderLayout(0, 10)); body.setOpaque(false);
            body.setMinimumSize(new Dimension(200, 100));
            body.add(newsArtwork, BorderLayout.NORTH); body.add(new JScrollPane(newsText));
            return body;
        }

        /**
         * The table cannot be edited; rows come only from refreshTime.
         */
        JPanel statistics() {
            JTable table = new JTable(timeModel); table.setRowHeight(31); table.setFillsViewportHeight(true);
            recording.addActionListener(event -> {
                // If saving the setting fails, the checkbox is set back to the stored value so it
                // does not show a state that was not saved.
                try { PlayTime.enabled(recording.isSelected()); refreshTime(); }
                catch (Exception error) { recording.setSelected(PlayTime.enabled()); failed(error); }
            });
            // The table shows play time recorded by PlayTime for each instance.
            return page("Play time is recorded per instance while Astra stays open. Old sessions are not estimated.", LibraryUi.row(recording), new JScrollPane(table));
        }

        void autoCrash() {
            Object picked = instances.getSelectedItem();
            // Runs at most once per selection: a stored report, a running task, or no selected
            // instance stops it.
            if (report != null || busy || !(picked instanceof Models.Instance instance)) return;
            long generation = selectionGeneration;
            // The generation is captured before the task starts, so a report read for an earlier
            // instance is never shown for the current one.
            work("Analysing local Minecraft log…", () -> CrashSupport.read(app, instance), result -> { if (generation == selectionGeneration) displayReport(result); });
        }

        void displayReport(CrashSupport.Report result) { report = result; crash.setText(result.text()); crash.setCaretPosition(0); copyReport.setEnabled(true); saveReport.setEnabled(true); status.setText("Local crash analysis ready. No log was uploaded."); }
        /**
         * The instance is selected first, so any reset from the combo listener happens before the
         * report is stored. Switching to tab 1 afterwards calls loadTab, and autoCrash returns
         * early because the report is already set.
         */
        void diagnostic(Models.Instance instance, CrashSupport.Report result) { instances.setSelectedItem(instance); displayReport(result); tabs.setSelectedIndex(1); }
        /**
         * Rows follow the order of app.instances.list(), not the ordered view used in the combo.
         */
        void refreshTime() { recording.setSelected(PlayTime.enabled()); timeModel.setRowCount(0); for (Models.Instance instance : app.instances.list()) timeModel.addRow(new Object[]{instance.name, instance.minecraftVersion, PlayTime.format(PlayTime.millis(instance))}); }
        /**
         * Filter index 0 keeps all items; otherwise only Java Edition items remain. The previous
         * article stays selected if it is still listed, or else the first one is. An empty result
         * shows a message instead.
         */
        void filterNews() { FeatureData.News selected = newsList.getSelectedValue(); newsModel.clear(); for (FeatureData.News item : news) if (newsFilter.getSelectedIndex() == 0 || item.java()) newsModel.addElement(item); if (selected != null) newsList.setSelectedValue(selected, true); if (newsList.getSelectedIndex() < 0 && !newsModel.isEmpty()) newsList.setSelectedIndex(0); if (newsModel.isEmpty()) newsText.setText("No articles match this filter."); }

        void loadNews(boolean force) {
            // A load in progress, or articles already loaded without force, stops here; force is
            // set by the Refresh news button.
            if (loadingNews || newsLoaded && !force) return;
            // The "news.automatic" setting defaults to on. When it is off, only an explicit
            // refresh loads articles.
            if (!force && !Boolean.parseBoolean(LibraryState.get("news.automatic", "true"))) {
                newsState.setText("Automatic news is off. Use Refresh news to load articles.");
                return;
            }
            loadingNews = true;
            long generation = ++newsGeneration;
            newsState.setText("Loading official Minecraft news…");
            newsRead = new SwingWorker<FeatureData.NewsResult, Void>() {
                @Override protected FeatureData.NewsResult doInBackground() throws Exception { return FeatureData.news(force); }
                @Override protected void done() {
                    // A result from an older request is ignored. The newer request owns
                    // loadingNews and clears it in its own done().
                    if (generation != newsGeneration) return;
                    loadingNews = false;
                    try {
                        FeatureData.NewsResult loaded = get(); news = loaded.entries(); newsLoaded = true; filterNews();
                        // The label shows whether the saved feed was used offline, plus the fetch
                        // time as day.month.year hour:minute in the system time zone.
                        newsState.setText((loaded.offline() ? "Offline · saved feed" : "Official feed") + " · fetched " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochMilli(loaded.fetched()).atZone(ZoneId.systemDefault())));
                    } catch (Exception error) { newsState.setText("News unavailable · " + LibraryUi.message(error)); }
                }
            }; newsRead.execute();
        }

        JPanel backups() {
            // Automatic backups default to on when the setting was never saved.
            JCheckBox automatic = LauncherControls.checkbox("Back up changed worlds before start / updates", Boolean.parseBoolean(LibraryState.get("backups.automatic", "true")));
            JComboBox<Integer> keep = new JComboBox<>(new Integer[]{3, 5, 10, 20});
            int savedKeep;
            // An unreadable saved retention falls back to 5. The combo shows the saved value only
            // if it is one of the four listed choices.
            try { savedKeep = Integer.parseInt(LibraryState.get("backups.keep", "5")); } catch (Exception ignored) { savedKeep = 5; }
            keep.setSelectedItem(savedKeep);
            JButton save = LauncherControls.button("Save settings", false); JButton backup = LauncherControls.button("Back up now", true); JButton restore = LauncherControls.button("Restore snapshot", false); JButton delete = LauncherControls.button("Delete snapshot", false); JButton clone = LauncherControls.button("Clone / test copy", false); JButton open = LauncherControls.button("Open backup folder", false);
            // Both settings are written only when Save is pressed, not when the controls change.
            save.addActionListener(event -> { try { LibraryState.set("backups.automatic", Boolean.toString(automatic.isSelected())); LibraryState.set("backups.keep", keep.getSelectedItem().toString()); status.setText("Backup settings saved. Retention applies only to automatic snapshots; manual snapshots stay until deleted."); } catch (Exception error) { failed(error); } });
            // The snapshot is created through InstanceOperations.edit with progress sent to note.
            // After success the list is reloaded so the new snapshot appears.
            backup.addActionListener(event -> { try { Models.Instance instance = selected(); work("Saving worlds…", () -> InstanceOperations.edit(app, () -> new WorldBackups(app.instances).create(instance, "Manual snapshot", false, this::note)), created -> { status.setText("World snapshot saved · " + LibraryFiles.size(created.size())); loadBackups(); }); } catch (Exception error) { failed(error); } });
            // busy is checked before the dialog so the user is not asked to confirm an operation
            // that work() would refuse. The instance and snapshot are read before the dialog, and
            // the restore happens only after a Yes.
            restore.addActionListener(event -> { if (busy) return; try { Models.Instance instance = selected(); WorldBackups.Backup chosen = backupList.getSelectedValue(); if (chosen == null) throw new Exception("Select a snapshot first."); if (AstraDialogs.showConfirmDialog(this, "Restore the worlds from this snapshot for " + instance.name + "?\nCurrent worlds are backed up before replacement.\nMinecraft must be closed.", "Restore worlds", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return; work("Restoring worlds…", () -> InstanceOperations.edit(app, () -> { new WorldBackups(app.instances).restore(instance, chosen, this::note); return instance; }), restored -> { status.setText("Worlds restored. The previous worlds remain in a snapshot."); loadBackups(); }); } catch (Exception error) { failed(error); } });
            // Only the selected snapshot file is deleted, and only after confirmation; the list is
            // reloaded afterwards.
            delete.addActionListener(event -> { if (busy) return; WorldBackups.Backup chosen = backupList.getSelectedValue(); if (chosen != null && AstraDialogs.showConfirmDialog(this, "Permanently delete this world snapshot?\n" + chosen, "Delete snapshot", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) work("Deleting snapshot…", () -> InstanceOperations.edit(app, () -> { Files.delete(chosen.file()); return chosen; }), deleted -> { status.setText("Snapshot deleted."); loadBackups(); }); });
            clone.addActionListener(event -> cloneSelected());
            // The folder is created first so Desktop.open always has an existing directory to
            // show.
            open.addActionListener(event -> { try { Files.createDirectories(WorldBackups.root()); Desktop.getDesktop().open(WorldBackups.root().toFile()); } catch (Exception error) { failed(error); } });
            backupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Shows the snapshot's Minecraft version and file name, with the full path as tooltip.
            backupList.addListSelectionListener(event -> { WorldBackups.Backup chosen = backupList.getSelectedValue(); backupInfo.setText(chosen == null ? "Select a world snapshot." : "Minecraft " + chosen.version() + " · " + chosen.file().getFileName()); backupInfo.setToolTipText(chosen == null ? null : chosen.file().toString()); });
            JPanel controls = new JPanel(new BorderLayout()); controls.setOpaque(false); controls.add(LibraryUi.row(automatic, LibraryUi.label("Keep automatic snapshots"), keep, save), BorderLayout.NORTH); controls.add(LibraryUi.row(backup, restore, clone, open, delete), BorderLayout.SOUTH);
            JPanel page = page("World snapshots contain this instance's saves folder. Restore requires the same Minecraft version. Backups and copies require Minecraft to be closed.", controls, new JScrollPane(backupList));
            page.add(backupInfo, BorderLayout.SOUTH); return page;
        }

        void loadBackups() {
            Object picked = instances.getSelectedItem();
            // Without a selected instance the list is emptied and no read starts.
            if (!(picked instanceof Models.Instance instance)) { backupModel.clear(); backupInfo.setText("Select an instance to see its snapshots."); return; }
            long generation = selectionGeneration;
            // A running read for an earlier selection is cancelled. Its done() then returns on the
            // generation check or ignores the CancellationException.
            if (backupRead != null) backupRead.cancel(true);
            backupRead = new SwingWorker<List<WorldBackups.Backup>, Void>() {
                @Override protected List<WorldBackups.Backup> doInBackground() throws Exception { return new WorldBackups(app.instances).list(instance); }
                // The newest snapshot is expected first in the list, and the first entry is
                // selected automatically when any exist.
                @Override protected void done() { if (generation != selectionGeneration) return; try { List<WorldBackups.Backup> result = get(); backupModel.clear(); result.forEach(backupModel::addElement); if (!result.isEmpty()) backupList.setSelectedIndex(0); else backupInfo.setText("No world snapshots for this instance yet."); } catch (java.util.concurrent.CancellationException ignored) { } catch (Exception error) { failed(error); } }
            }; backupRead.execute();
        }

        void cloneSelected() {
            // Returns before showing the dialog while another task runs.
            if (busy) return;
            try {
                Models.Instance source = selected();
                // The suggested name is the source name followed by " copy"; worlds and
                // screenshots are not copied unless ticked.
                JTextField name = new JTextField(source.name + " copy", 24);
                JCheckBox worlds = LauncherControls.checkbox("Copy local worlds", false);
                JCheckBox screenshots = LauncherControls.checkbox("Copy screenshots", false);
                JPanel message = new JPanel(new BorderLayout(0, 8));
                message.add(area("Create an independent instance for testing mods or updates. Mods, packs and settings are copied. Shared game files are installed on first launch.", 3), BorderLayout.NORTH);
                message.add(LibraryUi.row(LibraryUi.label("Name"), name), BorderLayout.CENTER);
                message.add(LibraryUi.row(worlds, screenshots), BorderLayout.SOUTH);
                LibraryUi.style(message);
                if (AstraDialogs.showConfirmDialog(this, message, "Clone instance", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
                // Dialog values are read on the event thread before the background task starts, so
                // the task does not touch Swing components.
                String newName = name.getText(); boolean copyWorlds = worlds.isSelected(); boolean copyPictures = screenshots.isSelected();
                // The success callback clears busy itself before refreshInstances, because
                // refreshInstances returns early while busy is set. The new instance can then be
                // selected in the rebuilt list.
                work("Creating independent test copy…", () -> InstanceOperations.edit(app, () -> new WorldBackups(app.instances).cloneInstance(app, source, newName, copyWorlds, copyPictures, this::note)), created -> { busy = false; refresh.run(); refreshInstances(); instances.setSelectedItem(created); status.setText("Created " + created.name + ". Choose it in Play to start your test copy."); });
            } catch (Exception error) { failed(error); }
        }

        JPanel catalog() {
            query.setToolTipText("Search Modrinth modpacks"); query.setPreferredSize(new Dimension(210, 34)); sort.setPreferredSize(new Dimension(165, 34));
            JButton search = LauncherControls.button("Search", true); JButton website = LauncherControls.button("Project page", false);
            // Every change to the search term, order or version filter starts again from the first
            // page.
            Runnable reload = () -> { offset = 0; searchPacks(); }; search.addActionListener(event -> reload.run()); query.addActionListener(event -> reload.run()); sort.addActionListener(event -> reload.run()); match.addActionListener(event -> reload.run());
            // Pages move 25 rows at a time, and Previous never goes below row 0. Both buttons stay
            // disabled until a search result sets them.
            next.addActionListener(event -> { offset += 25; searchPacks(); }); previous.addActionListener(event -> { offset = Math.max(0, offset - 25); searchPacks(); }); next.setEnabled(false); previous.setEnabled(false);
            CatalogMedia.rows(packList, new CatalogMedia.Item<>() {
                public String title(FeatureData.Pack item) { return item.title(); }
                // Downloads use grouping separators in the root locale, so 1234567 shows as
                // "1,234,567 downloads".
                public String meta(FeatureData.Pack item) { return item.author() + " · " + String.format(Locale.ROOT, "%,d", item.downloads()) + " downloads"; }
                public String description(FeatureData.Pack item) { return item.description(); }
                public String icon(FeatureData.Pack item) { return item.icon(); }
            }, 92);
            packList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Selecting a project loads its releases once the selection has settled.
            packList.addListSelectionListener(event -> { if (!event.getValueIsAdjusting()) loadVersions(); });
            // Install depends on both a chosen release and no running task.
            versions.setPreferredSize(new Dimension(200, 34)); versions.addActionListener(event -> install.setEnabled(!busy && versions.getSelectedItem() != null));
            // The project page address is built from the pack id.
            website.addActionListener(event -> { FeatureData.Pack item = packList.getSelectedValue(); if (item != null) browse("https://modrinth.com/modpack/" + item.id()); });
            install.setEnabled(false); install.addActionListener(event -> {
                // Returns without action unless both a release and a pack are chosen and no task
                // runs.
                FeatureData.PackVersion selected = (FeatureData.PackVersion) versions.getSelectedItem(); FeatureData.Pack pack = packList.getSelectedValue(); if (selected == null || pack == null || busy) return;
                if (AstraDialogs.showConfirmDialog(this, "Install " + pack.title() + " as a new instance?\n" + selected + "\n\nDownloaded files are verified against their published hashes.", "Install modpack", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                // The optional-mods choice is read before the task starts. Like clone, success
                // clears busy so refreshInstances can rebuild the list and select the new
                // instance.
                boolean client = optional.isSelected(); work("Installing modpack…", () -> InstanceOperations.edit(app, () -> FeatureData.install(app, selected, client, this::note)), created -> { busy = false; refresh.run(); refreshInstances(); instances.setSelectedItem(created); status.setText("Installed " + created.name + ". Select it in Play to install Minecraft and launch."); });
            });
            JPanel controls = new JPanel(new BorderLayout()); controls.setOpaque(false);
            JPanel filters = new JPanel(new BorderLayout(7, 0)); filters.setOpaque(false); filters.add(query); filters.add(search, BorderLayout.EAST); filters.add(sort, BorderLayout.WEST);
            controls.add(filters, BorderLayout.NORTH); controls.add(LibraryUi.row(match, optional), BorderLayout.CENTER); controls.add(LibraryUi.row(previous, catalogPage, next, website), BorderLayout.SOUTH);
            JPanel details = new JPanel(new BorderLayout(0, 8)); details.setOpaque(false);
            details.add(packPreview, BorderLayout.CENTER);
            JPanel installPanel = new JPanel(new BorderLayout(0, 4)); installPanel.setOpaque(false);
            JPanel releasePanel = new JPanel(new BorderLayout(6, 0)); releasePanel.setOpaque(false); releasePanel.add(LibraryUi.label("Release"), BorderLayout.WEST); releasePanel.add(versions);
            installPanel.add(releasePanel, BorderLayout.NORTH);
            installPanel.add(LibraryUi.row(install), BorderLayout.SOUTH);
            details.add(installPanel, BorderLayout.SOUTH);
            JSplitPane split = new CatalogSplit(new JScrollPane(packList), details, 540, 0.45); split.setResizeWeight(.45); split.setDividerLocation(.45); details.setMinimumSize(new Dimension(220, 190));
            JPanel page = page("Modpacks · Modrinth. Choose a project, view its images and install a stable release as a new instance.", controls, split);
            // The release summary sits between the release selector and the Install button.
            packInfo.setRows(2); installPanel.add(packInfo, BorderLayout.CENTER); return page;
        }

        /**
         * Returns the selected instance's Minecraft version only when the match filter is on;
         * otherwise it returns "" so the search is not filtered by version.
         */
        String matchingVersion() { Object picked = instances.getSelectedItem(); return match.isSelected() && picked instanceof Models.Instance selected ? selected.minecraftVersion : ""; }
        /**
         * All inputs are captured on the event thread, and catalogLoaded is set before the request
         * starts. Any earlier search is cancelled and the list, releases and paging are cleared
         * until the new result arrives.
         */
        void searchPacks() { catalogLoaded = true; long generation = ++catalogGeneration; String typed = query.getText().strip(); String selectedVersion = matchingVersion(); String order = sort.getSelectedIndex() == 1 ? "updated" : "downloads"; int firstRow = offset; if (packRead != null) packRead.cancel(true); packModel.clear(); versions.removeAllItems(); install.setEnabled(false); next.setEnabled(false); previous.setEnabled(false); packInfo.setText("Searching Modrinth…");
            packRead = new SwingWorker<List<FeatureData.Pack>, Void>() {
                @Override protected List<FeatureData.Pack> doInBackground() throws Exception { return FeatureData.packs(typed, selectedVersion, order, firstRow); }
                // Next is enabled only for a full page of 25 results. The label shows firstRow /
                // 25 + 1, so offset 50 shows "Page 3", followed by the version filter when there
                // is one. On failure catalogLoaded is cleared so the next opening retries, and
                // Previous stays usable.
                @Override protected void done() { if (generation != catalogGeneration) return; try { List<FeatureData.Pack> result = get(); result.forEach(packModel::addElement); previous.setEnabled(firstRow > 0); next.setEnabled(result.size() == 25); catalogPage.setText("Page " + (firstRow / 25 + 1) + (selectedVersion.isEmpty() ? "" : " · MC " + selectedVersion)); if (!result.isEmpty()) packList.setSelectedIndex(0); else packInfo.setText("No modpacks match. Try another search or turn off the Minecraft version filter."); } catch (java.util.concurrent.CancellationException ignored) { } catch (Exception error) { catalogLoaded = false; previous.setEnabled(firstRow > 0); packInfo.setText("Catalog unavailable · " + LibraryUi.message(error)); } }
            }; packRead.execute();
        }

        /**
         * Clearing packModel during a search also clears the selection, which lands in the null
         * branch and shows a placeholder preview. For a real project, the preview is filled at
         * once, and releases for the filtered version load in the background. A newer request
         * makes the older result stale.
         */
        void loadVersions() { long generation = ++versionGeneration; if (versionRead != null) versionRead.cancel(true); versions.removeAllItems(); install.setEnabled(false); FeatureData.Pack selectedPack = packList.getSelectedValue(); if (selectedPack == null) { packPreview.select("", "Choose a modpack", "Select a project to see its description and gallery.", "", 0, "", List.of()); return; } packPreview.select(selectedPack.id(), selectedPack.title(), selectedPack.description(), selectedPack.icon(), selectedPack.downloads(), selectedPack.author(), selectedPack.gallery()); String selectedVersion = matchingVersion(); packInfo.setText("Loading matching releases…");
            versionRead = new SwingWorker<List<FeatureData.PackVersion>, Void>() {
                @Override protected List<FeatureData.PackVersion> doInBackground() throws Exception { return FeatureData.packVersions(selectedPack, selectedVersion); }
                // Install is enabled only if releases were found and no task is running.
                @Override protected void done() { if (generation != versionGeneration) return; try { List<FeatureData.PackVersion> result = get(); result.forEach(versions::addItem); packInfo.setText(result.isEmpty() ? "No supported stable release for this Minecraft version. Try turning off the version filter." : result.size() + " supported stable releases. Choose one below."); install.setEnabled(!busy && !result.isEmpty()); } catch (java.util.concurrent.CancellationException ignored) { } catch (Exception error) { packInfo.setText("Release lookup unavailable · " + LibraryUi.message(error)); } }
            }; versionRead.execute();
        }

        JPanel crashPage() {
            JButton analyse = LauncherControls.button("Analyse latest log", true); copyReport.setEnabled(false); saveReport.setEnabled(false);
            // Unlike autoCrash, this runs even when a report already exists. It still drops the
            // result if the selection changed while reading.
            analyse.addActionListener(event -> { try { Models.Instance instance = selected(); long generation = selectionGeneration; work("Reading and sanitizing local log…", () -> CrashSupport.read(app, instance), result -> { if (generation != selectionGeneration) return; report = result; crash.setText(result.text()); crash.setCaretPosition(0); copyReport.setEnabled(true); saveReport.setEnabled(true); status.setText("Local analysis ready. Review the report before sharing it."); }); } catch (Exception error) { failed(error); } });
            // The report text goes to the system clipboard without an ownership callback.
            copyReport.addActionListener(event -> { if (report != null) try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report.text()), null); status.setText("Sanitized report copied. Review it before pasting into a public service."); } catch (Exception error) { failed(error); } });
            saveReport.addActionListener(event -> {
                if (report == null || busy) return;
                // SystemFileDialogs.choose returns null when the dialog is cancelled.
                Path selected = SystemFileDialogs.choose(this, "Save diagnostic report", null, "astra-diagnostic.txt", false, true, "txt");
                if (selected == null) return;
                // NOFOLLOW_LINKS makes a symbolic link at the target count as an existing entry,
                // so replacing it needs the same confirmation.
                boolean replacing = Files.exists(selected, java.nio.file.LinkOption.NOFOLLOW_LINKS);
                if (replacing && AstraDialogs.showConfirmDialog(this, "Replace this report?", "Save report", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                // The text is captured now, so a report that changes before the task runs does not
                // change what is saved.
                String content = report.text();
                work("Saving report…", () -> { writeReport(selected, content, replacing); return selected; }, saved -> status.setText("Saved report: " + saved));
            });
            return page("Automatic local crash help. Tokens, home paths and IPv4 addresses are masked. Analysis stays in this launcher. Copy or save a report when needed.", LibraryUi.row(analyse, copyReport, saveReport), new JScrollPane(crash));
        }

        static void writeReport(Path destination, String content, boolean replacing) throws Exception {
            // The draft is created in the destination's own directory, so the final move stays
            // within the same file store.
            Path draft = Files.createTempFile(destination.toAbsolutePath().getParent(), ".astra-report-", ".txt");
            try {
                Files.writeString(draft, content, StandardCharsets.UTF_8);
                // An existing file is replaced through LibraryFiles.move. For a new file,
                // Files.move throws if something appeared at the destination in the meantime.
                if (replacing) LibraryFiles.move(draft, destination);
                else Files.move(draft, destination);
            } finally { Files.deleteIfExists(draft); }
        }
        /**
         * Opens the address in the system browser; errors go to the status line.
         */
        void browse(String address) { try { Desktop.getDesktop().browse(URI.create(address)); } catch (Exception error) { failed(error); } }
    }
}
