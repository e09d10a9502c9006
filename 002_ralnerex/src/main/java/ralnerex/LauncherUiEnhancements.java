/*
 * Adds controls to the launcher's existing Swing pages: a top save button on the settings page,
 * filtering, confirmed delete, enable/disable by renaming and paged search results on the mods and
 * content pages, a copy-mods dialog on the instances page and a replaced skin upload. Each public
 * install method takes the page panel as an untyped owner and reads its private fields and calls
 * its private methods reflectively by name. It then marks the panel with a client property, so a
 * repeat call does nothing or only re-runs pagination. The owner's enclosing MainFrame and its
 * AppContext are reached the same way. Slow work runs in SwingWorkers, and Swing Timers poll page
 * state on the event thread.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import ralnerex.AstraDialogs.FlatButton;
import ralnerex.Models.Instance;

/**
 * Adds extra controls to the launcher's Swing pages, reaching their fields
 * reflectively by name so those names stay isolated to this class.
 */
public final class LauncherUiEnhancements {
    /**
     * Theme colours are aliased once so every added control matches the launcher; ACCENT is the
     * theme's green.
     */
    private static final Color BACKGROUND = DesktopLauncherTheme.BACKGROUND;
    private static final Color SURFACE = DesktopLauncherTheme.PANEL;
    private static final Color BORDER = DesktopLauncherTheme.BORDER;
    private static final Color TEXT = DesktopLauncherTheme.TEXT;
    private static final Color MUTED = DesktopLauncherTheme.MUTED;
    private static final Color ACCENT = DesktopLauncherTheme.GREEN;
    private static final String LAUNCHER_MOD_CONTROLS = "astra.launcherModControls";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LauncherUiEnhancements() {
    }

    public static void installSettings(Object owner) {
        // Needs a BorderLayout JPanel because the existing NORTH component is wrapped in a new row
        // beside the save button; any other owner is left untouched.
        if (!(owner instanceof JPanel panel) || !(panel.getLayout() instanceof BorderLayout)) {
            return;
        }
        BorderLayout layout = (BorderLayout) panel.getLayout();
        Component topArea = layout.getLayoutComponent(BorderLayout.NORTH);
        if (topArea == null) {
            return;
        }
        // The early return needs both a "Save changes" button and the astra.topSave marker, so a
        // page that already has its own "Save changes" button still gets the top one on the first
        // call.
        JButton existingSave = findButton(panel, "Save changes");
        if (existingSave != null && Boolean.TRUE.equals(panel.getClientProperty("astra.topSave"))) {
            return;
        }

        // Detaching the old heading frees the NORTH slot, so topRow can hold it in CENTER and then
        // take NORTH itself.
        panel.remove(topArea);
        JPanel topRow = new JPanel(new BorderLayout(18, 0));
        topRow.setOpaque(false);
        topRow.add(topArea, BorderLayout.CENTER);
        FlatButton save = new FlatButton("Save changes", true, false);
        save.setPreferredSize(new Dimension(136, 34));
        // Launcher mod defaults are stored first, then the page's private no-argument save method
        // runs through invoke, which shows an error dialog if that method is absent or throws.
        save.addActionListener(event -> {
            saveLauncherMods(owner);
            invoke(owner, "save");
        });
        JPanel saveFrame = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        saveFrame.setOpaque(false);
        saveFrame.add(save);
        topRow.add(saveFrame, BorderLayout.EAST);
        panel.add(topRow, BorderLayout.NORTH);
        // Set only after the row is in place, so the guard above stops later calls once the button
        // exists.
        panel.putClientProperty("astra.topSave", Boolean.TRUE);
        installLauncherMods(owner, panel);

        // Any other "Save changes" button also persists the launcher mod defaults.
        for (JButton button : allButtons(panel)) {
            // The top button is skipped because its own listener already saves the defaults, so
            // they are not saved twice.
            if ("Save changes".equals(button.getText()) && button != save) {
                button.addActionListener(event -> saveLauncherMods(owner));
            }
        }
        // Components were swapped inside an already shown panel, so the layout has to be
        // recomputed.
        panel.revalidate();
    }

    /**
     * On the mods page, sets up search over installed files, a confirmed delete, success notices,
     * an enable/disable toggle, muted rendering of disabled files, a polling timer and paged
     * results.
     */
    public static void installMods(Object owner) {
        if (!(owner instanceof JPanel panel)) {
            return;
        }
        // A repeat call only re-runs pagination install, which points the list at the paged model
        // again and re-adds the page controls.
        if (Boolean.TRUE.equals(panel.getClientProperty("astra.modControls"))) {
            Object existing = panel.getClientProperty("astra.modPagination");
            if (existing instanceof ModPagination pagination) {
                pagination.install();
            }
            return;
        }
        try {
            // All required fields are read before anything is changed, so a missing field or a
            // wrong type throws here and the catch below prints the message while the page stays
            // as it was.
            JList<Path> installed = (JList<Path>) field(owner, "installed");
            JList<Object> results = (JList<Object>) field(owner, "results");
            DefaultListModel<Path> installedModel = (DefaultListModel<Path>) field(owner, "installedModel");
            DefaultListModel<Object> resultModel = (DefaultListModel<Object>) field(owner, "resultModel");
            JButton importButton = (JButton) field(owner, "importButton");
            JButton installButton = (JButton) field(owner, "installButton");
            JButton removeButton = (JButton) field(owner, "removeButton");
            JButton loadMore = (JButton) field(owner, "loadMoreButton");
            JLabel status = (JLabel) field(owner, "status");
            JProgressBar progress = (JProgressBar) field(owner, "installProgress");

            // The category box is optional. The loop runs from the last index down, so removing an
            // item never shifts one still to be checked; items [A, Performance, performance] lose
            // both matches, because the comparison ignores case.
            Object categoryValue = fieldOrNull(owner, "categoryBox");
            if (categoryValue instanceof JComboBox<?> categories) {
                for (int i = categories.getItemCount() - 1; i >= 0; i--) {
                    if ("Performance".equalsIgnoreCase(String.valueOf(categories.getItemAt(i)))) {
                        categories.removeItemAt(i);
                    }
                }
            }
            // Only the label and tooltip change here; the action itself is replaced by
            // replaceDeleteAction below.
            removeButton.setText("Delete");
            removeButton.setToolTipText("Delete the selected mod from this instance.");

            // The search wrapper goes in first. From then on the JList shows a filtered copy,
            // while installedModel stays the model the page fills and the one the watchers compare
            // against.
            installInstalledSearch(owner, installed, installedModel);
            replaceDeleteAction(owner, installed, removeButton, status);
            watchInstallAction(installedModel, installButton, progress, status, "Installed");
            watchInstallAction(installedModel, importButton, progress, status, "Imported");

            // parentOf returns null when the delete button sits directly in the page panel; in
            // that case the toggle is still wired up but never added to the layout.
            Container parent = parentOf(removeButton, panel);
            FlatButton toggleButton = new FlatButton("Disable mod", false, false);
            toggleButton.setPreferredSize(new Dimension(126, 34));
            toggleButton.setToolTipText("Temporarily rename the selected JAR so Fabric will not load it.");
            if (parent != null) {
                int deleteIndex = componentIndex(parent, removeButton);
                // Placed right after Delete, or appended at the end if Delete is not found among
                // the parent's children.
                parent.add(toggleButton, deleteIndex >= 0 ? deleteIndex + 1 : parent.getComponentCount());
                parent.revalidate();
            }
            // Events sent while the selection is still adjusting are skipped, so the label updates
            // once per change.
            installed.addListSelectionListener(event -> {
                if (!event.getValueIsAdjusting()) {
                    updateToggleText(installed, toggleButton);
                }
            });
            toggleButton.addActionListener(event -> toggleInstalledMod(owner, installed, toggleButton, status));
            installDisabledRenderer(installed);
            panel.putClientProperty("astra.modToggle", toggleButton);

            // Mods-page field names are passed. Because the flag name is "hasMore", pagination
            // fetches further results through the page's searchMods method.
            ModPagination pagination = new ModPagination(owner, results, resultModel, loadMore, "resultsScroll", "hasMore", "loadingMore");
            pagination.install();
            panel.putClientProperty("astra.modPagination", pagination);
            // Set after the pagination object is stored, so a repeat call always finds it under
            // astra.modPagination.
            panel.putClientProperty("astra.modControls", Boolean.TRUE);
            updateToggleText(installed, toggleButton);
            // The mods folder is rescanned every 700 ms, starting 80 ms after start, so disabled
            // files stay listed even after the page rebuilds its model. The timer is kept on the
            // panel under astra.disabledModsTimer.
            Timer timer = new Timer(700, event -> refreshDisabledMods(owner, installed));
            timer.setInitialDelay(80);
            timer.start();
            panel.putClientProperty("astra.disabledModsTimer", timer);
            // An immediate pass shows disabled files without waiting for the first tick.
            refreshDisabledMods(owner, installed);
        } catch (Exception exception) {
            System.err.println("Could not add mod controls: " + exception.getMessage());
        }
    }

