/*
 * Shows a dialog's content as a centred card on the glass pane of the nearest owner window that is
 * not itself an AstraDialog, with a dimmed backdrop. If there is no such window, or the display is
 * headless, it falls back to a normal native window. Showing installs the overlay on the event
 * thread; a modal dialog then blocks its caller in a SecondaryLoop until hiding or disposing
 * leaves it. Hiding moves the content back into the dialog, restores the host's saved glass pane
 * and clears all overlay state. isVisible and isDisplayable report the overlay as shown.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public final class AstraDialog extends JDialog {
    /**
     * Read outside the event thread by setVisible and isVisible after the overlay is installed, so
     * it is volatile; installOverlay and hideOverlay write it on the event thread.
     */
    private volatile boolean overlayVisible;
    /**
     * Set once when the native path is chosen and never cleared, so later hide and dispose calls
     * keep going to the native JDialog methods.
     */
    private boolean nativeFallback;
    /**
     * Together with previousGlass and previousGlassVisible, records the host's state so
     * hideOverlay can put the original glass pane back as it was.
     */
    private JRootPane hostRoot;
    private Component previousGlass;
    private boolean previousGlassVisible;
    private JPanel overlay;
    private JPanel card;
    private Container embeddedContent;
    /**
     * Non-null only while a modal overlay is shown; hideOverlay exits it and then clears it.
     */
    private SecondaryLoop modalLoop;

    public AstraDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        // Every constructor does this because decoration cannot be changed once the window is
        // displayable, and the native fallback should look like the overlay card.
        setUndecorated(true);
    }

    public AstraDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        setUndecorated(true);
    }

    public AstraDialog(Frame owner, boolean modal) {
        super(owner, modal);
        setUndecorated(true);
    }

    public AstraDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        setUndecorated(true);
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding is not a no-op when already hidden: the overlay path still runs hideOverlay,
        // which returns early if nothing is installed.
        if (!visible) {
            if (nativeFallback) super.setVisible(false);
            else hideOverlay(false);
            return;
        }
        // Guards against showing twice, which would stack a second overlay or re-show the native
        // window.
        if (overlayVisible || super.isVisible()) return;
        RootPaneContainer owner = launcherOwner();
        if (owner == null || GraphicsEnvironment.isHeadless()) {
            nativeFallback = true;
            super.setVisible(true);
            return;
        }
        // runOnEdt blocks until the overlay exists, so modalLoop and overlayVisible are already
        // set when they are read below. enter() keeps dispatching events while this caller waits.
        // It is skipped if the overlay was hidden in the meantime, which would otherwise block
        // forever.
        runOnEdt(() -> installOverlay(owner));
        if (isModal()) {
            SecondaryLoop loop = modalLoop;
            if (loop != null && overlayVisible) loop.enter();
        }
    }

    @Override
    public void dispose() {
        if (nativeFallback) super.dispose();
        else hideOverlay(true);
    }

    @Override
    public boolean isVisible() {
        return overlayVisible || super.isVisible();
    }

    @Override
    public boolean isDisplayable() {
        return overlayVisible || super.isDisplayable();
    }

    /**
     * Starts from the owner, not this dialog, and skips AstraDialog owners. For example, with a
     * Frame owning dialog A and A owning dialog B, B overlays the Frame's root pane rather than
     * A's empty one.
     */
    private RootPaneContainer launcherOwner() {
        Window current = getOwner();
        while (current != null) {
            if (!(current instanceof AstraDialog) && current instanceof RootPaneContainer host) return host;
            current = current.getOwner();
        }
        return null;
    }

    private void installOverlay(RootPaneContainer owner) {
        if (overlayVisible) return;
        hostRoot = owner.getRootPane();
        previousGlass = hostRoot.getGlassPane();
        // A null glass pane counts as hidden, so hideOverlay has nothing to restore in that case.
        previousGlassVisible = previousGlass != null && previousGlass.isVisible();
        embeddedContent = getContentPane();

        // Move the dialog's content into a card shown on the launcher's glass pane.
        getRootPane().setContentPane(new JPanel());

        card = new JPanel(new BorderLayout());
        card.setOpaque(false);
        card.add(embeddedContent, BorderLayout.CENTER);
        // The card size is clamped to the host minus 32 pixels, but never below 360 by 240. For
        // example, on a 1000 by 700 host with preferred content of 400 by 150 and no explicit
        // size, the result is min(968, max(320, 400)) = 400 wide and min(668, max(180, 150)) = 180
        // high.
        int maxWidth = Math.max(360, hostRoot.getWidth() - 32);
        int maxHeight = Math.max(240, hostRoot.getHeight() - 32);
        Dimension preferred = embeddedContent.getPreferredSize();
        // A size already given through setSize or pack wins. Otherwise the content's preferred
        // size is used, falling back to 520 by 360.
        int width = getWidth() > 0 ? getWidth() : (preferred == null ? 520 : preferred.width);
        int height = getHeight() > 0 ? getHeight() : (preferred == null ? 360 : preferred.height);
        card.setPreferredSize(new Dimension(
                Math.min(maxWidth, Math.max(320, width)),
                Math.min(maxHeight, Math.max(180, height))));

        overlay = new OverlayPane();
        overlay.setLayout(new GridBagLayout());
        overlay.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // A GridBagLayout with one unconstrained child centres the card; the empty border keeps a
        // 16 pixel margin.
        overlay.add(card);
        // Any mouse listener makes the glass pane take mouse events, so clicks on the backdrop do
        // not reach the host's components underneath.
        overlay.addMouseListener(new MouseAdapter() {});
        BackdropDismissal.install(overlay, card, this::requestClose);
        // WHEN_IN_FOCUSED_WINDOW binds Escape and Enter in the host window, because the dialog's
        // own window never gets focus on this path.
        overlay.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "astra-close");
        overlay.getActionMap().put("astra-close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                requestClose();
            }
        });
        overlay.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "astra-default");
        overlay.getActionMap().put("astra-default", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Uses the dialog's own root pane, which still holds the default button even
                // though the content now lives in the host window.
                JButton defaultButton = getRootPane().getDefaultButton();
                if (defaultButton != null && defaultButton.isEnabled())
                    defaultButton.doClick();
            }
        });

        // Created before overlayVisible is set, so setVisible never sees a visible modal overlay
        // without its loop.
        modalLoop = isModal() ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;
        overlayVisible = true;
        hostRoot.setGlassPane(overlay);
        overlay.setVisible(true);
        overlay.revalidate();
        overlay.repaint();
        // Focus is requested only after the current event finishes, once the glass pane has been
        // shown and laid out.
        SwingUtilities.invokeLater(overlay::requestFocusInWindow);
    }

    /**
     * Mimics a native close: window listeners first receive WINDOW_CLOSING, then the default close
     * operation is applied. Any operation other than "do nothing" or "hide" disposes.
     */
    private void requestClose() {
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        switch (getDefaultCloseOperation()) {
            case DO_NOTHING_ON_CLOSE -> {
            }
            case HIDE_ON_CLOSE -> setVisible(false);
            default -> dispose();
        }
    }

    /**
     * Runs on the event thread and undoes installOverlay. The content must be detached from the
     * card before it is set back as the dialog's content pane. The modal loop is exited here so
     * that a blocked setVisible(true) returns. If nothing is installed, only the native dispose is
     * still honoured.
     */
    private void hideOverlay(boolean disposeWindow) {
        runOnEdt(() -> {
            if (!overlayVisible) {
                if (disposeWindow && super.isDisplayable()) super.dispose();
                return;
            }
            overlayVisible = false;
            if (embeddedContent != null) {
                if (embeddedContent.getParent() != null)
                    embeddedContent.getParent().remove(embeddedContent);
                getRootPane().setContentPane(embeddedContent);
            }
            // If the host had no glass pane, the overlay stays installed as its glass pane, but it
            // is hidden and emptied below.
            if (hostRoot != null && previousGlass != null) {
                hostRoot.setGlassPane(previousGlass);
                previousGlass.setVisible(previousGlassVisible);
            }
            if (overlay != null) {
                overlay.setVisible(false);
                overlay.removeAll();
            }
            SecondaryLoop loop = modalLoop;
            modalLoop = null;
            if (loop != null) loop.exit();
            overlay = null;
            card = null;
            hostRoot = null;
            previousGlass = null;
            embeddedContent = null;
            if (disposeWindow && super.isDisplayable()) super.dispose();
        });
    }

    /**
     * invokeAndWait blocks the calling thread until the action finishes. An interruption or an
     * exception thrown by the action is rethrown as IllegalStateException.
     */
    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(action);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not show launcher dialog", exception);
        }
    }

    private static final class OverlayPane extends JPanel {
        OverlayPane() {
            setOpaque(false);
            setFocusable(true);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            // The backdrop is filled first; alpha 184 of 255 darkens the host by about 72%.
            // Because the pane is non-opaque, super.paintComponent does not paint over it.
            g.setColor(new Color(0, 0, 0, 184));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
            super.paintComponent(graphics);
        }
    }
}
