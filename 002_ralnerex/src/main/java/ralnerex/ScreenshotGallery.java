/*
 * Builds a Swing screenshot gallery: it scans the "screenshots" folders of one instance, or of
 * every known source, on a SwingWorker, then filters and sorts the results into a wrapping grid of
 * painted tiles. Tile thumbnails render on a two-thread daemon pool into a small access-ordered
 * cache, and the selected shot's preview loads on its own worker. Copy, save, edit, delete and
 * restore each run as a background worker that is guarded by a busy flag, and buttons() enables
 * controls from those flags. The generation counter rises on every instance or scope change, and
 * previewGeneration rises on every new preview request, so any worker result that arrives late is
 * dropped. Callers set the scope through instance() and sources(), and setActive(true) starts a
 * 1.8 second poll that rescans while the panel is showing.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The thumbnail cache and pending set are only read or written from tile painting and from
 * invokeLater callbacks, so both stay on the event thread like the rest of this state.
 */
public class ScreenshotGallery extends JPanel {

    /**
     * The preview flag is true for every read made through this seam (the selection preview and
     * tile thumbnails); copy and edit read full images through LibraryFiles.image with false
     * instead.
     */
    @FunctionalInterface
    interface ImageSource { BufferedImage read(Path path, boolean preview) throws Exception; }
    /**
     * Only deleteImage asks through this; the replace prompt in saveCopy calls AstraDialogs
     * directly.
     */
    @FunctionalInterface
    interface Confirmation { boolean ask(Component parent, String message, String title); }
    /**
     * One installation; game is the root whose "screenshots" subfolder is scanned, and record
     * equality lets sources() skip unchanged lists.
     */
    public record Source(String id, String name, Path game) {}
    /**
     * Keying on the modified time as well as the path means a screenshot rewritten in place gets a
     * fresh cache entry instead of its old thumbnail.
     */
    private record Thumb(Path path, long modified) {}
    /**
     * Pairs the decoded preview with the file size, both read off the event thread in loadPreview.
     */
    private record Loaded(BufferedImage image, long bytes) {}

    ImageSource imageSource = LibraryFiles::image;
    /**
     * Only an explicit Yes counts; closing the dialog or choosing No both return false.
     */
    Confirmation confirmation = (component, message, title) -> AstraDialogs.showConfirmDialog(component,
            message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

    private List<Source> sources = List.of();
    final JCheckBox allInstances = LauncherControls.checkbox("All instances", false);
    final DefaultListModel<LibraryFiles.Shot> model = new DefaultListModel<>();
    /**
     * Tracking the viewport width makes the horizontally wrapping list reflow into as many columns
     * as fit, with no horizontal scrolling.
     */
    final JList<LibraryFiles.Shot> list = new JList<>(model) {
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
    };
    final JTextField search = new JTextField();
    /**
     * The selected index drives filter(): 0 newest, 1 oldest, 2 name ascending, 3 name descending;
     * any other index falls back to newest first.
     */
    final JComboBox<String> order = new JComboBox<>(new String[] { "Newest first",
            "Oldest first", "Filename A–Z", "Filename Z–A" });
    /**
     * Indices 0, 1 and 2 map to requested tile widths of 136, 176 and 240 pixels in layoutTiles.
     */
    final JComboBox<String> tileSize = new JComboBox<>(new String[] { "Small", "Medium", "Large" });
    final JLabel count = new JLabel("Your moments, all in one place");
    final JLabel detail = new JLabel("Select a screenshot");
    final Preview preview = new Preview();
    final JButton view = LauncherControls.button("View", true);
    final JButton copy = LauncherControls.button("Copy image", false);
    final JButton open = LauncherControls.button("Open image", false);
    final JButton export = LauncherControls.button("Save copy", false);
    final JButton edit = LauncherControls.button("Edit image", false);
    final JButton delete = LauncherControls.button("Delete image", false);
    final JButton restore = LauncherControls.button("Restore deleted", false);
    final JScrollPane grid;
    final JButton previous = LauncherControls.button("Previous", false);
    final JButton next = LauncherControls.button("Next", false);
    private final JLabel viewerTitle = new JLabel();
    private final JLabel viewerInfo = new JLabel();
    private final JLabel position = new JLabel();
    private final JButton viewerCopy = LauncherControls.button("Copy image", false);
    private final JButton viewerExport = LauncherControls.button("Save copy", false);
    private final JButton viewerEdit = LauncherControls.button("Edit image", false);
    private final JButton viewerDelete = LauncherControls.button("Delete image", false);
    private final JPanel body = new JPanel(new CardLayout());
    private final JLabel empty = new JLabel("", SwingConstants.CENTER);
    private final Consumer<String> note;
    private final Timer poll;
    /**
     * Two threads share a 32-slot queue; once it is full, execute throws
     * RejectedExecutionException and thumbnail() drops the pending mark so a later repaint
     * retries. Daemon threads do not keep the JVM alive.
     */
    private final ThreadPoolExecutor thumbnails = new ThreadPoolExecutor(2, 2, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), task -> {
                Thread thread = new Thread(task, "astra-thumbnail");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * With access order on, every get moves an entry to the end, so once a put pushes the size
     * past 96 the entry read longest ago is evicted; the 97th distinct thumbnail drops the least
     * recently painted one.
     */
    private final Map<Thumb, BufferedImage> cache = new LinkedHashMap<>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Thumb, BufferedImage> eldest) {
            return size() > 96;
        }
    };
    /**
     * Keys whose thumbnail is queued or rendering; repeated repaints of the same tile do not
     * submit the task again.
     */
    private final Set<Thumb> pending = new HashSet<>();
    private List<LibraryFiles.Shot> entries = List.of();
    /**
     * game is the absolute, normalized instance root or null; instanceId and instanceName are
     * empty when no instance is chosen.
     */
    private Path game; private String instanceId = ""; private String instanceName = ""; private String metadata = "";
    private String notice = "";
    private boolean active; private boolean scanning; private boolean copying; private boolean exporting;
    /**
     * generation changes on every instance or scope switch and previewGeneration on every preview
     * request; workers capture them and compare in done().
     */
    private boolean editing; private boolean modifying; private long generation; private long previewGeneration;
    /**
     * Kept so cancelWork can cancel them and so the scan's done() can tell whether it is still the
     * current scan.
     */
    private SwingWorker<?, ?> scanWorker; private SwingWorker<?, ?> imageWorker;
    private AstraDialog viewer; private PhotoEditor editor;