    /**
     * The content-page version of installMods: file search, success notices and paged results,
     * with no toggle or polling timer.
     */
    public static void installContent(Object owner) {
        // The only marker is astra.contentPagination, which is set after pagination is installed,
        // so a call that fails earlier leaves the panel unmarked.
        if (!(owner instanceof JPanel panel) || panel.getClientProperty("astra.contentPagination") != null) {
            return;
        }
        try {
            // This page uses other field names (loadMore, state, progress, install, importFile,
            // remove) than the mods page, so each is read explicitly.
            JList<Object> results = (JList<Object>) field(owner, "results");
            DefaultListModel<Object> resultModel = (DefaultListModel<Object>) field(owner, "resultModel");
            JButton loadMore = (JButton) field(owner, "loadMore");
            JLabel state = (JLabel) field(owner, "state");
            JProgressBar progress = (JProgressBar) field(owner, "progress");
            JButton install = (JButton) field(owner, "install");
            JButton importFile = (JButton) field(owner, "importFile");
            JList<Path> installed = (JList<Path>) field(owner, "installed");
            DefaultListModel<Path> installedModel = (DefaultListModel<Path>) field(owner, "installedModel");
            ((JButton) field(owner, "remove")).setText("Delete");

            installInstalledSearch(owner, installed, installedModel);
            installSuccessNotice(owner, installedModel, install, importFile, progress, state);
            // With "more" as the flag name, further results are fetched through the page's method
            // named search.
            ModPagination pagination = new ModPagination(owner, results, resultModel, loadMore, "resultScroll", "more", "loading");
            pagination.install();
            panel.putClientProperty("astra.contentPagination", pagination);
        } catch (Exception exception) {
            System.err.println("Could not add content pages: " + exception.getMessage());
        }
    }

