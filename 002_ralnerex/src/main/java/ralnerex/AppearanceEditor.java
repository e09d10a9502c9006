/*
 * Builds an appearance settings panel with two cards swapped by a CardLayout. The simple card has
 * four preset looks, accent swatches and shortcut buttons; the advanced card has six hex text
 * fields, one per palette key. Every control works through the shared LauncherSettings: the themes
 * combo, the colors field map, the status label and the changing flag. Presets go through choose,
 * which applies the theme and syncs the combo while changing is set, so the combo listener does
 * not apply the theme a second time. Custom palettes are written into the hex fields by fill, and
 * then s.applyCustom is called.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** Appearance controls with a simple and an advanced editing mode. */
final class AppearanceEditor {
    /**
     * Positions matter: the first four ids line up with the names and colors arrays below. Index 4
     * is "custom", which the combo listener sends to applyCustom instead of choose.
     */
    static final String[] IDS = {"graphite", "midnight", "light", "contrast", "custom"};
    private AppearanceEditor() {
    }

    static JPanel create(LauncherSettings s) {
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setOpaque(false);
        root.setBorder(BorderFactory.createEmptyBorder(10, 8, 6, 8));
        root.add(LauncherSettings.note(
                "Pick a look, then your favorite color. Text and buttons stay readable automatically.", 2), BorderLayout.NORTH);

        CardLayout cards = new CardLayout();
        JPanel stack = new JPanel(cards);
        stack.setOpaque(false);
        root.add(stack);
        JPanel simpleCard = new JPanel(new BorderLayout(0, 12));
        simpleCard.setOpaque(false);
        stack.add(simpleCard, "simple");
        JPanel advancedCard = new JPanel(new BorderLayout(0, 12));
        advancedCard.setOpaque(false);
        stack.add(advancedCard, "advanced");

        // This runs before the combo listener below is registered, so the initial selection does
        // not apply a theme.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(ModernTheme.ID)) s.themes.setSelectedIndex(i);
        s.themes.setPreferredSize(new Dimension(170, 34));
        JButton reset = LauncherControls.button("Reset look", false);
        reset.addActionListener(e -> {
            try {
                // Stored accents are keyed per preset, so the custom theme resets the graphite
                // entry. Passing null for that key and then re-applying the base preset brings
                // back its own colors.
                String base = ModernTheme.ID.equals("custom") ? "graphite" : ModernTheme.ID;
                LibraryState.set("appearance.accent." + base, null);
                // The success text is only written when choose succeeded; on failure choose has
                // already put the error in the status.
                if (choose(s, base)) s.status.setText("Default colors restored.");
            } catch (Exception ex) {
                s.status.setText(LibraryUi.message(ex));
            }
        });

        JPanel looks = new JPanel(new GridLayout(1, 4, 9, 0));
        looks.setOpaque(false);
        looks.setPreferredSize(new Dimension(400, 98));
        String[] names = {"Graphite", "Midnight", "Light", "Contrast"};
        // Each row is window fill, panel color and highlight color, in the same order as names.
        // The icon uses them for the full tile, the sidebar and card, and the small bar and
        // button.
        Color[][] colors = {
                {new Color(24, 24, 24), new Color(43, 43, 43), new Color(113, 180, 247)},
                {new Color(12, 19, 32), new Color(28, 40, 59), new Color(117, 190, 255)},
                {new Color(243, 245, 248), Color.WHITE, new Color(27, 83, 150)},
                {Color.BLACK, new Color(28, 28, 28), new Color(255, 224, 78)}
        };
        for (int i = 0; i < names.length; i++) {
            final String id = IDS[i];
            final Color[] palette = colors[i];
            JButton look = LauncherControls.button(names[i], false);
            look.setIcon(new Icon() {
                public int getIconWidth() { return 74; }
                public int getIconHeight() { return 52; }
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // It paints on a copy of the Graphics, so the color changes do not leak into
                    // the button's own painting; the copy is disposed at the end.
                    Graphics2D p = (Graphics2D) g.create();
                    p.setColor(palette[0]);
                    p.fillRoundRect(x, y, 74, 52, 6, 6);
                    p.setColor(palette[1]);
                    p.fillRect(x + 4, y + 4, 13, 44);
                    p.fillRoundRect(x + 22, y + 9, 46, 24, 4, 4);
                    p.setColor(palette[2]);
                    p.fillRect(x + 5, y + 11, 11, 3);
                    p.fillRoundRect(x + 22, y + 37, 28, 8, 3, 3);
                    // The current theme is checked at paint time, so the outline moves to the new
                    // look once the panel repaints after a theme change.
                    if (ModernTheme.ID.equals(id)) {
                        p.setColor(ModernTheme.FOCUS);
                        p.drawRoundRect(x, y, 73, 51, 6, 6);
                    }
                    p.dispose();
                }
            });
            look.setVerticalTextPosition(SwingConstants.BOTTOM);
            look.setHorizontalTextPosition(SwingConstants.CENTER);
            look.setIconTextGap(7);
            look.setToolTipText("Apply " + names[i] + " now");
            // The result of choose is ignored here, because choose already reports success or
            // failure in the status.
            look.addActionListener(e -> choose(s, id));
            looks.add(look);
        }
        simpleCard.add(looks, BorderLayout.NORTH);

