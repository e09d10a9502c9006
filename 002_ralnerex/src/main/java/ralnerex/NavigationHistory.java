/*
 * Adds back/forward page history to a launcher frame. attach uses reflection to reach the frame's
 * showPage method and its nav and activePage fields, then stores a History in the root pane's
 * client properties under KEY. It wires root action-map entries and a toolkit-wide side-button
 * mouse listener to History.move. Page changes elsewhere call visit, which finds that History
 * through the same property and records the page. While move replays a page through showPage, the
 * replay flag turns the resulting visit into a no-op. attach also moves the sidebar into a
 * vertical scroll pane.
 */
package ralnerex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.MenuSelectionManager;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/** Back/forward page navigation for a launcher frame. */
public final class NavigationHistory
{
    /**
     * Root-pane client-property key whose value is the frame's History; its presence makes attach
     * return early and lets visit record pages.
     */
    static final String KEY = "astra.navigation";

    private NavigationHistory()
    {
    }

    /** Records a page visit in the frame's history, if navigation is attached. */
    public static void visit(JFrame frame, String page)
    {
        JRootPane root = frame.getRootPane();
        if (root == null) return;
        // Frames that were never attached have no History under KEY, so the pattern test fails and
        // the visit is dropped.
        if (root.getClientProperty(KEY) instanceof History history) history.visit(page);
    }

    /** Bounded list of visited pages with a current position. */
    static final class History
    {
        static final int MAX = 64;
        final java.util.List<String> pages = new ArrayList<>();
        /**
         * Position of the current page in pages; -1 only while the list is empty.
         */
        int index = -1;
        /**
         * True while move is showing a page, so the visit triggered by showPage neither truncates
         * forward history nor re-adds the page.
         */
        boolean replay;
        final Consumer<String> show;
        final Runnable changed;

        History(Consumer<String> show, Runnable changed)
        {
            this.show = show;
            this.changed = changed;
        }

        void visit(String page)
        {
            // Skips null pages and repeats of the current page, so reselecting the same page adds
            // no entry.
            if (replay || page == null || index >= 0 && pages.get(index).equals(page)) return;
            while (pages.size() > index + 1) pages.remove(pages.size() - 1);
            pages.add(page);
            // Trims the oldest entry once past MAX; the 65th distinct visit leaves 64 pages with
            // index 63.
            if (pages.size() > MAX) pages.remove(0);
            index = pages.size() - 1;
            changed.run();
        }

        boolean can(int delta)
        {
            int target = index + delta;
            return target >= 0 && target < pages.size();
        }

        void move(int delta)
        {
            // Moving back at index 0 or forward at the end does nothing, not even the changed
            // callback.
            if (!can(delta)) return;
            int previous = index;
            index += delta;
            replay = true;
            try { show.accept(pages.get(index)); }
            catch (RuntimeException error)
            {
                // If showPage fails, the index reverts so history still matches the shown page;
                // finally still clears replay and runs changed.
                index = previous;
                throw error;
            }
            finally
            {
                replay = false;
                changed.run();
            }
        }
    }