    /**
     * Adds a text filter above the installed-files list by walking up from the list to the nearest
     * BorderLayout JPanel that already has both a NORTH heading and a CENTER body. It runs once
     * per page, guarded by astra.installedSearch.
     */
    private static void installInstalledSearch(Object owner, JList<Path> installed, DefaultListModel<Path> installedModel) {
        if (!(owner instanceof JPanel panel) || panel.getClientProperty("astra.installedSearch") != null) {
            return;
        }
        Container parent = installed.getParent();
        while (parent != null && parent != panel) {
            if (parent instanceof JPanel candidate && candidate.getLayout() instanceof BorderLayout parentLayout
                    && parentLayout.getLayoutComponent(BorderLayout.NORTH) != null
                    && parentLayout.getLayoutComponent(BorderLayout.CENTER) != null) {
                break;
            }
            parent = parent.getParent();
        }
        // Nothing is added when the walk finds no BorderLayout JPanel to act as the body.
        if (!(parent instanceof JPanel body) || !(body.getLayout() instanceof BorderLayout bodyLayout)) {
            return;
        }
        // The existing heading is moved into a two-row panel with the filter under it, and that
        // panel takes the body's NORTH slot.
        Component heading = bodyLayout.getLayoutComponent(BorderLayout.NORTH);
        JTextField filter = new JTextField();
        filter.putClientProperty("JTextField.placeholderText", "Search installed files…");
        filter.setToolTipText("Search the installed files in this instance.");
        filter.setPreferredSize(new Dimension(160, 32));
        JPanel headingPanel = new JPanel(new BorderLayout(0, 8));
        headingPanel.setOpaque(false);
        body.remove(heading);
        headingPanel.add(heading, BorderLayout.NORTH);
        headingPanel.add(filter, BorderLayout.SOUTH);
        body.add(headingPanel, BorderLayout.NORTH);

        // The JList shows this copy. The page keeps filling installedModel, and every change there
        // is re-filtered into this copy.
        DefaultListModel<Path> filtered = new DefaultListModel<>();
        Runnable refresh = () -> {
            Path selected = installed.getSelectedValue();
            // The query is trimmed and lowercased with Locale.ROOT, so matching ignores case and
            // surrounding spaces; " Map " matches "WorldMap.jar", and a blank query keeps every
            // entry.
            String query = filter.getText() == null ? "" : filter.getText().trim().toLowerCase(Locale.ROOT);
            filtered.clear();
            for (int i = 0; i < installedModel.size(); i++) {
                Path path = installedModel.get(i);
                // A null entry gets an empty name, so it is kept only while the query is blank.
                String name = path == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (query.isBlank() || name.contains(query)) {
                    filtered.addElement(path);
                }
            }
            // The old selection is restored and scrolled into view if it passes the filter; when
            // nothing passes, the selection is cleared.
            if (selected != null && filtered.contains(selected)) {
                installed.setSelectedValue(selected, true);
            } else if (filtered.isEmpty()) {
                installed.clearSelection();
            }
        };
        // Any add, remove or change in the source model rebuilds the whole filtered list, which
        // keeps it equal to the source under the current query.
        installedModel.addListDataListener(new javax.swing.event.ListDataListener() {
            @Override public void intervalAdded(javax.swing.event.ListDataEvent event) { refresh.run(); }
            @Override public void intervalRemoved(javax.swing.event.ListDataEvent event) { refresh.run(); }
            @Override public void contentsChanged(javax.swing.event.ListDataEvent event) { refresh.run(); }
        });
        // Each keystroke, deletion or attribute change re-runs the filter immediately, with no
        // delay.
        filter.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent event) { refresh.run(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent event) { refresh.run(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent event) { refresh.run(); }
        });
        // The model is swapped only after both listeners are attached, then filled once so the
        // list is not empty until the first event.
        installed.setModel(filtered);
        refresh.run();
        panel.putClientProperty("astra.installedSearch", filter);
        body.revalidate();
    }

    /**
     * Drops every existing listener on the delete button, so only the confirmed delete below runs.
     * That path removes the file through app.modrinth, then calls the page's refreshInstalled
     * method.
     */
    private static void replaceDeleteAction(Object owner, JList<Path> installed, JButton delete, JLabel status) {
        for (ActionListener listener : delete.getActionListeners()) {
            delete.removeActionListener(listener);
        }
        delete.addActionListener(event -> {
            Path selected = installed.getSelectedValue();
            AppContext app = app(owner);
            // A delete needs both a selected file and a reachable AppContext; otherwise the click
            // does nothing.
            if (selected == null || app == null) {
                return;
            }
            int answer = AstraDialogs.showConfirmDialog(
                    frame(owner), "Delete this mod from the instance?\n" + selected.getFileName(),
                    "Delete mod", JOptionPane.YES_NO_OPTION);
            // Any answer other than Yes, including closing the dialog, cancels the delete.
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            try {
                app.modrinth.remove(selected);
                invoke(owner, "refreshInstalled");
                // The message begins with "Deleted", which styleStatus treats as a success prefix.
                showSuccess(status, "Deleted " + selected.getFileName() + ".");
            } catch (Exception exception) {
                // A failed remove shows the exception message, and the list is not refreshed.
                AstraDialogs.showMessageDialog(frame(owner), exception.getMessage(),
                        "Delete mod", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Styling is attached here as well, so delete messages are coloured even on pages without
        // success notices.
        installStatusStyling(status);
    }

    private static void installSuccessNotice(Object owner, DefaultListModel<Path> installedModel,
                                             JButton install, JButton importFile,
                                             JProgressBar progress, JLabel status) {
        // Styling goes first, so notices written by the watchers below are already coloured.
        installStatusStyling(status);
        watchInstallAction(installedModel, install, progress, status, "Installed");
        watchInstallAction(installedModel, importFile, progress, status, "Imported");
    }

    /**
     * Watches one install or import click and writes a success notice once a new file appears in
     * the model.
     */
    private static void watchInstallAction(DefaultListModel<Path> installedModel, JButton action,
                                           JProgressBar progress, JLabel status, String successVerb) {
        action.addActionListener(event -> {
            // The model's entries are taken when the click is handled, before any files the click
            // leads to are added.
            List<Path> before = Collections.list(installedModel.elements());
            // Polling starts after the current event finishes, so the page's own listeners for
            // this click have run first.
            SwingUtilities.invokeLater(() -> {
                // A one-element array lets the timer's lambda count its ticks.
                int[] ticks = {0};
                // Polls every 120 ms and gives up after 250 ticks, about 30 seconds.
                Timer timer = new Timer(120, tick -> {
                    ticks[0]++;
                    String message = status.getText() == null ? "" : status.getText().toLowerCase(Locale.ROOT);
                    // "failed" or "could not" anywhere in the page's status text, in any case,
                    // ends the wait with no notice.
                    boolean failed = message.contains("failed") || message.contains("could not");
                    // Success needs a larger model and a hidden progress bar. The notice names the
                    // first entry that was not listed before the click.
                    if (!failed && installedModel.size() > before.size() && !progress.isVisible()) {
                        // Example: the model held [a.jar] before the click and holds [a.jar,
                        // b.jar] now, so the notice reads "Installed successfully · b.jar."
                        Path added = Collections.list(installedModel.elements()).stream().filter(path -> !before.contains(path)).findFirst().orElse(null);
                        // If the model grew but every entry was already listed before the click,
                        // the notice names "file" instead.
                        String file = added == null ? "file" : String.valueOf(added.getFileName());
                        showSuccess(status, successVerb + " successfully · " + file + ".");
                        ((Timer) tick.getSource()).stop();
                    } else if (failed || ticks[0] >= 250) {
                        ((Timer) tick.getSource()).stop();
                    }
                });
                // Coalescing merges ticks that queue up while the event thread is busy, so they do
                // not fire in a burst.
                timer.setCoalesce(true);
                timer.start();
            });
        });
    }

    /**
     * Restyles the label on every change to its text. The astra.statusStyling property keeps the
     * listener from being added twice.
     */
    private static void installStatusStyling(JLabel status) {
        if (status == null || Boolean.TRUE.equals(status.getClientProperty("astra.statusStyling"))) {
            return;
        }
        status.putClientProperty("astra.statusStyling", Boolean.TRUE);
        status.addPropertyChangeListener("text", event -> styleStatus(status));
        styleStatus(status);
    }

    /**
     * Example: "Deleted a.jar." starts with a success prefix, so it shows bold at size 12 in the
     * hover green; "Searching…" shows plain at size 11 in the muted colour.
     */
    private static void styleStatus(JLabel status) {
        String message = status.getText() == null ? "" : status.getText().toLowerCase(Locale.ROOT);
        boolean success = message.startsWith("installed") || message.startsWith("imported")
                || message.startsWith("deleted") || message.startsWith("enabled")
                || message.startsWith("disabled") || message.startsWith("copied");
        status.setForeground(success ? DesktopLauncherTheme.GREEN_HOVER : MUTED);
        status.setFont(new Font("Segoe UI", success ? Font.BOLD : Font.PLAIN, success ? 12 : 11));
    }

    /**
     * setText already restyles labels that have the text listener; the direct call covers labels
     * that lack it.
     */
    private static void showSuccess(JLabel status, String message) {
        if (status != null) {
            status.setText(message);
            styleStatus(status);
        }
    }

    /** Wraps the list's renderer so disabled mod files are shown muted. */
    private static void installDisabledRenderer(JList<Path> installed) {
        // Without this guard a second call would wrap the wrapper, nesting the delegation.
        if (Boolean.TRUE.equals(installed.getClientProperty("astra.disabledRenderer"))) {
            return;
        }
        ListCellRenderer<? super Path> original = installed.getCellRenderer();
        installed.setCellRenderer(new ListCellRenderer<Path>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends Path> list, Path value,
                                                          int index, boolean selected, boolean focus) {
                // The original renderer still draws each cell; only cells for disabled files are
                // changed afterwards.
                Component component = original.getListCellRendererComponent(list, value, index, selected, focus);
                if (value != null && isDisabledMod(value)) {
                    markDisabled(component);
                }
                return component;
            }
        });
        installed.putClientProperty("astra.disabledRenderer", Boolean.TRUE);
    }

    /**
     * Walks the whole rendered component tree, because the original renderer may return a panel of
     * labels. A label reading "Enabled" becomes "Disabled". One ending in ".jar.disabled" drops
     * the 9-character ".disabled", so "map.jar.disabled" shows as "map.jar". Both are muted.
     */
    private static void markDisabled(Component component) {
        if (component instanceof JLabel label) {
            String text = label.getText();
            if (text != null && "Enabled".equalsIgnoreCase(text)) {
                label.setText("Disabled");
                label.setForeground(MUTED);
            } else if (text != null && text.toLowerCase(Locale.ROOT).endsWith(".jar.disabled")) {
                label.setText(text.substring(0, text.length() - ".disabled".length()));
                label.setForeground(MUTED);
            }
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                markDisabled(child);
            }
        }
    }

    /**
     * With no selection the button reads "Disable mod" and is disabled; with a disabled file
     * selected it offers "Enable mod".
     */
    private static void updateToggleText(JList<Path> installed, JButton toggle) {
        Path selected = installed.getSelectedValue();
        boolean disabled = selected != null && isDisabledMod(selected);
        toggle.setText(disabled ? "Enable mod" : "Disable mod");
        toggle.setEnabled(selected != null);
    }

    /**
     * The suffix test ignores case, so "Map.JAR.Disabled" counts as disabled, while a plain
     * ".disabled" file without ".jar" does not.
     */
    private static boolean isDisabledMod(Path path) {
        return path != null && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar.disabled");
    }

    /**
     * Toggles the selected file by renaming it: "a.jar" becomes "a.jar.disabled" and
     * "a.jar.disabled" becomes "a.jar". The selected file must sit directly in the chosen
     * instance's mods folder, the new name must stay in that folder and must not already exist,
     * and the rename is attempted as an atomic move.
     */
    private static void toggleInstalledMod(Object owner, JList<Path> installed, JButton toggle, JLabel status) {
        Path selected = installed.getSelectedValue();
        Instance instance = selectedModInstance(owner);
        AppContext app = app(owner);
        if (selected == null || instance == null || app == null) {
            return;
        }
        try {
            Path modsDirectory = app.instances.modsDir(instance).toAbsolutePath().normalize();
            Path source = selected.toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before comparing, so a file in a
            // subfolder of the mods folder, or in any other folder, is refused.
            if (!modsDirectory.equals(source.getParent())) {
                throw new IOException("The selected mod is outside the instance folder.");
            }
            String currentName = source.getFileName().toString();
            String nextName = isDisabledMod(source)
                    ? currentName.substring(0, currentName.length() - ".disabled".length())
                    : currentName + ".disabled";
            Path target = modsDirectory.resolve(nextName).normalize();
            if (!modsDirectory.equals(target.getParent())) {
                throw new IOException("Invalid mod file name.");
            }
            // Renaming over an existing file is refused with a readable message before the move is
            // attempted.
            if (Files.exists(target)) {
                throw new IOException("A mod with that name already exists.");
            }
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            // The page re-lists its files, then the disabled-file pass adds any .jar.disabled file
            // that listing left out, so the renamed file is in the model before it is selected.
            invoke(owner, "refreshInstalled");
            refreshDisabledMods(owner, installed);
            installed.setSelectedValue(target, true);
            // The message begins with "Disabled" or "Enabled", which styleStatus shows as a
            // success.
            status.setText((isDisabledMod(target) ? "Disabled " : "Enabled ")
                    + target.getFileName() + " for " + instance.name + ".");
            updateToggleText(installed, toggle);
        } catch (AtomicMoveNotSupportedException atomicFailure) {
            try {
                // The target starts as the name plus ".disabled"; for a disabled file it is then
                // replaced by the name with that suffix cut off.
                Path target = selected.resolveSibling(selected.getFileName().toString()
                        + (isDisabledMod(selected) ? "" : ".disabled"));
                if (isDisabledMod(selected)) {
                    String trimmed = selected.getFileName().toString();
                    target = selected.resolveSibling(trimmed.substring(0,
                            trimmed.length() - ".disabled".length()));
                }
                Files.move(selected, target);
                invoke(owner, "refreshInstalled");
                refreshDisabledMods(owner, installed);
                installed.setSelectedValue(target, true);
                // Unlike the atomic path, this message leaves out the instance name.
                status.setText((isDisabledMod(target) ? "Disabled " : "Enabled ") + target.getFileName() + ".");
                updateToggleText(installed, toggle);
            } catch (Exception failure) {
                AstraDialogs.showMessageDialog(frame(owner), failure.getMessage(),
                        "Mod", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception exception) {
            AstraDialogs.showMessageDialog(frame(owner), exception.getMessage(),
                    "Mod", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reconciles the page's model with the .jar.disabled files in the mods folder of the selected
     * instance. Disabled entries no longer on disk are removed and disabled files not yet listed
     * are appended; other entries are left alone.
     */
    private static void refreshDisabledMods(Object owner, JList<Path> installed) {
        Instance instance = selectedModInstance(owner);
        AppContext app = app(owner);
        if (instance == null || app == null) {
            return;
        }
        try {
            Path modsDirectory = app.instances.modsDir(instance);
            // The TreeSet orders and compares by lowercase file name only, so additions are
            // appended alphabetically, two names that differ only in case count as one, and
            // contains() below matches by file name rather than full path.
            Set<Path> disabledFiles = new TreeSet<>(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));
            // try-with-resources closes the directory stream that Files.list opens.
            try (java.util.stream.Stream<Path> stream = Files.list(modsDirectory)) {
                stream.filter(Files::isRegularFile)
                        .filter(LauncherUiEnhancements::isDisabledMod)
                        .forEach(path -> disabledFiles.add(path.toAbsolutePath().normalize()));
            }
            // Changes go to the page's source model; the filtered list picks them up through its
            // own listener.
            DefaultListModel<Path> model = (DefaultListModel<Path>) field(owner, "installedModel");
            Set<Path> present = new HashSet<>();
            for (int i = 0; i < model.size(); i++) {
                Path value = model.get(i);
                if (value != null) {
                    Path normalized = value.toAbsolutePath().normalize();
                    present.add(normalized);
                    if (isDisabledMod(value) && !disabledFiles.contains(normalized)) {
                        // Decrementing i after remove makes the loop recheck the index the next
                        // entry moved into. With [gone.jar.disabled, b.jar], i goes 0 → -1 → 0 and
                        // b.jar is checked.
                        model.remove(i--);
                    }
                }
            }
            for (Path path : disabledFiles) {
                // present holds normalized full paths, so this check uses exact path equality
                // rather than the name comparator.
                if (!present.contains(path)) {
                    model.addElement(path);
                }
            }
            // The entries may have changed under the selection, so the toggle label is recomputed.
            Object state = ((JPanel) owner).getClientProperty("astra.modToggle");
            if (state instanceof JButton toggle) {
                updateToggleText(installed, toggle);
            }
        } catch (Exception ignored) {
            // Runs on a timer; a failed pass is simply skipped.
        }
    }

    /**
     * Returns null when the component has no parent or sits directly in the fallback container,
     * and callers treat null as "don't insert".
     */
    private static Container parentOf(Component component, Container fallback) {
        Container parent = component == null ? null : component.getParent();
        return parent == fallback ? null : parent;
    }

    /**
     * Reads the page's instanceBox combo; a missing field or a selected item that is not an
     * Instance gives null.
     */
    private static Instance selectedModInstance(Object owner) {
        try {
            Object value = field(owner, "instanceBox") instanceof JComboBox<?> box
                    ? box.getSelectedItem() : null;
            return value instanceof Instance instance ? instance : null;
        } catch (Exception exception) {
            return null;
        }
    }

    private static void installLauncherMods(Object owner, JPanel panel) {
        // No launcher mod controls are added to the settings page.
    }

    /** Splits search results into pages sized to the visible list area. */
    static final class ModPagination {
        /**
         * The page panel whose private fields and search method are reached by reflection.
         */
        private final Object page;
        private final JList<Object> results;
        /**
         * The page's full result model, which it keeps appending to; the list itself shows only
         * the slice in visible.
         */
        private final DefaultListModel<Object> source;
        private final JButton loadMore;
        /**
         * These three field names differ between the mods page and the content page.
         */
        private final String scrollFieldName;
        private final String hasMoreFieldName;
        private final String loadingFieldName;
        /**
         * Derived from the flag name in the constructor, since each page names its search method
         * differently.
         */
        private final String searchMethodName;
        private final DefaultListModel<Object> visible = new DefaultListModel<>();
        private final JPanel controls = new JPanel(new BorderLayout(10, 4));
        private final JPanel pageNumbers = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        private final JLabel pageLabel = new JLabel("", SwingConstants.CENTER);
        /**
         * Model changes restart this 35 ms one-shot timer, so a burst of additions leads to a
         * single redraw of the page.
         */
        private final Timer layoutTimer = new Timer(35, event -> refreshNow());
        /**
         * Resizes are delayed by 90 ms in the same way, so a window drag recomputes the page size
         * once it settles.
         */
        private final Timer resizeTimer = new Timer(90, event -> updatePageSize());
        /**
         * Rows per page, from 2 to 12 when measured and 6 when the viewport cannot be measured.
         */
        private int pageSize = 6;
        /**
         * Zero-based index of the shown page, clamped to the loaded pages on each refresh.
         */
        private int pageIndex;
        /**
         * The page to open once enough results have loaded, or -1 when none is pending.
         */
        private int desiredAfterLoad = -1;
        /**
         * True from a fetch request until its watcher ends; while set, Next is disabled and reads
         * "Loading…".
         */
        private boolean waitingForIncrementalLoad;
        /**
         * Only one watcher polls at a time; a new request stops the previous one.
         */
        private Timer loadWatcher;
        /**
         * Makes sure the viewport resize listener is added only once, even when install runs
         * again.
         */
        private boolean resizeWatched;

        /**
         * Uses the mods page's field names.
         */
        ModPagination(Object owner, JList<Object> results, DefaultListModel<Object> source, JButton loadMore) {
            this(owner, results, source, loadMore, "resultsScroll", "hasMore", "loadingMore");
        }

        ModPagination(Object owner, JList<Object> results, DefaultListModel<Object> source, JButton loadMore,
                    String scrollFieldName, String hasMoreFieldName, String loadingFieldName) {
            this.page = owner;
            this.results = results;
            this.source = source;
            this.loadMore = loadMore;
            this.scrollFieldName = scrollFieldName;
            this.hasMoreFieldName = hasMoreFieldName;
            this.loadingFieldName = loadingFieldName;
            // "hasMore" selects searchMods; any other flag name, such as "more", selects search.
            this.searchMethodName = "hasMore".equals(hasMoreFieldName) ? "searchMods" : "search";

            controls.setOpaque(false);
            controls.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0));
            pageNumbers.setOpaque(false);
            pageLabel.setForeground(MUTED);
            pageLabel.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            // Both timers fire once per restart rather than repeating.
            layoutTimer.setRepeats(false);
            layoutTimer.setCoalesce(true);
            resizeTimer.setRepeats(false);
            resizeTimer.setCoalesce(true);
            // Every change to the source model, from any thread, schedules a refresh of the shown
            // slice.
            source.addListDataListener(new javax.swing.event.ListDataListener() {
                @Override
                public void intervalAdded(javax.swing.event.ListDataEvent event) {
                    scheduleRefresh();
                }

                @Override
                public void intervalRemoved(javax.swing.event.ListDataEvent event) {
                    scheduleRefresh();
                }

                @Override
                public void contentsChanged(javax.swing.event.ListDataEvent event) {
                    scheduleRefresh();
                }
            });
        }

        /**
         * Can be called again safely: each call re-points the list at the paged model, strips
         * scroll listeners, hides the page's load-more button and re-adds the page controls.
         */
        void install() {
            results.setModel(visible);
            removeAutomaticScrollLoading();
            JScrollPane scrollPane = scrollPane();
            if (scrollPane != null) {
                // Pages replace scrolling, so the vertical scrollbar is never shown.
                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                // The resize listener is added on the first install only.
                if (!resizeWatched) scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        resizeTimer.restart();
                    }
                });
                resizeWatched = true;
            }
            Container parent = parentOf(loadMore, page instanceof Container ? (Container) page : null);
            if (parent != null) {
                loadMore.setVisible(false);
                // In a BorderLayout parent the controls take the NORTH slot above the list with a
                // 7 px gap; in other layouts they are appended only if not already there.
                if (parent.getLayout() instanceof BorderLayout) {
                    ((BorderLayout) parent.getLayout()).setVgap(7);
                    parent.add(controls, BorderLayout.NORTH);
                } else if (controls.getParent() != parent) {
                    parent.add(controls);
                }
                parent.revalidate();
            }
            // Sizes the first page from the viewport and draws it at once.
            updatePageSize();
        }

        /** Removes all adjustment listeners from the result list's vertical scrollbar. */
        private void removeAutomaticScrollLoading() {
            // Every adjustment listener on the vertical scrollbar is removed, not only one added
            // by the page.
            Object value = LauncherUiEnhancements.fieldOrNull(page, scrollFieldName);
            if (value instanceof JScrollPane pane) {
                for (AdjustmentListener listener : pane.getVerticalScrollBar().getAdjustmentListeners()) {
                    pane.getVerticalScrollBar().removeAdjustmentListener(listener);
                }
            }
        }

        private JScrollPane scrollPane() {
            Object value = LauncherUiEnhancements.fieldOrNull(page, scrollFieldName);
            return value instanceof JScrollPane pane ? pane : null;
        }

        /**
         * Model events can arrive from worker threads, so the restart is moved onto the event
         * thread, where Swing timers are meant to be used.
         */
        final void scheduleRefresh() {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this::scheduleRefresh);
                return;
            }
            layoutTimer.restart();
        }

        /**
         * Example: a 400 px viewport with 56 px fixed cells fits 7 rows. With no fixed height set,
         * getFixedCellHeight returns -1, the row height becomes 1 and the size is capped at 12.
         */
        private void updatePageSize() {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this::updatePageSize);
                return;
            }
            int oldPageSize = pageSize;
            int rowHeight = Math.max(1, results.getFixedCellHeight());
            JScrollPane scrollPane = scrollPane();
            int viewportHeight = scrollPane == null ? 0 : scrollPane.getViewport().getExtentSize().height;
            // A viewport no taller than one row, such as one not laid out yet with height 0, falls
            // back to 6.
            if (viewportHeight > rowHeight) {
                pageSize = Math.max(2, Math.min(12, viewportHeight / rowHeight));
            } else {
                pageSize = 6;
            }
            if (oldPageSize != pageSize) {
                // The page index is rescaled so the first item shown stays about the same: page 3
                // at size 6 starts at item 18, and 18 / 7 gives page 2 at size 7.
                pageIndex = Math.max(0, (pageIndex * oldPageSize) / pageSize);
            }
            refreshNow();
        }

        /**
         * Applies a pending jump, clamps the index, copies the page's slice into the visible
         * model, restores the selection, then rebuilds the controls and may prefetch.
         */
        private void refreshNow() {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this::refreshNow);
                return;
            }
            int pages = loadedPages();
            if (source.isEmpty()) {
                desiredAfterLoad = -1;
            } else if (desiredAfterLoad >= 0 && desiredAfterLoad < pages) {
                pageIndex = desiredAfterLoad;
                desiredAfterLoad = -1;
            }
            pageIndex = Math.max(0, Math.min(pageIndex, pages - 1));

            Object selected = results.getSelectedValue();
            visible.clear();
            // Example: 20 results with 6 per page give 4 pages, and page index 3 shows items 18
            // and 19.
            int start = pageIndex * pageSize;
            int end = Math.min(source.size(), start + pageSize);
            for (int i = start; i < end; i++) {
                visible.addElement(source.get(i));
            }
            // The previous selection is found by equals in the new slice; if it is not on this
            // page, the first row is selected.
            int selectedIndex = selected == null ? -1 : visible.indexOf(selected);
            if (selectedIndex < 0 && !visible.isEmpty()) {
                selectedIndex = 0;
            }
            if (selectedIndex >= 0) {
                results.setSelectedIndex(selectedIndex);
            } else {
                results.clearSelection();
            }
            rebuildControls(pages);
            prefetchIfUseful(pages);
        }

        /**
         * The controls are rebuilt from scratch on each refresh and hidden completely while there
         * are no results.
         */
        private void rebuildControls(int pages) {
            controls.removeAll();
            pageNumbers.removeAll();
            boolean more = hasMore();
            boolean searching = loading();

            // The launcher's own load-more button stays hidden; these controls replace it.
            loadMore.setVisible(false);

            if (source.isEmpty()) {
                controls.setVisible(false);
                controls.revalidate();
                return;
            }
            controls.setVisible(true);
            // "Last page" is shown only on the final loaded page when the page reports no further
            // results.
            boolean notLastPage = more || pageIndex != pages - 1;
            pageLabel.setText("Page " + (pageIndex + 1)
                    + (notLastPage ? "" : "  ·  Last page"));
            controls.add(pageLabel, BorderLayout.NORTH);

            JPanel row = new JPanel(new BorderLayout(10, 0));
            row.setOpaque(false);
            // Previous is disabled on the first page and while the page is loading.
            FlatButton previous = navigationButton("‹  Previous", 112,
                    pageIndex > 0 && !searching, () -> setPage(pageIndex - 1));
            row.add(previous, BorderLayout.WEST);

            // Numbered buttons for the first, last and nearby pages, with gaps shown as an ellipsis.
            SortedSet<Integer> targets = pageTargets(pages);
            int previousTarget = -1;
            for (int target : targets) {
                if (previousTarget >= 0 && target - previousTarget > 1) {
                    pageNumbers.add(pageLabel("…"));
                }
                addPageButton(target);
                previousTarget = target;
            }
            row.add(pageNumbers, BorderLayout.CENTER);
            // Next moves within loaded pages. On the last loaded page with more available, it
            // records the index of the page still to come, for example 3 when 3 pages are loaded,
            // and requests more; the refresh after loading opens that page.
            FlatButton next = navigationButton(waitingForIncrementalLoad ? "Loading…" : "Next  ›", 96,
                    !searching && !waitingForIncrementalLoad && (pageIndex + 1 < pages || more), () -> {
                        if (pageIndex + 1 < pages) {
                            setPage(pageIndex + 1);
                        } else if (more) {
                            this.desiredAfterLoad = pages;
                            requestMore();
                        }
                    });
            row.add(next, BorderLayout.EAST);
            controls.add(row, BorderLayout.CENTER);
            controls.revalidate();
            controls.repaint();
        }

        /**
         * Example: 10 pages with index 5 gives {0, 4, 5, 6, 9}, drawn as 1 … 5 6 7 … 10. Index 0
         * gives {0, 1, 2, 9} and index 9 gives {0, 7, 8, 9}. Five or fewer pages are all listed.
         */
        private java.util.SortedSet<Integer> pageTargets(int pages) {
            java.util.SortedSet<Integer> targets = new java.util.TreeSet<>();
            if (pages <= 5) {
                for (int i = 0; i < pages; i++) {
                    targets.add(i);
                }
                return targets;
            }
            targets.add(0);
            targets.add(pages - 1);
            targets.add(pageIndex);
            if (pageIndex <= 1) {
                targets.add(1);
                targets.add(2);
            } else if (pageIndex >= pages - 2) {
                targets.add(pages - 2);
                targets.add(pages - 3);
            } else {
                targets.add(pageIndex - 1);
                targets.add(pageIndex + 1);
            }
            return targets;
        }

        /**
         * Muted label used for the ellipsis between page numbers that are not next to each other.
         */
        private JLabel pageLabel(String text) {
            JLabel label = new JLabel(text);
            label.setForeground(MUTED);
            label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            return label;
        }

        /**
         * Width grows with the digit count but never drops below 44 px: "1" gives 44 and "100"
         * gives 53. The current page is built with true as the second constructor argument.
         */
        private void addPageButton(int target) {
            String text = Integer.toString(target + 1);
            FlatButton button = new FlatButton(text, target == pageIndex, false);
            int width = Math.max(44, 26 + text.length() * 9);
            button.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            button.setPreferredSize(new Dimension(width, 32));
            button.setMinimumSize(button.getPreferredSize());
            button.setMaximumSize(button.getPreferredSize());
            button.setToolTipText("Open page " + text);
            // Clicks within 300 ms of the last one produce no extra action event, so a
            // double-click cannot skip two pages.
            button.setMultiClickThreshhold(300L);
            button.addActionListener(event -> setPage(target));
            pageNumbers.add(button);
        }

        /**
         * Preferred and minimum width are both set to minWidth, so the layout never makes the
         * arrow buttons narrower.
         */
        private FlatButton navigationButton(String text, int minWidth, boolean enabled, Runnable action) {
            FlatButton button = new FlatButton(text, false, false);
            button.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            button.setPreferredSize(new Dimension(minWidth, 34));
            button.setMinimumSize(button.getPreferredSize());
            button.setEnabled(enabled);
            button.setMultiClickThreshhold(300L);
            button.addActionListener(event -> action.run());
            return button;
        }

        /**
         * The index is clamped to loaded pages, and focus returns to the list so the keyboard
         * keeps working after a click.
         */
        private void setPage(int newIndex) {
            pageIndex = Math.max(0, Math.min(newIndex, loadedPages() - 1));
            refreshNow();
            results.requestFocusInWindow();
        }

        /**
         * Ceiling division with a minimum of 1: 13 results at 6 per page give (13 + 5) / 6 = 3
         * pages, and 0 results still give 1.
         */
        private int loadedPages() {
            return Math.max(1, (source.size() + pageSize - 1) / pageSize);
        }

        /**
         * Both flags are read from the page on every call; a missing field reads as false.
         */
        private boolean hasMore() {
            return Boolean.TRUE.equals(LauncherUiEnhancements.fieldOrNull(page, hasMoreFieldName));
        }

        private boolean loading() {
            return Boolean.TRUE.equals(LauncherUiEnhancements.fieldOrNull(page, loadingFieldName));
        }

        /**
         * Fetching starts while the user is on the last or second-to-last loaded page, so the next
         * page is usually ready; with 4 loaded pages this happens from index 2.
         */
        private void prefetchIfUseful(int pages) {
            if (source.isEmpty() || waitingForIncrementalLoad || loading() || !hasMore()) {
                return;
            }
            if (pageIndex >= Math.max(0, pages - 2)) {
                requestMore();
            }
        }

        /**
         * The flag is set and the controls redrawn before the call, so Next already reads
         * "Loading…" when the fetch starts.
         */
        private void requestMore() {
            if (waitingForIncrementalLoad || loading() || !hasMore()) {
                return;
            }
            waitingForIncrementalLoad = true;
            rebuildControls(loadedPages());

            // Ask the page to fetch more results through its own search method.
            try {
                // The page's search method takes a boolean and is called with false. If it cannot
                // be found or throws, the flag is cleared and the controls redrawn.
                java.lang.reflect.Method search = page.getClass().getDeclaredMethod(searchMethodName, boolean.class);
                search.setAccessible(true);
                search.invoke(page, false);
            } catch (Exception failure) {
                waitingForIncrementalLoad = false;
                rebuildControls(loadedPages());
                return;
            }

            if (loadWatcher != null) {
                loadWatcher.stop();
            }
            int[] ticks = new int[1];
            // Poll the page's loading flag until the fetch ends or the wait times out.
            loadWatcher = new Timer(80, tick -> {
                ticks[0]++;
                if (!loading() || ticks[0] >= 750) {
                    ((Timer) tick.getSource()).stop();
                    waitingForIncrementalLoad = false;
                    refreshNow();
                }
            });
            loadWatcher.setCoalesce(true);
            loadWatcher.start();
        }
    }

    /**
     * Builds a settings page with a heading, an information row and one checkbox row per preset
     * from LauncherModService. Each checkbox is stored in fields under the preset id and starts
     * checked only when an AppContext is reachable and reports the preset globally enabled.
     */
    private static JPanel launcherModsPage(Object owner, Map<String, JCheckBox> fields) {
        AppContext app = app(owner);
        JPanel page = new JPanel();
        page.setOpaque(false);
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
        page.setBorder(BorderFactory.createEmptyBorder(2, 2, 18, 8));

        JLabel titleLabel = label("Automatic Astra mods", 18, Font.BOLD, TEXT);
        JLabel description = label("Astra resolves matching client mods for each Minecraft version.", 11, Font.PLAIN, MUTED);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        description.setAlignmentX(Component.LEFT_ALIGNMENT);
        page.add(titleLabel);
        page.add(Box.createVerticalStrut(3));
        page.add(description);
        page.add(Box.createVerticalStrut(14));

        JPanel overlay = settingPanel("Astra in-game menu",
                "Right Shift opens game settings, client features and the next-launch account picker.");
        overlay.add(label("ACTIVE FOR SUPPORTED BUILDS", 10, Font.BOLD, ACCENT), BorderLayout.EAST);
        page.add(overlay);
        page.add(Box.createVerticalStrut(8));

        for (LauncherModService.Preset preset : LauncherModService.presets()) {
            JPanel row = settingPanel(preset.name(), preset.description());
            JCheckBox toggle = new JCheckBox();
            toggle.setOpaque(false);
            toggle.setFocusable(false);
            toggle.setSelected(app != null && app.launcherMods.globalEnabled(preset.id()));
            toggle.setToolTipText("Install the newest exact version compatible with the instance.");
            row.add(toggle, BorderLayout.EAST);
            fields.put(preset.id(), toggle);
            page.add(row);
            page.add(Box.createVerticalStrut(8));
        }
        page.add(settingPanel("Version safety",
                "Astra asks Modrinth for the exact Minecraft version and Fabric loader. Unavailable presets are skipped instead of installing an incompatible JAR."));
        page.add(Box.createVerticalGlue());
        return page;
    }

    /**
     * The height is capped at 72 px and the width left open, so a vertical BoxLayout stacks rows
     * at full width without stretching them taller.
     */
    private static JPanel settingPanel(String title, String description) {
        JPanel row = new JPanel(new BorderLayout(14, 0));
        row.setBackground(SURFACE);
        row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(label(title, 14, Font.BOLD, TEXT));
        text.add(Box.createVerticalStrut(3));
        text.add(label(description, 11, Font.PLAIN, MUTED));
        row.add(text, BorderLayout.CENTER);
        return row;
    }

    /**
     * Defaults are saved through AutomaticModsUi using the same owner panel.
     */
    private static void saveLauncherMods(Object owner) {
        AutomaticModsUi.saveGlobalDefaults(owner);
    }

    /**
     * Puts a "Copy mods" button and a 7 px gap before the "Delete instance" button, found by its
     * text. The astra.copyMods marker is set only once both are in place.
     */
    public static void installInstances(Object owner) {
        if (!(owner instanceof JPanel panel) || Boolean.TRUE.equals(panel.getClientProperty("astra.copyMods"))) {
            return;
        }
        JButton delete = findButton(panel, "Delete instance");
        if (delete == null || !(delete.getParent() instanceof JPanel actions)) {
            return;
        }
        FlatButton copy = new FlatButton("Copy mods", false, false);
        copy.setAlignmentX(Component.LEFT_ALIGNMENT);
        copy.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        copy.addActionListener(event -> showTransfer(owner));
        int index = componentIndex(actions, delete);
        if (index < 0) {
            return;
        }
        actions.add(copy, index);
        actions.add(Box.createVerticalStrut(7), index + 1);
        panel.putClientProperty("astra.copyMods", Boolean.TRUE);
        actions.revalidate();
    }

    /**
     * Replaces the upload action and adds a "Design skin" button, with a 7 px gap, right after the
     * "Add PNG skin" button.
     */
    public static void installSkins(Object owner) {
        if (!(owner instanceof JPanel panel) || Boolean.TRUE.equals(panel.getClientProperty("astra.skinEditor"))) {
            return;
        }
        JButton upload = findButton(panel, "Add PNG skin");
        if (upload == null || !(upload.getParent() instanceof JPanel actions)) {
            return;
        }
        replaceSkinUpload(owner, upload);
        FlatButton editor = new FlatButton("Design skin", false, false);
        editor.setAlignmentX(Component.LEFT_ALIGNMENT);
        editor.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        // The editor gets the frame, the AppContext and the skin selected in the library list; any
        // of these may be null when its lookup fails.
        editor.addActionListener(event -> SkinEditorUi.show(frame(owner), app(owner), selectedSkin(owner)));
        int index = componentIndex(actions, upload);
        actions.add(Box.createVerticalStrut(7), index + 1);
        actions.add(editor, index + 2);
        panel.putClientProperty("astra.skinEditor", Boolean.TRUE);
        actions.revalidate();
    }

    /**
     * Every existing listener is dropped, so only this upload path runs.
     */
    private static void replaceSkinUpload(Object owner, JButton upload) {
        for (ActionListener listener : upload.getActionListeners()) {
            upload.removeActionListener(listener);
        }
        upload.addActionListener(event -> {
            MainFrame frame = frame(owner);
            AppContext app = app(owner);
            if (frame == null || app == null) {
                return;
            }
            // Without a signed-in session with a username, the page's inline pairing starts
            // instead of a file chooser.
            if (app.auth.session() == null || app.auth.session().username == null) {
                invoke(owner, "beginInlinePairing");
                return;
            }
            Path file = AstraFileChooser.chooseMinecraftSkin(frame);
            if (file == null) {
                return;
            }
            JLabel state = null;
            JComboBox<?> variant = null;
            try {
                state = (JLabel) field(owner, "skinState");
                variant = (JComboBox<?>) field(owner, "variant");
            } catch (Exception ignored) { }
            // Effectively final copies, so the worker below can capture them.
            JLabel stateLabel = state;
            JComboBox<?> variantBox = variant;
            // The skin model is the selected variant lowercased, or "classic" when there is no
            // variant box or selection.
            String model = variantBox == null || variantBox.getSelectedItem() == null
                    ? "classic" : String.valueOf(variantBox.getSelectedItem()).toLowerCase(Locale.ROOT);
            // The button stays disabled until the worker's done() runs, so one upload runs at a
            // time.
            upload.setEnabled(false);
            if (stateLabel != null) {
                stateLabel.setText("Uploading and saving skin…");
            }
            new SwingWorker<Models.AuthSession, Void>() {
                @Override protected Models.AuthSession doInBackground() throws Exception {
                    // The upload runs off the event thread; done() runs back on it.
                    return app.skins.upload(file, model);
                }
                @Override protected void done() {
                    upload.setEnabled(true);
                    try {
                        get();
                        if (stateLabel != null) stateLabel.setText("Skin added and activated.");
                        invoke(frame, "refreshAll");
                    } catch (Exception exception) {
                        if (stateLabel != null) stateLabel.setText("Upload failed.");
                        // get() wraps a failure from the background work in an ExecutionException,
                        // so the cause's message is the one shown.
                        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                        AstraDialogs.showMessageDialog(frame, cause.getMessage(),
                                "Skin", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.execute();
        });
    }

    /**
     * Reduces the loader choice to a single disabled "Fabric" entry. The raw cast lets a String
     * item go into a combo of any element type.
     */
    public static void fabricOnly(JComboBox<?> loader) {
        if (loader == null) {
            return;
        }
        @SuppressWarnings({"rawtypes", "unchecked"})
        JComboBox<String> fabricOnly = (JComboBox) loader;
        fabricOnly.removeAllItems();
        fabricOnly.addItem("Fabric");
        fabricOnly.setSelectedIndex(0);
        fabricOnly.setEnabled(false);
        fabricOnly.setToolTipText("Astra configures Fabric automatically.");
        // Deferred to a later event so the box can be placed in its container first; if it has no
        // parent by then, nothing is hidden.
        SwingUtilities.invokeLater(() -> {
            Container parent = fabricOnly.getParent();
            if (parent == null) {
                return;
            }
            int index = componentIndex(parent, fabricOnly);
            if (index < 0) {
                return;
            }
            // Hides the box, the two components before it and the one after it, within bounds; at
            // index 5, components 3 to 6 are hidden.
            for (int hiddenIndex : new int[] {index - 2, index - 1, index, index + 1}) {
                if (hiddenIndex >= 0 && hiddenIndex < parent.getComponentCount()) {
                    parent.getComponent(hiddenIndex).setVisible(false);
                }
            }
            parent.revalidate();
            parent.repaint();
        });
    }

    /**
     * Runs three setup steps in order: the in-game bridge, the game options unless the instance is
     * running, then the server list. A null argument skips all three and a failing step stops the
     * rest, its exception going to the caller.
     */
    public static void prepareInstalled(AppContext app, Instance instance) throws Exception {
        if (app == null || instance == null) {
            return;
        }
        InGameBridgeService.installFor(app.instances, instance);
        app.minecraftOptions.applyUnlessRunning(instance);
        app.servers.apply(instance);
    }

    /**
     * Opens a modal dialog to copy mods from the selected instance into another one chosen by the
     * user.
     */
    private static void showTransfer(Object owner) {
        MainFrame frame = frame(owner);
        AppContext app = app(owner);
        Instance source = selectedInstance(owner);
        if (frame == null || app == null || source == null) {
            return;
        }
        // Targets exclude the source by id; with no other instance, an information message is
        // shown and no dialog opens.
        java.util.List<Instance> targets = app.instances.list().stream()
                .filter(instance -> !instance.id.equals(source.id)).toList();
        if (targets.isEmpty()) {
            AstraDialogs.showMessageDialog(frame, "Create a second instance before copying mods.",
                    "Copy mods", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Modal, so setVisible at the end blocks until the dialog is disposed.
        JDialog dialog = new AstraDialog(frame, "Copy mods", true);
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(BACKGROUND);
        root.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ACCENT),
                BorderFactory.createEmptyBorder(18, 20, 16, 20)));
        JPanel header = new JPanel(new BorderLayout(0, 5));
        header.setOpaque(false);
        header.add(label("Copy mods", 20, Font.BOLD, TEXT), BorderLayout.NORTH);
        header.add(label("Compatible files are selected for the target Minecraft version.",
                11, Font.PLAIN, MUTED), BorderLayout.SOUTH);
        root.add(header, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.add(label("FROM", 9, Font.BOLD, MUTED));
        body.add(Box.createVerticalStrut(5));
        JPanel sourcePanel = value(source.name + "  ·  Minecraft " + source.minecraftVersion);
        sourcePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        sourcePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        body.add(sourcePanel);
        body.add(Box.createVerticalStrut(12));
        body.add(label("TO", 9, Font.BOLD, MUTED));
        body.add(Box.createVerticalStrut(5));
        JComboBox<Instance> target = new JComboBox<>(targets.toArray(Instance[]::new));
        target.setBackground(SURFACE);
        target.setForeground(TEXT);
        target.setPreferredSize(new Dimension(420, 34));
        target.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        target.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A fresh label is built for each cell; a null value shows "Choose an instance".
        target.setRenderer((list, value, index, selected, cellFocus) -> {
            JLabel cell = new JLabel(value == null ? "Choose an instance"
                    : value.name + "  ·  Minecraft " + value.minecraftVersion);
            cell.setOpaque(true);
            cell.setBorder(BorderFactory.createEmptyBorder(7, 9, 7, 9));
            cell.setBackground(selected ? DesktopLauncherTheme.GREEN_DARK : DesktopLauncherTheme.INPUT);
            cell.setForeground(TEXT);
            return cell;
        });
        body.add(target);
        body.add(Box.createVerticalStrut(12));
        JLabel status = label("Ready to compare compatible versions.", 11, Font.PLAIN, MUTED);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(status);
        body.add(Box.createVerticalStrut(7));
        JProgressBar progress = new JProgressBar();
        progress.setVisible(false);
        progress.setBorderPainted(false);
        progress.setForeground(ACCENT);
        progress.setBackground(SURFACE);
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 4));
        progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(progress);
        root.add(body, BorderLayout.CENTER);

        FlatButton cancel = new FlatButton("Cancel", false, false);
        FlatButton copy = new FlatButton("Copy mods", true, false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(copy);
        root.add(buttons, BorderLayout.SOUTH);

        cancel.addActionListener(event -> dialog.dispose());
        copy.addActionListener(event -> {
            Instance destination = (Instance) target.getSelectedItem();
            if (destination == null) return;
            // Inputs are disabled and the bar runs indeterminate until the first progress callback
            // gives real counts.
            copy.setEnabled(false);
            target.setEnabled(false);
            progress.setVisible(true);
            progress.setIndeterminate(true);
            InstanceContentTransferService service = new InstanceContentTransferService(
                    app.http, app.instances, app.modrinth);
            new SwingWorker<InstanceContentTransferService.TransferReport, Void>() {
                @Override protected InstanceContentTransferService.TransferReport doInBackground() throws Exception {
                    return service.transferMods(source, destination, new InstanceContentTransferService.Progress() {
                        @Override public void status(String name, int done, int total) {
                            // Callbacks come from the worker thread, so every UI update is posted
                            // to the event thread.
                            SwingUtilities.invokeLater(() -> {
                                progress.setIndeterminate(false);
                                // A total of 0 would leave a zero maximum, so the maximum is at
                                // least 1.
                                progress.setMaximum(Math.max(1, total));
                                progress.setValue(done);
                                status.setText("Checking " + name + "  ·  " + done + "/" + total);
                            });
                        }
                        @Override public void detail(String message) { SwingUtilities.invokeLater(() -> status.setText(message)); }
                    });
                }
                // On success the dialog closes, the frame refreshes and a summary is shown. On
                // failure the dialog stays open with its inputs enabled again, so the copy can be
                // retried.
                @Override protected void done() {
                    try {
                        InstanceContentTransferService.TransferReport report = get();
                        dialog.dispose();
                        invoke(frame, "refreshAll");
                        // Example: 4 installed and 2 skipped give "4 mod(s) installed." followed
                        // by "2 could not be matched for" the target version and the skipped
                        // names, one per line.
                        String summary = report.totalInstalled() + " mod(s) installed";
                        if (!report.skipped().isEmpty()) {
                            summary += ".\n" + report.skipped().size()
                                    + " could not be matched for " + destination.minecraftVersion
                                    + ".\n\n" + String.join("\n", report.skipped());
                        }
                        AstraDialogs.showMessageDialog(frame, summary,
                                "Copy complete", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception exception) {
                        progress.setVisible(false);
                        copy.setEnabled(true);
                        target.setEnabled(true);
                        status.setText("Copy failed");
                        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                        AstraDialogs.showMessageDialog(dialog, cause.getMessage(),
                                "Copy mods", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.execute();
        });

        dialog.setContentPane(root);
        // Theme styling is applied to the whole tree after it is built and before the dialog is
        // sized and shown.
        DesktopLauncherTheme.styleTree(root);
        dialog.setResizable(false);
        dialog.setSize(500, 310);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    private static JLabel label(String text, int size, int style, Color colour) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", style, size));
        label.setForeground(colour);
        return label;
    }

    /**
     * A bordered surface box holding one bold line of text, used to show the source instance.
     */
    private static JPanel value(String textValue) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(SURFACE);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        panel.add(label(textValue, 12, Font.BOLD, TEXT), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Depth-first search in component order that returns the first JButton with exactly this text;
     * buttons are searched inside as well, since JButton is a Container.
     */
    private static JButton findButton(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button && text.equals(button.getText())) {
                return button;
            }
            if (component instanceof Container child) {
                JButton found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first collection of every JButton in component order, including any nested in other
     * buttons.
     */
    private static java.util.List<JButton> allButtons(Container container) {
        java.util.ArrayList<JButton> buttons = new java.util.ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button) {
                buttons.add(button);
            }
            if (component instanceof Container child) {
                buttons.addAll(allButtons(child));
            }
        }
        return buttons;
    }

    /**
     * Matches by identity and returns -1 when the target is not a direct child.
     */
    private static int componentIndex(Container container, Component target) {
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the selected Instance from the page's "list" field; any failure gives null.
     */
    private static Instance selectedInstance(Object owner) {
        try {
            return (Instance) ((JList<?>) field(owner, "list")).getSelectedValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SkinService.LocalSkin selectedSkin(Object owner) {
        try {
            return (SkinService.LocalSkin) ((JList<?>) field(owner, "skinLibrary")).getSelectedValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads this$0, the field that holds an inner-class instance's enclosing instance, so it only
     * works for pages that are inner classes of MainFrame.
     */
    private static MainFrame frame(Object owner) {
        try {
            return (MainFrame) field(owner, "this$0");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static AppContext app(Object owner) {
        MainFrame frame = frame(owner);
        if (frame == null) {
            return null;
        }
        try {
            // The AppContext is read from the frame's private "app" field.
            return (AppContext) field(frame, "app");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField searches only the owner's own class, not its superclasses, and
     * setAccessible opens private fields; a missing name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Turns every failure, including a missing field, into null.
     */
    private static Object fieldOrNull(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Calls a declared no-argument method. Any failure, whether the method is missing or throws
     * (wrapped in InvocationTargetException), shows a generic error dialog when a frame can be
     * found and is otherwise silent.
     */
    static void invoke(Object owner, String name) {
        try {
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(owner);
        } catch (Exception ignored) {
            MainFrame frame = owner instanceof MainFrame mainFrame ? mainFrame : frame(owner);
            if (frame != null) {
                AstraDialogs.showMessageDialog(frame, "The action could not be completed.",
                        "Astra Client", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
