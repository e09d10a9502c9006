/*
 * Static entry points for choosing paths. Each one delegates to SystemFileDialogs.choose with a
 * fixed set of arguments. The skin import also checks the chosen PNG's size and pixel dimensions;
 * any failure is reported in a message dialog and the method returns null, just as a cancel does.
 * The file also holds a list cell renderer and a double-click handler for lists of Path values.
 */
package ralnerex;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class AstraFileChooser {
    private AstraFileChooser() {}

    /**
     * Differs from chooseFile only in the fifth argument passed to SystemFileDialogs.choose.
     */
    public static Path chooseDirectory(Component parent, String title) {
        return SystemFileDialogs.choose(parent, title, null, null, true, false, null);
    }

    public static Path chooseFile(Component parent, String title) {
        return SystemFileDialogs.choose(parent, title, null, null, false, false, null);
    }

    public static Path chooseMinecraftSkin(Component parent) {
        Path file = SystemFileDialogs.choose(parent, "Import Minecraft skin", null, null,
                false, false, "png");
        if (file == null) return null;
        try {
            // Checks the byte size before decoding, so that a large file is never read into
            // memory. 16_777_216 is 16 × 1024 × 1024.
            if (Files.size(file) > 16_777_216L)
                throw new IOException("Choose a PNG smaller than 16 MB.");
            // ImageIO.read returns null when no installed reader can decode the file, and that
            // case is rejected with the same message as wrong dimensions. Only a width of 64 with
            // a height of 64 or 32 passes.
            BufferedImage image = ImageIO.read(file.toFile());
            if (image == null || image.getWidth() != 64
                    || (image.getHeight() != 64 && image.getHeight() != 32))
                throw new IOException("Choose a 64 × 64 or 64 × 32 Minecraft skin PNG.");
            return file;
        } catch (IOException exception) {
            AstraDialogs.showMessageDialog(parent, exception.getMessage(),
                    "Import skin", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Renders Path values by file name alone, with the full path as tooltip. Directories are drawn
     * bold, which checks the file system each time a row is painted. Values that are not Paths
     * render as empty rows.
     */
    private static final class FileRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focused) {
            JLabel row = (JLabel) super.getListCellRendererComponent(
                    list, value, index, selected, focused);
            Path path = value instanceof Path current ? current : null;
            row.setText(path == null ? "" : path.getFileName().toString());
            row.setIcon(null);
            row.setBorder(new EmptyBorder(5, 9, 5, 9));
            row.setBackground(selected ? DesktopLauncherTheme.GREEN_DARK : DesktopLauncherTheme.INPUT);
            row.setForeground(DesktopLauncherTheme.TEXT);
            row.setFont(new Font("Segoe UI",
                    path != null && Files.isDirectory(path) ? Font.BOLD : Font.PLAIN, 12));
            row.setToolTipText(path == null ? null : path.toString());
            return row;
        }
    }

    private static final class DoubleClickOpener extends MouseAdapter {
        private final JList files;
        /**
         * A one-element array shared with its creator, so that writing the opened folder here is
         * visible to the refresh callback.
         */
        private final Path[] directory;
        private final Runnable refresh;
        private final AstraDialogs.FlatButton use;

        DoubleClickOpener(JList files, Path[] directory, Runnable refresh, AstraDialogs.FlatButton use) {
            this.files = files;
            this.directory = directory;
            this.refresh = refresh;
            this.use = use;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // Only a left-button double click acts. On a directory it navigates into it; on
            // anything else, including no selection, it clicks the confirm button, but only if
            // that button is enabled.
            if (event.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(event)) {
                return;
            }
            Path selected = (Path) files.getSelectedValue();
            if (selected != null && Files.isDirectory(selected)) {
                directory[0] = selected;
                refresh.run();
            }
            else if (use.isEnabled()) {
                use.doClick();
            }
        }
    }
}
