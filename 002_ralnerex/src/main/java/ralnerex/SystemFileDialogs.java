/*
 * Opens a file or folder picker and checks the choice before returning it. choose resolves a
 * starting directory, hands a Request to the current picker, then normalizes and validates the
 * result. Any failure is shown in an error message dialog and choose returns null. The default
 * picker uses a native call on Windows; elsewhere it uses a JFileChooser for folders and an AWT
 * FileDialog for files.
 */
package ralnerex;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Routes every file or folder selection through the operating system's dialog: the native dialog on
 * Windows, and FileDialog (files) or JFileChooser (folders) elsewhere.
 */
final class SystemFileDialogs {
  /**
   * folder selects directory mode, save allows a path that does not exist yet, and extension is
   * given without the dot, e.g. "png".
   */
  record Request(String title, Path directory, String file, boolean folder, boolean save, String extension) {}
  interface Picker { Path choose(Component owner, Request request) throws IOException; }

  // The dialog implementation used by choose(); defaults to the system dialog.
  static Picker picker = SystemFileDialogs::system;

  private SystemFileDialogs() {}

  static Path choose(Component parent, String title, Path start, String file, boolean folders, boolean save, String extension) {
    try {
      // Starts from the given path or the user's home, then walks up to the nearest existing
      // directory. For example, a missing /home/u/skins/new.png opens in /home/u/skins if that
      // folder exists. If no ancestor exists, home is used.
      Path directory = (start == null ? Path.of(System.getProperty("user.home", ".")) : start).toAbsolutePath().normalize();
      while (directory != null && !Files.isDirectory(directory)) directory = directory.getParent();
      if (directory == null) directory = Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();

      Path selected = picker.choose(parent, new Request(title == null ? (folders ? "Choose folder" : "Choose file") : title, directory, file, folders, save, extension));
      if (selected == null) return null;
      selected = selected.toAbsolutePath().normalize();

      // Folders must exist. Opened files must exist, but a save path need not. A file must end in
      // ".ext" in any case, so Skin.PNG passes for png.
      if (folders && !Files.isDirectory(selected)) throw new IOException("Select an existing folder.");
      if (!folders && !save && !Files.isRegularFile(selected)) throw new IOException("Select an existing file.");
      if (!folders && extension != null && !selected.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("." + extension))
        throw new IOException("Select a ." + extension + " file.");
      return selected;
    } catch (IOException | UnsupportedOperationException | UnsatisfiedLinkError ex) {
      AstraDialogs.showMessageDialog(parent, "Could not open the system file dialog. " + ex.getMessage(),
          "File selection", JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }

  private static Path system(Component parent, Request request) throws IOException {
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
      // Mode code passed to the native dialog: 2 for folders, 1 for save, 0 for open.
      String selected = NativeDesktop.choosePathNative(request.title(), request.directory().toString(), request.file(), request.extension(),
          request.folder() ? 2 : (request.save() ? 1 : 0));
      return selected == null ? null : Path.of(selected);
    }
    if (request.folder()) {
      var chooser = new JFileChooser(request.directory().toFile());
      chooser.setDialogTitle(request.title());
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().toPath() : null;
    }

    // FileDialog only takes a Dialog or Frame owner, so the parent's window is used when it is one
    // of those; otherwise the dialog has no owner.
    var owner = parent instanceof Window window ? window : (parent == null ? null : SwingUtilities.getWindowAncestor(parent));
    var dialog = owner instanceof Dialog dialogOwner
        ? new FileDialog(dialogOwner, request.title(), request.save() ? FileDialog.SAVE : FileDialog.LOAD)
        : new FileDialog(owner instanceof Frame frame ? frame : null, request.title(), request.save() ? FileDialog.SAVE : FileDialog.LOAD);
    try {
      dialog.setMultipleMode(false);
      dialog.setDirectory(request.directory().toString());
      // A given file name takes precedence; otherwise the name field is pre-filled with *.ext.
      if (request.file() != null) dialog.setFile(request.file());
      else if (request.extension() != null) dialog.setFile("*." + request.extension());
      if (request.extension() != null) {
        // The filter only narrows the listing; choose still checks the extension of the returned
        // path.
        dialog.setFilenameFilter((folder, name) -> name.toLowerCase(Locale.ROOT).endsWith("." + request.extension()));
      }
      dialog.setLocationRelativeTo(parent);
      dialog.setVisible(true);
      // Cancel leaves getFile null, which gives null. The finally block disposes the dialog on
      // every path.
      return dialog.getFile() == null || dialog.getDirectory() == null ? null : Path.of(dialog.getDirectory(), dialog.getFile());
    } finally {
      dialog.dispose();
    }
  }

  /**
   * Infers the expected extension. A filter with exactly one extension wins; otherwise the title
   * decides, giving jar if it mentions jar, png if it mentions png or skin, and null otherwise.
   * For example, the title "Choose skin" gives png.
   */
  static String extension(JFileChooser chooser) {
    var filter = chooser.getFileFilter();
    if (filter instanceof FileNameExtensionFilter named && named.getExtensions().length == 1)
      return named.getExtensions()[0].toLowerCase(Locale.ROOT);
    var title = chooser.getDialogTitle() == null ? "" : chooser.getDialogTitle().toLowerCase(Locale.ROOT);
    return title.contains("jar") ? "jar" : title.contains("png") || title.contains("skin") ? "png" : null;
  }
}