    /**
     * Builds the layout and wires every control, then shows the empty card until instance()
     * supplies a folder; polling is created stopped and only starts through setActive or
     * addNotify.
     */
    public ScreenshotGallery(Consumer<String> note) {
        super(new BorderLayout(0, 10));
        this.note = note;
        setBackground(ModernTheme.BACKGROUND);
        setBorder(new EmptyBorder(12, 8, 8, 8));
        JLabel title = new JLabel("Screenshot gallery"); title.setFont(new Font("Segoe UI", Font.BOLD, 24)); title.setForeground(ModernTheme.TEXT);
        count.setForeground(ModernTheme.MUTED);
        JPanel heading = new JPanel(new GridLayout(2, 1, 0, 5)); heading.setOpaque(false); heading.add(title); heading.add(count);
        search.setToolTipText("Search screenshot filenames");
        search.putClientProperty("JTextField.placeholderText", "Search screenshots…");
        search.setPreferredSize(new Dimension(170, 34)); order.setPreferredSize(new Dimension(150, 34));
        tileSize.setSelectedIndex(1); tileSize.setPreferredSize(new Dimension(100, 34));
        tileSize.setToolTipText("Change thumbnail size");
        JButton folder = LauncherControls.button("Open folder", false);
        JPanel controls = LibraryUi.row(LibraryUi.label("Search"), search, order, LibraryUi.label("Tiles"),
                tileSize, allInstances, folder);
        JPanel top = new JPanel(new BorderLayout(0, 10)); top.setOpaque(false); top.add(heading, BorderLayout.NORTH);
        top.add(controls, BorderLayout.SOUTH); add(top, BorderLayout.NORTH);
        list.setName("astra.screenshotGrid");
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP); list.setVisibleRowCount(-1);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setBackground(ModernTheme.SURFACE);
        list.setCellRenderer(new Tile()); list.setFixedCellWidth(176); list.setFixedCellHeight(145);
        // Re-running layoutTiles after each layout pass keeps the cell size matched to the
        // viewport width.
        grid = new JScrollPane(list) { @Override public void doLayout() { super.doLayout(); layoutTiles(); } };
        grid.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        grid.setBorder(BorderFactory.createLineBorder(ModernTheme.LINE));
        grid.getVerticalScrollBar().setUnitIncrement(28); grid.setMinimumSize(new Dimension(140, 120));
        // A viewport resize alone can change the usable width without the scroll pane laying out
        // again, so tiles are resized here too.
        grid.getViewport().addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { layoutTiles(); }
        });
        empty.setForeground(ModernTheme.MUTED); empty.setBackground(ModernTheme.SURFACE); empty.setOpaque(true);
        // The "grid" and "empty" cards are switched by filter() and showEmpty().
        body.add(grid, "grid"); body.add(empty, "empty"); add(body, BorderLayout.CENTER);
        detail.setForeground(ModernTheme.MUTED); detail.setBorder(new EmptyBorder(3, 4, 3, 4));
        JPanel footer = new JPanel(new BorderLayout(0, 4)); footer.setOpaque(false); footer.add(detail, BorderLayout.NORTH);
        footer.add(LibraryUi.row(view, edit, open, copy, export, delete, restore), BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH);
        view.setToolTipText("Larger view with Previous and Next (Enter)");
        copy.setToolTipText("Copy the original image to the clipboard (Ctrl+C)");
        export.setToolTipText("Save a separate copy; keep the original screenshot (Ctrl+Shift+S)");
        // Every edit refilters the in-memory entries; no folder is rescanned.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { filter(); }
            @Override public void removeUpdate(DocumentEvent event) { filter(); }
            @Override public void changedUpdate(DocumentEvent event) { filter(); }
        });
        order.addActionListener(event -> filter());
        tileSize.addActionListener(event -> layoutTiles());
        // filter() marks the selection as adjusting while it rebuilds the model, so only the final
        // non-adjusting event reaches loadPreview, once per rebuild.
        list.addListSelectionListener(event -> { if (!event.getValueIsAdjusting()) loadPreview(); });
        list.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                // locationToIndex returns the nearest cell even for a click in empty space past
                // the last tile, so the bounds check makes sure the double click landed on a tile.
                int index = list.locationToIndex(event.getPoint());
                if (index >= 0 && list.getCellBounds(index, index).contains(event.getPoint())) showViewer();
            }
        } });
        view.addActionListener(event -> showViewer()); open.addActionListener(event -> openImage());
        copy.addActionListener(event -> copyImage()); export.addActionListener(event -> saveCopy());
        previous.addActionListener(event -> navigate(-1)); next.addActionListener(event -> navigate(1));
        viewerCopy.addActionListener(event -> copyImage());
        viewerExport.addActionListener(event -> saveCopy());
        edit.addActionListener(event -> editImage()); viewerEdit.addActionListener(event -> editImage());
        delete.addActionListener(event -> deleteSelected());
        viewerDelete.addActionListener(event -> deleteSelected());
        restore.addActionListener(event -> restoreImage());
        allInstances.addActionListener(event -> resetScope());
        bind(list, "ENTER", "astra-view", this::showViewer);
        bind(list, "control C", "astra-copy", this::copyImage);
        bind(list, "control shift S", "astra-save-copy", this::saveCopy);
        bind(list, "DELETE", "astra-delete", this::deleteSelected);
        // In all-instances mode with a selection, the selected file's own folder opens; otherwise
        // the current instance's screenshots folder. createDirectories makes the folder exist
        // before the desktop is asked to open it.
        folder.addActionListener(event -> {
            if (game == null && list.getSelectedValue() == null) return;
            try { Path target = allInstances.isSelected() && list.getSelectedValue() != null
                    ? list.getSelectedValue().file().getParent() : game.resolve("screenshots");
                Files.createDirectories(target); Desktop.getDesktop().open(target.toFile());
            } catch (Exception exception) { feedback(LibraryUi.message(exception)); }
        });
        // Ticks only rescan while the panel is showing and active; coalescing merges queued ticks,
        // and reload() itself returns while a scan is running.
        poll = new Timer(1800, event -> { if (isShowing() && active) reload(); }); poll.setCoalesce(true);
        showEmpty("Choose an instance", "Its screenshots will appear here."); buttons(false); LibraryUi.style(this);
    }

    /**
     * Messages always go to the host callback and are mirrored into the viewer's info line while
     * the viewer is open, where a notice outranks metadata.
     */
    private void feedback(String message) {
        note.accept(message);
        if (viewer != null && viewer.isVisible()) { notice = message; updateViewer(); }
    }

    /**
     * Lists react only while focused; any other component, such as the viewer content, reacts
     * while any child has focus, so shortcuts still work when a viewer button holds focus.
     */
    private static void bind(JComponent component, String key, String name, Runnable action) {
        component.getInputMap(component instanceof JList<?>
                ? JComponent.WHEN_FOCUSED : JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), name);
        component.getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { action.run(); }
        });
    }

    /**
     * Fits as many whole columns of the requested width as the viewport allows, then spreads the
     * width evenly. Example: width 700 at Medium (176) gives 3 columns of 233; height is
     * round((233 - 24) * 9 / 16) + 54 = 118 + 54 = 172, which leaves a 16:9 image area in Tile.
     */
    void layoutTiles() {
        // Returns early until the grid field has been assigned.
        if (grid == null) return;
        int width = grid.getViewport().getExtentSize().width;
        if (width < 1) return;
        int requested = switch (tileSize.getSelectedIndex()) { case 0 -> 136; case 2 -> 240; default -> 176; };
        int columns = Math.max(1, width / requested);
        int tileWidth = Math.max(1, width / columns);
        int tileHeight = Math.max(90, (int) Math.round((tileWidth - 24) * 9d / 16d) + 54);
        // Only a real size change revalidates; since doLayout calls back here, revalidating
        // unconditionally would keep scheduling new layouts.
        if (list.getFixedCellWidth() != tileWidth || list.getFixedCellHeight() != tileHeight) {
            list.setFixedCellWidth(tileWidth); list.setFixedCellHeight(tileHeight);
            list.revalidate(); list.repaint();
        }
    }

    /**
     * Polling runs only while the panel is in a window and active.
     */
    @Override public void addNotify() { super.addNotify(); if (active) poll.start(); }
    /**
     * Leaving the hierarchy stops polling, cancels the scan and preview workers and closes any
     * viewer or editor.
     */
    @Override public void removeNotify() { poll.stop(); cancelWork(); closeViewer(); super.removeNotify(); }

    /**
     * Activation also rescans immediately instead of waiting for the first tick.
     */
    void setActive(boolean active) {
        this.active = active;
        if (active) { poll.start(); reload(); } else { poll.stop(); closeViewer(); }
    }

    /**
     * Repeating the same id and normalized root does nothing. Otherwise the generation bump makes
     * running workers and thumbnail callbacks discard their results, and cached and queued
     * thumbnails are dropped; tasks already running finish but find a stale token.
     */
    void instance(Models.Instance selected, Path gameRoot) {
        String id = selected == null ? "" : selected.id;
        Path root = gameRoot == null ? null : gameRoot.toAbsolutePath().normalize();
        if (Objects.equals(id, instanceId) && Objects.equals(root, game)) return;
        generation++; cancelWork(); closeViewer(); instanceId = id;
        instanceName = selected == null ? "" : selected.name; game = root; entries = List.of(); model.clear();
        cache.clear(); pending.clear(); thumbnails.getQueue().clear(); preview.image = null; metadata = ""; notice = "";
        preview.message = root == null ? "Choose an instance" : "Loading screenshots…";
        preview.repaint(); buttons(false); detail.setText("Select a screenshot");
        count.setText(root == null ? "Choose an instance to see its screenshots" : instanceName + " · loading…");
        showEmpty(preview.message, root == null ? "Its screenshots will appear here."
                : "Reading this instance's screenshot folder.");
        if (active) reload();
    }

    /**
     * Clearing scanning lets the next reload start a new scan at once, and the previewGeneration
     * bump makes an old preview worker's done() return without touching the UI.
     */
    private void cancelWork() {
        if (scanWorker != null) scanWorker.cancel(true);
        if (imageWorker != null) imageWorker.cancel(true);
        scanning = false; previewGeneration++;
    }

    /**
     * The editor is closed before the viewer, and both fields are cleared so actionParent falls
     * back to the panel.
     */
    private void closeViewer() {
        if (editor != null) { editor.close(); editor = null; }
        if (viewer != null) { viewer.dispose(); viewer = null; }
    }

    /**
     * Equal lists return early, so a caller that repeats the same sources causes no rescan; a
     * changed list resets only when all instances are shown.
     */
    void sources(List<Source> installations) {
        List<Source> next = List.copyOf(installations);
        if (sources.equals(next)) return;
        sources = next; if (allInstances.isSelected()) resetScope();
    }

    /**
     * All-instances mode uses every known source; otherwise a single source is built from the
     * current instance, or none when no game root is set.
     */
    private List<Source> scope() {
        return allInstances.isSelected() ? sources : game == null
                ? List.of() : List.of(new Source(instanceId, instanceName, game));
    }

    /**
     * distinct() collapses sources that share a game root into one screenshots folder.
     */
    private List<Path> pictureRoots() {
        return scope().stream().map(source -> source.game().resolve("screenshots")).distinct().toList();
    }
    private String scopeName() { return allInstances.isSelected() ? "All instances" : instanceName; }

    /**
     * Matches the file's parent folder against each source's normalized screenshots folder and
     * falls back to the current instance name when none matches. It loops over the scope on each
     * call, and filter and tile painting call it per shot.
     */
    private String sourceName(Path file) {
        for (Source source : scope()) {
            if (source.game().resolve("screenshots").toAbsolutePath().normalize()
                    .equals(file.toAbsolutePath().normalize().getParent())) return source.name();
        }
        return instanceName;
    }

    /**
     * Like an instance change, this bumps the generation and empties the list and cache before
     * rescanning for the new scope.
     */
    private void resetScope() {
        generation++; cancelWork(); closeViewer(); entries = List.of(); model.clear(); cache.clear();
        pending.clear(); preview.image = null; buttons(false); if (active) reload();
    }

    /**
     * The scope is captured on the event thread, so the background loop reads no Swing state. A
     * file reached through two sources is kept once, because the path set admits each path only
     * the first time.
     */
    void reload() {
        if (scope().isEmpty() || scanning) return;
        scanning = true;
        long token = generation;
        List<Source> selected = scope();
        scanWorker = new SwingWorker<List<LibraryFiles.Shot>, Void>() {
            @Override protected List<LibraryFiles.Shot> doInBackground() throws Exception {
                List<LibraryFiles.Shot> shots = new ArrayList<>();
                Set<Path> files = new HashSet<>();
                for (Source source : selected) {
                    for (LibraryFiles.Shot shot : LibraryFiles.screenshots(source.game())) {
                        if (files.add(shot.file())) shots.add(shot);
                    }
                }
                return shots;
            }
            @Override protected void done() {
                // A scan from an older generation, or one a newer scan has replaced, returns
                // without touching scanning. cancelWork already reset it for the newer scan.
                if (token != generation || scanWorker != this) return;
                // Cleared before get() so a failed or cancelled scan still lets the next poll scan
                // again.
                scanning = false;
                try {
                    List<LibraryFiles.Shot> updated = get();
                    // Only a changed result refilters, so an unchanged poll keeps the selection
                    // and preview as they are; an unchanged empty result still refreshes the empty
                    // card.
                    if (!updated.equals(entries)) { entries = updated; filter(); }
                    else if (updated.isEmpty()) emptyState();
                } catch (CancellationException cancelled) {
                    // An instance change, scope change, or hidden view intentionally stopped this scan.
                } catch (Exception exception) {
                    // The error text becomes the preview message and is also passed to feedback.
                    count.setText("Screenshots unavailable"); preview.message = LibraryUi.message(exception);
                    preview.repaint(); showEmpty("Screenshots unavailable", "Check access to the screenshot folder."); feedback(preview.message);
                }
            }
        };
        scanWorker.execute();
    }

    /**
     * Remembers the selected file, keeps shots whose filename plus source name contains the
     * lowercased query, and sorts them. Example: the query "survival" matches every shot from a
     * source named "Survival" even when no filename contains it.
     */
    private void filter() {
        Path selected = list.getSelectedValue() == null ? null : list.getSelectedValue().file();
        String query = search.getText().strip().toLowerCase(Locale.ROOT);
        Comparator<LibraryFiles.Shot> name = Comparator.comparing(shot -> shot.file().getFileName().toString(),
                String.CASE_INSENSITIVE_ORDER);
        Comparator<LibraryFiles.Shot> sort = switch (order.getSelectedIndex()) {
            case 1 -> Comparator.comparingLong(LibraryFiles.Shot::modified);
            case 2 -> name; case 3 -> name.reversed();
            default -> Comparator.comparingLong(LibraryFiles.Shot::modified).reversed();
        };
        List<LibraryFiles.Shot> visible = entries.stream()
                .filter(shot -> (shot.file().getFileName() + " " + sourceName(shot.file()))
                        .toLowerCase(Locale.ROOT).contains(query)).sorted(sort).toList();
        // Holding the adjusting flag across clear, add and select makes the listener see only one
        // final selection event.
        list.getSelectionModel().setValueIsAdjusting(true);
        try {
            model.clear(); int restore = -1;
            for (LibraryFiles.Shot shot : visible) {
                // restore takes the index the matching shot is about to occupy; if the old
                // selection is no longer visible, the first tile is selected.
                if (shot.file().equals(selected)) restore = model.size(); model.addElement(shot);
            }
            if (!visible.isEmpty()) list.setSelectedIndex(restore < 0 ? 0 : restore);
        } finally { list.getSelectionModel().setValueIsAdjusting(false); }
        count.setText(visible.size() + " screenshots · " + scopeName());
        // A non-empty result switches back to the grid card and resizes tiles, since the grid may
        // have been hidden while its width changed.
        if (visible.isEmpty()) emptyState(); else { ((CardLayout) body.getLayout()).show(body, "grid"); layoutTiles(); }
        updateViewer(); list.repaint();
    }

    private void showEmpty(String heading, String message) {
        // The text is HTML for centering and a line break, so heading and message are escaped
        // first.
        empty.setText("<html><div style='text-align:center'>" + escape(heading)
                + "<br><br>" + escape(message) + "</div></html>");
        ((CardLayout) body.getLayout()).show(body, "empty");
    }

    private static String escape(String value) {
        // Ampersands are replaced first; doing them later would turn the "&lt;" and "&gt;" just
        // written into "&amp;lt;" and "&amp;gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Tells an empty folder apart from a search that matched nothing, and clears preview, metadata
     * and notice in both cases.
     */
    private void emptyState() {
        preview.image = null; preview.message = entries.isEmpty() ? "No screenshots yet. Take one with F2 in Minecraft."
                : "No matching screenshots."; preview.repaint(); metadata = ""; notice = ""; buttons(false);
        detail.setText(entries.isEmpty() ? "Images appear here automatically" : "Try another filename");
        count.setText(model.size() + " screenshots · " + scopeName());
        showEmpty(entries.isEmpty() ? "No screenshots yet" : "No matching screenshots",
                entries.isEmpty() ? "Take one with F2 in Minecraft." : "Try another filename.");
        updateViewer();
    }

    /**
     * Each call cancels the previous preview and bumps previewGeneration, so only the newest
     * request updates the UI. buttons(false) keeps file actions off until the image arrives, while
     * View and Delete stay usable for any selection.
     */
    private void loadPreview() {
        LibraryFiles.Shot shot = list.getSelectedValue();
        previewGeneration++;
        if (imageWorker != null) imageWorker.cancel(true);
        notice = ""; buttons(false); metadata = "";
        if (shot == null) { preview.image = null; updateViewer(); return; }
        long contextToken = generation; long requestToken = previewGeneration;
        preview.image = null; preview.message = "Loading preview…"; preview.repaint();
        detail.setText(shot.file().getFileName().toString());
        detail.setToolTipText(shot.file().toString()); updateViewer();
        imageWorker = new SwingWorker<Loaded, Void>() {
            @Override protected Loaded doInBackground() throws Exception {
                // The file size is read off the event thread along with the image.
                return new Loaded(imageSource.read(shot.file(), true), Files.size(shot.file()));
            }
            @Override protected void done() {
                // A result is used only if neither the instance or scope nor the selection has
                // changed since the request.
                if (contextToken != generation || requestToken != previewGeneration) return;
                try {
                    Loaded loaded = get(); preview.image = loaded.image(); preview.message = "";
                    // Metadata reads as source name, date and size, and the detail line shows it
                    // after the filename.
                    metadata = sourceName(shot.file()) + " · " + date(shot.modified())
                            + " · " + LibraryFiles.size(loaded.bytes());
                    detail.setText(shot.file().getFileName() + " · " + metadata);
                    buttons(true);
                } catch (CancellationException cancelled) {
                } catch (Exception exception) {
                    // On failure the buttons stay in the state set by buttons(false), so
                    // preview-dependent actions remain off.
                    preview.message = "Preview unavailable";
                    detail.setText(preview.message + " · " + LibraryUi.message(exception));
                }
                updateViewer(); preview.repaint();
            }
        };
        imageWorker.execute();
    }

    /**
     * Returns the cached thumbnail or null; null makes the tile draw a placeholder while a task is
     * submitted, unless one is already pending. The finished image is cached and the list
     * repainted on the event thread.
     */
    private BufferedImage thumbnail(LibraryFiles.Shot shot) {
        Thumb key = new Thumb(shot.file(), shot.modified());
        BufferedImage cached = cache.get(key);
        if (cached != null || pending.contains(key)) return cached;
        long token = generation; pending.add(key);
        try { thumbnails.execute(() -> {
            BufferedImage rendered;
            try {
                BufferedImage source = imageSource.read(shot.file(), true);
                // The source is letterboxed into a fixed 256 by 144 canvas filled with the
                // background colour.
                rendered = new BufferedImage(256, 144, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rendered.createGraphics(); g.setColor(ModernTheme.BACKGROUND);
                g.fillRect(0, 0, 256, 144); fit(g, source, 256, 144); g.dispose();
            } catch (Exception exception) { rendered = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB); }
            BufferedImage result = rendered;
            SwingUtilities.invokeLater(() -> {
                // After an instance or scope change the result is thrown away; pending was already
                // cleared by that change.
                if (token != generation) return;
                pending.remove(key); cache.put(key, result); list.repaint();
            });
        }); } catch (RejectedExecutionException exception) { pending.remove(key); }
        return null;
    }

    /**
     * selected means a preview has loaded. View needs only a selection, and Delete a selection
     * with no edit or delete running. The other file actions need a loaded preview and no run of
     * their own kind, and Restore needs at least one root and no delete or restore running.
     */
    private void buttons(boolean selected) {
        boolean any = list.getSelectedValue() != null;
        view.setEnabled(any); open.setEnabled(selected);
        copy.setEnabled(selected && !copying); viewerCopy.setEnabled(selected && !copying);
        export.setEnabled(selected && !exporting);
        viewerExport.setEnabled(selected && !exporting);
        edit.setEnabled(selected && !editing && !modifying);
        viewerEdit.setEnabled(edit.isEnabled());
        delete.setEnabled(any && !modifying && !editing);
        viewerDelete.setEnabled(delete.isEnabled());
        restore.setEnabled(!pictureRoots().isEmpty() && !modifying); updateViewer();
    }

    /**
     * The info line shows a notice first, then metadata, then the preview message; the position
     * reads like "3 / 10", or "0 / 10" with no selection.
     */
    private void updateViewer() {
        int current = list.getSelectedIndex();
        boolean any = current >= 0 && current < model.size();
        previous.setEnabled(any && current > 0); next.setEnabled(any && current + 1 < model.size());
        viewerTitle.setText(any ? model.get(current).file().getFileName().toString() : "No screenshot selected");
        viewerTitle.setToolTipText(any ? model.get(current).file().toString() : null);
        viewerInfo.setText(!notice.isEmpty() ? notice : metadata.isEmpty() ? preview.message : metadata);
        viewerInfo.setToolTipText(viewerInfo.getText()); position.setText(any ? (current + 1) + " / " + model.size() : "0 / " + model.size());
    }

    /**
     * Moves the selection by direction and scrolls it into view; moves past either end are
     * ignored, and the selection change loads the next preview.
     */
    void navigate(int direction) {
        int current = list.getSelectedIndex(); int target = current + direction;
        if (current < 0 || target < 0 || target >= model.size()) return;
        list.setSelectedIndex(target); list.ensureIndexIsVisible(target);
    }

    /**
     * The viewer reuses the shared preview, labels and navigation buttons, so updateViewer keeps
     * it current without knowing whether a dialog is open.
     */
    JPanel viewerContent() {
        JPanel content = new JPanel(new BorderLayout(0, 12)); content.setBackground(ModernTheme.BACKGROUND);
        content.setBorder(new EmptyBorder(16, 16, 12, 16));
        viewerTitle.setFont(new Font("Segoe UI", Font.BOLD, 18)); viewerTitle.setForeground(ModernTheme.TEXT);
        viewerInfo.setForeground(ModernTheme.MUTED); position.setForeground(ModernTheme.MUTED);
        JPanel heading = new JPanel(new GridLayout(2, 1, 0, 5)); heading.setOpaque(false);
        heading.add(viewerTitle); heading.add(viewerInfo);
        JPanel top = new JPanel(new BorderLayout(12, 0)); top.setOpaque(false); top.add(heading, BorderLayout.CENTER);
        top.add(position, BorderLayout.EAST); content.add(top, BorderLayout.NORTH);
        preview.setPreferredSize(new Dimension(720, 390)); content.add(preview, BorderLayout.CENTER);
        JButton close = LauncherControls.button("Close", true); close.addActionListener(event -> closeViewer());
        content.add(LibraryUi.row(previous, next, viewerEdit, viewerCopy, viewerExport,
                viewerDelete, close), BorderLayout.SOUTH);
        // These bindings are on the content panel, so they work while any viewer control has
        // focus.
        bind(content, "LEFT", "astra-previous", () -> navigate(-1));
        bind(content, "RIGHT", "astra-next", () -> navigate(1));
        bind(content, "control C", "astra-copy", this::copyImage);
        bind(content, "control shift S", "astra-save-copy", this::saveCopy);
        bind(content, "DELETE", "astra-delete", this::deleteSelected);
        LibraryUi.style(content); updateViewer(); return content;
    }

    /**
     * A selection is required and a visible viewer is not opened twice. The dialog is modal with a
     * Dialog or Frame owner matching this panel's window, and it is disposed on close.
     */
    private void showViewer() {
        if (list.getSelectedValue() == null || viewer != null && viewer.isVisible()) return;
        notice = ""; Window parent = SwingUtilities.getWindowAncestor(this);
        viewer = parent instanceof Dialog dialog ? new AstraDialog(dialog, "Screenshot", true)
                : new AstraDialog(parent instanceof Frame frame ? frame : null, "Screenshot", true);
        viewer.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); viewer.setContentPane(viewerContent());
        viewer.setSize(900, 620); viewer.setLocationRelativeTo(this); viewer.setVisible(true);
    }

    /**
     * Hands the original file to the desktop's default application; failures go to feedback.
     */
    private void openImage() {
        LibraryFiles.Shot shot = list.getSelectedValue(); if (shot == null) return;
        try { Desktop.getDesktop().open(shot.file().toFile()); } catch (Exception exception) { feedback(LibraryUi.message(exception)); }
    }

    /**
     * Requires a loaded preview and no edit or delete running, then reads the full-size original
     * off the event thread. The editor's callback deletes the original through deleteImage, which
     * runs the confirmation and trash checks. finally clears the editor field and refreshes
     * buttons even when a stale or failed result returned early.
     */
    private void editImage() {
        LibraryFiles.Shot shot = list.getSelectedValue();
        if (shot == null || editing || modifying || preview.image == null) return;
        long context = generation; editing = true; buttons(true);
        new SwingWorker<BufferedImage, Void>() {
            @Override protected BufferedImage doInBackground() throws Exception {
                return LibraryFiles.image(shot.file(), false);
            }
            @Override protected void done() {
                // Cleared before get() so an exception cannot leave editing stuck on.
                editing = false;
                try {
                    BufferedImage image = get(); if (context != generation) return;
                    Component parent = actionParent();
                    editor = new PhotoEditor(shot.file(), image, after -> deleteImage(shot.file(), after));
                    editor.show(parent);
                } catch (Exception exception) { if (context == generation) feedback(LibraryUi.message(exception));
                } finally { editor = null; buttons(preview.image != null); }
            }
        }.execute();
    }

    /**
     * Plain deletion has nothing extra to run afterwards, so it passes an empty callback.
     */
    private void deleteSelected() {
        LibraryFiles.Shot shot = list.getSelectedValue();
        if (shot != null) deleteImage(shot.file(), () -> {});
    }

    /**
     * The file must pass PictureTrash.allowed for the current roots before the user is asked. The
     * move to trash runs in the background under the modifying flag. afterDelete runs on every
     * successful deletion, while closing the viewer, the message and the rescan happen only if the
     * generation is unchanged.
     */
    void deleteImage(Path file, Runnable afterDelete) {
        if (modifying) return;
        List<Path> roots = pictureRoots();
        try { PictureTrash.allowed(file, roots); } catch (Exception exception) { feedback(LibraryUi.message(exception)); return; }
        if (!confirmation.ask(actionParent(), "Delete this screenshot?\n" + file.getFileName()
                + "\n\nIt moves to Astra's local image trash. Use Restore deleted to bring it back.", "Delete image")) return;
        long context = generation; modifying = true; buttons(preview.image != null);
        new SwingWorker<PictureTrash.Deleted, Void>() {
            @Override protected PictureTrash.Deleted doInBackground() throws Exception {
                return PictureTrash.delete(file, roots);
            }
            @Override protected void done() {
                modifying = false;
                try {
                    get(); afterDelete.run();
                    if (context == generation) { closeViewer(); feedback("Image deleted. Use Restore deleted to undo."); reload(); }
                } catch (Exception exception) { if (context == generation) feedback(LibraryUi.message(exception));
                } finally { buttons(preview.image != null); }
            }
        }.execute();
    }

    /**
     * Restores the first entry PictureTrash.list returns for the current roots; an empty trash
     * ends as an IOException whose message is passed to feedback.
     */
    private void restoreImage() {
        if (modifying) return;
        List<Path> roots = pictureRoots(); long context = generation; modifying = true; buttons(preview.image != null);
        new SwingWorker<Path, Void>() {
            @Override protected Path doInBackground() throws Exception {
                List<PictureTrash.Deleted> deleted = PictureTrash.list(roots);
                if (deleted.isEmpty()) throw new IOException("No deleted screenshots in this view.");
                return PictureTrash.restore(deleted.get(0), roots);
            }
            @Override protected void done() {
                modifying = false;
                try { Path restored = get();
                    if (context == generation) { feedback("Restored: " + restored.getFileName()); reload(); }
                } catch (Exception exception) { if (context == generation) feedback(LibraryUi.message(exception));
                } finally { buttons(preview.image != null); }
            }
        }.execute();
    }

    /**
     * Copies the full-size original, not the preview, to the system clipboard; a result that
     * arrives after an instance or scope change is not copied.
     */
    private void copyImage() {
        LibraryFiles.Shot shot = list.getSelectedValue();
        if (shot == null || copying || preview.image == null) return;
        long context = generation; copying = true; buttons(true);
        new SwingWorker<BufferedImage, Void>() {
            @Override protected BufferedImage doInBackground() throws Exception {
                return LibraryFiles.image(shot.file(), false);
            }
            @Override protected void done() {
                copying = false;
                try {
                    if (context != generation) return;
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(LibraryFiles.transferable(get()), null);
                    feedback("Screenshot copied.");
                } catch (Exception exception) { feedback(LibraryUi.message(exception)); }
                finally { buttons(preview.image != null); }
            }
        }.execute();
    }

    /**
     * Dialogs attach to the open editor first, then a visible viewer's content, then this panel.
     */
    private Component actionParent() {
        return editor != null ? editor : viewer != null && viewer.isVisible() ? viewer.getContentPane() : this;
    }

    /**
     * The suggested name puts "-copy" before the extension, for example "shot.png" becomes
     * "shot-copy.png" in the original's folder. A choice that resolves to the original is refused
     * before any writing, and an existing target needs confirmation. replace is decided here so
     * writeCopy knows whether overwriting is allowed.
     */
    void saveCopy() {
        LibraryFiles.Shot shot = list.getSelectedValue();
        if (shot == null || exporting || preview.image == null) return;
        Container parent = viewer != null && viewer.isVisible() ? viewer : this;
        String source = shot.file().getFileName().toString();
        int dot = source.lastIndexOf('.');
        String extension = source.substring(dot + 1).toLowerCase(Locale.ROOT);
        String suggested = source.substring(0, dot) + "-copy." + extension;
        Path selected = SystemFileDialogs.choose(parent, "Save screenshot copy",
                shot.file().getParent(), suggested, false, true, extension);
        if (selected == null) return;
        boolean replace = Files.exists(selected, LinkOption.NOFOLLOW_LINKS);
        try { if (sameFile(shot.file(), selected)) throw new IOException(
                    "Choose a different file. The original screenshot is kept."); }
        catch (IOException exception) { feedback(exception.getMessage()); return; }
        if (replace && AstraDialogs.showConfirmDialog(parent, "Replace this saved copy?\n"
                + selected.getFileName(), "Save copy", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) return;
        long context = generation; exporting = true; buttons(true);
        new SwingWorker<Path, Void>() {
            @Override protected Path doInBackground() throws Exception {
                writeCopy(shot.file(), selected, replace); return selected;
            }
            @Override protected void done() {
                exporting = false; try {
                    Path copy = get();
                    if (context == generation) feedback("Saved copy: " + copy);
                } catch (Exception exception) { feedback(LibraryUi.message(exception));
                } finally { buttons(preview.image != null); }
            }
        }.execute();
    }

    /**
     * Normalized paths are compared first. isSameFile is only asked when the target exists, so a
     * new destination needs no filesystem lookup. Links are followed, so a dangling link is no
     * same file.
     */
    private static boolean sameFile(Path source, Path target) throws IOException {
        return source.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())
                || Files.exists(target) && Files.isSameFile(source, target);
    }

    /**
     * The source must be a regular file that is not a link. The copy is written to a temp file in
     * the destination's folder and then moved into place, so the destination never holds a partial
     * copy. Without replace, Files.move fails on an existing destination; finally removes the temp
     * file when the move did not happen.
     */
    static void writeCopy(Path source, Path selected, boolean replace) throws IOException {
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Screenshot unavailable.");
        if (sameFile(source, selected)) throw new IOException("The original screenshot cannot be overwritten.");
        Path destination = selected.toAbsolutePath().normalize();
        Path temp = Files.createTempFile(destination.getParent(), ".astra-screenshot-", ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            if (replace) LibraryFiles.move(temp, destination); else Files.move(temp, destination);
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Formats in the system time zone with two spaces between date and time.
     */
    private static String date(long millis) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm")
                .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits; if nothing
     * fits, the result is the ellipsis alone.
     */
    private static String shorten(String value, FontMetrics metrics, int width) {
        if (metrics.stringWidth(value) <= width) return value; String result = value;
        while (!result.isEmpty() && metrics.stringWidth(result + "…") > width) result = result.substring(0, result.length() - 1);
        return result + "…";
    }

    /**
     * Scales by the smaller ratio so the whole image fits, then centres it. Example: 1000 by 1000
     * into 256 by 144 gives scale 0.144, drawn at 144 by 144 from x 56, y 0. Smaller images are
     * enlarged the same way.
     */
    private static void fit(Graphics2D graphics, BufferedImage image, int width, int height) {
        double scale = Math.min(width / (double) image.getWidth(), height / (double) image.getHeight());
        int drawWidth = Math.max(1, (int) (image.getWidth() * scale));
        int drawHeight = Math.max(1, (int) (image.getHeight() * scale));
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, null);
    }

    /**
     * One component is reused for every cell: each renderer call stores that cell's shot and
     * selection, and the list paints it right after.
     */
    private final class Tile extends JComponent implements ListCellRenderer<LibraryFiles.Shot> {
        LibraryFiles.Shot shot; boolean selected;

        @Override public Component getListCellRendererComponent(JList<? extends LibraryFiles.Shot> list,
                LibraryFiles.Shot value, int index, boolean isSelected, boolean focused) {
            shot = value; selected = isSelected; setToolTipText(value.file().getFileName().toString());
            return this;
        }

        @Override protected void paintComponent(Graphics graphics) {
            if (shot == null) return;
            // The image area leaves 12 pixels at each side and 54 for the rounded border and two
            // text lines, matching the height layoutTiles computes.
            int w = getWidth(), h = getHeight(), iw = Math.max(1, w - 24), ih = Math.max(1, h - 54);
            Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(selected ? ModernTheme.color("SELECTION") : ModernTheme.RAISED); g.fillRoundRect(6, 5, Math.max(1, w - 12), Math.max(1, h - 10), 10, 10);
            g.setColor(selected ? ModernTheme.FOCUS : ModernTheme.LINE); g.drawRoundRect(6, 5, Math.max(1, w - 13), Math.max(1, h - 11), 10, 10);
            // Asking for the thumbnail during paint starts its load; the list repaints once the
            // thumbnail is cached.
            BufferedImage image = thumbnail(shot);
            // Width 1 is the failure marker from thumbnail(), so those tiles keep the placeholder
            // icon.
            if (image != null && image.getWidth() > 1) { Graphics2D clip = (Graphics2D) g.create(12, 11, iw, ih); fit(clip, image, iw, ih); clip.dispose(); }
            else { g.setColor(ModernTheme.BACKGROUND); g.fillRoundRect(12, 11, iw, ih, 6, 6); g.setColor(ModernTheme.MUTED);
                g.drawRect(w / 2 - 10, 11 + ih / 2 - 8, 20, 15); g.drawOval(w / 2 - 3, 11 + ih / 2 - 5, 6, 6); }
            g.setFont(new Font("Segoe UI", Font.PLAIN, 11)); g.setColor(ModernTheme.TEXT);
            g.drawString(shorten(shot.file().getFileName().toString(), g.getFontMetrics(), Math.max(1, w - 26)), 13, h - 23);
            g.setFont(new Font("Segoe UI", Font.PLAIN, 10)); g.setColor(ModernTheme.MUTED);
            // The source name is added only in all-instances mode, where tiles from several
            // folders are mixed.
            String info = (allInstances.isSelected() ? sourceName(shot.file()) + " · " : "") + date(shot.modified());
            g.drawString(shorten(info, g.getFontMetrics(), Math.max(1, w - 26)), 13, h - 9); g.dispose();
        }
    }

    /**
     * Paints the image letterboxed on the surface colour, or the message centred when no image is
     * set; it is shown inside the viewer dialog.
     */
    static final class Preview extends JComponent {
        BufferedImage image; String message = "Choose an instance";
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setColor(ModernTheme.SURFACE); g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) ScreenshotGallery.fit(g, image, getWidth(), getHeight());
            else { g.setColor(ModernTheme.MUTED); g.setFont(new Font("Segoe UI", Font.PLAIN, 12));
                String drawn = ScreenshotGallery.shorten(message, g.getFontMetrics(), Math.max(1, getWidth() - 24));
                g.drawString(drawn, Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(drawn)) / 2), getHeight() / 2); }
            g.dispose();
        }
    }
}
