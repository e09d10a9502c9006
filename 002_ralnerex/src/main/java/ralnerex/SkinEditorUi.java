/*
 * Builds a dialog for drawing a 64×64 player skin, with a pixel canvas on the left and a rotatable
 * 3D model preview on the right. The starting image is loaded from the given skin or drawn as a
 * plain default, and PixelCanvas then holds the editable copy. After every stroke, import or undo,
 * PixelCanvas passes the image to SkinModelView.setSkin, which keeps its own copy and repaints.
 * The preview builds one quad per texel for every body box on both layers, projects the quads,
 * sorts them by depth and fills them. Saving writes the canvas to a temporary PNG, adds it to the
 * skin library with the chosen variant, closes the dialog and refreshes the main frame.
 */
package ralnerex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Only static members are used; the private constructor keeps the class from being instantiated.
 */
public final class SkinEditorUi {
    /**
     * Colours are taken from the launcher theme; ACCENT draws the dialog's outer line.
     */
    private static final Color BACKGROUND = DesktopLauncherTheme.BACKGROUND;
    private static final Color SURFACE = DesktopLauncherTheme.PANEL;
    private static final Color BORDER = DesktopLauncherTheme.BORDER;
    private static final Color TEXT = DesktopLauncherTheme.TEXT;
    private static final Color MUTED = DesktopLauncherTheme.MUTED;
    private static final Color ACCENT = DesktopLauncherTheme.GREEN;

    private SkinEditorUi() {}

