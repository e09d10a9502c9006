/*
 * A Swing panel for drawing pen strokes, rectangles, text and filled covers over a screenshot
 * without altering the loaded image. Mouse gestures on the inner Canvas build a draft Mark in
 * image-pixel coordinates, which becomes an immutable entry in marks on release; paintComponent
 * draws the scaled image and replays marks plus the draft. Undo, reset and Ctrl+Z edit the marks
 * list, and changed refreshes buttons and repaints. save renders a snapshot onto a copy of the
 * image in a SwingWorker and writes a PNG elsewhere than the source, while the writing flag blocks
 * new marks, repeat saves and deleting. show must run first to create the modal dialog that close,
 * Close and delete dispose.
 */
package ralnerex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Non-destructive markup editor for a screenshot; edits are saved as a new PNG. */
public final class PhotoEditor extends JPanel
{
    /**
     * One drawn element, with points in original-image pixels; Rectangle, Solid cover and Text use
     * only the first and last point, Pen uses all of them, and width is both stroke width and
     * text-size factor.
     */
    record Mark(String tool, java.util.List<Point> points, Color color, int width, String text) {}

    /**
     * Never drawn on: render and paintComponent only draw it onto other surfaces.
     */
    final BufferedImage original;
    final Path source;
    final java.util.List<Mark> marks = new ArrayList<>();
    final JComboBox<String> tools = new JComboBox<>(new String[] { "Pen", "Rectangle", "Text", "Solid cover" });
    final JComboBox<String> colors = new JComboBox<>(new String[] { "Red", "Yellow", "Blue", "Green", "White", "Black" });
    final JSpinner width = new JSpinner(new SpinnerNumberModel(4, 1, 40, 1));
    final JTextField text = new JTextField(10);
    final JLabel status = LibraryUi.label("Edits are saved as a new PNG. The original stays unchanged.");
    final Canvas canvas = new Canvas();
    final JButton undo = LauncherControls.button("Undo", false);
    final JButton save = LauncherControls.button("Save edited copy", true);
    /**
     * Mark being dragged; its points list stays mutable until mouseReleased copies it into marks.
     */
    private Mark draft;
    /**
     * True while a save runs in the worker; set in save and cleared in done, both on the event
     * thread.
     */
    private boolean writing;
    /**
     * Null until show runs; close sets it back to null.
     */
    private AstraDialog dialog;

