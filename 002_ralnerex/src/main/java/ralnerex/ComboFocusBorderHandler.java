/*
 * Swaps a combo box's rounded one-pixel border to the accent colour while it has focus and back to
 * the normal border colour when focus leaves.
 */
package ralnerex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;
import javax.swing.border.LineBorder;

class ComboFocusBorderHandler extends FocusAdapter {
        final JComboBox combo;
        ComboFocusBorderHandler(JComboBox c) { combo = c; }
        @Override public void focusGained(FocusEvent e) { combo.setBorder(new LineBorder(MainFrame.ACCENT,1,true)); }
        @Override public void focusLost(FocusEvent e) { combo.setBorder(new LineBorder(MainFrame.BORDER,1,true)); }
    }
