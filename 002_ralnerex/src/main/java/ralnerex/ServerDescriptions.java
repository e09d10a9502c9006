/*
 * Fetches server status descriptions in the background for a server list page and draws each row
 * with favicon, name, address, description and player count. The page's private fields are reached
 * by reflection through LibraryUi. attach fits a taller renderer, swaps the preview label for a
 * wrapping text area, rewires the ping button to shorten the cooldown, and schedules refreshes.
 * queue drops repeat pings using per-page state held in a weakly keyed map, runs them on a small
 * pool, writes results into the page's statuses map that the renderer reads, and then repaints on
 * the event thread. ping and clock are static, non-final fields, so they can be swapped.
 */
package ralnerex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ServerDescriptions {
    interface Ping { ServerStatusService.Status ping(AppContext app, String address); }
    static Ping ping = (app, address) -> app.serverStatus.ping(address);
    static LongSupplier clock = System::currentTimeMillis;
    /**
     * Two daemon threads and a queue of 128 tasks; once both are full, AbortPolicy throws
     * RejectedExecutionException, which queue catches.
     */
    private static final ExecutorService workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128), runnable -> { Thread thread = new Thread(runnable, "astra-server-description");
                thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Weak keys let a page's state go away once the page is unreachable; window close also removes
     * it explicitly.
     */
    private static final Map<Object, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * pending holds addresses in flight; checked keeps completion times in first-insertion order,
     * which the trim in queue uses for eviction.
     */
    private static final class State { final Set<String> pending = new HashSet<>(); final Map<String, Long> checked = new LinkedHashMap<>(); }

    private ServerDescriptions() { }

    /**
     * A failed reflective read and a null field both yield the empty string.
     */
    static String value(Object item, String name) { try { return Objects.toString(LibraryUi.field(item, name), ""); }
        catch (Exception ignored) { return ""; } }
    /**
     * Returns the page's own map, so a put from a worker is seen by the Row renderer, which holds
     * the same reference.
     */
    static Map<String, ServerStatusService.Status> statuses(Object page) throws Exception {
        return (Map<String, ServerStatusService.Status>) LibraryUi.field(page, "statuses"); }

    public static void queue(Object page, Object item) {
        if (item == null) return;
        String address = value(item, "address");
        if (address.isBlank()) return;
        State state; synchronized (states) { state = states.computeIfAbsent(page, key -> new State()); }
        // The flag is set only while the rewired ping button runs, and it cuts the cooldown from
        // 60 to 5 seconds.
        boolean forced = page instanceof JComponent c && Boolean.TRUE.equals(c.getClientProperty("astra.forcePing"));
        long time = clock.getAsLong();
        synchronized (state) {
            Long previous = state.checked.get(address);
            // Example: last checked at 100000 ms and now 130000 ms; 30000 is under 60000, so it is
            // skipped, but a forced ping passes since 30000 is at least 5000.
            if (state.pending.contains(address) || (previous != null && time - previous < (forced ? 5000 : 60000))) return;
            if (state.pending.size() >= 128) return;
            state.pending.add(address);
        }
        // Any failure in the ping task is swallowed, and the address is always cleared from
        // pending, whether the task ends or is rejected, so a later queue can retry it.
        try { workers.execute(() -> { try {
            AppContext app = (AppContext) LibraryUi.field(LibraryUi.field(page, "this$0"), "app");
            ServerStatusService.Status status = ping.ping(app, address);
            statuses(page).put(address, status);
            synchronized (state) { state.checked.put(address, clock.getAsLong());
                // Caps the history at 256 entries, removing the earliest inserted first.
                while (state.checked.size() > 256) state.checked.remove(state.checked.keySet().iterator().next()); }
            // List and preview access happens on the event thread.
            SwingUtilities.invokeLater(() -> { try {
                JList<?> list = (JList<?>) LibraryUi.field(page, "list");
                list.repaint(); Object selected = list.getSelectedValue(); JTextField endpoint = (JTextField) LibraryUi.field(page, "address");
                // The preview is refreshed only when the pinged address is the selected item's or
                // the one typed in the address field.
                if (address.equals(value(selected, "address")) || address.equals(endpoint.getText().strip())) {
                    // updatePreview is looked up by the item's exact runtime class.
                    Method preview = page.getClass().getDeclaredMethod("updatePreview", item.getClass());
                    preview.setAccessible(true); preview.invoke(page, item);
                } } catch (Exception displayFailure) { throw new IllegalStateException("Could not display server description", displayFailure); } });
        } catch (Exception ignored) {
        } finally { synchronized (state) { state.pending.remove(address); } } }); }
        catch (RejectedExecutionException busy) { synchronized (state) { state.pending.remove(address); } }
    }

    public static void attach(JPanel page) throws Exception {
        // The marker is set only at the end, so an exception part way leaves the page unmarked.
        if (page.getClientProperty("astra.serverDescriptions") != null) return;
        JList<?> list = (JList<?>) LibraryUi.field(page, "list");
        Map<String, ServerStatusService.Status> statuses = statuses(page);
        // The 102-pixel height fits the painted lines, the lowest drawn at y 85.
        list.setFixedCellHeight(102); list.setCellRenderer(new Row(list, statuses));
        JLabel existing = (JLabel) LibraryUi.field(page, "previewMotd");
        // The z-order index puts the replacement text area in the label's old slot.
        Container parent = existing.getParent(); int index = parent.getComponentZOrder(existing);
        JTextArea motd = LauncherSettings.note(existing.getText(), 3); motd.setAlignmentX(Component.LEFT_ALIGNMENT);
        motd.setForeground(ModernTheme.TEXT); motd.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
        // The removed label stays as a text source; changes to its text are mirrored into the
        // visible area.
        parent.remove(existing); parent.add(motd, index); existing.addPropertyChangeListener("text", ignored -> {
            motd.setText(existing.getText()); motd.setToolTipText(existing.getText()); });
        page.putClientProperty("astra.serverMotd", motd); JButton ping = (JButton) LibraryUi.field(page, "ping");
        // Every existing listener is dropped, then the flag is set only for the duration of the
        // pingSelected call and cleared in finally.
        for (ActionListener listener : ping.getActionListeners()) ping.removeActionListener(listener);
        ping.addActionListener(event -> { page.putClientProperty("astra.forcePing", true); try { LibraryUi.call(page, "pingSelected"); } finally { page.putClientProperty("astra.forcePing", null); } });
        // Queues every model entry; the cooldowns in queue limit how many pings really run.
        Runnable refresh = () -> { for (int i = 0; i < list.getModel().getSize(); i++) queue(page, list.getModel().getElementAt(i)); };
        page.addComponentListener(new ComponentAdapter() { public void componentShown(ComponentEvent event) { refresh.run(); } });
        Timer timer = new Timer(15000, event -> { if (page.isShowing()) refresh.run(); }); timer.start();
        // Only a JFrame owner gets a close hook to stop the timer and drop the page's state.
        if (LibraryUi.field(page, "this$0") instanceof JFrame window) window.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent event) { timer.stop(); states.remove(page); } });
        page.putClientProperty("astra.serverDescriptions", true); LibraryUi.style(page);
    }

    /**
     * One label instance renders every cell; the values for the current cell are stored in fields
     * for paintComponent.
     */
    private static final class Row extends JLabel implements ListCellRenderer<Object> {
        final JList<?> list; final Map<String, ServerStatusService.Status> statuses; Object item; boolean selected;
        Row(JList<?> list, Map<String, ServerStatusService.Status> statuses) { this.list = list; this.statuses = statuses; }
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
            item = value; selected = sel; String address = value(value, "address"); String name = value(value, "name");
            ServerStatusService.Status status = statuses.get(address);
            String motd = status == null ? "Loading server description…" : status.online() ? status.motd() : "Server unavailable";
            // The text and tooltip carry a one-line summary; the visible row is drawn entirely by
            // paintComponent.
            setText((name.isBlank() ? address : name) + " · " + motd); setToolTipText(address + " · " + motd); return this; }
        protected void paintComponent(Graphics graphics) {
            // Draws on a copy of the graphics, disposed at the end, so colour and font changes do
            // not leak.
            if (item == null) return; Graphics2D g = (Graphics2D) graphics.create(); g.setColor(selected ? ModernTheme.color("SELECTION") : ModernTheme.SURFACE);
            g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(ModernTheme.LINE); g.fillRect(0, getHeight() - 1, getWidth(), 1);
            String address = value(item, "address"); String name = value(item, "name"); ServerStatusService.Status status = statuses.get(address);
            // The favicon fits into a 44 by 44 box; without one, a placeholder of ovals and a line
            // is drawn.
            if (status != null && status.favicon() != null) CatalogMedia.contain(g, status.favicon(), 10, 16, 44, 44);
            else { g.setColor(ModernTheme.MUTED); g.drawOval(18, 24, 26, 26); g.drawLine(18, 37, 44, 37); g.drawOval(25, 24, 12, 26); }
            // The width minus 74 is the 64-pixel left offset plus a 10-pixel right margin.
            g.setColor(ModernTheme.TEXT); g.setFont(new Font("Segoe UI", Font.BOLD, 13)); CatalogMedia.line(g, name.isBlank() ? address : name, 64, 28, getWidth() - 74);
            g.setColor(ModernTheme.MUTED); g.setFont(new Font("Segoe UI", Font.PLAIN, 11)); CatalogMedia.line(g, address, 64, 46, getWidth() - 74);
            // Collapses whitespace runs to single spaces, e.g. a description "A\n  B" draws as "A
            // B".
            String motd = (status == null ? "Loading description…" : status.online() ? (status.motd().isBlank() ? "No description provided" : status.motd()) : "Server unavailable").replaceAll("\\s+", " ");
            CatalogMedia.line(g, motd, 64, 66, getWidth() - 74);
            // Player counts and the version are shown only for servers that answered as online.
            if (status != null && status.online()) CatalogMedia.line(g, status.onlinePlayers() + " / " + status.maxPlayers() + " players · " + status.version(), 64, 85, getWidth() - 74);
            g.dispose(); }
    }
}
