/*
 * Checks on a real, visible frame that a confirm dialog returns CLOSED_OPTION on Escape and
 * OK_OPTION on Enter. answer opens the dialog through the event queue and waits until the frame's
 * glass pane is replaced by a showing card. It then sends one key press to that card and waits up
 * to five seconds for the answer.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (the build runs tests under xvfb-run). */
class AstraDialogsTest {
    @TempDir Path data;

    @Test void escapeClosesAndEnterAccepts() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        JFrame frame = new JFrame();
        EventQueue.invokeAndWait(() -> { frame.setSize(800, 600); frame.setVisible(true); });
        try {
            assertEquals(JOptionPane.CLOSED_OPTION, answer(frame, KeyEvent.VK_ESCAPE));
            assertEquals(JOptionPane.OK_OPTION, answer(frame, KeyEvent.VK_ENTER));
        } finally { EventQueue.invokeAndWait(frame::dispose); }
    }

    /** Opens a confirm card over the frame and presses one key on it once it is shown. */
    private static int answer(JFrame frame, int key) throws Exception {
        Component before = frame.getGlassPane();
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // showConfirmDialog blocks until it is answered, so it runs later on the event thread and
        // hands its result to the future.
        EventQueue.invokeLater(() -> result.complete(AstraDialogs.showConfirmDialog(frame, "Replace this file?", "Save", JOptionPane.OK_CANCEL_OPTION)));
        Component[] card = new Component[1];
        // Polls up to 250 times at 20 ms each, about five seconds, until the card has replaced the
        // earlier glass pane.
        for (int wait = 0; card[0] == null && wait < 250; wait++) {
            EventQueue.invokeAndWait(() -> { if (frame.getGlassPane() != before && frame.getGlassPane().isShowing()) card[0] = frame.getGlassPane(); });
            Thread.sleep(20);
        }
        // The key is sent directly to the card, so the test does not depend on keyboard focus.
        EventQueue.invokeAndWait(() -> card[0].dispatchEvent(new KeyEvent(card[0], KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
        return result.get(5, TimeUnit.SECONDS);
    }
}