    /** Closes an open menu or visible glass-pane overlay; returns true if one was open. */
    static boolean closeMenu(JRootPane root)
    {
        // An open popup menu path takes priority, and the back gesture only closes it.
        if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0)
        {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return true;
        }
        Component pane = root.getGlassPane();
        if (pane instanceof JComponent component && component.isVisible())
        {
            // The overlay closes through its own astra-close action when present; a visible
            // overlay counts as handled even without one, so back never navigates underneath it.
            Action close = component.getActionMap().get("astra-close");
            if (close != null) close.actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, "back"));
            return true;
        }
        return false;
    }

    /** Idempotent navigation integration for one frame and its already-created UI. */
    public static void attach(JFrame frame) throws Exception
    {
        JRootPane root = frame.getRootPane();
        if (root.getClientProperty(KEY) != null) return;
        // getDeclaredMethod finds only a showPage(String) declared by the frame's own class, and
        // setAccessible allows calling it when private.
        Method show = frame.getClass().getDeclaredMethod("showPage", String.class);
        show.setAccessible(true);
        Consumer<String> navigate = page ->
        {
            // Reflection failures are rethrown unchecked so History.move can restore its index and
            // rethrow.
            try { show.invoke(frame, page); }
            catch (Exception error) { throw new IllegalStateException(error); }
        };
        History history = new History(navigate, () -> {});
        // Stored before any wiring, so a second attach on the same frame returns at the check
        // above.
        root.putClientProperty(KEY, history);

        Runnable back = () ->
        {
            // Back first closes a menu or overlay and moves only when neither was open.
            if (!closeMenu(root)) history.move(-1);
        };
        Runnable forward = () ->
        {
            // Forward is ignored while an overlay or menu is open rather than closing it.
            if (root.getGlassPane().isVisible() || MenuSelectionManager.defaultManager().getSelectedPath().length > 0)
                return;
            history.move(1);
        };
        @SuppressWarnings("unchecked")
        Map<String, ?> nav = (Map<String, ?>) LibraryUi.field(frame, "nav");
        // The sidebar is found as the parent of the play navigation component.
        JPanel sidebar = (JPanel) ((Component) nav.get("play")).getParent();
        wrapSidebar(frame.getContentPane(), sidebar);
        // Exposed by name in the root action map; no key bindings are added here.
        root.getActionMap().put("astra-back", new AbstractAction() { public void actionPerformed(ActionEvent event) { back.run(); } });
        root.getActionMap().put("astra-forward", new AbstractAction() { public void actionPerformed(ActionEvent event) { forward.run(); } });
        AWTEventListener mouse = event ->
        {
            // Reacts only to buttons 4 and 5 on components inside this frame; side-button events
            // in other windows pass through untouched.
            if (!(event instanceof MouseEvent mouseEvent)
                    || mouseEvent.getButton() != 4 && mouseEvent.getButton() != 5
                    || !(mouseEvent.getSource() instanceof Component source)
                    || SwingUtilities.getWindowAncestor(source) != frame) return;
            // Press, release and click are all consumed so no component reacts to them, but only
            // the click navigates, once per press.
            mouseEvent.consume();
            if (mouseEvent.getID() != MouseEvent.MOUSE_CLICKED) return;
            if (mouseEvent.getButton() == 4) back.run();
            else forward.run();
        };
        // The listener is registered toolkit-wide, so removing it on windowClosed keeps it from
        // outliving the frame.
        Toolkit.getDefaultToolkit().addAWTEventListener(mouse, AWTEvent.MOUSE_EVENT_MASK);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent event)
            {
                Toolkit.getDefaultToolkit().removeAWTEventListener(mouse);
            }
        });
        // Seeds the history with the page already showing, so the first back has a target.
        history.visit(((String) LibraryUi.field(frame, "activePage")));
        sidebar.revalidate();
    }

    /** Moves the sidebar in the West slot into a vertical scroll pane; returns null if it is not there. */
    static JScrollPane wrapSidebar(Container content, JPanel sidebar)
    {
        // Returns null and changes nothing unless the content uses BorderLayout with this exact
        // sidebar in WEST.
        if (!(content.getLayout() instanceof BorderLayout layout)
                || layout.getLayoutComponent(BorderLayout.WEST) != sidebar) return null;
        content.remove(sidebar);
        final class View extends JPanel implements Scrollable
        {
            View()
            {
                super(new BorderLayout());
                setBackground(ModernTheme.color("SIDEBAR"));
                add(sidebar);
            }
            public Dimension getPreferredSize()
            {
                // Width is at least 198; the height comes from the sidebar's layout manager.
                return new Dimension(Math.max(198, sidebar.getPreferredSize().width),
                        sidebar.getLayout().preferredLayoutSize(sidebar).height);
            }
            public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 30; }
            public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
            { return Math.max(30, visible.height - 40); }
            /**
             * Tracking width keeps the sidebar at the viewport width, matching the disabled
             * horizontal bar.
             */
            public boolean getScrollableTracksViewportWidth() { return true; }
            public boolean getScrollableTracksViewportHeight()
            {
                if (!(getParent() instanceof JViewport viewport)) return false;
                // Stretches to fill a taller viewport; once the content is taller, its preferred
                // height applies and the vertical bar appears.
                return getPreferredSize().height < viewport.getHeight();
            }
        }
        JScrollPane scroller = new JScrollPane(new View(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
        {
            @Override public Dimension getPreferredSize()
            {
                // Height 1 leaves the scroller's height to BorderLayout; the width adds the
                // scrollbar so content isn't covered when the bar appears.
                return new Dimension(Math.max(198, sidebar.getPreferredSize().width)
                        + getVerticalScrollBar().getPreferredSize().width, 1);
            }
        };
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getViewport().setBackground(ModernTheme.color("SIDEBAR"));
        scroller.getVerticalScrollBar().setUnitIncrement(30);
        DesktopLauncherTheme.styleTree(scroller);
        // Reapplied after styleTree so the scroller ends up with an empty border whatever styling
        // was applied.
        scroller.setBorder(BorderFactory.createEmptyBorder());
        content.add(scroller, BorderLayout.WEST);
        return scroller;
    }
}
