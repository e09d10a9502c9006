/*
 * Rebuilds the mods, resource-pack and shader pages of a frame into a tabbed browser with a
 * Discover tab and an Installed tab. Existing components are looked up by field name through
 * LibraryUi and moved into new panels rather than created again. The Discover tab holds the search
 * row, a results list rendered as rows beside a project preview, pagination controls, the install
 * button and the progress bar. The Installed tab gets a filename search box in its tab header.
 * attachPage marks each page with client properties so that running it again changes nothing, and
 * it reads pagination state that must be installed first.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class ContentBrowserUi {
    private ContentBrowserUi() {}

    /**
     * Every container built here uses this panel: a BorderLayout with an 8-pixel vertical gap,
     * made transparent so the page background shows through.
     */
    static JPanel clearPanel() { JPanel p = new JPanel(new BorderLayout(0, 8)); p.setOpaque(false); return p; }
    public static void attach(JFrame frame) throws Exception {
        // Only the "modsPage" field is treated as a mods page, and the two other pages use the
        // content-page field names.
        for (String field : new String[]{"modsPage", "resourcePacksPage", "shadersPage"}) {
            attachPage((JPanel) LibraryUi.field(frame, field), field.equals("modsPage"));
        }
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void attachPage(JPanel page, boolean mods) throws Exception {
        // The preview is stored under this key at the end of the method, so a second call returns
        // here instead of moving components again.
        if (page.getClientProperty("astra.projectBrowser") != null) return;
        // Pagination is read further down and the method throws without it, so it is installed
        // first when the page lacks it.
        if (page.getClientProperty(mods ? "astra.modPagination" : "astra.contentPagination") == null) {
            if (mods) LauncherUiEnhancements.installMods(page); else LauncherUiEnhancements.installContent(page);
        }
        // Mods pages and content pages use different field names for the same roles, which is why
        // each lookup picks its name from the mods flag.
        JList<Models.ModSearchHit> results = (JList<Models.ModSearchHit>) LibraryUi.field(page, "results");
        JList<?> installed = (JList<?>) LibraryUi.field(page, "installed");
        JComboBox instanceBox = (JComboBox) LibraryUi.field(page, "instanceBox");
        JTextField search = (JTextField) LibraryUi.field(page, "search");
        JButton searchButton = (JButton) LibraryUi.field(page, "searchButton");
        JButton addFile = (JButton) LibraryUi.field(page, mods ? "importButton" : "importFile");
        JButton remove = (JButton) LibraryUi.field(page, mods ? "removeButton" : "remove");
        JButton loadMore = (JButton) LibraryUi.field(page, mods ? "loadMoreButton" : "loadMore");
        JButton install = (JButton) LibraryUi.field(page, mods ? "installButton" : "install");
        JProgressBar progress = (JProgressBar) LibraryUi.field(page, mods ? "installProgress" : "progress");

        // The search row puts the text field in the centre and the button to the east, and mods
        // pages also get the category box to the west.
        JPanel box = clearPanel();
        box.add(search);
        box.add(searchButton, BorderLayout.EAST);
        search.setToolTipText("Search projects on Modrinth");
        if (mods) {
            JComboBox<?> category = (JComboBox<?>) LibraryUi.field(page, "categoryBox");
            category.setPreferredSize(new Dimension(135, 34));
            box.add(category, BorderLayout.WEST);
        }
        JPanel discoverTab = clearPanel(); JPanel header = clearPanel(); header.add(LibraryUi.label("Discover · Modrinth"), BorderLayout.NORTH); header.add(box); discoverTab.add(header, BorderLayout.NORTH);
        // The meta line groups downloads with Locale.ROOT, so 1234567 downloads reads "author ·
        // 1,234,567 downloads" whatever the default locale.
        CatalogMedia.rows(results, new CatalogMedia.Item<>() {
            public String title(Models.ModSearchHit hit) { return hit.title(); } public String meta(Models.ModSearchHit hit) { return hit.author() + " · " + String.format(Locale.ROOT, "%,d", hit.downloads()) + " downloads"; } public String description(Models.ModSearchHit hit) { return FeatureData.plain(hit.description()); } public String icon(Models.ModSearchHit hit) { return hit.iconUrl(); }
        }, 92);
        ProjectPreview preview = new ProjectPreview();
        // Single-element arrays let the listener lambdas change state held by this method.
        String[] lastProjectId = {""};
        boolean[] selectionPending = {false};
        // Coalesces selection events so the preview is updated once per change
        results.addListSelectionListener(event -> {
            // Events fired while the selection is still adjusting, or while a refresh is already
            // queued, are ignored, so a burst of changes queues only one invokeLater.
            if (event.getValueIsAdjusting() || selectionPending[0]) return;
            selectionPending[0] = true;
            SwingUtilities.invokeLater(() -> {
                // The flag is cleared before the selection is read, so a change that arrives after
                // this point queues a fresh refresh.
                selectionPending[0] = false;
                Models.ModSearchHit hit = results.getSelectedValue();
                String projectId = hit == null ? "" : hit.projectId();
                // An empty selection maps to the id "", so the placeholder is shown once, and a
                // result whose project id matches the one already shown leaves the preview as it
                // is.
                if (projectId.equals(lastProjectId[0])) return;
                lastProjectId[0] = projectId;
                if (hit != null) {
                    preview.select(hit.projectId(), hit.title(), FeatureData.plain(hit.description()), hit.iconUrl(), hit.downloads(), hit.author(), List.of());
                } else {
                    preview.select("", "Choose a project", "Select a search result to read its description and see its gallery.", "", 0L, "", List.of());
                }
            });
        });
        JScrollPane resultsScroll = (JScrollPane) LibraryUi.field(page, mods ? "resultsScroll" : "resultScroll");
        resultsScroll.setViewportView(results);
        resultsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        JSplitPane projectSplit = new CatalogSplit(resultsScroll, preview, 540, 0.48);
        // A resize weight of 0.48 gives the results side 48% of any extra width when the split
        // grows.
        projectSplit.setResizeWeight(0.48);
        projectSplit.setDividerLocation(0.48);
        projectSplit.getLeftComponent().setMinimumSize(new Dimension(180, 100));
        discoverTab.add(projectSplit);
        JPanel actionBar = clearPanel();
        Object pagination = page.getClientProperty(mods ? "astra.modPagination" : "astra.contentPagination");
        // This fails at once when the install step above did not register pagination under the
        // expected key.
        if (pagination == null) throw new IllegalStateException("Discover pagination was not installed");
        JPanel paginationControls = (JPanel) LibraryUi.field(pagination, "controls");
        actionBar.add(paginationControls, BorderLayout.NORTH);
        // The controls are also stored under one key that is the same for every page kind.
        page.putClientProperty("astra.pagination", paginationControls);
        actionBar.add(install);
        actionBar.add(progress, BorderLayout.SOUTH);
        discoverTab.add(actionBar, BorderLayout.SOUTH);
        LibraryUi.call(pagination, "updatePageSize");
        // The mod toggle is added to the Installed actions only when that client property holds a
        // Component.
        JPanel installedTab = clearPanel(); installedTab.add(new JScrollPane(installed)); JPanel installedActions = LibraryUi.row(addFile, remove); if (page.getClientProperty("astra.modToggle") instanceof Component toggle) installedActions.add(toggle); installedTab.add(installedActions, BorderLayout.SOUTH);
        JTabbedPane browser = new JTabbedPane(); browser.addTab("Discover", discoverTab); browser.addTab("Installed", installedTab);
        // This has to run after both tabs exist, because it replaces the header of tab index 1.
        installedSearch(page, browser, mods);
        Object cards = page.getClientProperty("astra.modCards");
        // A mods page that uses card layout has its previous browse card swapped for the new
        // browser, which is then shown. Other pages have their centre component replaced directly.
        if (mods && cards instanceof JPanel cp) { cp.remove((Component) page.getClientProperty("astra.modBrowse")); cp.add(browser, "browse"); page.putClientProperty("astra.modBrowse", browser); ((CardLayout) cp.getLayout()).show(cp, "browse"); }
        else { Component existing = ((BorderLayout) page.getLayout()).getLayoutComponent(BorderLayout.CENTER); if (existing != null) page.remove(existing); page.add(browser, BorderLayout.CENTER); }
        // Component listeners are matched by class-name prefix, which removes those nested in
        // DesktopLauncherTheme from this page.
        for (ComponentListener listener : page.getComponentListeners()) if (listener.getClass().getName().startsWith("ralnerex.DesktopLauncherTheme$")) page.removeComponentListener(listener);
        JPanel heading = clearPanel();
        // Content pages take their heading from the string form of their "title" field.
        JLabel title = LibraryUi.label(mods ? "Mods" : Objects.toString(LibraryUi.field(page, "title")));
        title.setFont(new Font("Segoe UI", Font.BOLD, 24));
        instanceBox.setRenderer(LibraryUi.renderer());
        instanceBox.setPreferredSize(new Dimension(300, 34));
        heading.add(title, BorderLayout.WEST); heading.add(instanceBox, BorderLayout.EAST);
        // Any earlier header is removed first, because BorderLayout keeps only one component per
        // region.
        Component oldNorth = ((BorderLayout) page.getLayout()).getLayoutComponent(BorderLayout.NORTH); if (oldNorth != null) page.remove(oldNorth);
        page.add(heading, BorderLayout.NORTH);
        // Storing the preview here is what makes the guard at the top skip later calls.
        page.putClientProperty("astra.projectBrowser", preview); page.putClientProperty("astra.projectSplit", projectSplit); LibraryUi.style(browser); LibraryUi.style(heading); page.revalidate();
    }

    /** Puts the installed-files filename search box into the Installed tab header. */
    static void installedSearch(JPanel page, JTabbedPane browser, boolean mods) {
        // This needs a JTextField already stored under "astra.installedSearch", and it throws when
        // the property is missing or of another type.
        if (!(page.getClientProperty("astra.installedSearch") instanceof JTextField field)) {
            throw new IllegalStateException("Installed search was not initialized");
        }
        JLabel tabTitle = LibraryUi.label("Installed");
        JLabel tabLabel = LibraryUi.label("Search");
        JPanel tabPanel = new JPanel(new BorderLayout(10, 0)) {
            @Override public Dimension getPreferredSize() {
                // The field area is the browser width minus 260, clamped to 110–240. A width of
                // 400 gives 140, 800 gives 240 and 300 gives 110. The width is worked out again at
                // each layout, so the header follows the browser's size.
                int width = Math.max(110, Math.min(240, browser.getWidth() - 260));
                return new Dimension(tabTitle.getPreferredSize().width + tabLabel.getPreferredSize().width + 26 + width, 34);
            }
        };
        tabPanel.setOpaque(false);
        JPanel box = new JPanel(new BorderLayout(6, 0));
        box.setOpaque(false);
        box.add(tabLabel, BorderLayout.WEST);
        box.add(field, BorderLayout.CENTER);
        tabPanel.add(tabTitle, BorderLayout.WEST);
        tabPanel.add(box, BorderLayout.CENTER);
        field.setPreferredSize(new Dimension(200, 32));
        field.setMinimumSize(new Dimension(90, 30));
        field.setToolTipText(mods ? "Search installed mods by filename. No download or online search." : "Search installed files by filename.");
        field.getAccessibleContext().setAccessibleName(mods ? "Search installed mods" : "Search installed files");
        // A left press on any part of the header, focus in the field or Enter all select the
        // Installed tab, so the filtered list is shown while the user types.
        MouseAdapter revealInstalled = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event)) browser.setSelectedIndex(1);
            }
        };
        tabPanel.addMouseListener(revealInstalled);
        tabTitle.addMouseListener(revealInstalled);
        tabLabel.addMouseListener(revealInstalled);
        field.addMouseListener(revealInstalled);
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) { browser.setSelectedIndex(1); }
        });
        field.addActionListener(event -> browser.setSelectedIndex(1));
        browser.setTabComponentAt(1, tabPanel);
        page.putClientProperty("astra.installedBrowser", browser);
    }
}
