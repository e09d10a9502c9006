/*
 * Replaces the default combo box painting with the MainFrame palette: a custom arrow button, a
 * filled rounded value area with an accent outline when focused, and a dark popup list with a
 * green selection.
 */
package ralnerex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box painted with the MainFrame palette and rounded corners drawn with an arc size of 10
 * (a 5-pixel radius).
 */
class StyledComboBoxUI extends BasicComboBoxUI {
        @Override protected JButton createArrowButton() { return new MainFrame.ComboArrowButton(); }
        @Override public void paintCurrentValueBackground(Graphics g, Rectangle b, boolean focus) {
            // Draws on a copy of the Graphics so colour changes do not leak into later painting;
            // the copy is disposed after use.
            Graphics2D g2 = (Graphics2D) g.create(); g2.setColor(MainFrame.CARD_2); g2.fillRoundRect(b.x,b.y,b.width,b.height,10,10);
            // The outline is one pixel smaller than the bounds so its right and bottom edges stay
            // visible, and Math.max keeps the size non-negative for empty bounds.
            if (focus) { g2.setColor(MainFrame.ACCENT); g2.drawRoundRect(b.x,b.y,Math.max(0,b.width-1),Math.max(0,b.height-1),10,10); }
            g2.dispose();
        }
        /**
         * A fixed cell height of 38 pixels gives every row the same height without asking the
         * renderer about each one.
         */
        @Override protected ComboPopup createPopup() { BasicComboPopup p = new BasicComboPopup(comboBox); p.setBorder(new LineBorder(new Color(76,139,60),1,true)); p.getList().setBackground(new Color(13,20,34)); p.getList().setForeground(MainFrame.TEXT); p.getList().setSelectionBackground(new Color(76,139,60)); p.getList().setSelectionForeground(Color.WHITE); p.getList().setFixedCellHeight(38); MainFrame.hideScrollbars(p); return p; }
    }
