/*
 * Draws Minecraft-instance artwork and detail text for Swing list rows and label icons, and loads
 * each image on a background daemon thread. `image` returns a cached image, or null right away on
 * a miss. On a miss it records the asking component in `watching` and queues one load per key
 * through `pending`. When the load finishes it repaints the recorded components on the event
 * thread, so their next paint finds the image. `paint` draws the art, a dark gradient band and the
 * version and loader text, and both `Row` and `banner` use it. The `details` map, read from
 * LibraryState and toggled by the `options` menu, decides which fields `summary` and `Row` show.
 */
package ralnerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public final class InstanceArtwork {
    /**
     * The map is access-ordered, so iteration starts at the least recently used entry, which the
     * eviction loop removes first. Compound steps lock the map itself, and that lock also guards
     * `watching`.
     */
    private static final Map<String, java.awt.image.BufferedImage> images =
            Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75F, true));
    /**
     * Holds keys whose load is queued or running; a false result from add stops a second
     * submission for the same key.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * Maps each cache key to a weak set of components to repaint once its load ends. It is only
     * touched while holding the `images` lock.
     */
    private static final Map<String, Set<Component>> watching = new HashMap<>();
    /**
     * One thread, so loads run one at a time; daemon, so it never keeps the JVM alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "astra-instance-art"); thread.setDaemon(true); return thread;
    });

    /**
     * Joins the enabled fields with " · ", and returns an empty string when all are off. Example:
     * version and memory on, 1.20.1 and 4096 MB, gives "1.20.1 · 4 GB RAM".
     */
    static String summary(Models.Instance instance) {
        List<String> parts = new ArrayList<>();
        if (details.get("version")) parts.add(instance.minecraftVersion);
        if (details.get("loader")) parts.add(instance.loader);
        if (details.get("memory")) parts.add(memory(instance));
        if (details.get("profile")) parts.add(instance.performanceProfile ? "Performance" : "Standard");
        return String.join(" · ", parts);
    }

    static String selection(Models.Instance instance) {
        String describe = summary(instance);
        // Adds the separator only when the summary is non-empty, so no trailing " · " appears.
        return instance.name + (describe.isEmpty() ? "" : " · " + describe);
    }

    static JButton options(Component owner) {
        JButton button = LauncherControls.button("Show details", false);
        JPopupMenu menu = new JPopupMenu();
        String[] keys = {"version", "loader", "memory", "profile"};
        String[] labels = {"Minecraft version", "Mod loader", "RAM", "Performance profile"};
        // keys and labels are parallel arrays that share index i.
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(labels[i], details.get(key)); menu.add(item);
            // The value is stored before the map changes, so a failed write leaves `details` as it
            // was and shows the error as the button's tooltip.
            item.addActionListener(event -> { try { LibraryState.set("instance.details." + key, Boolean.toString(item.isSelected())); details.put(key, item.isSelected()); owner.repaint(); } catch (Exception e) { button.setToolTipText(LibraryUi.message(e)); } });
        }
        // On each open, the checkboxes are set again from `details`, which is static and can
        // change elsewhere. This relies on items 0 to 3 of the menu being in key order.
        button.putClientProperty("astra.instanceDetails", menu); button.addActionListener(event -> { for (int i = 0; i < keys.length; i++) ((JCheckBoxMenuItem) menu.getComponent(i)).setSelected(details.get(keys[i])); menu.show(button, 0, button.getHeight()); });
        return button;
    }
    /**
     * Unless a value is stored, the static block turns every field on except "profile".
     */
    private static final Map<String, Boolean> details = new LinkedHashMap<>();
    static { for (String key : new String[]{"version", "loader", "memory", "profile"}) details.put(key, Boolean.parseBoolean(LibraryState.get("instance.details." + key, key.equals("profile") ? "false" : "true"))); }
    private InstanceArtwork() {}

    static void paint(Graphics2D graphics, java.awt.image.BufferedImage sourceArt, Models.Instance instance, int x, int y, int width, int height) {
        // A zero or negative size draws nothing.
        if (width <= 0 || height <= 0) return;
        graphics.setColor(ModernTheme.RAISED); graphics.fillRect(x, y, width, height);
        if (sourceArt != null) CatalogMedia.cover(graphics, sourceArt, x, y, width, height);
        // The band is two-thirds of the height, at least 56, and never taller than the area.
        // Height 86 gives 57; height 40 gives min(40, 56) = 40.
        int bandHeight = Math.min(height, Math.max(56, height * 2 / 3));
        // The band fades from transparent to nearly opaque black at the bottom edge, behind the
        // white text.
        graphics.setPaint(new GradientPaint(0, y + height - bandHeight, new Color(0, 0, 0, 0), 0, y + height, new Color(0, 0, 0, 245)));
        graphics.fillRect(x, y + height - bandHeight, width, bandHeight);
        // Padding is width/20 clamped to 9..22; the title is min(width/6, height/4) clamped to
        // 16..40. A 168×86 tile gives padding 9 and title size min(28, 21) = 21.
        int padding = Math.max(9, Math.min(22, width / 20)); int titleSize = Math.max(16, Math.min(40, Math.min(width / 6, height / 4)));
        graphics.setFont(new Font("Segoe UI", Font.BOLD, titleSize)); graphics.setColor(Color.WHITE);
        // The version baseline sits 15 px above the loader line drawn below.
        CatalogMedia.line(graphics, instance.minecraftVersion, x + padding, y + height - padding - 15, width - padding * 2);
        graphics.setFont(new Font("Segoe UI", Font.PLAIN, Math.max(10, Math.min(13, titleSize / 2))));
        // A null loader is drawn as "VANILLA".
        CatalogMedia.line(graphics, java.util.Objects.toString(instance.loader, "vanilla").toUpperCase(Locale.ROOT), x + padding, y + height - padding, width - padding * 2);
    }

    static String memory(Models.Instance instance) {
        // Whole gibibytes show as GB, anything else as MiB: 4096 gives "4 GB RAM" and 3000 gives
        // "3000 MiB RAM".
        return (instance.memoryMb % 1024 == 0 ? instance.memoryMb / 1024 + " GB" : instance.memoryMb + " MiB") + " RAM";
    }

    static java.awt.image.BufferedImage image(Object owner, Models.Instance instance, Component repaint) {
        // The key joins the owner's identity hash with version and loader, so instances that share
        // both reuse one image per owner.
        String key = System.identityHashCode(owner) + "|" + instance.minecraftVersion + "|" + instance.loader;
        java.awt.image.BufferedImage cached = images.get(key);
        // The component is registered under the same lock the finally block uses to take the set,
        // so no registration is lost between lookup and repaint.
        if (cached == null) synchronized (images) { watching.computeIfAbsent(key, ignored -> java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>())).add(repaint); }
        if (cached == null && pending.add(key)) {
            // The fields are read now, so the background task works from the values of this call.
            Models.Instance snapshot = new Models.Instance(instance.id, instance.name, instance.minecraftVersion, instance.loader, instance.memoryMb);
            // Tries VersionArtworkService with the owner's "app" paths first. If that gives null,
            // it calls the owner's declared versionArtwork method by reflection at 1024×512.
            worker.submit(() -> { try { java.awt.image.BufferedImage loaded = VersionArtworkService.load(((AppContext) LibraryUi.field(owner, "app")).paths, snapshot.minecraftVersion); if (loaded == null) { Method method = owner.getClass().getDeclaredMethod("versionArtwork", Models.Instance.class, int.class, int.class); method.setAccessible(true); loaded = (java.awt.image.BufferedImage) method.invoke(owner, snapshot, 1024, 512); }
                if (loaded != null) synchronized (images) {
                    // After the insert, the total pixel count of all cached images is summed for
                    // the budget check.
                    images.put(key, loaded); long pixels = images.values().stream().mapToLong(image -> (long) image.getWidth() * image.getHeight()).sum(); Iterator<java.awt.image.BufferedImage> eviction = images.values().iterator();
                    // Drops least recently used images until at most 40 remain and at most
                    // 16,000,000 pixels are held. The new image is the last reached, but it is
                    // dropped too if it alone is over the pixel budget.
                    while ((images.size() > 40 || pixels > 16_000_000) && eviction.hasNext()) { java.awt.image.BufferedImage removed = eviction.next(); pixels -= (long) removed.getWidth() * removed.getHeight(); eviction.remove(); }
                }
            } catch (Exception ignored) {
            } finally {
                // Runs after success and after a swallowed failure alike. Clearing `pending` lets
                // a later miss queue the key again, and the watchers are repainted on the event
                // thread.
                pending.remove(key); Set<Component> interested; synchronized (images) { interested = watching.remove(key); } if (interested != null) SwingUtilities.invokeLater(() -> interested.forEach(Component::repaint));
            }
        });
        }
        // Null until the load lands; callers then paint only the plain background.
        return cached;
    }

    /**
     * 106 px is the 86 px art tile plus a 10 px margin above and below.
     */
    static void list(JList<Models.Instance> list, Object owner) { list.setFixedCellHeight(106); list.setCellRenderer(new Row(list, owner)); }

    /**
     * A single renderer instance serves every cell. It keeps the current value and selection from
     * getListCellRendererComponent for paintComponent to draw.
     */
    private static final class Row extends JLabel implements ListCellRenderer<Models.Instance> {
        final JList<Models.Instance> list; final Object owner; Models.Instance value; boolean selected;
        Row(JList<Models.Instance> owningList, Object frame) { list = owningList; owner = frame; setOpaque(true); }
        /**
         * The label text is set here but never drawn, since paintComponent does not call super;
         * the tooltip repeats the version and loader.
         */
        @Override public Component getListCellRendererComponent(JList<? extends Models.Instance> jList, Models.Instance instance, int index, boolean isSelected, boolean cellFocused) { value = instance; selected = isSelected; setText(instance.name + " · " + memory(instance)); setToolTipText(instance.name + " · " + instance.minecraftVersion + " · " + instance.loader + " · " + memory(instance)); return this; }
        /**
         * Art width is two-fifths of (width − 30), clamped to 100..168, and text starts 24 px to
         * its right. Width 400 gives 148, so text starts at 172. The list is the repaint target.
         */
        @Override protected void paintComponent(Graphics graphics) { if (value == null) return; Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); g.setColor(selected ? ModernTheme.color("SELECTION") : ModernTheme.SURFACE); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(selected ? ModernTheme.FOCUS : ModernTheme.LINE); g.fillRect(0, getHeight() - 1, getWidth(), 1); int art = Math.min(168, Math.max(100, (getWidth() - 30) * 2 / 5)); int text = art + 24; InstanceArtwork.paint(g, InstanceArtwork.image(owner, value, list), value, 10, 10, art, 86);
            // Version and loader share one line, with a separator only when both are on.
            g.setColor(ModernTheme.TEXT); g.setFont(new Font("Segoe UI", Font.BOLD, 14)); CatalogMedia.line(g, value.name, text, 32, getWidth() - text - 12); g.setFont(new Font("Segoe UI", Font.PLAIN, 12)); g.setColor(ModernTheme.MUTED); int y = 53; java.util.List<String> lines = new ArrayList<>(); if (details.get("version") || details.get("loader")) lines.add((details.get("version") ? value.minecraftVersion : "") + (details.get("version") && details.get("loader") ? " · " : "") + (details.get("loader") ? value.loader : "")); if (details.get("memory")) lines.add(memory(value)); if (details.get("profile")) lines.add(value.performanceProfile ? "Performance" : "Standard");
            // Detail lines start at baseline 53 and step down 19 px each.
            for (String line : lines) { CatalogMedia.line(g, line, text, y, getWidth() - text - 12); y += 19; } g.dispose(); } }

    /** Icon that paints the instance's version artwork over the whole component. */
    static Icon banner(Object owner, Models.Instance source, JLabel repaint) {
        // The fields are taken at creation, so this icon keeps painting those values. The icon
        // reports 308×154 but paints the whole component from 0,0.
        Models.Instance instance = new Models.Instance(source.id, source.name, source.minecraftVersion, source.loader, source.memoryMb);
        return new Icon() {
            @Override public int getIconWidth() { return 308; }
            @Override public int getIconHeight() { return 154; }
            @Override public void paintIcon(Component component, Graphics graphics, int originX, int originY) {
                Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); paint(g, InstanceArtwork.image(owner, instance, repaint), instance, 0, 0, component.getWidth(), component.getHeight()); g.dispose(); }
        };
    }
}