        JPanel accent = new JPanel(new BorderLayout(0, 7));
        accent.setOpaque(false);
        JPanel swatches = LibraryUi.row(LibraryUi.label("Accent"));
        String[] swatchNames = {"Blue", "Teal", "Green", "Purple", "Rose", "Amber"};
        // These are packed RGB ints; new Color(int) treats them as fully opaque.
        int[] swatchColors = {0x2C5C94, 0x187A7A, 0x367644, 0x7953A8, 0xA74764, 0xB27722};
        for (int i = 0; i < swatchColors.length; i++) {
            final Color background = new Color(swatchColors[i]);
            JButton swatch = LauncherControls.button("", false);
            swatch.putClientProperty("astra.compact", true);
            swatch.setPreferredSize(new Dimension(34, 32));
            swatch.setMinimumSize(new Dimension(34, 32));
            swatch.getAccessibleContext().setAccessibleName(swatchNames[i] + " accent");
            swatch.setToolTipText(swatchNames[i] + " accent");
            swatch.setIcon(new Icon() {
                public int getIconWidth() { return 20; }
                public int getIconHeight() { return 20; }
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    g.setColor(background);
                    g.fillRoundRect(x, y, 20, 20, 7, 7);
                }
            });
            swatch.addActionListener(e -> accent(s, background));
            swatches.add(swatch);
        }
        JButton custom = LauncherControls.button("Choose…", false);
        custom.setToolTipText("Choose any accent color");
        custom.addActionListener(e -> {
            // A null result leaves the accent unchanged.
            Color picked = LauncherColorChooser.show(s, ModernTheme.ACCENT);
            if (picked != null) accent(s, picked);
        });
        swatches.add(custom);
        accent.add(swatches, BorderLayout.NORTH);
        JButton background = LauncherControls.button("Background color…", false);
        JButton advanced = LauncherControls.button("More colors…", false);
        background.addActionListener(e -> {
            Color picked = LauncherColorChooser.show(s, ModernTheme.BACKGROUND);
            if (picked != null) {
                // It builds a whole readable palette around the picked background and keeps the
                // current accent. It then writes the palette into the fields and applies it as the
                // custom theme.
                fill(s, readable(picked, ModernTheme.ACCENT));
                s.applyCustom();
            }
        });
        advanced.addActionListener(e -> {
            // The fields are refreshed from the active theme before the advanced card is shown, so
            // editing starts from what is on screen.
            fill(s, current());
            cards.show(stack, "advanced");
        });
        accent.add(LibraryUi.row(background, advanced, reset), BorderLayout.SOUTH);
        simpleCard.add(accent, BorderLayout.SOUTH);

        JButton simple = LauncherControls.button("Back to looks", false);
        simple.addActionListener(e -> cards.show(stack, "simple"));
        advancedCard.add(LibraryUi.row(simple, LibraryUi.label("Optional: set every color yourself")), BorderLayout.NORTH);

        JPanel grid = new JPanel(new GridLayout(3, 2, 14, 9));
        grid.setOpaque(false);
        String[] labels = {"Background", "Cards", "Text", "Secondary", "Accent", "Borders"};
        // These keys must match those produced by current and readable. fill looks each one up in
        // s.colors, which is filled here.
        String[] keys = {"background", "surface", "text", "muted", "accent", "border"};
        // The fields start from the saved custom palette, not from the active preset.
        Map<String, Color> values = ModernTheme.custom();
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            final String labelText = labels[i];
            JTextField field = new JTextField(hex(values.get(key)), 7);
            field.setPreferredSize(new Dimension(80, 34));
            s.colors.put(key, field);
            JButton pick = LauncherControls.button("…", false);
            pick.putClientProperty("astra.compact", true);
            pick.setToolTipText("Choose " + labelText.toLowerCase(Locale.ROOT) + " color");
            pick.addActionListener(e -> {
                try {
                    // Color.decode accepts forms such as "#202020" or "0x202020". Unparseable text
                    // throws, and the catch shows a format hint instead of opening the chooser.
                    Color picked = LauncherColorChooser.show(s, Color.decode(field.getText().strip()));
                    if (picked != null) field.setText(hex(picked));
                } catch (Exception ex) {
                    s.status.setText("Use a color such as #202020.");
                }
            });
            JPanel row = new JPanel(new BorderLayout(5, 0));
            row.setOpaque(false);
            JLabel name = LibraryUi.label(labelText);
            name.setPreferredSize(new Dimension(77, 34));
            row.add(name, BorderLayout.WEST);
            row.add(field);
            row.add(pick, BorderLayout.EAST);
            grid.add(row);
        }
        JPanel gridWrap = new JPanel(new BorderLayout());
        gridWrap.setOpaque(false);
        gridWrap.add(grid, BorderLayout.NORTH);
        advancedCard.add(gridWrap);
        JButton apply = LauncherControls.button("Apply colors", true);
        JButton copy = LauncherControls.button("Copy current colors", false);
        JButton bestText = LauncherControls.button("Auto readable text", false);
        apply.addActionListener(e -> s.applyCustom());
        copy.addActionListener(e -> {
            fill(s, current());
            s.status.setText("Current colors copied. Edit them, then Apply colors.");
        });
        bestText.addActionListener(e -> {
            try {
                // Any exception from reading the drafted field values or from applying them ends
                // up in the status through the catch below.
                Map<String, Color> draft = s.customValues();
                Color text = bestText(draft.get("background"), draft.get("surface"));
                double clear = Math.min(ModernTheme.contrast(text, draft.get("background")),
                        ModernTheme.contrast(text, draft.get("surface")));
                // If neither black nor white text reaches 4.5 against both background and surface,
                // the whole palette is rebuilt from the background and accent. Only keeping the
                // text color would not be enough.
                if (clear < 4.5) {
                    draft = readable(draft.get("background"), draft.get("accent"));
                } else {
                    draft.put("text", text);
                    // Secondary text is a blend of text and surface at weight 0.23. It is kept
                    // only if it still reaches a contrast of 3 against both backgrounds; otherwise
                    // it equals the text color.
                    Color secondary = ModernTheme.mix(text, draft.get("surface"), 0.23);
                    draft.put("muted", Math.min(ModernTheme.contrast(secondary, draft.get("background")),
                            ModernTheme.contrast(secondary, draft.get("surface"))) >= 3 ? secondary : text);
                }
                fill(s, draft);
                s.applyCustom();
            } catch (Exception ex) {
                s.status.setText(LibraryUi.message(ex));
            }
        });
        advancedCard.add(LibraryUi.row(apply, bestText, copy), BorderLayout.SOUTH);
        s.themes.addActionListener(e -> {
            // The changing flag is set while choose updates the combo, and applying() is set
            // during a theme application. Either one means this event came from code, not from the
            // user.
            if (s.changing || ModernTheme.applying()) return;
            int selection = s.themes.getSelectedIndex();
            // The index is -1 when nothing is selected.
            if (selection < 0) return;
            if (selection == 4) s.applyCustom();
            else {
                choose(s, IDS[selection]);
                // The root is repainted so the look icons redraw their selection outline.
                root.repaint();
            }
        });
        return root;
    }

    /**
     * The alpha byte is masked off and the rest is padded to six digits: Color(0,0,16) gives
     * "#000010", and 0xFF2C5C94 gives "#2C5C94".
     */
    static String hex(Color c) {
        return String.format("#%06X", c.getRGB() & 0xFFFFFF);
    }

    static boolean choose(LauncherSettings s, String id) {
        // The flag is raised before applying and cleared in finally, even on an exception, so the
        // combo listener never stays muted.
        s.changing = true;
        boolean applied = false;
        try {
            ModernTheme.apply(id, null, s.root());
            // An id that is not in IDS leaves the combo selection as it was.
            for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) s.themes.setSelectedIndex(i);
            s.status.setText("Theme applied and saved.");
            applied = true;
        } catch (Exception ex) {
            s.status.setText(LibraryUi.message(ex));
        } finally {
            s.changing = false;
        }
        // It repaints whether or not applying worked.
        s.repaint();
        // False when applying failed; the status then keeps the error.
        return applied;
    }

    static void accent(LauncherSettings s, Color color) {
        try {
            // A custom theme gets the new accent patched into its current palette. For a preset,
            // the hex is stored under that preset's key and the same preset is re-applied, so the
            // preset stays selected.
            if (ModernTheme.ID.equals("custom")) {
                Map<String, Color> current = current();
                current.put("accent", color);
                fill(s, current);
                s.applyCustom();
            } else {
                String base = ModernTheme.ID;
                LibraryState.set("appearance.accent." + base, hex(color));
                if (choose(s, base)) s.status.setText("Accent saved. Your theme stays selected.");
            }
        } catch (Exception ex) {
            s.status.setText(LibraryUi.message(ex));
        }
    }

    static Color bestText(Color background, Color surface) {
        // Each candidate is scored by its worse contrast across the two backgrounds. The higher
        // score wins, and a tie goes to white.
        double white = Math.min(ModernTheme.contrast(Color.WHITE, background), ModernTheme.contrast(Color.WHITE, surface));
        double black = Math.min(ModernTheme.contrast(Color.BLACK, background), ModernTheme.contrast(Color.BLACK, surface));
        return white >= black ? Color.WHITE : Color.BLACK;
    }

    static Map<String, Color> readable(Color background, Color accent) {
        Map<String, Color> values = new LinkedHashMap<String, Color>();
        // Backgrounds with luminance under 0.35 get a surface mixed with white at weight 0.045;
        // lighter ones are mixed with black. This keeps cards slightly apart from the window.
        Color surface = ModernTheme.mix(background, ModernTheme.luminance(background) < 0.35 ? Color.WHITE : Color.BLACK, 0.045);
        Color text = bestText(background, surface);
        double clear = Math.min(ModernTheme.contrast(text, background), ModernTheme.contrast(text, surface));
        // If the offset surface leaves no text color at 4.5, the surface falls back to the
        // background itself and the text color is chosen again.
        if (clear < 4.5) {
            surface = background;
            text = bestText(background, surface);
        }
        values.put("background", background);
        values.put("surface", surface);
        values.put("text", text);
        Color secondary = ModernTheme.mix(text, surface, 0.23);
        if (Math.min(ModernTheme.contrast(secondary, background), ModernTheme.contrast(secondary, surface)) < 3) secondary = text;
        values.put("muted", secondary);
        values.put("accent", accent);
        // Borders are a blend of surface and text at weight 0.27, using the final surface and
        // text.
        values.put("border", ModernTheme.mix(surface, text, 0.27));
        return values;
    }

    static Map<String, Color> current() {
        Map<String, Color> values = new LinkedHashMap<String, Color>();
        String[] keys = {"background", "surface", "text", "muted", "accent", "border"};
        // ModernTheme.LINE feeds the "border" key. The map keeps this key order because it is a
        // LinkedHashMap.
        Color[] currentColors = {ModernTheme.BACKGROUND, ModernTheme.SURFACE, ModernTheme.TEXT, ModernTheme.MUTED, ModernTheme.ACCENT, ModernTheme.LINE};
        for (int i = 0; i < keys.length; i++) values.put(keys[i], currentColors[i]);
        return values;
    }

    static void fill(LauncherSettings s, Map<String, Color> values) {
        // Every key in values needs a field in s.colors; get would return null for any other key.
        values.forEach((key, color) -> s.colors.get(key).setText(hex(color)));
    }

}
