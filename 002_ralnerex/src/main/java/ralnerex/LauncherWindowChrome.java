/*
 * Replaces a frame's native decorations with a drawn title bar that offers minimize, maximize and
 * close, dragging, double-click maximize, edge snapping and border resizing, and routes every
 * close through one shutdown path. Per-frame state lives in root pane client properties: a
 * maximized flag, the last normal bounds, and guards for install and closing. Maximizing is
 * emulated by setting bounds to the usable screen area, so the custom flag and the saved normal
 * bounds must be updated in step with every setBounds call. Resizing comes from a toolkit-wide
 * mouse listener that is filtered to this frame and removed when the frame closes.
 */
package ralnerex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class LauncherWindowChrome {
    /**
     * Pixel tolerance on each side of a frame border, so the grab band is 13 pixels wide: 6
     * inside, 6 outside and the border line itself.
     */
    private static final int RESIZE_EDGE = 6;
    /**
     * Distance from the usable area's top, left or right edge within which releasing a title-bar
     * drag maximizes or half-snaps the frame.
     */
    private static final int SNAP_EDGE = 10;
    private static final String MAXIMIZED_PROPERTY = "astra.window.maximized";
    private static final String NORMAL_BOUNDS_PROPERTY = "astra.window.normalBounds";
    private static final String SHUTDOWN_PROPERTY = "astra.window.shutdownInstalled";
    private static final String CLOSING_PROPERTY = "astra.window.closing";
    /**
     * Client property keys under which any component in the frame's tree may hold a Swing Timer
     * that must be stopped on close.
     */
    private static final String[] TIMER_PROPERTIES = {
            "astra.runtimeTimer",
            "astra.disabledModsTimer",
            "astra.versionWatcherTimer"
    };

    private LauncherWindowChrome() {
    }

    /**
     * The shutdown hook is installed before either early return, so an already chromed or already
     * shown frame still gets close handling. Chrome is skipped on a displayable frame because
     * setUndecorated throws IllegalComponentStateException once the frame is displayable.
     */
    public static void install(JFrame frame) {
        if (frame == null) return;
        installShutdown(frame);
        if (Boolean.TRUE.equals(frame.getRootPane().getClientProperty("astra.windowChrome"))) return;
        if (frame.isDisplayable()) return;

        frame.setUndecorated(true);
        frame.setResizable(true);
        frame.getRootPane().setBorder(BorderFactory.createLineBorder(DesktopLauncherTheme.BORDER_SOFT));

        // The 34-pixel bar height is the same figure that the restore geometry uses to keep a
        // title bar's worth of the frame above the bottom of the usable area.
        JPanel titleBar = new JPanel(new BorderLayout(8, 0));
        titleBar.setBackground(new Color(12, 14, 16));
        titleBar.setPreferredSize(new Dimension(100, 34));
        titleBar.setBorder(BorderFactory.createEmptyBorder(0, 11, 0, 0));

        JLabel title = new JLabel("ASTRA CLIENT   0.7.1");
        title.setForeground(DesktopLauncherTheme.MUTED);
        title.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        titleBar.add(title, BorderLayout.WEST);

        JPanel buttons = new JPanel(new GridLayout(1, 3));
        buttons.setOpaque(false);
        ChromeButton minimize = new ChromeButton("—", false);
        ChromeButton maximize = new ChromeButton("□", false);
        ChromeButton close = new ChromeButton("×", true);
        buttons.add(minimize);
        buttons.add(maximize);
        buttons.add(close);
        titleBar.add(buttons, BorderLayout.EAST);

        // A JFrame content pane uses BorderLayout by default, so NORTH puts the bar above whatever
        // the caller places in CENTER.
        frame.getContentPane().add(titleBar, BorderLayout.NORTH);

        // ORs in ICONIFIED so the other extended-state bits survive.
        minimize.addActionListener(event -> frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED));
        maximize.addActionListener(event -> toggleMaximized(frame));
        // Dispatching WINDOW_CLOSING, rather than disposing directly, sends this button through
        // the same windowClosing handler that an OS-level close uses.
        close.addActionListener(event -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));

        // One listener serves both the label and the bar, because a label with its own mouse
        // listeners receives presses over it and would otherwise block dragging there.
        MouseAdapter dragListener = new MouseAdapter() {
            private Point start;
            private Point origin;
            // Fraction from 0 to 1 across the frame width where the press landed, so a drag that
            // restores a maximized frame keeps the cursor at the same relative spot.
            private double horizontalAnchor;
            private int titleAnchor;
            private boolean restoreOnDrag;
            private boolean moved;

            @Override
            public void mousePressed(MouseEvent event) {
                if (!SwingUtilities.isLeftMouseButton(event)) return;
                start = event.getLocationOnScreen();
                // A press on a resize edge belongs to the ResizeListener, so the title bar does not
                // move (or snap) the frame as well.
                if (!isMaximized(frame) && ResizeListener.edgesAt(frame, start) != 0) { start = null; return; }
                origin = frame.getLocation();
                // Worked case: a press at screen x 500 on a frame at x 0 that is 2000 wide gives
                // 0.25. After the frame is restored to 1200 wide, its x becomes mouse.x minus 300.
                horizontalAnchor = clamp((double) (start.x - frame.getX()) / Math.max(1, frame.getWidth()), 0.0, 1.0);
                titleAnchor = Math.max(0, Math.min(titleBar.getHeight(), start.y - frame.getY()));
                // The maximized state is captured at press time, so the first drag motion restores
                // the frame instead of moving the full-screen bounds.
                restoreOnDrag = isMaximized(frame);
                moved = false;
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (start == null || origin == null) return;
                Point point = event.getLocationOnScreen();
                // After the restore, start and origin are re-based on the restored frame. Without
                // that, later deltas would be measured from the maximized location and the frame
                // would jump.
                if (restoreOnDrag) {
                    restoreForDrag(frame, point, horizontalAnchor, titleAnchor);
                    start = point;
                    origin = frame.getLocation();
                    restoreOnDrag = false;
                    moved = true;
                    return;
                }
                frame.setLocation(origin.x + point.x - start.x, origin.y + point.y - start.y);
                moved = true;
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Requiring real movement stops a plain click on a bar that already touches the
                // screen top from maximizing through the top-edge snap.
                if (start != null && moved && SwingUtilities.isLeftMouseButton(event)) {
                    snapAfterDrag(frame, event.getLocationOnScreen());
                }
                start = null;
                origin = null;
                restoreOnDrag = false;
                moved = false;
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
                    toggleMaximized(frame);
                }
            }
        };
        title.addMouseListener(dragListener);
        title.addMouseMotionListener(dragListener);
        titleBar.addMouseListener(dragListener);
        titleBar.addMouseMotionListener(dragListener);

        // Seeds the normal bounds before any move or resize event has fired, so a restore done
        // before any movement still has a value.
        frame.getRootPane().putClientProperty(NORMAL_BOUNDS_PROPERTY, new Rectangle(frame.getBounds()));
        // Every move or resize records the bounds unless the frame is maximized, so the stored
        // value is always the last unmaximized geometry.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
                rememberNormalBounds(frame);
            }

            @Override
            public void componentResized(ComponentEvent event) {
                rememberNormalBounds(frame);
            }
        });

        // A toolkit-wide listener sees mouse events delivered to child components, which the
        // frame's own listeners would miss; eventDispatched drops events from other windows.
        // Removing it in windowClosed stops the toolkit from holding the frame.
        ResizeListener resizeListener = new ResizeListener(frame);
        Toolkit.getDefaultToolkit().addAWTEventListener(resizeListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(resizeListener);
            }
        });
        // The marker is set only after every listener is attached, so a repeated install call
        // returns early.
        frame.getRootPane().putClientProperty("astra.windowChrome", Boolean.TRUE);
    }

    /**
     * DO_NOTHING_ON_CLOSE leaves closing to the handler below. The CLOSING flag turns a second
     * closing event into a no-op. Timers are stopped before dispose, and exitLauncher sits in
     * finally so the process exits even if dispose throws. windowClosed stops timers again for
     * frames disposed by some other path.
     */
    private static void installShutdown(JFrame frame) {
        if (Boolean.TRUE.equals(frame.getRootPane().getClientProperty(SHUTDOWN_PROPERTY))) return;
        frame.getRootPane().putClientProperty(SHUTDOWN_PROPERTY, Boolean.TRUE);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (Boolean.TRUE.equals(frame.getRootPane().getClientProperty(CLOSING_PROPERTY))) return;
                frame.getRootPane().putClientProperty(CLOSING_PROPERTY, Boolean.TRUE);
                stopLauncherTimers(frame);
                try {
                    frame.dispose();
                } finally {
                    LauncherProcessGuard.exitLauncher(0);
                }
            }

            @Override
            public void windowClosed(WindowEvent event) {
                stopLauncherTimers(frame);
            }
        });
    }

    /**
     * Depth-first walk that stops and clears every listed timer and returns how many it stopped. A
     * root pane with one timer and a child panel holding two returns 3, and because the properties
     * are cleared, a second call finds none of them. A JFrame is a Container but not a JComponent,
     * so for a frame only its children are checked.
     */
    static int stopLauncherTimers(Component component) {
        if (component == null) return 0;
        int stopped = 0;
        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            for (String property : TIMER_PROPERTIES) {
                Object value = jComponent.getClientProperty(property);
                if (!(value instanceof Timer)) continue;
                ((Timer) value).stop();
                jComponent.putClientProperty(property, null);
                stopped++;
            }
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                stopped += stopLauncherTimers(child);
            }
        }
        return stopped;
    }

    private static void toggleMaximized(JFrame frame) {
        if (isMaximized(frame)) {
            restore(frame);
        } else {
            // The monitor is chosen at the frame's horizontal centre, at most 20 pixels below its
            // top edge, which is inside the 34-pixel title bar for frames taller than 40 pixels.
            maximize(frame, usableBoundsAt(new Point(frame.getX() + frame.getWidth() / 2, frame.getY() + Math.min(20, frame.getHeight() / 2))));
        }
    }

    private static boolean isMaximized(JFrame frame) {
        // A maximize done natively, for example by the OS, also counts, so the frame's own flag is
        // not the only source of truth.
        return Boolean.TRUE.equals(frame.getRootPane().getClientProperty(MAXIMIZED_PROPERTY))
                || (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0;
    }

    private static void rememberNormalBounds(JFrame frame) {
        if (isMaximized(frame) || frame.getWidth() <= 0 || frame.getHeight() <= 0) return;
        frame.getRootPane().putClientProperty(NORMAL_BOUNDS_PROPERTY, new Rectangle(frame.getBounds()));
    }

    private static Rectangle savedNormalBounds(JFrame frame, Rectangle usable) {
        Rectangle normalBounds = frame.getRootPane().getClientProperty(NORMAL_BOUNDS_PROPERTY) instanceof Rectangle
                ? new Rectangle((Rectangle) frame.getRootPane().getClientProperty(NORMAL_BOUNDS_PROPERTY))
                : new Rectangle(frame.getBounds());
        Dimension min = frame.getMinimumSize();
        // The restore size is never asked to go below 640 by 420, or below the frame's minimum
        // size if that is larger.
        return normalizedRestoreBounds(normalBounds, usable, Math.max(640, min.width), Math.max(420, min.height));
    }

    // Fills the usable screen area by bounds rather than the native maximized state.
    private static void maximize(JFrame frame, Rectangle usable) {
        // The normal bounds are saved before the flag is set, because rememberNormalBounds refuses
        // to record once the frame counts as maximized.
        if (!isMaximized(frame)) rememberNormalBounds(frame);
        frame.setExtendedState(frame.getExtendedState() & ~JFrame.MAXIMIZED_BOTH);
        // The flag is set before setBounds, so the move and resize events caused by filling the
        // screen do not overwrite the saved normal bounds.
        frame.getRootPane().putClientProperty(MAXIMIZED_PROPERTY, Boolean.TRUE);
        frame.setBounds(usable);
    }

    private static void restore(JFrame frame) {
        // The target monitor is taken from a point 8 pixels below the frame's top centre, where
        // the title bar sits.
        Rectangle restored = savedNormalBounds(frame, usableBoundsAt(new Point(frame.getX() + Math.max(1, frame.getWidth() / 2), frame.getY() + 8)));
        frame.setExtendedState(frame.getExtendedState() & ~JFrame.MAXIMIZED_BOTH);
        frame.getRootPane().putClientProperty(MAXIMIZED_PROPERTY, Boolean.FALSE);
        frame.setBounds(restored);
    }

    private static void restoreForDrag(JFrame frame, Point mouse, double horizontalAnchor, int titleAnchor) {
        Rectangle usable = usableBoundsAt(mouse);
        // The restored bounds are placed under the mouse using the press-time anchors, on the
        // monitor where the mouse is now.
        Rectangle restored = restoreBoundsForDrag(savedNormalBounds(frame, usable), usable, mouse, horizontalAnchor, titleAnchor);
        frame.setExtendedState(frame.getExtendedState() & ~JFrame.MAXIMIZED_BOTH);
        frame.getRootPane().putClientProperty(MAXIMIZED_PROPERTY, Boolean.FALSE);
        frame.setBounds(restored);
    }

    private static void snapAfterDrag(JFrame frame, Point mouse) {
        Rectangle usable = usableBoundsAt(mouse);
        // Dropping the frame within 10 pixels of the usable top maximizes it, and that check comes
        // first, so top corners maximize rather than half-snap. Away from all three edges, only
        // the flag is cleared and the frame stays where it was dropped.
        if (mouse.y <= usable.y + SNAP_EDGE) {
            maximize(frame, usable);
            return;
        }
        frame.getRootPane().putClientProperty(MAXIMIZED_PROPERTY, Boolean.FALSE);
        if (mouse.x <= usable.x + SNAP_EDGE) {
            frame.setBounds(snappedBounds(usable, -1));
        } else if (mouse.x >= usable.x + usable.width - SNAP_EDGE) {
            frame.setBounds(snappedBounds(usable, 1));
        }
    }

    static Rectangle restoreBoundsForDrag(Rectangle preferred, Rectangle usable, Point mouse,
                                          double horizontalAnchor, int titleAnchor) {
        // Worked case: usable (0,0,1920,1040), preferred 1200 by 800, mouse (960,15), anchor 0.5
        // and titleAnchor 15 give x = 960 - 600 = 360 and y = 0. The clamps keep at least 100
        // pixels inside the usable area horizontally and keep the top between the usable top and
        // 34 pixels above its bottom.
        Rectangle bounds = normalizedRestoreBounds(preferred, usable, 640, 420);
        int x = mouse.x - (int) Math.round(bounds.width * clamp(horizontalAnchor, 0.0, 1.0));
        int y = mouse.y - Math.max(0, Math.min(34, titleAnchor));
        bounds.x = Math.max(usable.x - bounds.width + 100, Math.min(usable.x + usable.width - 100, x));
        bounds.y = Math.max(usable.y, Math.min(usable.y + usable.height - 34, y));
        return bounds;
    }

    /**
     * A negative side gives the left half and any other value gives the right half. An odd width
     * gives the extra pixel to the right: 1921 splits into 960 on the left and 961 on the right.
     */
    static Rectangle snappedBounds(Rectangle usable, int side) {
        int halfWidth = usable.width / 2;
        if (side < 0) {
            return new Rectangle(usable.x, usable.y, halfWidth, usable.height);
        }
        return new Rectangle(usable.x + halfWidth, usable.y, usable.width - halfWidth, usable.height);
    }

    /**
     * A preferred size below the minimum falls back to 82 percent of the usable area, not to the
     * minimum. Usable 1920 by 1040 with minimums 640 by 420 turns a 500 by 300 preference into
     * 1574 by 853. A null preference is centred at (173, 93).
     */
    static Rectangle normalizedRestoreBounds(Rectangle preferred, Rectangle usable, int minWidth, int minHeight) {
        int defaultWidth = Math.max(minWidth, (int) Math.round(usable.width * 0.82));
        int defaultHeight = Math.max(minHeight, (int) Math.round(usable.height * 0.82));
        int width = preferred == null || preferred.width < minWidth ? defaultWidth : preferred.width;
        int height = preferred == null || preferred.height < minHeight ? defaultHeight : preferred.height;
        // When the usable area is smaller than the minimum, the minimum drops to the usable size,
        // so the result always fits.
        width = Math.min(usable.width, Math.max(Math.min(minWidth, usable.width), width));
        height = Math.min(usable.height, Math.max(Math.min(minHeight, usable.height), height));
        int x = preferred == null ? usable.x + (usable.width - width) / 2 : preferred.x;
        int y = preferred == null ? usable.y + (usable.height - height) / 2 : preferred.y;
        // These are the same horizontal and vertical clamps that restoreBoundsForDrag applies, so
        // a restored title bar stays reachable.
        x = Math.max(usable.x - width + 100, Math.min(usable.x + usable.width - 100, x));
        y = Math.max(usable.y, Math.min(usable.y + usable.height - 34, y));
        return new Rectangle(x, y, width, height);
    }

    private static Rectangle usableBoundsAt(Point mouse) {
        // Headless mode returns a fixed area, so the geometry methods still run with no display.
        if (GraphicsEnvironment.isHeadless()) return new Rectangle(0, 0, 1360, 768);
        GraphicsConfiguration chosen = null;
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (GraphicsDevice device : environment.getScreenDevices()) {
            for (GraphicsConfiguration configuration : device.getConfigurations()) {
                // The first configuration whose bounds contain the point wins. A point on no
                // screen falls back to the default device, and the screen insets are then
                // subtracted.
                if (configuration.getBounds().contains(mouse)) {
                    chosen = configuration;
                    break;
                }
            }
            if (chosen != null) break;
        }
        if (chosen == null) {
            chosen = environment.getDefaultScreenDevice().getDefaultConfiguration();
        }
        Rectangle screen = new Rectangle(chosen.getBounds());
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(chosen);
        return new Rectangle(screen.x + insets.left,
                screen.y + insets.top,
                Math.max(1, screen.width - insets.left - insets.right),
                Math.max(1, screen.height - insets.top - insets.bottom));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Tracks one resize gesture for a single frame from a left press on an edge to the release,
     * using the press bounds and the total mouse delta.
     */
    private static final class ResizeListener implements AWTEventListener {
        private final JFrame frame;
        private Rectangle startBounds;
        private Point startPoint;
        // Edge bits: 1 left, 2 right, 4 top, 8 bottom.
        private int edges;

        ResizeListener(JFrame frame) {
            this.frame = frame;
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            if (!(event instanceof MouseEvent)) return;
            MouseEvent mouse = (MouseEvent) event;
            Object source = mouse.getSource();
            Window window = source instanceof Component ? SwingUtilities.getWindowAncestor((Component) source) : null;
            // Events from other windows are ignored, and so is everything while the frame is
            // maximized, so a maximized frame cannot be resized from its borders.
            if (window != frame || isMaximized(frame)) return;
            if (event.getID() == MouseEvent.MOUSE_MOVED) {
                // The cursor is set on every move, so it returns to the default shape as soon as
                // the pointer leaves the edge band.
                frame.setCursor(cursor(edgesAt(frame, mouse.getLocationOnScreen())));
            } else if (event.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(mouse)) {
                // Every left press overwrites the edge mask, and zero means no resize. The
                // title-bar listener checks the same edgesAt test and backs off, so only one of
                // the two acts on a press.
                edges = edgesAt(frame, mouse.getLocationOnScreen());
                if (edges != 0) {
                    startBounds = frame.getBounds();
                    startPoint = mouse.getLocationOnScreen();
                }
            } else if (event.getID() == MouseEvent.MOUSE_DRAGGED && startBounds != null && startPoint != null && edges != 0) {
                resize(mouse.getLocationOnScreen());
            } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                // Any button's release ends the gesture.
                startBounds = null;
                startPoint = null;
                edges = 0;
            }
        }

        /**
         * Bits combine at corners: left plus top gives 5. Both the left and right bits can be set
         * only when the frame is at most 13 pixels wide.
         */
        private static int edgesAt(JFrame frame, Point screen) {
            Rectangle b = frame.getBounds();
            int result = 0;
            if (Math.abs(screen.x - b.x) <= RESIZE_EDGE) result |= 1;
            if (Math.abs(screen.x - (b.x + b.width)) <= RESIZE_EDGE) result |= 2;
            if (Math.abs(screen.y - b.y) <= RESIZE_EDGE) result |= 4;
            if (Math.abs(screen.y - (b.y + b.height)) <= RESIZE_EDGE) result |= 8;
            return result;
        }

        /**
         * Each step recomputes from startBounds and the total delta since the press, so rounding
         * does not build up over many drag events.
         */
        private void resize(Point screen) {
            int dx = screen.x - startPoint.x;
            int dy = screen.y - startPoint.y;
            Rectangle next = new Rectangle(startBounds);
            Dimension min = frame.getMinimumSize();
            Rectangle usable = usableBoundsAt(screen);
            int minWidth = Math.min(Math.max(1, min.width), usable.width);
            int minHeight = Math.min(Math.max(1, min.height), usable.height);
            if ((edges & 1) != 0) {
                // The right edge stays fixed, and the width is capped so the left edge cannot pass
                // usable.x. From x 100 and width 800 with usable.x 0, a dx of -300 yields width
                // 900 at x 0.
                int width = Math.min(Math.max(minWidth, startBounds.width - dx), Math.max(minWidth, startBounds.x + startBounds.width - usable.x));
                next.x = startBounds.x + startBounds.width - width;
                next.width = width;
            }
            if ((edges & 2) != 0) next.width = Math.max(minWidth, startBounds.width + dx);
            if ((edges & 2) != 0) {
                // The right edge is capped at the usable right border, measured from next.x.
                next.width = Math.min(next.width, Math.max(minWidth, usable.x + usable.width - next.x));
            }
            if ((edges & 4) != 0) {
                // The top edge is handled like the left edge: the bottom stays fixed, and the top
                // cannot rise above the usable top.
                int height = Math.min(Math.max(minHeight, startBounds.height - dy), Math.max(minHeight, startBounds.y + startBounds.height - usable.y));
                next.y = startBounds.y + startBounds.height - height;
                next.height = height;
            }
            if ((edges & 8) != 0) next.height = Math.max(minHeight, startBounds.height + dy);
            if ((edges & 8) != 0) {
                next.height = Math.min(next.height, Math.max(minHeight, usable.y + usable.height - next.y));
            }
            frame.setBounds(next);
        }

        /**
         * 5 (left and top) and 10 (right and bottom) share the NW diagonal cursor, and 6 and 9
         * share NE. Any other mix falls back to the default cursor.
         */
        private static Cursor cursor(int edges) {
            if (edges == 1 || edges == 2) return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            if (edges == 4 || edges == 8) return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            if (edges == 5 || edges == 10) return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            if (edges == 6 || edges == 9) return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            return Cursor.getDefaultCursor();
        }
    }

    private static final class ChromeButton extends JButton {
        private final boolean close;

        ChromeButton(String text, boolean close) {
            super(text);
            this.close = close;
            // Each button is 46 by 34, matching the title bar height. It is not focusable, so a
            // click leaves keyboard focus where it was.
            setPreferredSize(new Dimension(46, 34));
            setForeground(DesktopLauncherTheme.TEXT);
            setFont(new Font("Segoe UI Symbol", Font.PLAIN, 15));
            setHorizontalAlignment(SwingConstants.CENTER);
            setFocusable(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // With the border and content fill turned off, ModernTheme.chrome paints first, and
            // the superclass then draws the glyph on top of it.
            ModernTheme.chrome(this, graphics, close);
            super.paintComponent(graphics);
        }
    }
}
