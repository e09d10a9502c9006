/*
 * Styles the launcher's Swing controls in a flat theme built from ModernTheme colors. Factory
 * methods build rounded buttons and checkboxes with a hand-drawn box. installDefaults registers
 * custom delegates with UIManager, so components created after it get those delegates through each
 * class's static createUI. The per-component helpers (combo, tabs, split, spinner) instead swap
 * the delegate on an existing control and record it in an "astra.*" client property. The text-like
 * delegates share textColors, which keeps colors and borders that callers set themselves and
 * replaces only default ones.
 */
package ralnerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

public final class LauncherControls {
  /**
   * These are copies of ModernTheme values taken when this class initializes; because they are
   * static and not final, reassigning one changes every control painted afterwards, since the
   * paint code reads them on each call.
   */
  static Color SURFACE = ModernTheme.RAISED;
static Color TEXT = ModernTheme.TEXT;
static Color MUTED = ModernTheme.MUTED;
static Color LINE = ModernTheme.LINE;
static Color GREEN = ModernTheme.ACCENT;
  private LauncherControls() {}

  static JButton button(String text, boolean primary) { return new Button(text, primary); }
  static JCheckBox checkbox(String text, boolean selected) { return new Check(text, selected); }

  /**
   * Paints its own rounded fill and outline; the delegate only draws the label on top, using the
   * foreground that paintComponent chooses just before.
   */
  static final class Button extends JButton {
    /**
     * When true the fill is the accent color in the normal state; a selected non-primary button is
     * painted the same way.
     */
    final boolean primary;

