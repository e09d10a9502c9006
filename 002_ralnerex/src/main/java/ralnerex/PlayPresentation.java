/*
 * Rebuilds the play page of the launcher frame from components it already holds. attach takes each
 * needed control from the page by field name and clears the page. It then lays the same controls
 * out again: a top account row, a central card with instance details, artwork and action buttons,
 * and a bottom area with manage buttons, status and progress. A client property on the page marks
 * it as done, so later calls return at once. The listeners added here keep the account button
 * label short and reload the artwork banner whenever the selection or icon changes.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/// Rearranges the existing play-page controls into a compact layout. It only moves, sizes and
/// labels components that the play page already owns.
public final class PlayPresentation {
    private PlayPresentation() {}
    /**
     * A transparent BorderLayout container with a 10-pixel vertical gap, used for each section so
     * the page background shows through.
     */
    static JPanel panel() { var p = new JPanel(new BorderLayout(0, 10)); p.setOpaque(false); return p; }
    /**
     * Gets a named button of the page through LibraryUi.field and casts it; a field of another
     * type fails with ClassCastException.
     */
    static JButton button(JPanel owner, String name) throws Exception { return (JButton) LibraryUi.field(owner, name); }

    public static void attach(JFrame frame) throws Exception {
        var page = (JPanel) LibraryUi.field(frame, "playPage");
        // Returns at once for a page that is already rearranged, so attach can be called again
        // without rebuilding twice.
        if (page.getClientProperty("astra.playPresentation") != null) return;
        JLabel title = (JLabel) LibraryUi.field(page, "instanceName"), subtitle = (JLabel) LibraryUi.field(page, "instanceSub"),
                art = (JLabel) LibraryUi.field(page, "instanceArtwork"), avatar = (JLabel) LibraryUi.field(page, "accountAvatar"), status = (JLabel) LibraryUi.field(page, "status");
        // The account selector is read from the object stored under the page's astra.launchFlow
        // property, not from the page itself.
        var instances = (JComboBox<?>) LibraryUi.field(page, "instanceBox"); var accounts = (JComboBox<?>) LibraryUi.field(page.getClientProperty("astra.launchFlow"), "accounts");
        var search = (JTextField) LibraryUi.field(page, "instanceSearch");
        var play = button(page, "play"); var repair = button(page, "repair"); var create = button(page, "createInstance"); var account = button(page, "accountButton");
        var progress = (JProgressBar) LibraryUi.field(page, "progress");
        // The three manage buttons are found by their text, and a null result is skipped later.
        // These buttons and all the other controls are collected before removeAll empties the
        // page.
        var skins = CompactInstances.find(page, "Manage skins"); var settings = CompactInstances.find(page, "Edit settings"); var mods = CompactInstances.find(page, "Open mods");
        // removeAll drops every child, and from here on only the components collected above are
        // put back.
        page.removeAll(); page.setLayout(new BorderLayout(0, 12)); page.setOpaque(true); page.setBackground(ModernTheme.BACKGROUND); page.setBorder(BorderFactory.createEmptyBorder(16, 20, 14, 20));

        var top = panel(); var heading = LibraryUi.label("Play"); heading.setFont(new Font("Segoe UI", Font.BOLD, 25)); top.add(heading, BorderLayout.WEST);
        accounts.setPreferredSize(new Dimension(200, 34)); avatar.setPreferredSize(new Dimension(28, 28)); account.setPreferredSize(new Dimension(112, 34));
        // Only the exact text Connect account is shortened to Connect. It runs now and on every
        // later text change; setting Connect fires the listener once more, but that text no longer
        // matches, so it does not loop.
        Runnable accountText = () -> { if (account.getText().equals("Connect account")) account.setText("Connect"); };
        account.addPropertyChangeListener("text", e -> accountText.run()); accountText.run();
        top.add(LibraryUi.row(avatar, accounts, account), BorderLayout.EAST); page.add(top, BorderLayout.NORTH);

        var hero = panel(); hero.setOpaque(true); hero.setBackground(ModernTheme.SURFACE);
        hero.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ModernTheme.LINE), BorderFactory.createEmptyBorder(16, 16, 16, 16)));
        // A single column in which each child gets the next gridy, the full width and 9 pixels of
        // space below.
        var selector = new JPanel(new GridBagLayout()); selector.setOpaque(false); var constraints = new GridBagConstraints(); constraints.gridx = 0; constraints.weightx = 1; constraints.fill = GridBagConstraints.HORIZONTAL; constraints.anchor = GridBagConstraints.NORTHWEST; constraints.insets = new Insets(0, 0, 9, 0);
        int y = 0; title.setFont(new Font("Segoe UI", Font.BOLD, 22)); instances.setPreferredSize(new Dimension(200, 36));
        search.setPreferredSize(new Dimension(200, 34)); var searchRow = new JPanel(new BorderLayout(6, 0)); searchRow.setOpaque(false); searchRow.add(search);
        var detailsButton = InstanceArtwork.options(page); detailsButton.putClientProperty("astra.compact", true); searchRow.add(detailsButton, BorderLayout.EAST);
        // Rows 0 to 4 hold the caption, instance name, subtitle, instance box and search row.
        for (var c : new java.awt.Component[] { LibraryUi.label("MINECRAFT INSTANCE"), title, subtitle, instances, searchRow }) { constraints.gridy = y++; selector.add(c, constraints); }
        var facts = new JPanel(new GridLayout(2, 3, 0, 6)); facts.setOpaque(false); facts.setPreferredSize(new Dimension(200, 80));
        // Five cells from the page fill a 2 by 3 grid, so its last slot stays empty.
        for (String field : new String[] { "versionCell", "loaderCell", "ramCell", "javaCell", "statusCell" }) facts.add((java.awt.Component) LibraryUi.field(page, field));
        // The facts take the next row with 5 pixels of space above. The glue in the last row gets
        // all spare height through weighty 1 and pushes the content to the top.
        constraints.gridy = y++; constraints.insets = new Insets(5, 0, 0, 0); selector.add(facts, constraints); constraints.gridy = y; constraints.weighty = 1; constraints.fill = GridBagConstraints.BOTH; selector.add(Box.createVerticalGlue(), constraints);
        // The artwork takes a larger share of the width once the page is wide enough.
        var content = panel(); content.setLayout(new BorderLayout(16, 0) { @Override public void layoutContainer(Container container) {
            // The artwork width is recomputed from the container width on each layout pass, before
            // BorderLayout places it. Below 720 pixels it is two fifths of the width but at least
            // 150, so 600 gives 240 and 300 gives 150. From 720 up it is eleven twentieths but at
            // most 700, so 1000 gives 550 and 1400 gives 700.
            int width = container.getWidth(); art.setPreferredSize(new Dimension(width < 720 ? Math.max(150, width * 2 / 5) : Math.min(700, width * 11 / 20), 150)); super.layoutContainer(container); } }); art.setMinimumSize(new Dimension(100, 100));
        content.add(selector); content.add(art, BorderLayout.EAST); hero.add(content);
        var actionPanel = panel(); var actions = new JPanel(new GridLayout(1, 3, 8, 0)); actions.setOpaque(false);
        // Play, repair and create share one row of equal cells with 8-pixel gaps, each preferring
        // 130 by 38 pixels.
        for (var b : new javax.swing.JButton[] { play, repair, create }) { b.setPreferredSize(new Dimension(130, 38)); b.setMinimumSize(new Dimension(100, 34)); actions.add(b); }
        actionPanel.add(actions); hero.add(actionPanel, BorderLayout.SOUTH); page.add(hero);

        var bottom = panel(); var manageRow = LibraryUi.row(); for (var b : new javax.swing.JButton[] { skins, settings, mods }) if (b != null) manageRow.add(b);
        // The manage row goes on top, the status label fills the centre and the progress bar sits
        // at the very bottom.
        bottom.add(manageRow, BorderLayout.NORTH); bottom.add(status); bottom.add(progress, BorderLayout.SOUTH); page.add(bottom, BorderLayout.SOUTH);
        // The flag keeps the icon listener below from re-entering while the banner is being set.
        Runnable artworkLoader = () -> { Object item = instances.getSelectedItem(); if (!(item instanceof Models.Instance instance) || Boolean.TRUE.equals(art.getClientProperty("astra.settingArt"))) return;
            // finally clears the flag even if banner throws, so later changes still reload the
            // artwork.
            art.putClientProperty("astra.settingArt", true); try { art.setIcon(InstanceArtwork.banner(frame, instance, art)); } finally { art.putClientProperty("astra.settingArt", false); } };
        art.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); art.setToolTipText("Open original image");
        art.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent e) {
            // Only a left click with an instance selected opens the full image, and nothing
            // happens when InstanceArtwork.image returns null.
            if (SwingUtilities.isLeftMouseButton(e) && instances.getSelectedItem() instanceof Models.Instance instance) { var full = InstanceArtwork.image(frame, instance, art); if (full != null) ArtworkViewer.showLocal(page, full, "Minecraft " + instance.minecraftVersion); } } });
        // The artwork reloads whenever something else replaces the icon and on each change in the
        // instance box.
        art.addPropertyChangeListener("icon", e -> artworkLoader.run()); instances.addActionListener(e -> artworkLoader.run());
        // Component listeners of nested or anonymous DesktopLauncherTheme classes, recognized by
        // the class-name prefix ending in $, are removed from the page.
        for (var listener : page.getComponentListeners()) if (listener.getClass().getName().startsWith("ralnerex.DesktopLauncherTheme$")) page.removeComponentListener(listener);
        // The done flag is set only after the rebuild; then the page is styled, the first banner
        // is loaded and the layout is refreshed.
        page.putClientProperty("astra.playPresentation", true); LibraryUi.style(page); artworkLoader.run(); page.revalidate(); page.repaint();
    }
}
