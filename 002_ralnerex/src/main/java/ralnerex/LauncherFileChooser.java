/*
 * Makes a JFileChooser that keeps Swing's selection API but shows the open and save dialogs
 * through SystemFileDialogs.choose. Before the dialog opens, the chooser's selected file and
 * current directory set the starting folder and name. The returned path is written back as the
 * selected file, and a null path counts as a cancel.
 */
package ralnerex;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;

public final class LauncherFileChooser extends JFileChooser {
	@Override
	public int showOpenDialog(Component parent) {
		return choose(parent, false);
	}

	@Override
	public int showSaveDialog(Component parent) {
		return choose(parent, true);
	}

	/**
	 * With nothing selected, the dialog starts in the current directory. In directory mode it
	 * starts in the selected folder itself. Otherwise it starts in the parent of the file's
	 * absolute path and prefills the file's name.
	 */
	private int choose(Component parent, boolean save) {
		boolean wantsDirectories = getFileSelectionMode() == DIRECTORIES_ONLY;
		File selected = getSelectedFile();
		Path initialDirectory = selected == null
			? (getCurrentDirectory() == null ? null : getCurrentDirectory().toPath())
			: wantsDirectories ? selected.toPath() : selected.toPath().toAbsolutePath().getParent();
		String initialName = selected == null || wantsDirectories ? null : selected.getName();
		Path result = SystemFileDialogs.choose(parent, getDialogTitle(), initialDirectory, initialName,
			wantsDirectories, save, SystemFileDialogs.extension(this));
		// Clears the selection on cancel, so getSelectedFile returns null afterwards.
		setSelectedFile(result == null ? null : result.toFile());
		return result == null ? CANCEL_OPTION : APPROVE_OPTION;
	}
}