    Button(String text, boolean primary) {
      super(text);
      this.primary = primary;
      setFont(new Font("Segoe UI", Font.BOLD, 12));
      setForeground(TEXT);
      setBackground(SURFACE);
      // With opacity, content-area fill and border painting all off, BasicButtonUI draws no
      // rectangle of its own, so only the rounded shape from paintComponent shows.
      setOpaque(false);
      setContentAreaFilled(false);
      setBorderPainted(false);
      setFocusPainted(false);
      setRolloverEnabled(true);
      setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Pins BasicButtonUI whatever the current look and feel is, so the platform delegate cannot
     * paint over the custom shape; JButton's constructor calls this before primary is assigned,
     * and the delegate never reads primary.
     */
    @Override public void updateUI() {
      setUI(new BasicButtonUI() {
        @Override protected void paintText(Graphics g, AbstractButton b, Rectangle r, String t) {
          // A Button's foreground is reset on every paint to contrast with its fill, so it can be
          // used directly; other buttons sharing this delegate fall back to TEXT, and any disabled
          // button gets MUTED.
          g.setColor(!b.isEnabled() ? MUTED : b instanceof Button ? b.getForeground() : TEXT);
          BasicGraphicsUtils.drawStringUnderlineCharAt(g, t, b.getDisplayedMnemonicIndex(), r.x, r.y + g.getFontMetrics().getAscent());
        }
      });
    }

    @Override public Dimension getPreferredSize() {
      Dimension base = super.getPreferredSize();
      // The minimum width is 80, or 34 when the client property "astra.compact" is TRUE, and the
      // minimum height is always 34; a base of 60x26 becomes 80x34 normally and 60x34 when
      // compact.
      return new Dimension(Math.max(Boolean.TRUE.equals(getClientProperty("astra.compact")) ? 34 : 80, base.width), Math.max(34, base.height));
    }

@Override protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Base fill: RAISED when disabled, GREEN when primary or selected, otherwise SURFACE; the
      // two lines below may replace or darken it.
      Color fill = !isEnabled() ? ModernTheme.RAISED : primary || isSelected() ? GREEN : SURFACE;
      if (isEnabled() && getModel().isRollover()) fill = primary || isSelected() ? ModernTheme.HOVER : ModernTheme.neutralHover();
      // The press needs both pressed and armed, so dragging off the button while the mouse is held
      // drops the darker shade; it darkens the hover color when both apply.
      if (isEnabled() && getModel().isPressed() && getModel().isArmed()) fill = fill.darker();
      // The foreground is set here, before super.paintComponent draws the text, so the label
      // contrasts with the final fill, including the hover and pressed shades.
      setForeground(!isEnabled() ? MUTED : primary || isSelected() ? ModernTheme.readable(fill) : TEXT);
      g.setColor(fill);
      g.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);
      g.setColor(isFocusOwner() ? ModernTheme.FOCUS : primary && isEnabled() ? new Color(76, 132, 192) : LINE);
      // The outline uses width-1 and height-1 so the one-pixel stroke stays inside the bounds that
      // fillRoundRect covered.
      g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 5, 5);
      // The copy is disposed first so its antialiasing hint does not leak; super then draws the
      // label through the delegate on the original graphics.
      g.dispose(); super.paintComponent(graphics);
    }
  }

  static final class Check extends JCheckBox {
    Check(String text, boolean selected) {
      super(text, selected);
      setFont(new Font("Segoe UI", Font.PLAIN, 12));
      setForeground(TEXT); setOpaque(false); setContentAreaFilled(false); setBorderPainted(false); setFocusPainted(true);
      setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0)); setIconTextGap(8); setHorizontalAlignment(SwingConstants.LEFT); setAlignmentX(Component.LEFT_ALIGNMENT);
      // One icon draws every state from the component it is handed, so the same instance serves as
      // the normal, selected, disabled and disabled-selected icon.
      Icon icon = new Icon() {
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
          // The box fills 15x15, and drawRect with width 15 covers 16 pixels, so the outline fills
          // exactly the 16x16 size the icon reports.
          AbstractButton b = (AbstractButton) c; g.setColor(b.isSelected() && b.isEnabled() ? GREEN : SURFACE); g.fillRect(x, y, 15, 15);
          g.setColor(b.hasFocus() ? TEXT : LINE); g.drawRect(x, y, 15, 15);
          // The tick is two strokes, from (3,8) to (6,11) and from (6,11) to (12,4) relative to
          // the box, in MUTED when disabled.
          if (b.isSelected()) { g.setColor(b.isEnabled() ? ModernTheme.onAccent() : MUTED); g.drawLine(x + 3, y + 8, x + 6, y + 11); g.drawLine(x + 6, y + 11, x + 12, y + 4); }
        }
      };
      setIcon(icon); setSelectedIcon(icon); setDisabledIcon(icon); setDisabledSelectedIcon(icon);
    }
    @Override public void updateUI() {
      setUI(new BasicCheckBoxUI() {
        @Override protected void paintText(Graphics g, AbstractButton b, Rectangle r, String t) {
          g.setColor(b.isEnabled() ? TEXT : MUTED); BasicGraphicsUtils.drawStringUnderlineCharAt(g, t, b.getDisplayedMnemonicIndex(), r.x, r.y + g.getFontMetrics().getAscent());
        }
      });
    }
    @Override public Dimension getPreferredSize() {
      // Width is the text width plus 38, which leaves room for the 16-pixel icon and the 8-pixel
      // gap; height is fixed at 32, and null text counts as empty, so a 50-pixel label gives
      // 88x32.
      return new Dimension(getFontMetrics(getFont()).stringWidth(getText() == null ? "" : getText()) + 38, 32);
    }
  }

  /**
   * Restyles an existing table: a themed header renderer, plus a checkbox renderer and a checkbox
   * editor for Boolean columns.
   */
  static void table(JTable t) {
    DefaultTableCellRenderer header = new DefaultTableCellRenderer(); header.setOpaque(true); header.setBackground(SURFACE); header.setForeground(TEXT); header.setFont(new Font("Segoe UI", Font.BOLD, 12));
    // The matte border draws only bottom and right lines, so neighboring header cells share one
    // divider.
    header.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, LINE), BorderFactory.createEmptyBorder(7, 8, 7, 8)));
    t.getTableHeader().setDefaultRenderer(header);
    JCheckBox cell = checkbox("", false); cell.setHorizontalAlignment(SwingConstants.CENTER); cell.setOpaque(true);
    // The one checkbox is reused for every Boolean cell, so each call must reset its selected,
    // enabled and background state; otherwise the values of the last cell drawn would carry over.
    t.setDefaultRenderer(Boolean.class, (table, value, sel, focus, row, col) -> { cell.setSelected(Boolean.TRUE.equals(value)); cell.setEnabled(table.isEnabled()); cell.setBackground(sel ? table.getSelectionBackground() : table.getBackground()); return cell; });
    // The editor has its own checkbox, with its background fixed to the table's selection color as
    // it was when this method ran.
    JCheckBox edit = checkbox("", false); edit.setHorizontalAlignment(SwingConstants.CENTER); edit.setOpaque(true); edit.setBackground(t.getSelectionBackground());
    t.setDefaultEditor(Boolean.class, new DefaultCellEditor(edit));
  }

  /**
   * Only components whose delegate is created after this call pick up these delegates and colors;
   * components that already exist keep theirs until their updateUI runs again.
   */
  public static void installDefaults() {
    register("ComboBoxUI", ComboUI.class); register("TabbedPaneUI", TabsUI.class); register("SpinnerUI", SpinnerUI.class);
    register("TextFieldUI", FieldUI.class); register("FormattedTextFieldUI", FormattedUI.class); register("PasswordFieldUI", PasswordUI.class); register("TextAreaUI", AreaUI.class);
    // Each listed component family gets the same input background, text, caret, disabled and
    // selection colors under its "<id>.<property>" keys.
    for (String id : new String[]{"TextField", "FormattedTextField", "PasswordField", "TextArea", "ComboBox", "Spinner"}) {
      UIManager.put(id + ".background", ModernTheme.color("INPUT")); UIManager.put(id + ".foreground", ModernTheme.TEXT); UIManager.put(id + ".disabledForeground", ModernTheme.MUTED); UIManager.put(id + ".inactiveForeground", ModernTheme.MUTED); UIManager.put(id + ".caretForeground", ModernTheme.TEXT); UIManager.put(id + ".selectionBackground", ModernTheme.color("SELECTION")); UIManager.put(id + ".selectionForeground", ModernTheme.TEXT);
    }
    UIManager.put("TabbedPane.tabsOpaque", Boolean.TRUE); UIManager.put("TabbedPane.opaque", Boolean.TRUE); UIManager.put("TabbedPane.background", ModernTheme.BACKGROUND); UIManager.put("TabbedPane.foreground", ModernTheme.TEXT); UIManager.put("TabbedPane.selectedForeground", ModernTheme.TEXT); UIManager.put("TabbedPane.disabledForeground", ModernTheme.MUTED); UIManager.put("Separator.foreground", ModernTheme.LINE); UIManager.put("Separator.background", ModernTheme.BACKGROUND);
  }

  /**
   * The first entry maps the UI class id to a class name; the second stores the Class under that
   * name, which UIDefaults uses as is instead of loading it by name before calling createUI.
   */
  private static void register(String id, Class<? extends ComponentUI> type) { UIManager.put(id, type.getName()); UIManager.put(type.getName(), type); }

  /**
   * Does nothing for components that are not text components; background, foreground and border
   * are replaced only when null or a UIResource, while the caret, disabled and selection colors
   * are always overwritten.
   */
  private static void textColors(JComponent c) {
    if (c instanceof JTextComponent text) {
      if (text.getBackground() == null || text.getBackground() instanceof UIResource) text.setBackground(ModernTheme.color("INPUT"));
      if (text.getForeground() == null || text.getForeground() instanceof UIResource) text.setForeground(ModernTheme.TEXT);
      text.setCaretColor(ModernTheme.TEXT);
      text.setDisabledTextColor(ModernTheme.MUTED);
      text.setSelectionColor(ModernTheme.color("SELECTION")); text.setSelectedTextColor(ModernTheme.TEXT);
      if (text.getBorder() == null || text.getBorder() instanceof UIResource) text.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ModernTheme.LINE), BorderFactory.createEmptyBorder(7, 9, 7, 9)));
    }
  }
  /**
   * In each of these four delegates, super.installUI runs first so the look-and-feel defaults are
   * in place before textColors replaces them.
   */
  public static final class FieldUI extends BasicTextFieldUI { public static ComponentUI createUI(JComponent c) { return new FieldUI(); } @Override public void installUI(JComponent c) { super.installUI(c); textColors(c); } }
  public static final class FormattedUI extends BasicFormattedTextFieldUI { public static ComponentUI createUI(JComponent c) { return new FormattedUI(); } @Override public void installUI(JComponent c) { super.installUI(c); textColors(c); } }
  public static final class PasswordUI extends BasicPasswordFieldUI { public static ComponentUI createUI(JComponent c) { return new PasswordUI(); } @Override public void installUI(JComponent c) { super.installUI(c); textColors(c); } }
  public static final class AreaUI extends BasicTextAreaUI { public static ComponentUI createUI(JComponent c) { return new AreaUI(); } @Override public void installUI(JComponent c) { super.installUI(c); textColors(c); } }

  public static final class ComboUI extends BasicComboBoxUI {
    public static ComponentUI createUI(JComponent c) { return new ComboUI(); }
    @Override public void installUI(JComponent c) { super.installUI(c); comboBox.setForeground(ModernTheme.TEXT); comboBox.setBackground(ModernTheme.color("INPUT")); comboBox.setBorder(BorderFactory.createLineBorder(ModernTheme.LINE)); }
    /**
     * For an editable combo the editor component gets the same text styling as standalone fields.
     */
    @Override protected void configureEditor() { super.configureEditor(); if (editor instanceof JComponent c) textColors(c); }
    @Override protected JButton createArrowButton() {
      JButton button = new JButton() {
        @Override public void updateUI() { setUI(new BasicButtonUI()); }
        @Override protected void paintComponent(Graphics g) {
          // The chevron is centered: in a 30x32 button the center is (15,16), so the strokes run
          // (11,14) to (15,18) to (19,14).
          g.setColor(getModel().isRollover() ? SURFACE.brighter() : SURFACE); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(isEnabled() ? TEXT : MUTED); int x = getWidth() / 2, y = getHeight() / 2; g.drawLine(x - 4, y - 2, x, y + 2); g.drawLine(x, y + 2, x + 4, y - 2);
        }
      };
      // Not focusable, so keyboard focus stays on the combo itself.
      button.setPreferredSize(new Dimension(30, 32)); button.setBorder(BorderFactory.createEmptyBorder()); button.setFocusable(false); button.setRolloverEnabled(true); button.getAccessibleContext().setAccessibleName("Open selection"); return button;
    }
    @Override protected ComboPopup createPopup() {
      // The popup's scroll pane is passed to DesktopLauncherTheme.styleTree as soon as it is
      // created.
      BasicComboPopup popup = new BasicComboPopup(comboBox) { @Override protected JScrollPane createScroller() { JScrollPane scroller = super.createScroller(); DesktopLauncherTheme.styleTree(scroller); return scroller; } };
      popup.setBorder(BorderFactory.createLineBorder(ModernTheme.LINE)); return popup;
    }
    @Override public void paintCurrentValueBackground(Graphics g, Rectangle r, boolean focus) { g.setColor(ModernTheme.color("INPUT")); g.fillRect(r.x, r.y, r.width, r.height); }
    @Override public void paintCurrentValue(Graphics g, Rectangle r, boolean focus) {
      // Index -1 asks the renderer for the closed-combo value; enabled is forced true and the
      // foreground chosen from the combo's state instead, and opacity makes sure the INPUT
      // background is painted.
      Component c = comboBox.getRenderer().getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false); c.setFont(comboBox.getFont()); c.setEnabled(true); c.setForeground(comboBox.isEnabled() ? TEXT : MUTED); c.setBackground(ModernTheme.color("INPUT")); if (c instanceof JComponent cc) cc.setOpaque(true);
      currentValuePane.paintComponent(g, c, comboBox, r.x, r.y, r.width, r.height, c instanceof JPanel);
      // Math.max keeps the focus rectangle from getting a negative size when the value area is
      // empty.
      if (focus && comboBox.isEnabled()) { g.setColor(ModernTheme.LINE); g.drawRect(r.x, r.y, Math.max(0, r.width - 1), Math.max(0, r.height - 1)); }
    }
  }
  /**
   * Reuses a ComboUI that is already installed, and pins the preferred size to at least 80x34; the
   * pinned size no longer follows later changes to the items or font.
   */
  static void combo(JComboBox<?> c) {
    if (!(c.getUI() instanceof ComboUI)) c.setUI(new ComboUI());
    c.putClientProperty("astra.comboUI", c.getUI());
    c.setForeground(TEXT); c.setBackground(ModernTheme.color("INPUT")); c.setBorder(BorderFactory.createLineBorder(LINE)); Dimension d = c.getPreferredSize(); c.setPreferredSize(new Dimension(Math.max(80, d.width), Math.max(34, d.height)));
  }

  /**
   * Draws tabs as flat cells: the selected one gets SURFACE with a FOCUS underline, the others
   * BACKGROUND with a LINE underline.
   */
  public static final class TabsUI extends BasicTabbedPaneUI {
    public static ComponentUI createUI(JComponent c) { return new TabsUI(); }
    @Override protected void installDefaults() { super.installDefaults(); tabInsets = new Insets(9, 7, 9, 7); selectedTabPadInsets = new Insets(0, 0, 0, 0); tabAreaInsets = new Insets(2, 0, 6, 0); contentBorderInsets = new Insets(1, 0, 0, 0); tabPane.setOpaque(true); tabPane.setBackground(ModernTheme.BACKGROUND); tabPane.setForeground(ModernTheme.TEXT); }
    @Override protected void paintTabBackground(Graphics g, int placement, int index, int x, int y, int w, int h, boolean selected) { g.setColor(selected ? ModernTheme.SURFACE : ModernTheme.BACKGROUND); g.fillRect(x, y, w, h); }
    /**
     * Only a 2-pixel bar along the bottom of each tab is drawn, in place of a full outline.
     */
    @Override protected void paintTabBorder(Graphics g, int placement, int index, int x, int y, int w, int h, boolean selected) { g.setColor(selected ? ModernTheme.FOCUS : ModernTheme.LINE); g.fillRect(x, y + h - 2, w, 2); }
    @Override protected void paintText(Graphics g, int placement, Font font, FontMetrics metrics, int index, String title, Rectangle text, boolean selected) { g.setFont(font); g.setColor(tabPane.isEnabled() && tabPane.isEnabledAt(index) ? ModernTheme.TEXT : ModernTheme.MUTED); BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, tabPane.getDisplayedMnemonicIndexAt(index), text.x, text.y + metrics.getAscent()); }
    /**
     * The content border, focus ring and label shift are all turned off, so a selected tab differs
     * only in fill and underline.
     */
    @Override protected void paintContentBorder(Graphics g, int placement, int selected) {}
    @Override protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int index, Rectangle icon, Rectangle text, boolean selected) {}
    @Override protected int getTabLabelShiftX(int placement, int run, boolean selected) { return 0; }
    @Override protected int getTabLabelShiftY(int placement, int run, boolean selected) { return 0; }
  }
  static void tabs(JTabbedPane tabs) {
    if (!(tabs.getUI() instanceof TabsUI)) tabs.setUI(new TabsUI());
    tabs.putClientProperty("astra.tabsUI", tabs.getUI());
    tabs.setBackground(ModernTheme.BACKGROUND);
    tabs.setForeground(ModernTheme.TEXT);
  }

  static void split(JSplitPane pane) {
    // The stored delegate is compared with the current one, so repeat calls keep the same
    // delegate, while a delegate replaced by a look-and-feel change gets reinstalled.
    if (pane.getClientProperty("astra.splitUI") != pane.getUI()) {
      pane.setUI(new BasicSplitPaneUI() {
        @Override public BasicSplitPaneDivider createDefaultDivider() {
          // The divider paints only the background color, with no grip or raised edges.
          return new BasicSplitPaneDivider(this) { @Override public void paint(Graphics g) { g.setColor(ModernTheme.BACKGROUND); g.fillRect(0, 0, getWidth(), getHeight()); } };
        }
      });
      pane.putClientProperty("astra.splitUI", pane.getUI());
    }
    pane.setContinuousLayout(true);
    pane.setOneTouchExpandable(false);
  }

  public static final class SpinnerUI extends BasicSpinnerUI {
    public static ComponentUI createUI(JComponent c) { return new SpinnerUI(); }
    /**
     * The default editor's text field gets the text styling; a custom editor that is not a
     * DefaultEditor is left as it is.
     */
    @Override public void installUI(JComponent c) { super.installUI(c); spinner.setBackground(ModernTheme.color("INPUT")); spinner.setForeground(ModernTheme.TEXT); spinner.setBorder(BorderFactory.createLineBorder(ModernTheme.LINE)); if (spinner.getEditor() instanceof JSpinner.DefaultEditor d) textColors(d.getTextField()); }
    private JButton arrow(boolean up) {
      JButton b = new JButton() {
        @Override public void updateUI() { setUI(new BasicButtonUI()); }
        @Override protected void paintComponent(Graphics g) {
          // d flips the chevron: in a 20x16 button with center (10,8), up runs (7,9) to (10,6) to
          // (13,9), and down runs (7,7) to (10,10) to (13,7).
          g.setColor(getModel().isPressed() ? SURFACE.darker() : SURFACE); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(isEnabled() ? TEXT : MUTED); int x = getWidth() / 2, y = getHeight() / 2, d = up ? 1 : -1; g.drawLine(x - 3, y + d, x, y - 2 * d); g.drawLine(x, y - 2 * d, x + 3, y + d);
        }
      };
      b.setName(up ? "Spinner.nextButton" : "Spinner.previousButton"); b.setPreferredSize(new Dimension(20, 16)); b.setBorder(BorderFactory.createEmptyBorder()); b.setFocusable(false); b.getAccessibleContext().setAccessibleName(up ? "Increase limit" : "Decrease limit"); return b;
    }
    /**
     * Without installNextButtonListeners and installPreviousButtonListeners the custom buttons
     * would draw but never change the value.
     */
    @Override protected Component createNextButton() { JButton b = arrow(true); installNextButtonListeners(b); return b; }
    @Override protected Component createPreviousButton() { JButton b = arrow(false); installPreviousButtonListeners(b); return b; }
  }
  /**
   * Like combo and tabs, keeps a SpinnerUI that is already installed and records it under
   * "astra.spinnerUI"; the editor is restyled on every call.
   */
  static void spinner(JSpinner spinner) { if (!(spinner.getUI() instanceof SpinnerUI)) spinner.setUI(new SpinnerUI()); spinner.putClientProperty("astra.spinnerUI", spinner.getUI()); if (spinner.getEditor() instanceof JSpinner.DefaultEditor d) textColors(d.getTextField()); }

/**
 * Opens the system dialog for an "mrpack" file; the title follows the direction, and the suggested
 * name is passed only when exporting.
 */
static Path modpackFile(Component parent, boolean exporting, String suggestion) {
    return SystemFileDialogs.choose(parent, exporting ? "Export Modrinth modpack" : "Import Modrinth modpack",
        null, exporting ? suggestion : null, false, exporting, "mrpack");
  }
}
