/*
 * Shows a modal skin-colour picker and returns the chosen colour, or null when the user cancels.
 * The user can pick one of three ways: RGB sliders, a grid of preset swatches, or a hexadecimal
 * field. Slider changes flow through a shared sync step that redraws the preview, number labels
 * and hex text. Swatch clicks and hex entry go through set, which moves every control at once
 * while an updating flag mutes the sync step. The OK button copies the preview colour into a
 * holder that show returns after the dialog closes.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class LauncherColorChooser {
	/**
	 * Holds 24 colours laid out by show in a two-row grid, so each row has twelve swatches; keep
	 * the count even or the rows will be uneven.
	 */
	private static final Color[] PRESETS = {
		new Color(18, 18, 18), new Color(55, 55, 55), new Color(105, 105, 105), new Color(180, 180, 180), new Color(235, 235, 235),
		new Color(110, 72, 54), new Color(171, 119, 82), new Color(224, 172, 126), new Color(238, 199, 162), new Color(119, 62, 53),
		new Color(175, 67, 62), new Color(224, 101, 80), new Color(116, 82, 40), new Color(185, 130, 54), new Color(231, 184, 83),
		new Color(50, 91, 47), new Color(77, 139, 60), new Color(115, 180, 77), new Color(40, 77, 112), new Color(58, 119, 173),
		new Color(92, 164, 215), new Color(71, 52, 116), new Color(116, 78, 166), new Color(173, 106, 190)
	};

	private LauncherColorChooser() {
	}

	/**
	 * The result is read after setVisible returns, so this depends on the dialog blocking while it
	 * is modal; a null currentColor falls back to the brown (93, 61, 45).
	 */
	static Color show(Component parent, Color currentColor) {
		Color initial = currentColor == null ? new Color(93, 61, 45) : currentColor;
		// Uses parent itself when it is a window, otherwise its enclosing window, so the dialog is
		// owned and centred correctly.
		Window owner = parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent);
		// Picks the Dialog or Frame owner constructor; any other or missing owner yields an
		// unowned dialog.
		JDialog dialog = owner instanceof Dialog dialogOwner
			? new AstraDialog(dialogOwner, "Skin color", true)
			: new AstraDialog(owner instanceof Frame frameOwner ? frameOwner : null, "Skin color", true);
		// Stays empty unless "Use color" is pressed, so Cancel makes show return null.
		AtomicReference<Color> result = new AtomicReference<>();

		JPanel root = new JPanel(new BorderLayout(0, 14));
		root.setBackground(DesktopLauncherTheme.BACKGROUND);
		root.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(DesktopLauncherTheme.GREEN),
			BorderFactory.createEmptyBorder(16, 18, 15, 18)));

		JPanel titleStack = new JPanel(new GridLayout(0, 1, 0, 3));
		titleStack.setOpaque(false);
		titleStack.add(label("Choose skin color", 19, Font.BOLD, DesktopLauncherTheme.TEXT));
		titleStack.add(label("Use a preset or enter exact RGB / hexadecimal values.", 11, Font.PLAIN, DesktopLauncherTheme.MUTED));
		root.add(titleStack, BorderLayout.NORTH);

		JPanel body = new JPanel(new BorderLayout(14, 0));
		body.setOpaque(false);
		JPanel previewStack = new JPanel(new BorderLayout(0, 8));
		previewStack.setOpaque(false);
		ColorPreview preview = new ColorPreview(initial);
		previewStack.add(preview, BorderLayout.CENTER);
		JTextField hexField = DesktopLauncherTheme.createTextField(hex(initial));
		hexField.setHorizontalAlignment(JTextField.CENTER);
		hexField.setPreferredSize(new Dimension(108, 34));
		previewStack.add(hexField, BorderLayout.SOUTH);
		body.add(previewStack, BorderLayout.WEST);

		JSlider redSlider = slider(initial.getRed());
		JSlider greenSlider = slider(initial.getGreen());
		JSlider blueSlider = slider(initial.getBlue());
		JLabel redValue = value(initial.getRed());
		JLabel greenValue = value(initial.getGreen());
		JLabel blueValue = value(initial.getBlue());
		JPanel channels = new JPanel(new GridLayout(3, 1, 0, 8));
		channels.setOpaque(false);
		channels.add(channel("RED", redSlider, redValue));
		channels.add(channel("GREEN", greenSlider, greenValue));
		channels.add(channel("BLUE", blueSlider, blueValue));
		body.add(channels, BorderLayout.CENTER);
		root.add(body, BorderLayout.CENTER);

		// Set while values are applied programmatically so slider events don't feed back.
		boolean[] updating = new boolean[1];
		// Rebuilds the colour from all three sliders and mirrors it into preview, labels and hex
		// field; skipped while set is writing values.
		Runnable sync = () -> {
			if (updating[0]) {
				return;
			}
			Color color = new Color(redSlider.getValue(), greenSlider.getValue(), blueSlider.getValue());
			preview.setColor(color);
			redValue.setText(Integer.toString(color.getRed()));
			greenValue.setText(Integer.toString(color.getGreen()));
			blueValue.setText(Integer.toString(color.getBlue()));
			hexField.setText(hex(color));
		};
		redSlider.addChangeListener(event -> sync.run());
		greenSlider.addChangeListener(event -> sync.run());
		blueSlider.addChangeListener(event -> sync.run());

		JPanel bottom = new JPanel(new BorderLayout(0, 12));
		bottom.setOpaque(false);
		JPanel palette = new JPanel(new GridLayout(2, PRESETS.length / 2, 4, 4));
		palette.setOpaque(false);
		for (Color preset : PRESETS) {
			ColorSwatch swatch = new ColorSwatch(preset);
			swatch.addActionListener(event -> set(redSlider, greenSlider, blueSlider, preview, hexField,
				redValue, greenValue, blueValue, updating, preset));
			palette.add(swatch);
		}
		bottom.add(palette, BorderLayout.NORTH);

		// Enter in the hex field applies a valid value; invalid text is replaced by the preview's
		// current hex so the field never shows a colour that is not applied.
		hexField.addActionListener(event -> {
			Color color = parse(hexField.getText());
			if (color == null) {
				hexField.setText(hex(preview.color()));
			} else {
				set(redSlider, greenSlider, blueSlider, preview, hexField, redValue, greenValue,
					blueValue, updating, color);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		buttons.setOpaque(false);
		AstraDialogs.FlatButton cancel = new AstraDialogs.FlatButton("Cancel", false, false);
		AstraDialogs.FlatButton ok = new AstraDialogs.FlatButton("Use color", true, false);
		cancel.addActionListener(event -> dialog.dispose());
		// Takes the preview colour because every input path keeps the preview current.
		ok.addActionListener(event -> {
			result.set(preview.color());
			dialog.dispose();
		});
		buttons.add(cancel);
		buttons.add(ok);
		bottom.add(buttons, BorderLayout.SOUTH);
		root.add(bottom, BorderLayout.SOUTH);

		DesktopLauncherTheme.styleTree(root);
		dialog.setContentPane(root);
		dialog.setSize(500, 390);
		dialog.setMinimumSize(new Dimension(450, 360));
		dialog.setLocationRelativeTo(parent);
		// Makes Enter trigger "Use color" when focus is not in the hex field.
		dialog.getRootPane().setDefaultButton(ok);
		dialog.setVisible(true);
		return result.get();
	}

	private static JPanel channel(String name, JSlider slider, JLabel value) {
		JPanel row = new JPanel(new BorderLayout(9, 0));
		row.setOpaque(false);
		JLabel label = label(name, 10, Font.BOLD, DesktopLauncherTheme.MUTED);
		label.setPreferredSize(new Dimension(48, 24));
		row.add(label, BorderLayout.WEST);
		row.add(slider, BorderLayout.CENTER);
		value.setPreferredSize(new Dimension(34, 24));
		row.add(value, BorderLayout.EAST);
		return row;
	}

	private static JSlider slider(int value) {
		JSlider slider = new JSlider(0, 255, value);
		slider.setOpaque(false);
		slider.setForeground(DesktopLauncherTheme.GREEN);
		slider.setFocusable(false);
		return slider;
	}

	private static JLabel value(int value) {
		JLabel label = label(Integer.toString(value), 11, Font.BOLD, DesktopLauncherTheme.TEXT);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		return label;
	}

	/**
	 * Raises updating before moving the sliders, because each setValue fires sync, which would
	 * read partly updated sliders. With the flag raised, the method writes every control itself
	 * and then clears the flag. For example, it sets red before green and blue.
	 */
	private static void set(JSlider red, JSlider green, JSlider blue, ColorPreview preview, JTextField hex,
		JLabel redValue, JLabel greenValue, JLabel blueValue, boolean[] updating, Color color) {
		updating[0] = true;
		red.setValue(color.getRed());
		green.setValue(color.getGreen());
		blue.setValue(color.getBlue());
		preview.setColor(color);
		redValue.setText(Integer.toString(color.getRed()));
		greenValue.setText(Integer.toString(color.getGreen()));
		blueValue.setText(Integer.toString(color.getBlue()));
		hex.setText(hex(color));
		updating[0] = false;
	}

	/**
	 * Trims the text and removes every '#', then demands exactly six hex digits in either case.
	 * For example, "#1a2B3c" becomes 0x1A2B3C, which is (26, 43, 60). Null, empty or short text
	 * returns null.
	 */
	private static Color parse(String text) {
		String trimmed = text == null ? "" : text.trim().replace("#", "");
		if (!trimmed.matches("(?i)[0-9a-f]{6}")) {
			return null;
		}
		return new Color(Integer.parseInt(trimmed, 16));
	}

	/**
	 * Formats as "#RRGGBB" in upper case with Locale.ROOT for stable output; for example, (93, 61,
	 * 45) gives "#5D3D2D".
	 */
	private static String hex(Color color) {
		return String.format(Locale.ROOT, "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	private static JLabel label(String text, int size, int style, Color color) {
		JLabel label = new JLabel(text);
		label.setFont(new Font("Segoe UI", style, size));
		label.setForeground(color);
		return label;
	}

	/**
	 * Keeps the colour that the dialog treats as the current choice and paints it inside an
	 * 8-pixel panel-coloured margin.
	 */
	private static final class ColorPreview extends JPanel {
		private Color color;

		ColorPreview(Color color) {
			this.color = color;
			setPreferredSize(new Dimension(108, 112));
			setBorder(BorderFactory.createLineBorder(DesktopLauncherTheme.BORDER));
		}

		Color color() {
			return color;
		}

		void setColor(Color color) {
			this.color = color;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			graphics.setColor(DesktopLauncherTheme.PANEL);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(this.color);
			// Math.max keeps the fill at least one pixel when the panel is smaller than its
			// 16-pixel total inset.
			graphics.fillRect(8, 8, Math.max(1, getWidth() - 16), Math.max(1, getHeight() - 16));
		}
	}

	/**
	 * Uses a button so clicks arrive as action events, but draws only the flat colour inset by 3
	 * pixels, with its hex value as a tooltip.
	 */
	private static final class ColorSwatch extends JButton {
		private final Color color;

		ColorSwatch(Color color) {
			this.color = color;
			setPreferredSize(new Dimension(26, 25));
			setFocusable(false);
			setContentAreaFilled(false);
			setBorder(BorderFactory.createLineBorder(DesktopLauncherTheme.BORDER));
			setToolTipText(hex(color));
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			graphics.setColor(this.color);
			graphics.fillRect(3, 3, Math.max(1, getWidth() - 6), Math.max(1, getHeight() - 6));
		}
	}
}
