/*
 * Keeps the whole launcher palette in static fields and switches it at runtime. load picks each
 * color from a per-theme table, or, for the custom theme, from six user colors that validate
 * checks against WCAG contrast ratios, then records every color's RGB against its role name. apply
 * must run on the UI thread: it tags each component's current colors with their role names, saves
 * the choice, reloads the palette, pushes the new colors into the static Color fields of other
 * classes and their defaults, and then recolors, restyles and repaints every window. The painting
 * helpers at the end draw buttons, surfaces and navigation entries from the current palette.
 */
package ralnerex;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class ModernTheme {
    /**
     * The active theme id; load replaces any unknown name with "graphite".
     */
    public static String ID;
    /**
     * CONTRAST is true only for the contrast theme. LIGHT is true for the light theme, and for the
     * custom theme it is recomputed from the background's luminance.
     */
    public static boolean LIGHT, CONTRAST;
    public static Color BACKGROUND, SURFACE, RAISED, LINE, TEXT, MUTED, ACCENT, HOVER, FOCUS;
    private static Color sidebar, input, selection;
    /**
     * Snapshot of a component color: the role it was resolved to and the exact RGB set at that
     * moment, so later code can tell if the color was changed since.
     */
    private record Role(String name, int rgb) {
    }
    /**
     * Maps RGB values to role names and is never cleared, so colors from every theme loaded so far
     * can still be traced back to their role; a later put wins when two roles share one RGB.
     */
    private static final Map<Integer, String> history = new HashMap<>();
    /**
     * Reentrancy guard that apply sets for the whole of its work; applying() exposes it to other
     * classes.
     */
    private static boolean updating;
    /**
     * Role names recorded by remember, in put order; a later role overwrites an earlier one that
     * has the same RGB.
     */
    private static final String[] roles = {
            "BACKGROUND", "SIDEBAR", "PANEL", "PANEL_ALT", "INPUT", "BORDER", "TEXT", "MUTED",
            "GREEN", "GREEN_HOVER", "SELECTION", "FOCUS"
    };
    static { load(LibraryState.get("appearance.theme", "graphite"), custom()); }
    private ModernTheme() {}
    static boolean applying() { return updating; }
    /**
     * Reads the six stored custom colors; a missing or undecodable entry falls back to its hex
     * default, so the result always has all six keys.
     */
    static Map<String, Color> custom() {
        Map<String, Color> colors = new LinkedHashMap<>();
        String[] keys = {"background", "surface", "text", "muted", "accent", "border"};
        String[] fallbacks = {"#181818", "#202020", "#eff1f4", "#a8aeb7", "#2c5c94", "#707780"};
        for (int i = 0; i < keys.length; i++) {
            try { colors.put(keys[i], Color.decode(LibraryState.get("appearance.custom." + keys[i], fallbacks[i]))); }
            catch (Exception ignored) { colors.put(keys[i], Color.decode(fallbacks[i])); }
        }
        return colors;
    }
    /**
     * Each call gets 12 values, three RGB triples per theme: graphite at offset 0, midnight at 3,
     * light at 6 and contrast at 9, so midnight's BACKGROUND is (12, 19, 32). Custom also reads
     * offset 0, and load overwrites those values later. ID, LIGHT and CONTRAST must be set before
     * this is called.
     */
    private static Color pick(int... values) {
        int offset = ID.equals("midnight") ? 3 : LIGHT ? 6 : CONTRAST ? 9 : 0;
        return new Color(values[offset], values[offset + 1], values[offset + 2]);
    }
    /**
     * Linear blend per channel: a ratio of 0 gives a, 1 gives b, and 0.12 moves a 12% of the way
     * toward b.
     */
    static Color mix(Color a, Color b, double ratio) {
        return new Color((int) (a.getRed() * (1 - ratio) + b.getRed() * ratio),
                (int) (a.getGreen() * (1 - ratio) + b.getGreen() * ratio),
                (int) (a.getBlue() * (1 - ratio) + b.getBlue() * ratio));
    }
    /**
     * Relative luminance from 0 to 1: each sRGB channel is linearized, then the channels are
     * weighted .2126, .7152 and .0722.
     */
    static double luminance(Color c) {
        double[] v = {c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= .04045 ? v[i] / 12.92 : Math.pow((v[i] + .055) / 1.055, 2.4);
        return .2126 * v[0] + .7152 * v[1] + .0722 * v[2];
    }
    /**
     * WCAG contrast ratio from 1 to 21; white against black gives (1 + .05) / (0 + .05) = 21.
     */
    static double contrast(Color a, Color b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + .05) / (Math.min(la, lb) + .05);
    }
    /**
     * Throws IllegalArgumentException with a user-facing message when any of the six colors is
     * null, when text is under 4.5:1 against background or surface, or when muted text is under
     * 3:1.
     */
    static void validate(Map<String, Color> colors) {
        for (String key : new String[]{"background", "surface", "text", "muted", "accent", "border"})
            if (colors.get(key) == null) throw new IllegalArgumentException("Choose all six colors.");
        for (String surface : new String[]{"background", "surface"}) {
            if (contrast(colors.get("text"), colors.get(surface)) < 4.5)
                throw new IllegalArgumentException("Text is too close to the " + surface + " color. Choose Auto readable text.");
            if (contrast(colors.get("muted"), colors.get(surface)) < 3.0)
                throw new IllegalArgumentException("Secondary text is too close to the " + surface + " color. Choose Auto readable text.");
        }
    }
    private static void load(String theme, Map<String, Color> custom) {
        ID = Set.of("graphite", "midnight", "light", "contrast", "custom").contains(theme) ? theme : "graphite";
        LIGHT = ID.equals("light"); CONTRAST = ID.equals("contrast");
        BACKGROUND = pick(24, 24, 24, 12, 19, 32, 243, 245, 248, 0, 0, 0);
        SURFACE = pick(32, 32, 32, 19, 29, 46, 255, 255, 255, 0, 0, 0);
        RAISED = pick(39, 39, 39, 28, 40, 59, 231, 235, 241, 25, 25, 25);
        LINE = pick(58, 58, 58, 58, 76, 100, 153, 165, 181, 225, 225, 225);
        TEXT = pick(239, 241, 244, 237, 242, 250, 26, 35, 48, 255, 255, 255);
        MUTED = pick(168, 174, 183, 167, 184, 207, 76, 89, 107, 225, 225, 225);
        ACCENT = pick(44, 92, 148, 40, 90, 157, 27, 83, 150, 18, 72, 145);
        HOVER = pick(49, 104, 166, 48, 105, 181, 22, 70, 128, 28, 93, 181);
        FOCUS = pick(113, 180, 247, 117, 190, 255, 21, 87, 170, 255, 224, 78);
        sidebar = LIGHT ? new Color(234, 238, 244) : CONTRAST ? Color.BLACK :
                ID.equals("midnight") ? new Color(10, 16, 27) : new Color(20, 20, 20);
        input = LIGHT ? Color.WHITE : BACKGROUND;
        selection = LIGHT ? new Color(211, 229, 251) : CONTRAST ? new Color(18, 44, 79) :
                ID.equals("midnight") ? new Color(27, 51, 85) : new Color(31, 51, 74);
        if (ID.equals("custom")) {
            // An invalid custom set silently loads graphite instead; the recursion ends because
            // graphite never reaches this branch.
            try { validate(custom); } catch (IllegalArgumentException e) { load("graphite", custom); return; }
            BACKGROUND = custom.get("background"); SURFACE = custom.get("surface"); TEXT = custom.get("text");
            MUTED = custom.get("muted"); ACCENT = custom.get("accent"); LINE = custom.get("border");
            // RAISED is the surface tinted 7% toward the text, but falls back to the plain surface
            // if that would drop text contrast under 4.5.
            LIGHT = luminance(BACKGROUND) > .5; RAISED = mix(SURFACE, TEXT, .07);
            if (contrast(TEXT, RAISED) < 4.5) RAISED = SURFACE;
            sidebar = mix(BACKGROUND, Color.BLACK, .10); input = SURFACE; selection = mix(SURFACE, ACCENT, .20);
            HOVER = mix(ACCENT, LIGHT ? Color.BLACK : Color.WHITE, .12);
            // The accent becomes the focus color only if it reaches 3:1 against the surface;
            // otherwise the text color keeps focus rings visible.
            FOCUS = contrast(ACCENT, SURFACE) >= 3 ? ACCENT : TEXT;
        }
        if (!ID.equals("custom")) {
            try {
                String storedAccent = LibraryState.get("appearance.accent." + ID, "");
                if (!storedAccent.isBlank()) {
                    // Color.decode throws NumberFormatException, a subclass of
                    // IllegalArgumentException, before ACCENT is assigned, so a bad stored value
                    // leaves the theme's default accent and its derived colors in place.
                    ACCENT = Color.decode(storedAccent);
                    HOVER = mix(ACCENT, LIGHT ? Color.BLACK : Color.WHITE, .12);
                    FOCUS = contrast(ACCENT, SURFACE) >= 3 ? ACCENT : TEXT;
                    selection = mix(SURFACE, ACCENT, .20);
                }
            } catch (IllegalArgumentException ignored) {}
        }
        remember();
    }
    /**
     * The last three puts make BACKGROUND, TEXT and MUTED win any shared RGB. In the contrast
     * theme, for example, SIDEBAR is also black and is put after BACKGROUND, so without the re-put
     * black would map back to SIDEBAR.
     */
    private static void remember() {
        for (String role : roles) history.put(color(role).getRGB(), role);
        history.put(BACKGROUND.getRGB(), "BACKGROUND"); history.put(TEXT.getRGB(), "TEXT"); history.put(MUTED.getRGB(), "MUTED");
    }
    /**
     * Several aliases resolve to each palette slot, and an unknown name returns SURFACE. OK and
     * WARN change with LIGHT, while DANGER and DANGER_HOVER are fixed.
     */
    public static Color color(String role) {
        return switch (role) {
            case "BACKGROUND", "BG", "BG_2" -> BACKGROUND;
            case "SIDEBAR" -> sidebar;
            case "PANEL", "CARD" -> SURFACE;
            case "PANEL_ALT", "CARD_2", "CARD_3" -> RAISED;
            case "INPUT" -> input;
            case "BORDER", "LINE", "BORDER_SOFT" -> LINE;
            case "TEXT" -> TEXT;
            case "MUTED", "MUTED_2" -> MUTED;
            case "GREEN", "ACCENT" -> ACCENT;
            case "GREEN_HOVER", "ACCENT_2" -> HOVER;
            case "SELECTION", "ACCENT_SOFT", "GREEN_DARK" -> selection;
            case "FOCUS" -> FOCUS;
            case "OK" -> LIGHT ? new Color(27, 111, 58) : new Color(96, 207, 130);
            case "WARN" -> LIGHT ? new Color(133, 88, 0) : new Color(245, 201, 95);
            case "DANGER" -> new Color(153, 49, 61);
            case "DANGER_HOVER" -> new Color(174, 55, 69);
            default -> SURFACE;
        };
    }
    /**
     * Looks up the role by the opaque RGB and then puts back the original alpha; a color with no
     * recorded role is returned unchanged, apart from that alpha step.
     */
    static Color translate(Color old) {
        if (old == null) return null;
        String role = history.get(new Color(old.getRed(), old.getGreen(), old.getBlue()).getRGB());
        Color mapped = role == null ? old : color(role);
        return old.getAlpha() == 255 ? mapped : new Color(mapped.getRed(), mapped.getGreen(), mapped.getBlue(), old.getAlpha());
    }
    /**
     * Sets every static, non-final Color field in the listed classes to the palette color for that
     * field's name, so a field with an unknown name gets SURFACE. LauncherControls.SURFACE gets
     * RAISED instead. A missing class or an access failure becomes IllegalStateException.
     */
    static void paletteFields() {
        for (String className : new String[]{"MainFrame", "DesktopLauncherTheme", "LauncherControls", "LibraryUi", "AutomaticModsUi", "NativeDesktop"}) {
            try {
                for (Field field : Class.forName("ralnerex." + className).getDeclaredFields()) {
                    if (field.getType() == Color.class && Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, className.equals("LauncherControls") && field.getName().equals("SURFACE") ? RAISED : color(field.getName()));
                    }
                }
            } catch (ReflectiveOperationException e) { throw new IllegalStateException("Could not apply appearance", e); }
        }
    }
    /**
     * The custom set is validated before any state changes, so a rejected choice throws without
     * saving or recoloring anything. When custom is null, the stored custom colors are used.
     */
    public static void apply(String theme, Map<String, Color> custom, Component source) throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Apply appearance on the UI thread");
        if (updating) return;
        if (theme.equals("custom")) validate(custom == null ? custom() : custom);
        updating = true;
        try {
            // An identity set keeps the source from being processed twice when it is also one of
            // the open windows.
            Set<Component> components = Collections.newSetFromMap(new IdentityHashMap<>());
            if (source != null) components.add(source);
            components.addAll(Arrays.asList(Window.getWindows()));
            // Capture must run before load, while history still maps the current on-screen colors
            // to their roles.
            for (Component component : components) capture(component);
            LibraryState.set("appearance.theme", theme);
            if (custom != null) for (Map.Entry<String, Color> e : custom.entrySet())
                LibraryState.set("appearance.custom." + e.getKey(), String.format("#%06x", e.getValue().getRGB() & 0xffffff));
            load(theme, custom == null ? custom() : custom);
            paletteFields();
            // installDefaults is private in DesktopLauncherTheme, so it is called through
            // reflection after the static fields have been updated.
            Method defaults = DesktopLauncherTheme.class.getDeclaredMethod("installDefaults");
            defaults.setAccessible(true); defaults.invoke(null);
            for (Component component : components) {
                remap(component); LibraryUi.style(component); component.invalidate();
                if (component instanceof Container container) container.validate();
                component.repaint();
            }
        } finally { updating = false; }
    }
    /**
     * For both foreground and background, a color that still matches its stored Role keeps that
     * tag, so the original role survives repeated applies. Any other color is tagged anew, or the
     * tag is cleared when the RGB has no known role. Children are handled recursively.
     */
    private static void capture(Component component) {
        if (component instanceof JComponent jc) for (String key : new String[]{"foreground", "background"}) {
            Color old = key.equals("foreground") ? component.getForeground() : component.getBackground();
            if (old != null && (!(jc.getClientProperty("astra.theme." + key) instanceof Role role) || role.rgb() != old.getRGB())) {
                String role = history.get(new Color(old.getRed(), old.getGreen(), old.getBlue()).getRGB());
                jc.putClientProperty("astra.theme." + key, role == null ? null : new Role(role, old.getRGB()));
            }
        }
        if (component instanceof Container container) for (Component child : container.getComponents()) capture(child);
    }
    /** Apply a named-color choice without discarding its alpha. */
    private static Color remapColor(Component component, String key, Color old) {
        // The Role is rewritten with the new RGB, so the next capture sees a match and keeps this
        // role instead of looking the color up again.
        if (component instanceof JComponent jc && jc.getClientProperty("astra.theme." + key) instanceof Role role) {
            Color next = color(role.name());
            if (old != null && old.getAlpha() != 255) next = new Color(next.getRed(), next.getGreen(), next.getBlue(), old.getAlpha());
            jc.putClientProperty("astra.theme." + key, new Role(role.name(), next.getRGB())); return next;
        }
        return translate(old);
    }
    private static void remap(Component component) {
        // Panels using CardLayout are always given the plain background, whatever color they had
        // before.
        component.setBackground(component instanceof JPanel panel && panel.getLayout() instanceof CardLayout
                ? BACKGROUND : remapColor(component, "background", component.getBackground()));
        component.setForeground(remapColor(component, "foreground", component.getForeground()));
        if (component instanceof Container container) for (Component child : container.getComponents()) remap(child);
    }
    /**
     * Picks white or black, whichever contrasts more. The graphite accent (44, 92, 148) has
     * luminance of about 0.103, so white gives about 6.9:1 against black's 3.1:1, and white text
     * is chosen.
     */
    public static Color readable(Color fill) {
        return contrast(Color.WHITE, fill) >= contrast(Color.BLACK, fill)
                ? Color.WHITE : Color.BLACK;
    }
    public static Color onAccent() { return readable(ACCENT); }
    static Color neutralHover() {
        return mix(RAISED, TEXT, .07);
    }
    public static Color icon(Color original, Component component) {
        // A button's icon follows its current foreground, or MUTED when disabled; any other
        // component's icon color is translated through history.
        return component instanceof AbstractButton ? component.isEnabled() ? component.getForeground() : MUTED : translate(original);
    }
    /**
     * On hover or press, a window-close button is filled with the danger color and gets white
     * text; other chrome buttons get the neutral hover fill.
     */
    public static void chrome(AbstractButton button, Graphics g, boolean windowClose) {
        boolean active = button.getModel().isRollover() || button.getModel().isPressed();
        button.setForeground(!button.isEnabled() ? MUTED : active && windowClose ? Color.WHITE : TEXT);
        if (active) {
            g.setColor(windowClose ? color("DANGER") : neutralHover());
            g.fillRect(0, 0, button.getWidth(), button.getHeight());
        }
    }
    /**
     * Works on a copy so the antialiasing hint does not leak into the caller's Graphics; callers
     * must dispose it.
     */
    private static Graphics2D graphics(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }
    /**
     * The fill and border arguments are ignored: the colors come from the palette and the
     * "astra.renderer.selected" client property, and the corners have a radius of 12.
     */
    public static void surface(JComponent component, Graphics graphics, Color ignoredFill, Color ignoredBorder, boolean focus) {
        boolean selected = Boolean.TRUE.equals(component.getClientProperty("astra.renderer.selected"));
        Graphics2D g = graphics(graphics);
        g.setColor(selected ? selection : SURFACE); g.fillRoundRect(0, 0, component.getWidth(), component.getHeight(), 12, 12);
        g.setColor(selected || focus ? FOCUS : LINE);
        g.drawRoundRect(0, 0, component.getWidth() - 1, component.getHeight() - 1, 12, 12); g.dispose();
    }
    public static void button(AbstractButton button, Graphics graphics, boolean primary, boolean danger) {
        Graphics2D g = graphics(graphics); boolean hover = button.getModel().isRollover(), down = button.getModel().isPressed();
        // The base fill goes disabled, then danger, then primary, then neutral. Hover replaces it
        // only when enabled, and a press darkens whatever fill resulted, including the hover fill.
        Color fill = !button.isEnabled() ? RAISED : danger ? color("DANGER") : primary ? ACCENT : RAISED;
        if (button.isEnabled() && hover) fill = danger ? color("DANGER_HOVER") : primary ? HOVER : neutralHover();
        if (down) fill = fill.darker();
        button.setForeground(!button.isEnabled() ? MUTED : danger || primary ? readable(fill) : TEXT);
        g.setColor(fill); g.fillRoundRect(0, 0, button.getWidth(), button.getHeight(), 8, 8);
        g.setColor(button.isFocusOwner() ? FOCUS : LINE); g.drawRoundRect(0, 0, button.getWidth()-1, button.getHeight()-1, 8, 8); g.dispose();
    }
    public static void navigation(AbstractButton button, Graphics graphics, boolean selected) {
        Graphics2D g = graphics(graphics);
        g.setColor(selected ? selection : button.getModel().isRollover() ? RAISED : sidebar); g.fillRoundRect(0, 0, button.getWidth(), button.getHeight(), 8, 8);
        // The selected marker is a bar 3 pixels wide inset 8 pixels from the top and bottom; a
        // 40-pixel-high button gets a bar 24 pixels tall, and it is never under 4.
        if (selected) { g.setColor(FOCUS); g.fillRoundRect(0, 8, 3, Math.max(4, button.getHeight() - 16), 3, 3); }
        g.dispose();
    }
}
