package ralnerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Left double-click opens a directory by writing the shared one-element holder and refreshing. On
 * a file, it presses the use button only if enabled.
 */
class AstraFileChooser$1 extends MouseAdapter {

	private final JList files;

	private final Path[] directory;

	private final Runnable refresh;

	private final AstraDialogs.FlatButton use;

	AstraFileChooser$1(JList files, Path[] directory, Runnable refresh, AstraDialogs.FlatButton use) {
		this.files = files;
		this.directory = directory;
		this.refresh = refresh;
		this.use = use;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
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
