/*
 * Cancels a glass-pane overlay when the user presses and then clicks outside its card panel.
 * install marks the overlay with a client property, so a second call adds no second listener. The
 * listener's press, release and click handlers share a flag and the pressed button: a press
 * outside the card arms the flag, a release back inside disarms it, and a click of the same button
 * outside runs cancel. A point counts as outside only while the overlay is the visible glass pane
 * of its root pane.
 */
package ralnerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JRootPane;

/** Click-off cancellation for glass-pane overlays. */
public final class BackdropDismissal {
    private static final String INSTALLED = "astra.dismissOutside";
    private BackdropDismissal() {}

    /** Adds one listener owning each mouse-button press/release pair outside {@code card}. */
    public static void install(JPanel overlay, JPanel card, Runnable cancel) {
        if (overlay.getClientProperty(INSTALLED) != null) return;
        overlay.putClientProperty(INSTALLED, Boolean.TRUE);
        overlay.addMouseListener(new MouseAdapter() {
            // Armed by an outside press and cleared by a release inside or by the matching click.
            private boolean pressedOutside;
            private int pressedButton;

            private boolean outside(MouseEvent event) {
                JRootPane rootPane = overlay.getRootPane();
                return rootPane != null && rootPane.getGlassPane() == overlay
                        && overlay.isVisible() && !card.getBounds().contains(event.getPoint());
            }

            @Override public void mousePressed(MouseEvent event) {
                pressedOutside = outside(event);
                pressedButton = event.getButton();
                if (pressedOutside) event.consume();
            }

            @Override public void mouseReleased(MouseEvent event) {
                if (!pressedOutside) return;
                event.consume();
                // A drag that starts on the backdrop but ends inside the card disarms here, so it
                // does not cancel.
                if (!outside(event)) pressedOutside = false;
            }

            @Override public void mouseClicked(MouseEvent event) {
                // A click from a different button is ignored and leaves the flag armed.
                if (!pressedOutside || event.getButton() != pressedButton) return;
                // Cleared before the recheck, so each armed press triggers at most one cancel.
                pressedOutside = false;
                if (!outside(event)) return;
                event.consume();
                cancel.run();
            }
        });
    }
}
