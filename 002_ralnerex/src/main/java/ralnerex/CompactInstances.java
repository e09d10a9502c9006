/*
 * Rebuilds the right-hand detail column of an existing instance panel into a compact layout,
 * fetching the panel's components by field name through LibraryUi.field. attach does the one-time
 * restructuring: it moves the banner, details and action buttons into new containers, puts the
 * secondary buttons behind a "More…" popup and marks the column with a client property. refresh
 * then fills the details area for the list's current selection. refresh returns without doing
 * anything until attach has set that marker, so attach must run first.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.nio.file.Files;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;

public final class CompactInstances {
    private CompactInstances() {}

    /**
     * The client property on the right column is the guard, so a second call returns before it
     * changes anything, although the field lookups above still run.
     */
    public static void attach(JPanel instancePanel) throws Exception {
        JLabel image = (JLabel) LibraryUi.field(instancePanel, "detailImage");
        JPanel right = (JPanel) image.getParent();
        JPanel details = (JPanel) LibraryUi.field(instancePanel, "details");
        if (right.getClientProperty("astra.compactDetails") != null) return;

        // find returns null when no button has exactly this text; play, install and openFolder are
        // used below without a check, so their labels must match, while copyMods and
        // deleteInstance may be missing.
        JButton play = find(instancePanel, "Play");
        JButton install = find(instancePanel, "Install / verify");
        JButton openFolder = find(instancePanel, "Open folder");
        JButton copyMods = find(instancePanel, "Copy mods");
        JButton deleteInstance = find(instancePanel, "Delete instance");
        // Relabelled after the lookup; because find matches exact text, a later search for
        // "Install / verify" will not find this button.
        install.setText("Install / fix");
        install.setToolTipText("Download missing game files or verify the existing installation.");
        InstanceArtwork.list((JList<Models.Instance>) LibraryUi.field(instancePanel, "list"), LibraryUi.field(instancePanel, "this$0"));

        Object groups = instancePanel.getClientProperty("astra.libraryGroups");
        // The options are added only when the panel carries a JPanel under this client property.
        if (groups instanceof JPanel) ((JPanel) groups).add(InstanceArtwork.options(instancePanel));

        JProgressBar bar = (JProgressBar) LibraryUi.field(instancePanel, "installProgress");
        JLabel info = (JLabel) LibraryUi.field(instancePanel, "info");

        // bar and info are fetched before this so they can be placed in the new status row;
        // removeAll empties the column so its parts go back in a fixed order.
        right.removeAll();
        right.setPreferredSize(new Dimension(336, 300));
        right.setMinimumSize(new Dimension(260, 260));
        right.setLayout(new BorderLayout(0, 10) {
            // Shrink the banner image when the panel gets short
            @Override public void layoutContainer(java.awt.Container target) {
                // The image gets the height left above 254 pixels, clamped to 56..170: a height of
                // 400 gives 146, 300 gives 46 and becomes 56, and 500 gives 246 and becomes 170.
                int imageHeight = Math.max(56, Math.min(170, target.getHeight() - 254));
                // Set before super.layoutContainer so the NORTH slot uses the new height in this
                // same pass.
                image.setPreferredSize(new Dimension(308, imageHeight));
                super.layoutContainer(target);
            }
        });
        // Starting size used until the first layout pass recomputes it.
        image.setPreferredSize(new Dimension(308, 154));
        right.add(image, BorderLayout.NORTH);
        right.add(details, BorderLayout.CENTER);
        java.awt.Container center = right.getParent();
        java.awt.LayoutManager centerLayout = center != null ? center.getLayout() : null;
        // The parent layout is replaced only when it is a BorderLayout; otherwise the column keeps
        // its fixed preferred width of 336.
        if (centerLayout instanceof BorderLayout layout) {
            java.awt.Component scroll = layout.getLayoutComponent(BorderLayout.CENTER);
            BorderLayout adaptiveLayout = new BorderLayout(layout.getHgap(), layout.getVgap()) {
                // Keep the detail column at about two fifths of the width, between 290 and 336 pixels
                @Override public void layoutContainer(java.awt.Container target) {
                    // For example, a width of 800 gives 320, 600 gives 240 and is raised to 290,
                    // and 1000 gives 400 and is cut to 336.
                    int width = Math.min(336, Math.max(290, target.getWidth() * 2 / 5));
                    right.setPreferredSize(new Dimension(width, 300));
                    super.layoutContainer(target);
                }
            };
            center.setLayout(adaptiveLayout);
            // A new BorderLayout has no constraints yet, and the components are already children,
            // so they are registered with the layout directly instead of being added again.
            if (scroll != null) adaptiveLayout.addLayoutComponent(scroll, BorderLayout.CENTER);
            adaptiveLayout.addLayoutComponent(right, BorderLayout.EAST);
        }
        for (JButton button : new JButton[] { play, install, openFolder }) {
            // Clearing the preferred size lets the layout size each button from its content,
            // bounded to a width of at least 70 and a height of 34 to 36.
            button.setPreferredSize(null);
            button.setMinimumSize(new Dimension(70, 34));
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        }
        JButton more = LauncherControls.button("More…", false);
        JPopupMenu menu = new JPopupMenu();
        // Each secondary button that exists becomes a menu item that hides the popup and then
        // calls doClick on the original, so that button's own listeners still do the work.
        for (JButton source : new JButton[] { copyMods, deleteInstance }) {
            if (source == null) continue;
            JMenuItem item = new JMenuItem(source.getText());
            item.addActionListener(ignored -> { menu.setVisible(false); source.doClick(); });
            menu.add(item);
        }
        // Opens the popup directly below the button.
        more.addActionListener(ignored -> menu.show(more, 0, more.getHeight()));

        // Play fills the top row with More at its right, Install and Open folder share the next
        // row in equal halves, and the progress bar and info label sit at the bottom.
        JPanel primaryRow = new JPanel(new BorderLayout(8, 0));
        primaryRow.setOpaque(false);
        primaryRow.add(play, BorderLayout.CENTER);
        primaryRow.add(more, BorderLayout.EAST);
        JPanel commandGroup = new JPanel(new GridLayout(1, 2, 8, 0));
        commandGroup.setOpaque(false);
        commandGroup.add(install);
        commandGroup.add(openFolder);
        JPanel actionDock = new JPanel(new BorderLayout(0, 7));
        actionDock.setOpaque(false);
        actionDock.add(primaryRow, BorderLayout.NORTH);
        actionDock.add(commandGroup, BorderLayout.CENTER);
        JPanel statusRow = new JPanel(new BorderLayout(0, 4));
        statusRow.setOpaque(false);
        statusRow.add(bar, BorderLayout.NORTH);
        statusRow.add(info, BorderLayout.SOUTH);
        actionDock.add(statusRow, BorderLayout.SOUTH);
        right.add(actionDock, BorderLayout.SOUTH);

        // Hide the info label while it only shows the version count
        Runnable updateInfo = () -> info.setVisible(!info.getText().matches("\\d+ Minecraft versions available\\."));
        // Keeps visibility in step with later text changes; the direct call handles the text
        // already shown.
        info.addPropertyChangeListener("text", event -> updateInfo.run());
        updateInfo.run();

        // Set only after the column is built; it lets refresh act and stops attach from running
        // again.
        right.putClientProperty("astra.compactDetails", true);
        LibraryUi.style(right);
        refresh(instancePanel);
    }

    /**
     * Pre-order depth-first search that returns the first button whose text is exactly equal. It
     * returns null when none matches; a JButton is itself a Container, so non-matching buttons are
     * searched too.
     */
    static JButton find(java.awt.Container container, String text) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JButton button && text.equals(button.getText())) return button;
            if (component instanceof java.awt.Container child) {
                JButton found = find(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void refresh(Object instancePanel) {
        try {
            JPanel details = (JPanel) LibraryUi.field(instancePanel, "details");
            JLabel image = (JLabel) LibraryUi.field(instancePanel, "detailImage");
            // Returns when the image does not sit in a column that attach has marked.
            if (!(image.getParent() instanceof JPanel parent) || parent.getClientProperty("astra.compactDetails") == null) return;
            @SuppressWarnings("unchecked") JList<Object> list = (JList<Object>) LibraryUi.field(instancePanel, "list");
            details.removeAll();
            details.setLayout(new BorderLayout(0, 8));
            details.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
            Object rawSelected = list.getSelectedValue();
            // A null or non-instance selection shows a placeholder and leaves the banner icon
            // unchanged.
            if (!(rawSelected instanceof Models.Instance selected)) {
                details.add(LibraryUi.label("Select an instance"), BorderLayout.NORTH);
                details.revalidate();
                details.repaint();
                return;
            }

            JLabel name = LibraryUi.label(selected.name);
            name.setFont(new Font("Segoe UI", Font.BOLD, 18));
            name.setToolTipText(selected.name);
            JPanel header = new JPanel(new GridLayout(2, 1, 0, 4));
            header.setOpaque(false);
            header.add(name);
            header.add(LibraryUi.label("Minecraft " + selected.minecraftVersion + " · " + selected.loader));
            details.add(header, BorderLayout.NORTH);

            Object owner = LibraryUi.field(instancePanel, "this$0");
            AppContext app = (AppContext) LibraryUi.field(owner, "app");
            int modCount = 0;
            // Files.list is not recursive, so only entries directly in the mods directory whose
            // path ends in ".jar" are counted. If the listing fails, for example because the
            // directory is missing, the count stays 0.
            try (var stream = Files.list(app.instances.modsDir(selected))) {
                modCount = (int) stream.filter(path -> path.toString().endsWith(".jar")).count();
            } catch (Exception ignored) {}
            JPanel stats = new JPanel(new GridLayout(2, 2, 7, 6));
            stats.setOpaque(false);
            stats.add(LibraryUi.label(InstanceArtwork.memory(selected)));
            stats.add(LibraryUi.label(modCount + " mods"));
            // Shows the global config setting, not a per-instance one.
            stats.add(LibraryUi.label("Java: " + (app.config.getBool("java.auto", true) ? "Auto" : "Custom")));
            stats.add(LibraryUi.label(selected.performanceProfile ? "Performance" : "Standard"));
            // Applied after all four labels exist, so it replaces the font LibraryUi.label gave
            // them.
            for (java.awt.Component component : stats.getComponents()) component.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            JPanel statsDock = new JPanel(new BorderLayout());
            statsDock.setOpaque(false);
            statsDock.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            // Placing the grid in NORTH keeps it at its preferred height instead of stretching it
            // to fill the area.
            statsDock.add(stats, BorderLayout.NORTH);
            details.add(statsDock, BorderLayout.CENTER);
            image.setIcon(InstanceArtwork.banner(owner, selected, image));
            LibraryUi.style(details);
            details.revalidate();
            details.repaint();
        } catch (Exception exception) {
            // Any failure, including a failed field lookup or cast, is rethrown unchecked with the
            // cause attached.
            throw new IllegalStateException("Could not update instance details", exception);
        }
    }

    /**
     * Escapes the ampersand first so the entities added by the later replacements are not escaped
     * again, and treats null as empty; "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String html(String value) {
        return Objects.toString(value, "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