    public PhotoEditor(Path source, BufferedImage original, Consumer<Runnable> deleteOriginal)
    {
        super(new BorderLayout(0, 10));
        this.source = source;
        this.original = original;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 12, 14));
        tools.setPreferredSize(new Dimension(120, 34));
        colors.setPreferredSize(new Dimension(100, 34));
        width.setPreferredSize(new Dimension(65, 34));
        text.setPreferredSize(new Dimension(125, 34));
        text.setToolTipText("Text placed by clicking the image");
        JButton reset = LauncherControls.button("Reset", false);
        JButton delete = LauncherControls.button("Delete original", false);
        JButton close = LauncherControls.button("Close", false);
        JPanel header = new JPanel(new BorderLayout(0, 6));
        header.setOpaque(false);
        JLabel title = LibraryUi.label("Edit · " + source.getFileName());
        title.setFont(new Font("Segoe UI", Font.BOLD, 19));
        header.add(title, BorderLayout.NORTH);
        header.add(LibraryUi.row(tools, colors, LibraryUi.label("Width"), width, text), BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);
        add(canvas, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(0, 5));
        footer.setOpaque(false);
        footer.add(status, BorderLayout.NORTH);
        footer.add(LibraryUi.row(undo, reset, save, delete, close), BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        undo.addActionListener(ignored ->
        {
            // Undo on an empty list only refreshes.
            if (!marks.isEmpty()) marks.remove(marks.size() - 1);
            changed();
        });
        reset.addActionListener(ignored ->
        {
            marks.clear();
            changed();
        });
        save.addActionListener(ignored -> save());
        delete.addActionListener(ignored ->
        {
            // Ignored while saving; deleteOriginal receives a callback that disposes this editor's
            // dialog and decides whether and when to run it.
            if (!writing) deleteOriginal.accept(() ->
            {
                if (dialog != null) dialog.dispose();
            });
        });
        close.addActionListener(ignored ->
        {
            if (dialog != null) dialog.dispose();
        });
        tools.addActionListener(ignored ->
        {
            // Switching tools discards a half-drawn mark; the text field is enabled only for index
            // 2, Text.
            draft = null;
            text.setEnabled(tools.getSelectedIndex() == 2);
            canvas.repaint();
        });
        text.setEnabled(false);
        // Ctrl+Z works with focus anywhere inside the panel and goes through the button, so it
        // does nothing while undo is disabled.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control Z"), "undo");
        getActionMap().put("undo", new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent event) { undo.doClick(); }
        });
        LibraryUi.style(this);
        // marks starts empty, so this first call disables undo and save.
        changed();
    }

    void changed()
    {
        undo.setEnabled(!marks.isEmpty());
        // Save needs at least one mark and no save in progress.
        save.setEnabled(!marks.isEmpty() && !writing);
        canvas.repaint();
    }

    private Color color()
    {
        // Index 0, Red, falls through to default, as does -1 when nothing is selected.
        return switch (colors.getSelectedIndex())
        {
            case 1 -> Color.YELLOW;
            case 2 -> new Color(50, 145, 255);
            case 3 -> new Color(25, 210, 90);
            case 4 -> Color.WHITE;
            case 5 -> Color.BLACK;
            default -> new Color(235, 50, 50);
        };
    }

    public void show(Component parent)
    {
        Window window = SwingUtilities.getWindowAncestor(parent);
        // The dialog is owned by the parent's window, Dialog or Frame, or has no owner otherwise;
        // being modal, setVisible blocks until it is disposed.
        dialog = window instanceof Dialog owner ? new AstraDialog(owner, "Screenshot editor", true)
                : new AstraDialog(window instanceof Frame owner ? owner : null, "Screenshot editor", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(this);
        dialog.setSize(960, 690);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    public void close()
    {
        if (dialog != null)
        {
            dialog.dispose();
            dialog = null;
        }
    }

    static void draw(Graphics2D graphics, Mark mark)
    {
        graphics.setColor(mark.color());
        graphics.setStroke(new BasicStroke(mark.width(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        java.util.List<Point> points = mark.points();
        // Color and stroke are set even for an empty mark, which then draws nothing.
        if (points.isEmpty()) return;
        Point first = points.get(0), last = points.get(points.size() - 1);
        switch (mark.tool())
        {
            // Corners may be dragged in any direction: first (50,40) and last (10,90) give x 10, y
            // 40, size 40×50.
            case "Rectangle" -> graphics.drawRect(Math.min(first.x, last.x), Math.min(first.y, last.y),
                    Math.abs(last.x - first.x), Math.abs(last.y - first.y));
            // The +1 makes the fill cover the same pixels the outline of drawRect touches, so a
            // single-point cover still fills 1×1.
            case "Solid cover" -> graphics.fillRect(Math.min(first.x, last.x), Math.min(first.y, last.y),
                    Math.abs(last.x - first.x) + 1, Math.abs(last.y - first.y) + 1);
            case "Text" ->
            {
                // Font size is five times the width but at least 14: width 4 gives 20, width 2
                // gives 14; the first point is the text baseline.
                graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(14, mark.width() * 5)));
                graphics.drawString(mark.text(), first.x, first.y);
            }
            default ->
            {
                // A click without a drag leaves one point, drawn as a dot whose diameter is the
                // width; otherwise consecutive points are joined by lines.
                if (points.size() == 1) graphics.fillOval(first.x - mark.width() / 2, first.y - mark.width() / 2,
                        mark.width(), mark.width());
                for (int index = 1; index < points.size(); index++) graphics.drawLine(points.get(index - 1).x,
                        points.get(index - 1).y, points.get(index).x, points.get(index).y);
            }
        }
    }

    BufferedImage render(java.util.List<Mark> toDraw)
    {
        // ARGB at the original size, so marks land on their stored pixel coordinates whatever the
        // on-screen scale.
        BufferedImage image = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(original, 0, 0, null);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (Mark mark : toDraw) draw(graphics, mark);
        graphics.dispose();
        return image;
    }

    static void write(BufferedImage image, Path source, Path target, boolean replace) throws IOException
    {
        Path destination = target.toAbsolutePath().normalize();
        // Refuses the source by normalised path or, when the target exists, by isSameFile, which
        // also catches links and other aliases of the same file.
        if (source.toAbsolutePath().normalize().equals(destination)
                || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                && Files.isSameFile(source, destination))
            throw new IOException("Save to a new file. The original screenshot is protected.");
        // The PNG is written to a temp file in the target's folder first, so a failed encode
        // leaves nothing at the destination.
        Path temporary = Files.createTempFile(destination.getParent(), ".astra-edited-", ".png");
        try
        {
            if (!ImageIO.write(image, "png", temporary.toFile())) throw new IOException("PNG writer unavailable");
            // A plain Files.move fails if the destination exists; a replacement the user confirmed
            // goes through LibraryFiles.move.
            if (replace) LibraryFiles.move(temporary, destination);
            else Files.move(temporary, destination);
        }
        finally
        {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }

    void save()
    {
        if (writing || marks.isEmpty()) return;
        String name = source.getFileName().toString();
        // Suggests the name without its extension plus -edited.png: shot.jpg becomes
        // shot-edited.png.
        String suggested = name.substring(0, name.lastIndexOf('.')) + "-edited.png";
        Path target = SystemFileDialogs.choose(this, "Save edited screenshot", source.getParent(), suggested,
                false, true, "png");
        if (target == null) return;
        // NOFOLLOW_LINKS counts a symbolic link itself as existing, so choosing one also asks for
        // confirmation.
        boolean replace = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
        if (replace && AstraDialogs.showConfirmDialog(
                this, "Replace this edited copy?", "Save edited copy", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) return;
        // The worker renders an immutable copy, so changes to marks during the save don't reach
        // the file.
        java.util.List<Mark> snapshot = List.copyOf(marks);
        writing = true;
        changed();
        status.setText("Saving edited copy…");
        new SwingWorker<Path, Void>()
        {
            @Override protected Path doInBackground() throws Exception
            {
                // Runs off the event thread and uses only the snapshot, the original image and the
                // paths.
                write(render(snapshot), source, target, replace);
                return target;
            }

            @Override protected void done()
            {
                // done runs on the event thread; get rethrows a render or write failure, which
                // becomes the status text, and changed re-enables save.
                writing = false;
                try
                {
                    status.setText("Saved copy: " + get().getFileName());
                }
                catch (Exception error)
                {
                    status.setText(LibraryUi.message(error));
                }
                changed();
            }
        }.execute();
    }

    final class Canvas extends JComponent
    {
        Canvas()
        {
            setPreferredSize(new Dimension(750, 450));
            setMinimumSize(new Dimension(180, 140));
            MouseAdapter editor = new MouseAdapter()
            {
                @Override public void mousePressed(MouseEvent event)
                {
                    // Only left presses inside the drawn image start a mark, and none while
                    // saving.
                    if (!SwingUtilities.isLeftMouseButton(event) || writing) return;
                    Point start = point(event.getPoint(), false);
                    if (start == null) return;
                    String tool = (String) tools.getSelectedItem();
                    // Text mode needs content first; the text is captured at the press, so later
                    // typing doesn't change this mark.
                    if (tool.equals("Text") && text.getText().isBlank())
                    {
                        status.setText("Enter text, then click where it should appear.");
                        return;
                    }
                    draft = new Mark(tool, new ArrayList<>(List.of(start)), color(),
                            ((Number) width.getValue()).intValue(), text.getText());
                    repaint();
                }

                @Override public void mouseDragged(MouseEvent event)
                {
                    // Drags that began outside the image or with another button have no draft and
                    // are ignored.
                    if (draft == null) return;
                    // Drag points may leave the image; point clamps them to its edge instead of
                    // rejecting them.
                    Point point = point(event.getPoint(), true);
                    if (draft.tool().equals("Pen")) draft.points().add(point);
                    else
                    {
                        // Shape tools keep exactly two points, start and current, by replacing the
                        // second on every drag.
                        if (draft.points().size() > 1) draft.points().remove(1);
                        draft.points().add(point);
                    }
                    repaint();
                }

                @Override public void mouseReleased(MouseEvent event)
                {
                    if (draft == null) return;
                    // List.copyOf freezes the points, so the stored mark cannot change once added.
                    marks.add(new Mark(draft.tool(), List.copyOf(draft.points()), draft.color(),
                            draft.width(), draft.text()));
                    draft = null;
                    changed();
                }
            };
            addMouseListener(editor);
            addMouseMotionListener(editor);
        }

        Rectangle imageBounds()
        {
            // Uniform scale that fits the image inside the component: 1920×1080 in 750×450 gives
            // min(0.3906, 0.4167) = 0.3906, a 750×421 area at offset (0,14).
            double scale = Math.min((double) getWidth() / original.getWidth(),
                    (double) getHeight() / original.getHeight());
            // At least one pixel each way, so point never divides by zero on a collapsed
            // component.
            int width = Math.max(1, (int) (original.getWidth() * scale));
            int height = Math.max(1, (int) (original.getHeight() * scale));
            return new Rectangle((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
        }

        Point point(Point screen, boolean allowOutside)
        {
            Rectangle bounds = imageBounds();
            if (!allowOutside && !bounds.contains(screen)) return null;
            // Maps back to image pixels: in that example, screen (375,225) becomes (960,541).
            int x = (int) ((screen.x - bounds.x) * (double) original.getWidth() / bounds.width);
            int y = (int) ((screen.y - bounds.y) * (double) original.getHeight() / bounds.height);
            // Clamped into 0 to size minus 1 so every stored point is a valid pixel.
            return new Point(Math.max(0, Math.min(original.getWidth() - 1, x)),
                    Math.max(0, Math.min(original.getHeight() - 1, y)));
        }

        @Override protected void paintComponent(Graphics graphics)
        {
            // Paints on a copy of the Graphics so the translate and scale don't carry over to
            // other painting.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setColor(ModernTheme.SURFACE);
            graphics2D.fillRect(0, 0, getWidth(), getHeight());
            Rectangle bounds = imageBounds();
            // Same transform as imageBounds, so marks stored in image pixels line up with the
            // scaled image and with the mouse mapping in point.
            graphics2D.translate(bounds.x, bounds.y);
            graphics2D.scale(bounds.width / (double) original.getWidth(),
                    bounds.height / (double) original.getHeight());
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics2D.drawImage(original, 0, 0, null);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (Mark mark : marks) draw(graphics2D, mark);
            if (draft != null) draw(graphics2D, draft);
            graphics2D.dispose();
        }
    }
}
