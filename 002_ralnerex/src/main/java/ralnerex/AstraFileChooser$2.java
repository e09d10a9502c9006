package ralnerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Left double-click opens a directory by updating the shared one-element holder and refreshing. On
 * a file, it presses accept only when that button is enabled.
 */
class AstraFileChooser$2 extends MouseAdapter {

	private final JList entries;

	private final Path[] directory;

	private final Runnable refresh;

	private final AstraDialogs.FlatButton accept;

	AstraFileChooser$2(JList entries, Path[] directory, Runnable refresh, AstraDialogs.FlatButton accept) {
		this.entries = entries;
		this.directory = directory;
		this.refresh = refresh;
		this.accept = accept;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(event)) {
			return;
		}
		Path selected = (Path) entries.getSelectedValue();
		if (selected != null && Files.isDirectory(selected)) {
			directory[0] = selected;
			refresh.run();
		}
		else if (accept.isEnabled()) {
			accept.doClick();
		}
	}
}
