/*
 * Draws a hint string stored in the "JTextField.placeholderText" client property, on top of the
 * normal field painting. The hint appears only while the field is empty and the property holds a
 * non-blank String. It uses a dimmer colour when the field is disabled.
 */
package ralnerex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/** Text input that paints an anti-aliased placeholder while empty. */
final class AstraTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    AstraTextField(String text) {
        super(text);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (!getText().isEmpty()) return;
        Object value = getClientProperty("JTextField.placeholderText");
        if (!(value instanceof String text) || text.isBlank()) return;

        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(getFont());
            g.setColor(isEnabled() ? DesktopLauncherTheme.MUTED_2 : new Color(82, 88, 92));
            FontMetrics metrics = g.getFontMetrics();
            int x = getInsets().left;
            // Centres the text box vertically and places the baseline under it. For example, a
            // height of 30 with a font height of 16 and an ascent of 12 gives y = (30 - 16) / 2 +
            // 12 = 19. The left inset lines the hint up with where typed text starts.
            int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
            g.drawString(text, x, y);
        } finally {
            g.dispose();
        }
    }
}
