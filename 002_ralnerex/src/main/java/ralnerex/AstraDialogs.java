package ralnerex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Themed stand-ins for the JOptionPane message and confirm dialogs. Each is a modal AstraDialog
 * card and returns the JOptionPane constant of the chosen button.
 */
public final class AstraDialogs {
    private AstraDialogs() {}

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        show(parent, message, title, messageType, "OK", null);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        return showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * YES_NO_OPTION shows No / Yes, every other type Cancel / OK. Escape or a click on the backdrop
     * returns CLOSED_OPTION.
     */
    public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
        boolean yesNo = optionType == JOptionPane.YES_NO_OPTION;
        return show(parent, message, title, messageType, yesNo ? "Yes" : "OK", yesNo ? "No" : "Cancel");
    }

    /**
     * The accept button is the root pane's default button, so Enter presses it. The result stays
     * CLOSED_OPTION unless a button sets it; accept gives YES_OPTION (equal to OK_OPTION).
     */
    private static int show(Component parent, Object message, String title, int messageType, String accept, String decline) {
        Window window = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        AstraDialog dialog = window instanceof Dialog owner ? new AstraDialog(owner, title, true)
                : new AstraDialog(window instanceof Frame owner ? owner : null, title, true);
        int[] result = {JOptionPane.CLOSED_OPTION};

        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(ModernTheme.BACKGROUND);
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(messageType == JOptionPane.ERROR_MESSAGE ? ModernTheme.color("DANGER") : ModernTheme.ACCENT),
                BorderFactory.createEmptyBorder(16, 18, 15, 18)));
        JLabel heading = new JLabel(title);
        heading.setFont(new Font("Segoe UI", Font.BOLD, 18));
        heading.setForeground(ModernTheme.TEXT);
        root.add(heading, BorderLayout.NORTH);
        if (message instanceof Component component) root.add(component, BorderLayout.CENTER);
        else if (message != null) {
            JTextArea text = new JTextArea(message.toString());
            text.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            text.setForeground(ModernTheme.TEXT);
            text.setOpaque(false);
            text.setEditable(false);
            text.setFocusable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            // Giving the area a width first makes its preferred height count the wrapped lines.
            text.setSize(new Dimension(400, Short.MAX_VALUE));
            root.add(text, BorderLayout.CENTER);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        if (decline != null) {
            FlatButton no = new FlatButton(decline, false, false);
            no.addActionListener(event -> {
                result[0] = decline.equals("No") ? JOptionPane.NO_OPTION : JOptionPane.CANCEL_OPTION;
                dialog.dispose();
            });
            buttons.add(no);
        }
        FlatButton yes = new FlatButton(accept, true, false);
        yes.addActionListener(event -> {
            result[0] = JOptionPane.YES_OPTION;
            dialog.dispose();
        });
        buttons.add(yes);
        root.add(buttons, BorderLayout.SOUTH);

        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(root);
        dialog.getRootPane().setDefaultButton(yes);
        // Without a host window the dialog is a native undecorated window; Escape closes it there
        // as the overlay's own binding does on a card.
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setSize(root.getPreferredSize());
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
        return result[0];
    }

    /**
     * Rounded launcher button painted by DesktopLauncherTheme; primary is the accent action and
     * danger selects the danger style.
     */
    public static class FlatButton extends JButton {
        private final boolean primary, danger;

        public FlatButton(String text, boolean primary, boolean danger) {
            super(text);
            this.primary = primary;
            this.danger = danger;
            setFont(new Font("Segoe UI", Font.BOLD, 12));
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /** The theme fills the shape and sets the foreground; super then draws the label on top. */
        @Override protected void paintComponent(Graphics graphics) {
            DesktopLauncherTheme.paintButton(this, graphics, primary, danger);
            super.paintComponent(graphics);
        }
    }
}
