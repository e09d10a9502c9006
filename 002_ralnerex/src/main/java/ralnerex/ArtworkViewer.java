/*
 * Shows one image in a scroll pane, with a zoom choice (fit, 100%, 200%), a status line and a
 * retry button. A remote image is loaded through CatalogMedia: any preview from peek is shown at
 * once, and the original arrives later through a callback. A generation counter drops callbacks
 * from loads that a newer load has replaced. Both show and showLocal pass the viewer to the static
 * presenter, which by default puts it in a dialog. Canvas implements Scrollable, so fit mode
 * follows the viewport while the zoom modes scroll.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** Scrollable viewer that shows artwork in its original proportions. */
public final class ArtworkViewer extends JPanel {
    /**
     * Assigning another Presenter changes how show and showLocal display a viewer.
     */
    static Presenter presenter = ArtworkViewer::open;
    final String url;
    final Canvas canvas = new Canvas();
    final JLabel status = LibraryUi.label("Loading original image…");
    /**
     * The index order sets canvas.factor: 0 is fit, 1 is 100% and 2 is 200%.
     */
    final JComboBox<String> zoom = new JComboBox<String>(new String[] {"Fit image", "100%", "200%"});
    final JButton retry = LauncherControls.button("Retry image", false);
    /**
     * The controls row starts with only retry; open appends a Close button.
     */
    final JPanel controls = LibraryUi.row(retry);
    /**
     * This is raised by each load; a callback acts only if its captured value still matches.
     */
    long generation;

    ArtworkViewer(String imageUrl, String owner) {
        super(new BorderLayout(0, 10));
        this.url = imageUrl;
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
                ModernTheme.LINE), BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        setBackground(ModernTheme.BACKGROUND);
        JLabel title = LibraryUi.label(owner);
        title.setFont(new Font("Segoe UI", Font.BOLD, 18));
        title.setToolTipText(owner);
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.add(title);
        zoom.setPreferredSize(new Dimension(155, 34));
        header.add(zoom, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(new JScrollPane(canvas), BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setOpaque(false);
        footer.add(status);
        footer.add(controls, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        zoom.addActionListener(e -> {
            canvas.factor = zoom.getSelectedIndex() == 0 ? 0 :
                    (zoom.getSelectedIndex() == 1 ? 1 : 2);
            // It revalidates so the scroll pane picks up the new preferred size and updates its
            // scroll bars.
            canvas.revalidate();
            canvas.repaint();
        });
        retry.addActionListener(e -> { CatalogMedia.retry(url); load(); });
        LibraryUi.style(this);
        // A blank url skips loading. showLocal uses this and sets the image itself.
        if (!imageUrl.isBlank()) load();
    }

    private void load() {
        // For example, the first load captures 1 and a retry raises the counter to 2. A late
        // callback from load 1 then returns without touching the UI.
        final long requested = ++generation;
        // Retry stays off until this load's callback arrives.
        retry.setEnabled(false);
        status.setText("Loading original image…");
        // This shows any image peek already has while the original loads. If peek has none, only
        // the background is painted.
        canvas.image = CatalogMedia.peek(url);
        canvas.repaint();
        CatalogMedia.original(url, image -> {
            if (requested != generation) return;
            retry.setEnabled(true);
            if (image == null) {
                status.setText("Image unavailable. Try again.");
                status.setToolTipText(CatalogMedia.error(url));
            } else {
                canvas.image = image;
                // The status reads, for example, "1920 × 1080 px · original proportions".
                status.setText(image.getWidth() + " × " + image.getHeight()
                        + " px · original proportions");
                canvas.revalidate();
                canvas.repaint();
            }
        });
    }

    static ArtworkViewer create(String url, String owner) {
        return new ArtworkViewer(url, owner);
    }

    /** Opens the artwork in a dialog owned by the calling component's window. */
    public static void show(Component anchor, String url, String owner) {
        presenter.show(anchor, create(url, owner), owner);
    }

    static void showLocal(Component anchor, BufferedImage image, String owner) {
        ArtworkViewer viewer = create("", owner);
        viewer.canvas.image = image;
        viewer.status.setText(image.getWidth() + " × " + image.getHeight()
                + " px · original proportions");
        // A local image has no url to fetch again, so retry is hidden.
        viewer.retry.setVisible(false);
        presenter.show(anchor, viewer, owner);
    }

    private static void open(Component anchor, ArtworkViewer viewer, String owner) {
        // The dialog is owned by the anchor's window if that is a Dialog or a Frame; otherwise it
        // gets a null Frame owner.
        Window ownerWindow = SwingUtilities.getWindowAncestor(anchor);
        AstraDialog dialog;
        if (ownerWindow instanceof Dialog) dialog = new AstraDialog(
                (Dialog) ownerWindow, owner, true);
        else dialog = new AstraDialog(ownerWindow instanceof Frame
                ? (Frame) ownerWindow : null, owner, true);
        JButton close = LauncherControls.button("Close", true);
        close.addActionListener(e -> dialog.dispose());
        // Close is added to the viewer's own controls row and restyled so it matches the other
        // buttons.
        viewer.controls.add(close);
        LibraryUi.style(viewer.controls);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(viewer);
        dialog.setSize(1000, 680);
        dialog.setLocationRelativeTo(anchor);
        dialog.setVisible(true);
    }

    interface Presenter { void show(Component anchor, ArtworkViewer viewer, String owner); }

    static final class Canvas extends JComponent implements Scrollable {
        BufferedImage image;
        double factor;

        Canvas() {
            setOpaque(true);
        }

        @Override public Dimension getPreferredSize() {
            // In zoom modes the preferred size is the scaled image, so an 800×600 image at 200%
            // gives 1600×1200 for the scroll pane. Fit mode, or no image, uses 720×440.
            if (image != null && factor > 0) {
                return new Dimension((int) (image.getWidth() * factor),
                        (int) (image.getHeight() * factor));
            }
            return new Dimension(720, 440);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(ModernTheme.BACKGROUND);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                if (factor == 0) {
                    // In fit mode CatalogMedia.contain gets the whole component area to place the
                    // image in.
                    CatalogMedia.contain(g, image, 0, 0, getWidth(), getHeight());
                } else {
                    int width = (int) (image.getWidth() * factor);
                    int height = (int) (image.getHeight() * factor);
                    // The image is centered and each offset is clamped at 0. A 600 px wide image
                    // in a 1000 px wide canvas starts at x 200; one wider than the canvas starts
                    // at 0.
                    g.drawImage(image, Math.max(0, (getWidth() - width) / 2),
                            Math.max(0, (getHeight() - height) / 2), width, height, null);
                }
            }
            g.dispose();
        }

        @Override public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(720, 440);
        }

        @Override public int getScrollableUnitIncrement(Rectangle rect, int orientation,
                int direction) {
            // Arrow and wheel steps move 32 pixels.
            return 32;
        }

        @Override public int getScrollableBlockIncrement(Rectangle rect, int orientation,
                int direction) {
            // A block step moves one full visible width or height.
            return orientation == SwingConstants.HORIZONTAL ? rect.width : rect.height;
        }

        @Override public boolean getScrollableTracksViewportWidth() {
            // In fit mode the canvas follows the viewport size and never scrolls. In zoom modes
            // its preferred size drives the scroll bars, but a scaled image smaller than the
            // viewport still fills it so paintComponent can center the image.
            return factor == 0 || getParent() != null
                    && getParent().getWidth() > getPreferredSize().width;
        }

        @Override public boolean getScrollableTracksViewportHeight() {
            return factor == 0 || getParent() != null
                    && getParent().getHeight() > getPreferredSize().height;
        }
    }
}