    /**
     * Returns without showing anything when parent or ctx is null. A null source is allowed: the
     * name field then defaults, the default skin is drawn, and the model starts as classic.
     */
    public static void show(MainFrame parent, AppContext ctx, SkinService.LocalSkin source) {
        if (parent == null || ctx == null) return;
        // load always returns a 64×64 ARGB image, so the canvas and the preview never receive
        // null.
        BufferedImage skin = load(source);
        JDialog dialog = new AstraDialog(parent, "Astra Skin Studio", true);
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(BACKGROUND);
        root.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ACCENT), BorderFactory.createEmptyBorder(16, 18, 16, 18)));

        JPanel top = new JPanel(new BorderLayout(16, 0));
        top.setOpaque(false);
        JPanel title = new JPanel(new GridLayout(0, 1, 0, 3));
        title.setOpaque(false);
        title.add(label("Skin Studio", 21, Font.BOLD, TEXT));
        title.add(label("Draw pixel by pixel. Drag the model to rotate it through 360°.", 11, Font.PLAIN, MUTED));
        top.add(title, BorderLayout.CENTER);
        JTextField name = new JTextField(source == null ? "my-astra-skin" : source.name());
        name.setBackground(SURFACE); name.setForeground(TEXT); name.setCaretColor(TEXT);
        name.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER), BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        name.setPreferredSize(new Dimension(220, 34));
        top.add(name, BorderLayout.EAST);
        root.add(top, BorderLayout.NORTH);

        // The preview is created before the canvas because the canvas needs it to push each
        // change. Both constructors copy the image, so they never share pixels.
        SkinModelView preview = new SkinModelView(skin);
        // Only a variant equal to "slim" (any case) starts the slim model; any other value,
        // including null, gives classic.
        preview.setSlim(source != null && "slim".equalsIgnoreCase(source.variant()));
        PixelCanvas canvas = new PixelCanvas(skin, preview);

        JPanel canvasCard = card(new BorderLayout());
        canvasCard.add(canvas, BorderLayout.CENTER);

        JPanel previewPanel = card(new BorderLayout(0, 8));
        previewPanel.add(label("3D PREVIEW", 10, Font.BOLD, MUTED), BorderLayout.NORTH);
        previewPanel.add(preview, BorderLayout.CENTER);
        JLabel hint = label("Drag left/right to rotate · double-click to reset", 10, Font.PLAIN, MUTED);
        hint.setHorizontalAlignment(SwingConstants.CENTER);
        previewPanel.add(hint, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, canvasCard, previewPanel);
        split.setOpaque(false);
        split.setBorder(null);
        split.setUI(new BasicSplitPaneUI());
        split.setDividerSize(6);
        split.setBackground(BORDER);
        // The divider is restyled after the plain BasicSplitPaneUI is installed; the pattern match
        // and null check stop this step from failing on any other UI.
        if (split.getUI() instanceof BasicSplitPaneUI basic && basic.getDivider() != null) {
            basic.getDivider().setBackground(BORDER);
            basic.getDivider().setBorder(null);
        }
        // 58% of any extra width goes to the canvas side when the dialog is resized.
        split.setResizeWeight(0.58);
        root.add(split, BorderLayout.CENTER);

        JPanel tools = new JPanel(new BorderLayout(14, 0));
        tools.setOpaque(false);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        left.setOpaque(false);
        // The starting swatch colour equals PixelCanvas's default paint, so the swatch and the
        // canvas agree before any colour is picked.
        ColorButton swatch = new ColorButton(new Color(93, 61, 45));
        AstraDialogs.FlatButton picker = new AstraDialogs.FlatButton("Color", false, false);
        AstraDialogs.FlatButton brushBtn = new AstraDialogs.FlatButton("Pencil", true, false);
        AstraDialogs.FlatButton eraserBtn = new AstraDialogs.FlatButton("Eraser", false, false);
        // A new color switches the canvas back to drawing, so the Pencil is marked active again.
        picker.addActionListener(e -> { Color c = LauncherColorChooser.show(dialog, swatch.color()); if (c != null) { swatch.setColor(c); canvas.setPaintColor(c); brushBtn.setEnabled(false); eraserBtn.setEnabled(true); } });
        // Clicking the swatch opens the same chooser as the Color button.
        swatch.addActionListener(e -> picker.doClick());
        brushBtn.addActionListener(e -> { canvas.setEraser(false); brushBtn.setEnabled(false); eraserBtn.setEnabled(true); });
        eraserBtn.addActionListener(e -> { canvas.setEraser(true); eraserBtn.setEnabled(false); brushBtn.setEnabled(true); });
        // A disabled tool button marks the active tool; the canvas starts in drawing mode, so
        // Pencil starts disabled.
        brushBtn.setEnabled(false);
        AstraDialogs.FlatButton undo = new AstraDialogs.FlatButton("Undo", false, false); undo.addActionListener(e -> canvas.undo());
        AstraDialogs.FlatButton importBtn = new AstraDialogs.FlatButton("Import PNG", false, false);
        importBtn.addActionListener(e -> {
            Path chosen = AstraFileChooser.chooseMinecraftSkin(dialog);
            if (chosen == null) return;
            try {
                BufferedImage src = ImageIO.read(chosen.toFile());
                // ImageIO.read returns null for a format it cannot read, so an unreadable file and
                // a wrong size both reach the catch block and are shown as an error message.
                if (src == null || src.getWidth() != 64 || (src.getHeight() != 64 && src.getHeight() != 32)) throw new IllegalArgumentException("Choose a 64×64 or legacy 64×32 PNG.");
                // The import goes through replace, so it can be undone. A 64×32 image fills only
                // the top half; the lower half stays transparent.
                canvas.replace(expandLegacy(src));
            } catch (Exception ex) { AstraDialogs.showMessageDialog(dialog, ex.getMessage(), "Import skin", JOptionPane.ERROR_MESSAGE); }
        });
        left.add(swatch); left.add(picker); left.add(brushBtn); left.add(eraserBtn); left.add(undo); left.add(importBtn);
        // The starting radio selection comes from the preview, so it matches the source's variant.
        JRadioButton classic = modelButton("Classic", !preview.slim()), slim = modelButton("Slim", preview.slim());
        ButtonGroup group = new ButtonGroup(); group.add(classic); group.add(slim);
        classic.addActionListener(e -> preview.setSlim(false)); slim.addActionListener(e -> preview.setSlim(true));
        left.add(classic); left.add(slim); tools.add(left, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); actions.setOpaque(false);
        AstraDialogs.FlatButton cancel = new AstraDialogs.FlatButton("Cancel", false, false);
        AstraDialogs.FlatButton save = new AstraDialogs.FlatButton("Save to library", true, false);
        cancel.addActionListener(e -> dialog.dispose());
        save.addActionListener(e -> {
            try {
                // Example: "my:skin?" becomes "my_skin_". A null or blank name becomes "skin".
                String fileName = safeName(name.getText());
                // The skin-editor folder under the cache is created if it is missing.
                Path temp = ctx.paths.cache().resolve("skin-editor"); Files.createDirectories(temp);
                Path png = temp.resolve(fileName + ".png");
                // The library keeps its own copy, so the temporary PNG is always removed.
                try { ImageIO.write(canvas.image(), "PNG", png.toFile()); ctx.skins.addToLibrary(png, preview.slim() ? "slim" : "classic"); } finally { Files.deleteIfExists(png); }
                // The dialog is disposed only after the write and the library add both succeed;
                // otherwise it stays open and shows the error.
                dialog.dispose(); invokeRefresh(parent);
                AstraDialogs.showMessageDialog(parent, "The skin was saved. Select it in your library to use it.", "Skin saved", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) { AstraDialogs.showMessageDialog(dialog, ex.getMessage(), "Save skin", JOptionPane.ERROR_MESSAGE); }
        });
        actions.add(cancel); actions.add(save); tools.add(actions, BorderLayout.EAST);
        root.add(tools, BorderLayout.SOUTH);
        dialog.setContentPane(root); dialog.setSize(1020, 720); dialog.setMinimumSize(new Dimension(860, 620)); dialog.setLocationRelativeTo(parent); dialog.setVisible(true);
    }

    /**
     * Looks up MainFrame's declared no-argument refreshAll and calls it with access checks turned
     * off. Any failure is ignored, so the success message still follows.
     */
    private static void invokeRefresh(MainFrame frame) {
        try {
            Method refresh = MainFrame.class.getDeclaredMethod("refreshAll"); refresh.setAccessible(true); refresh.invoke(frame);
        } catch (Exception ignored) {}
    }

    /**
     * Uses the same size rule as import. A missing source, an unreadable file or a wrong size all
     * fall through to the drawn default.
     */
    private static BufferedImage load(SkinService.LocalSkin source) {
        if (source != null) try { BufferedImage image = ImageIO.read(source.file().toFile()); if (image != null && image.getWidth() == 64 && (image.getHeight() == 64 || image.getHeight() == 32)) return expandLegacy(image); } catch (Exception ignored) {}
        // Fallback: a plain default skin to start drawing on.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // The default fills the areas addBox reads: skin tone over the head block, blue over the
        // body and arm blocks, and a darker tone over both leg blocks.
        Graphics2D g = image.createGraphics(); g.setColor(new Color(190, 139, 104)); g.fillRect(0, 0, 32, 16);
        g.setColor(new Color(72, 78, 120)); g.fillRect(16, 16, 40, 32); g.setColor(new Color(45, 49, 76)); g.fillRect(0, 16, 16, 16); g.fillRect(16, 48, 16, 16);
        g.dispose(); return image;
    }

    /**
     * A 64×64 source is simply copied. A 64×32 source lands in the top half of a transparent 64×64
     * image.
     */
    private static BufferedImage expandLegacy(BufferedImage source) { BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB); Graphics2D g = image.createGraphics(); g.drawImage(source, 0, 0, null); g.dispose(); return image; }
    /**
     * Each of \ / : * ? " < > | becomes an underscore, and the result is trimmed.
     */
    private static String safeName(String value) { String clean = value == null ? "skin" : value.replaceAll("[\\\\/:*?\"<>|]", "_").trim(); return clean.isBlank() ? "skin" : clean; }
    private static JPanel card(LayoutManager layout) { JPanel panel = new JPanel(layout); panel.setBackground(SURFACE); panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER), BorderFactory.createEmptyBorder(12, 12, 12, 12))); return panel; }
    private static JLabel label(String text, int size, int style, Color color) { JLabel label = new JLabel(text); label.setFont(new Font("Segoe UI", style, size)); label.setForeground(color); return label; }
    private static JRadioButton modelButton(String text, boolean selected) { JRadioButton button = new JRadioButton(text, selected); button.setOpaque(false); button.setForeground(TEXT); button.setFocusPainted(false); button.setFont(new Font(Font.DIALOG, Font.BOLD, 11)); return button; }

    /**
     * Paints only an inset fill of the current colour instead of the normal button face; the line
     * border is still drawn around it.
     */
    private static final class ColorButton extends JButton {
        private Color color; ColorButton(Color color) { this.color = color; setPreferredSize(new Dimension(38, 38)); setBorder(BorderFactory.createLineBorder(BORDER)); }
        Color color() { return color; } void setColor(Color color) { this.color = color; repaint(); }
        @Override protected void paintComponent(Graphics g) { g.setColor(color); g.fillRect(4, 4, getWidth() - 8, getHeight() - 8); }
    }

    /**
     * Holds the editable image and an undo stack of earlier snapshots, newest first.
     */
    static final class PixelCanvas extends JPanel {
        private BufferedImage image; private final SkinModelView view; private final Deque<BufferedImage> history = new ArrayDeque<>();
        private Color paint = new Color(93, 61, 45); private boolean eraser;
        /**
         * Only mousePressed saves a snapshot. Drags paint without one, so a whole press-and-drag
         * stroke is a single undo step.
         */
        PixelCanvas(BufferedImage image, SkinModelView view) { this.image = copy(image); this.view = view; setPreferredSize(new Dimension(540, 540)); setBackground(new Color(18, 20, 22)); MouseAdapter mouse = new MouseAdapter() { public void mousePressed(MouseEvent e) { pushUndo(); paint(e); } public void mouseDragged(MouseEvent e) { paint(e); } }; addMouseListener(mouse); addMouseMotionListener(mouse); }
        /**
         * Choosing a colour also leaves eraser mode.
         */
        BufferedImage image() { return image; } void setPaintColor(Color color) { paint = color; eraser = false; } void setEraser(boolean value) { eraser = value; }
        /**
         * Undo with an empty history does nothing. An undone state is not kept, so there is no
         * redo.
         */
        void replace(BufferedImage replacement) { pushUndo(); image = copy(replacement); update(); } void undo() { if (!history.isEmpty()) { image = history.removeFirst(); update(); } }
        /**
         * At most 30 snapshots are kept; adding a 31st drops the oldest from the tail.
         */
        final void pushUndo() { history.addFirst(copy(image)); while (history.size() > 30) history.removeLast(); }
        // Eraser mode or the right mouse button clears the pixel to transparent.
        private void paint(MouseEvent e) { int cell = Math.max(1, (Math.min(getWidth(), getHeight()) - 16) / 64); int size = cell * 64; int ox = (getWidth() - size) / 2, oy = (getHeight() - size) / 2; int x = Math.floorDiv(e.getX() - ox, cell), y = Math.floorDiv(e.getY() - oy, cell); if (x < 0 || y < 0 || x >= 64 || y >= 64) return; int color = eraser || (e.getButton() == MouseEvent.BUTTON3 || (e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0) ? 0 : paint.getRGB(); image.setRGB(x, y, color); update(); }
        /**
         * The preview copies the image here, so later strokes do not change it until the next
         * update.
         */
        private void update() { view.setSkin(image); repaint(); }
        /**
         * Example: in a 540×540 panel, cell = (540−16)/64 = 8, size = 512, ox = oy = 14. A click
         * at x = 30 maps to column floorDiv(16, 8) = 2. The grid draws 65 faint lines in each
         * direction.
         */
        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); Graphics2D g2 = (Graphics2D) g.create(); g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); int cell = Math.max(1, (Math.min(getWidth(), getHeight()) - 16) / 64), size = cell * 64, ox = (getWidth() - size) / 2, oy = (getHeight() - size) / 2; g2.drawImage(image, ox, oy, size, size, null); g2.setStroke(new BasicStroke(1f)); g2.setColor(new Color(255,255,255,26)); for (int i=0;i<=64;i++){int p=i*cell; g2.drawLine(ox+p,oy,ox+p,oy+size); g2.drawLine(ox,oy+p,ox+size,oy+p);} g2.setColor(BORDER); g2.drawRect(ox,oy,size,size); g2.dispose(); }
    }

    /**
     * Renders the player model in software, with a yaw angle set by dragging and a fixed pitch.
     */
    static final class SkinModelView extends JPanel {
        /**
         * yaw and pitch are in radians. dragX holds the last mouse x, so each drag adds only the
         * movement since the previous event.
         */
        private BufferedImage skin; double yaw = -0.5; private final double pitch = -0.12; int dragX; private boolean slim;
        /**
         * A pixel of drag turns the model 0.018 rad, so about 349 px of drag makes a full turn. A
         * double-click puts yaw back to -0.5.
         */
        SkinModelView(BufferedImage skin) { this.skin = copy(skin); setBackground(new Color(18, 20, 22)); setPreferredSize(new Dimension(390, 540)); MouseAdapter mouse = new MouseAdapter() { public void mousePressed(MouseEvent e) { dragX = e.getX(); if (e.getClickCount() == 2) { yaw=-.5; repaint(); } } public void mouseDragged(MouseEvent e) { yaw += (e.getX() - dragX) * .018; dragX = e.getX(); repaint(); } }; addMouseListener(mouse); addMouseMotionListener(mouse); }
        void setSkin(BufferedImage image) { skin = copy(image); repaint(); } boolean slim() { return slim; } void setSlim(boolean value) { slim = value; repaint(); }
        // Painter's algorithm: one quad per texel, drawn back to front; the second layer is slightly inflated.
        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); Graphics2D g2 = (Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The arm is 3 units wide for slim and 4 for classic.
            List<Quad> quads = new ArrayList<>(); int arm = slim ? 3 : 4;
            // Model units have y pointing down: the head spans y −16..−8 and the legs 4..16. The
            // left-side arm starts at −7 when slim, so −7+3 meets the body's edge at −4, just as
            // −8+4 does for classic.
            addBox(quads, -4,-16,-4,8,8,8,0,0,0); addBox(quads,-4,-8,-2,8,12,4,16,16,0); addBox(quads,slim ? -7 : -8,-8,-2,arm,12,4,40,16,0); addBox(quads,4,-8,-2,arm,12,4,32,48,0); addBox(quads,-4,4,-2,4,12,4,0,16,0); addBox(quads,0,4,-2,4,12,4,16,48,0);
            // The outer layer repeats each box with its overlay texture origin and grows it
            // outward; the head grows most, by 0.32.
            addBox(quads,-4,-16,-4,8,8,8,32,0,.32); addBox(quads,-4,-8,-2,8,12,4,16,32,.18); addBox(quads,slim ? -7 : -8,-8,-2,arm,12,4,40,32,.16); addBox(quads,4,-8,-2,arm,12,4,48,48,.16); addBox(quads,-4,4,-2,4,12,4,0,32,.14); addBox(quads,0,4,-2,4,12,4,0,48,.14);
            // Depth grows toward the viewer, since front faces sit at the larger z. Sorting
            // ascending fills far quads first and lets near quads cover them. Fully transparent
            // texels are skipped, so gaps in the outer layer show the inner one.
            quads.sort(Comparator.comparingDouble(Quad::depth)); for (Quad q : quads) { if (q.color().getAlpha() == 0) continue; g2.setColor(q.color()); g2.fillPolygon(q.polygon()); } g2.dispose(); }
        /**
         * grow pushes every side out by that amount. Faces read the usual box unwrap: example head
         * u=0, v=0, size 8: front at (8,8), back (24,8), left (0,8), right (16,8), top (8,0),
         * bottom (16,0). The back face swaps x and X, so its texture runs the other way across the
         * face.
         */
        private void addBox(List<Quad> out, double x,double y,double z,int w,int h,int d,int u,int v,double grow){ x-=grow;y-=grow;z-=grow;double X=x+w+2*grow,Y=y+h+2*grow,Z=z+d+2*grow; face(out,u+d,v+d,w,h,x,y,Z,X,Y,Z,Face.FRONT); face(out,u+d+w+d,v+d,w,h,X,y,z,x,Y,z,Face.BACK); face(out,u,v+d,d,h,x,y,z,x,Y,Z,Face.LEFT); face(out,u+d+w,v+d,d,h,X,y,Z,X,Y,z,Face.RIGHT); face(out,u+d,v,w,d,x,y,z,X,y,Z,Face.TOP); face(out,u+d+w,v,w,d,x,Y,Z,X,Y,z,Face.BOTTOM); }
        /**
         * Splits a face into tw×th quads, one per texel. Each quad's depth is the mean of its four
         * projected corners. Texture coordinates are clamped to 0..63 before the lookup.
         */
        private void face(List<Quad> out,int u,int v,int tw,int th,double x0,double y0,double z0,double x1,double y1,double z1,Face f){ for(int ty=0;ty<th;ty++)for(int tx=0;tx<tw;tx++){ Vec[] corners=f.vertices(x0,y0,z0,x1,y1,z1,(double)tx/tw,(tx+1.0)/tw,(double)ty/th,(ty+1.0)/th); Point[] p=new Point[4]; double depth=0; for(int i=0;i<4;i++){ Projected q=project(corners[i]); p[i]=new Point(q.x(),q.y()); depth+=q.depth(); } int texX=Math.min(63,Math.max(0,u+tx)), texY=Math.min(63,Math.max(0,v+ty)); out.add(new Quad(new Polygon(new int[]{p[0].x,p[1].x,p[2].x,p[3].x},new int[]{p[0].y,p[1].y,p[2].y,p[3].y},4),new Color(skin.getRGB(texX,texY),true),depth/4)); } }
        /**
         * Rotates around the vertical axis by yaw, then tilts by pitch, with no perspective
         * divide. The scale fits 26 units across and 39 down; in a 390×540 panel that is min(15,
         * 13.85) ≈ 13.85 px per unit.
         */
        private Projected project(Vec v){ double cosY=Math.cos(yaw), sinY=Math.sin(yaw); double x=v.x()*cosY-v.z()*sinY, z=v.x()*sinY+v.z()*cosY; double cosP=Math.cos(pitch), sinP=Math.sin(pitch); double y=v.y()*cosP-z*sinP; double depth=v.y()*sinP+z*cosP; double scale=Math.min(getWidth()/26.0,getHeight()/39.0); int px=(int)Math.round(getWidth()/2.0+x*scale); int py=(int)Math.round(getHeight()/2.0+y*scale); return new Projected(px,py,depth); }
    }
    private record Vec(double x,double y,double z){} private record Projected(int x,int y,double depth){} private record Quad(Polygon polygon,Color color,double depth){}
    /**
     * FRONT/BACK fix z0, LEFT/RIGHT fix x0 and TOP/BOTTOM fix y0. u and v pick the sub-rectangle
     * along the face's other two axes by linear interpolation.
     */
    private enum Face { FRONT,BACK,LEFT,RIGHT,TOP,BOTTOM; Vec[] vertices(double x0,double y0,double z0,double x1,double y1,double z1,double u0,double u1,double v0,double v1){ return switch(this){case FRONT,BACK -> new Vec[]{new Vec(mix(x0,x1,u0),mix(y0,y1,v0),z0),new Vec(mix(x0,x1,u1),mix(y0,y1,v0),z0),new Vec(mix(x0,x1,u1),mix(y0,y1,v1),z0),new Vec(mix(x0,x1,u0),mix(y0,y1,v1),z0)}; case LEFT,RIGHT -> new Vec[]{new Vec(x0,mix(y0,y1,v0),mix(z0,z1,u0)),new Vec(x0,mix(y0,y1,v0),mix(z0,z1,u1)),new Vec(x0,mix(y0,y1,v1),mix(z0,z1,u1)),new Vec(x0,mix(y0,y1,v1),mix(z0,z1,u0))}; case TOP,BOTTOM -> new Vec[]{new Vec(mix(x0,x1,u0),y0,mix(z0,z1,v0)),new Vec(mix(x0,x1,u1),y0,mix(z0,z1,v0)),new Vec(mix(x0,x1,u1),y0,mix(z0,z1,v1)),new Vec(mix(x0,x1,u0),y0,mix(z0,z1,v1))};}; } private static double mix(double a,double b,double u){ return a+(b-a)*u; } }
    /**
     * The result is always 64×64 ARGB; a larger source is cropped and a smaller one leaves the
     * rest transparent.
     */
    private static BufferedImage copy(BufferedImage source){ BufferedImage copy=new BufferedImage(64,64,BufferedImage.TYPE_INT_ARGB); Graphics2D g=copy.createGraphics(); g.drawImage(source,0,0,null); g.dispose(); return copy; }
}
