/*
 * Shows one catalog entry as a header (icon, title, author and download count) above a scrolling
 * description, with an optional horizontal strip of thumbnails at the bottom. select fills every
 * part at once from the values it is given. For a non-blank id it then fetches the full project on
 * a SwingWorker and renders the description again. The fetched gallery is used only when the
 * caller passed none. The generation counter is shared by select and the worker's done callback,
 * so results for a superseded selection are dropped.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Catalog detail pane: icon, title, author and downloads above the project's description, with
 * its gallery below. A real project id loads the full Modrinth body in the background.
 */
public final class ProjectPreview extends JPanel {
    /**
     * Passed as the last argument of every body.markdown call, both before and after the full
     * project loads.
     */
    private static final URI BASE = URI.create("https://modrinth.com/");
    private final CatalogMedia.Picture icon = new CatalogMedia.Picture(64, 64);
    private final JLabel heading = LibraryUi.label("");
    private final JLabel meta = LibraryUi.label("");
    private final RichDescription body = new RichDescription();
    /**
     * Left-aligned with an 8-pixel gap between thumbnails and no vertical gap, so the strip grows
     * sideways inside galleryScroll.
     */
    private final JPanel thumbnails = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    /**
     * Vertical scrolling is switched off, so a long gallery scrolls only horizontally.
     */
    private final JScrollPane galleryScroll = new JScrollPane(thumbnails,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    /** Each select takes a new number; a load finishing for an older one is dropped. */
    private long generation;

    public ProjectPreview() {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        heading.setFont(new Font("Segoe UI", Font.BOLD, 17));
        meta.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        meta.setForeground(ModernTheme.MUTED);
        JPanel text = new JPanel(new BorderLayout(0, 3));
        text.setOpaque(false);
        text.add(heading, BorderLayout.NORTH);
        text.add(meta, BorderLayout.CENTER);
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        header.add(icon, BorderLayout.WEST);
        header.add(text, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);
        add(new JScrollPane(body), BorderLayout.CENTER);
        thumbnails.setOpaque(false);
        galleryScroll.setBorder(BorderFactory.createEmptyBorder());
        galleryScroll.setOpaque(false);
        galleryScroll.getViewport().setOpaque(false);
        // Hidden at first so an empty strip takes no room; showGallery shows it once it has at
        // least one image.
        galleryScroll.setVisible(false);
        add(galleryScroll, BorderLayout.SOUTH);
    }

    /** A blank id shows title and description only, without any network access. */
    public void select(String id, String title, String description, String iconUrl, long downloads, String author, List<String> gallery) {
        // Taken before any work and captured as requested, so the worker can tell whether it still
        // belongs to the latest select.
        long requested = ++generation;
        boolean placeholder = id == null || id.isBlank();
        String name = Objects.toString(title, "");
        String summary = Objects.toString(description, "");
        heading.setText(name);
        String count = String.format(Locale.ROOT, "%,d", downloads) + " downloads";
        // A placeholder gets an empty line. A blank author leaves only the count, for example
        // "1,234 downloads"; otherwise the line reads "by <author> · 1,234 downloads".
        meta.setText(placeholder ? "" : author == null || author.isBlank() ? count : "by " + author + " · " + count);
        icon.setVisible(!placeholder && iconUrl != null && !iconUrl.isBlank());
        // show is called only for a visible icon, so a hidden icon never starts a load.
        if (icon.isVisible()) icon.show(iconUrl, name);
        // First render with an empty second argument; done replaces it with the fetched body while
        // keeping the same summary.
        body.markdown(summary, "", BASE);
        // A placeholder clears any thumbnails left from the previous selection.
        showGallery(placeholder ? List.of() : gallery, name);
        revalidate(); repaint();
        if (placeholder) return;
        new SwingWorker<Map<String, Object>, Void>() {
            @Override protected Map<String, Object> doInBackground() throws Exception { return FeatureData.project(id); }
            @Override protected void done() {
                // A newer select has already run, so this result would overwrite the current
                // project's description and is ignored.
                if (requested != generation) return;
                try {
                    // get rethrows any failure from doInBackground, and the catch below handles
                    // it.
                    Map<String, Object> project = get();
                    body.markdown(summary, Json.str(project.get("body"), ""), BASE);
                    // Search hits carry no gallery, so the project's own images are shown then.
                    if (gallery.isEmpty()) showGallery(Json.arr(project.get("gallery")).stream()
                            .map(entry -> Json.str(Json.obj(entry).get("url"), ""))
                            .filter(CatalogMedia::allowed).limit(12).toList(), name);
                } catch (Exception error) {
                    // The summary is kept and an error note is appended, so the pane never ends up
                    // blank.
                    body.markdown(summary + "\n\nFull description unavailable · " + LibraryUi.message(error), "", BASE);
                }
            }
        }.execute();
    }

    /** Thumbnails open the full image in ArtworkViewer. */
    private void showGallery(List<String> images, String name) {
        // Clears the earlier thumbnails so repeated calls replace the strip instead of adding to
        // it.
        thumbnails.removeAll();
        for (String url : images) {
            CatalogMedia.Picture thumbnail = new CatalogMedia.Picture(160, 90);
            thumbnail.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            thumbnail.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) {
                    // Only the left button opens the viewer; url and name are captured separately
                    // for each thumbnail.
                    if (SwingUtilities.isLeftMouseButton(event)) ArtworkViewer.show(ProjectPreview.this, url, name);
                }
            });
            thumbnail.show(url, name);
            thumbnails.add(thumbnail);
        }
        galleryScroll.setVisible(!images.isEmpty());
        // Components were added after the last layout, so the strip must be laid out and painted
        // again.
        thumbnails.revalidate(); thumbnails.repaint();
    }
}
