/*
 * Renders CommonMark text with embedded HTML into a read-only styled text pane, with clickable
 * links and inline images. markdown() resets the per-render state and parses the source; render()
 * then walks the node tree recursively, and every piece of output goes through insert(), which
 * enforces a 100000-character cap. Links are stored as the HREF attribute on character runs, and
 * images as icon characters that also carry the IMAGE attribute. The mouse handlers read these
 * attributes back through at(). Image loads finish in background callbacks, which first check that
 * the document has not been replaced and then call refreshImages() so the icons are measured
 * again.
 */
package ralnerex;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/// A native markdown/HTML document view with selectable text, clickable links, horizontal rules drawn as icons
/// and inline images that load in the background.
public final class RichDescription extends JTextPane {
    /**
     * Attribute keys placed on character runs; linkAt and imageAt read them back to decide cursor,
     * tooltip and click behaviour.
     */
    static final String HREF = "astra.link", IMAGE = "astra.image";
    private static final Parser parser = Parser.builder().build();
    /**
     * Base for resolving relative link and image destinations. Each markdown call replaces it, and
     * setText keeps the current one.
     */
    private URI base = URI.create("https://modrinth.com/");
    /**
     * Action run for link clicks. It is package-visible and non-final, so other code in the
     * package can replace it; a browse failure is shown as a tooltip instead of being thrown.
     */
    Consumer<URI> open = target -> {
        try {
            Desktop.getDesktop().browse(target);
        } catch (Exception failure) {
            setToolTipText("Could not open link: " + LibraryUi.message(failure));
        }
    };
    /**
     * pictures holds the inline image components of the current document in insertion order,
     * capped at 24 by picture(). offsets maps each picture, by identity, to the offset of its
     * placeholder character.
     */
    private List<CatalogMedia.Picture> pictures; private final Map<CatalogMedia.Picture, Integer> offsets = new IdentityHashMap<>();
    /**
     * emitted counts characters inserted into the current document, number is the running
     * ordered-list counter, and lastWidth is the pane width at the last width-triggered image
     * refresh.
     */
    private int emitted, number, lastWidth = -1; private boolean ready;
    /** The link in effect after the last inline HTML, which an {@code <a>} start tag changes. */
    private URI opened;

    public RichDescription() {
        setEditable(false);
        setOpaque(true);
        setMargin(new Insets(10, 10, 10, 10));
        setFont(new Font("Segoe UI", Font.PLAIN, 13));
        pictures = new ArrayList<>();
        // ready stays false until here, so restyle, setText and doLayout fall back to plain
        // behaviour if they are called before the fields above exist.
        ready = true;

        restyle();
        // Theme colours and fonts live on document styles, so they are applied again whenever the
        // component's foreground or font changes.
        addPropertyChangeListener("foreground", event -> restyle());
        addPropertyChangeListener("font", event -> restyle());
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent event) {
                var target = linkAt(event.getPoint());
                var image = imageAt(event.getPoint());
                setCursor(Cursor.getPredefinedCursor(target == null && image == null ? Cursor.TEXT_CURSOR : Cursor.HAND_CURSOR));
                setToolTipText(target == null ? null : target.toString());
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                // Only a plain single left click with no selection acts, so finishing a
                // drag-selection over a link does not open it.
                if (!SwingUtilities.isLeftMouseButton(event) || event.getClickCount() != 1 || getSelectionStart() != getSelectionEnd()) return;
                var target = linkAt(event.getPoint());
                if (target != null) open.accept(target);
                else { var image = imageAt(event.getPoint()); if (image != null) ArtworkViewer.show(RichDescription.this, image, "Project image"); }
            }
        });
    }

    /// Resolves the attributes of the character under, or immediately before, the pointer position.
    private AttributeSet at(Point point) {
        // viewToModel2D gives the nearest boundary, which can lie on either side of the character
        // under the pointer, so both neighbouring characters are tested.
        int position = viewToModel2D(point);
        for (int candidate : new int[] {position, position - 1}) {
            if (candidate < 0 || candidate >= getDocument().getLength()) continue;
            try {
                var attributes = getStyledDocument().getCharacterElement(candidate).getAttributes();
                var bounds = modelToView2D(candidate);
                if (bounds == null) continue;
                var icon = StyleConstants.getIcon(attributes);
                int width = icon == null
                        ? getFontMetrics(getStyledDocument().getFont(attributes)).charWidth(getDocument().getText(candidate, 1).charAt(0))
                        : icon.getIconWidth();
                // Hit box with slack: a character at x=50 and 7 px wide matches pointer x from 49
                // to 59, within the line's vertical bounds.
                if (point.x >= bounds.getX() - 1 && point.x <= bounds.getX() + width + 2 && point.y >= bounds.getY() && point.y <= bounds.getMaxY())
                    return attributes;
            } catch (BadLocationException ignored) {}
        }
        // An empty set carries neither HREF nor IMAGE, so callers see no link and no image.
        return SimpleAttributeSet.EMPTY;
    }

    private String imageAt(Point point) { return at(point).getAttribute(IMAGE) instanceof String value ? value : null; }
    /**
     * Image and rule icon sizes depend on the pane width, so placeholders are refreshed only when
     * the width actually changes, not on every layout.
     */
    @Override public void doLayout() { if (ready && lastWidth != getWidth()) { lastWidth = getWidth(); refreshImages(); } super.doLayout(); }

    private void refreshImages() {
        var document = getStyledDocument();
        // Rewrites each placeholder's own attributes with replace=true, so the document reports a
        // change there and its view measures the icon again. Offsets past the end are skipped.
        for (var entry : offsets.entrySet()) if (entry.getValue() < document.getLength())
            document.setCharacterAttributes(entry.getValue(), 1, document.getCharacterElement(entry.getValue()).getAttributes(), true);
        revalidate(); repaint();
    }

    /**
     * Tracking the viewport width makes text wrap and lets the width-based icons follow resizing.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }

    private void restyle() {
        if (!ready) return;
        var normal = getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setForeground(normal, ModernTheme.TEXT);
        StyleConstants.setFontFamily(normal, "Segoe UI");
        StyleConstants.setFontSize(normal, 13);
        // The link style exists only after the first markdown call, so before then only the
        // default style is themed.
        var link = getStyledDocument().getStyle("astra-link");
        if (link != null) StyleConstants.setForeground(link, ModernTheme.FOCUS);
        setBackground(ModernTheme.color("INPUT"));
    }

    static URI link(String value, URI base) {
        try {
            var resolved = base.resolve(value.strip());
            return Set.of("http", "https").contains(resolved.getScheme()) && resolved.getHost() != null && resolved.getUserInfo() == null ? resolved : null;
        } catch (Exception invalid) { return null; }
    }

    URI linkAt(Point point) { return at(point).getAttribute(HREF) instanceof URI href ? href : null; }
    /**
     * Once constructed, plain text is rendered as markdown with no prefix; null becomes the empty
     * string.
     */
    @Override public void setText(String text) { if (!ready) super.setText(text); else markdown("", Objects.toString(text, ""), base); }

    /// Renders CommonMark (with embedded HTML) into a fresh document, bounded in source length, output length and
    /// nesting depth.
    void markdown(String local, String markdown, URI base) {
        // Per-render state is reset so counters, the output cap and image bookkeeping start fresh
        // for the new document.
        this.base = base; pictures.clear(); offsets.clear(); emitted = number = 0;
        // A new document object lets pending image callbacks detect, by identity, that their
        // document was replaced.
        var document = new DefaultStyledDocument(); setDocument(document);
        // The link style resolves through the default style, so restyle's colour changes reach
        // link text as well.
        var link = document.addStyle("astra-link", document.getStyle(StyleContext.DEFAULT_STYLE));
        StyleConstants.setUnderline(link, true); restyle();
        var source = Objects.toString(markdown, "");
        if (source.length() > 100000) source = source.substring(0, 100000);
        try {
            if (local != null && !local.isBlank()) insert(local + "\n\n", new SimpleAttributeSet());
            render(parser.parse(source), new SimpleAttributeSet(), null, 0);
        } catch (Exception failure) { insert("\nSome content could not be displayed.", new SimpleAttributeSet()); }
        setCaretPosition(0); revalidate(); repaint();
    }

    private void insert(String text, AttributeSet attributes) {
        // Trims the text to the remaining budget: with emitted at 99990, a 30-character string
        // keeps only its first 10 characters.
        if (text==null || text.isEmpty() || emitted >= 100000) return;
        var allowed = text.substring(0, Math.min(text.length(), 100000 - emitted));
        try { getStyledDocument().insertString(getDocument().getLength(), allowed, attributes); emitted += allowed.length(); }
        catch (BadLocationException impossible) { throw new IllegalStateException(impossible); }
    }
    private void newline() {
        // Adds a newline only when the document is non-empty and does not already end in one, so
        // block elements never stack blank lines.
        try { int length=getDocument().getLength(); if (length>0 && !getDocument().getText(length-1,1).equals("\n")) insert("\n", SimpleAttributeSet.EMPTY); }
        catch (BadLocationException ignored) {}
    }
    private SimpleAttributeSet linked(AttributeSet inherited, URI target) {
        var attributes=new SimpleAttributeSet(inherited);
        // Resolving through the astra-link style gives underline and the focus colour; a null
        // target leaves the text plain and unclickable.
        if (target!=null){attributes.addAttribute(StyleConstants.ResolveAttribute,getStyledDocument().getStyle("astra-link")); attributes.addAttribute(HREF,target);}
        return attributes;
    }
    /**
     * Renders children one level deeper. After an inline HTML child, the link becomes whatever
     * html() left in opened, and a closing </a> restores the parent's link.
     */
    private void children(Node node, AttributeSet attributes, URI link, int depth) {
        // An inline <a> tag is a node of its own, so the link it opens holds for the siblings after it, up to its </a>.
        URI current=link; for (Node child=node.getFirstChild(); child!=null; child=child.getNext()) { render(child,attributes,current,depth+1); if (child instanceof HtmlInline inline) current=inline.getLiteral().matches("(?is)</a\\s*>")?link:opened; }
    }
    private void render(Node node, AttributeSet attributes, URI link, int depth) {
        // Deep nesting and a full output budget both stop rendering silently.
        if (depth>100 || emitted>=100000) return;
        if (node instanceof Text text) text(text.getLiteral(),attributes,link);
        else if (node instanceof Link commonLink) {
            // A link with no child nodes shows its destination as its text; an unsafe destination
            // is shown unlinked, in its raw form.
            var resolved=link(commonLink.getDestination(),base); if(commonLink.getFirstChild()==null) insert(resolved==null?commonLink.getDestination():resolved.toString(),linked(attributes,resolved)); else children(node,attributes,resolved,depth);
        } else if (node instanceof Image image) picture(image.getDestination(),alt(image),link,attributes);
        else if (node instanceof StrongEmphasis) {var styled=new SimpleAttributeSet(attributes); StyleConstants.setBold(styled,true); children(node,styled,link,depth);}
        else if (node instanceof Emphasis) {var styled=new SimpleAttributeSet(attributes); StyleConstants.setItalic(styled,true); children(node,styled,link,depth);}
        else if (node instanceof Code code) {var styled=linked(attributes,link); StyleConstants.setFontFamily(styled,"Monospaced"); insert(code.getLiteral(),styled);}
        else if (node instanceof Heading heading) {newline(); var styled=new SimpleAttributeSet(attributes); StyleConstants.setBold(styled,true); StyleConstants.setFontSize(styled,Math.max(14,25-heading.getLevel()*2)); children(node,styled,link,depth); insert("\n\n",attributes);}
        else if (node instanceof Paragraph) {children(node,attributes,link,depth); insert("\n\n",attributes);}
        else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) insert("\n",attributes);
        else if (node instanceof ThematicBreak) rule(attributes);
        else if (node instanceof FencedCodeBlock code) {newline(); var styled=new SimpleAttributeSet(attributes); StyleConstants.setFontFamily(styled,"Monospaced"); insert(code.getLiteral()+"\n",styled);}
        else if (node instanceof IndentedCodeBlock code) {newline(); var styled=new SimpleAttributeSet(attributes); StyleConstants.setFontFamily(styled,"Monospaced"); insert(code.getLiteral()+"\n",styled);}
        else if (node instanceof OrderedList list) {int outer=number; number=list.getMarkerStartNumber()-1; children(node,attributes,link,depth); number=outer;}
        else if (node instanceof ListItem) {newline(); insert(node.getParent() instanceof OrderedList?++number+". ":"\u2022 ",attributes); children(node,attributes,link,depth); newline();}
        else if (node instanceof HtmlBlock block) html(block.getLiteral(),attributes,link);
        else if (node instanceof HtmlInline inline) html(inline.getLiteral(),attributes,link);
        else children(node,attributes,link,depth);
    }
    private void text(String value, AttributeSet attributes, URI link) {
        // Text that is already inside a link is inserted whole, with no auto-linking.
        if (link!=null) {insert(value,linked(attributes,link)); return;}
        var url=Pattern.compile("https?://[^\\s<>]+",Pattern.CASE_INSENSITIVE).matcher(value); int from=0;
        while(url.find()) { insert(value.substring(from,url.start()),attributes); var raw=url.group(); int end=raw.length();
            // trailing punctuation is kept as plain text, not part of the link
            while(end>0 && ".,;!?)".indexOf(raw.charAt(end-1))>=0) end--; var safe=raw.substring(0,end);
            insert(safe,linked(attributes,link(safe,base))); insert(raw.substring(end),attributes); from=url.end(); }
        insert(value.substring(from),attributes);
    }
    private void rule(AttributeSet attributes) {
        newline(); var styled=new SimpleAttributeSet(attributes);
        // The rule is a 12 px tall icon whose width follows the pane (minus 28, at least 40 px),
        // painted as a 1 px line at y+5.
        StyleConstants.setIcon(styled,new Icon(){public int getIconWidth(){return Math.max(40,getWidth()-28);} public int getIconHeight(){return 12;} public void paintIcon(Component source,Graphics graphics,int x,int y){ graphics.setColor(ModernTheme.LINE); graphics.fillRect(x,y+5,getIconWidth(),1);}});
        insert(" ",styled); insert("\n\n",attributes);
    }
    /**
     * Concatenates every text descendant recursively, falling back to "Image" when the text is
     * empty.
     */
    private static String alt(Node node) { var builder=new StringBuilder(); for(Node child=node.getFirstChild(); child!=null; child=child.getNext()) if(child instanceof Text text)builder.append(text.getLiteral()); else builder.append(alt(child)); return builder.isEmpty()?"Image":builder.toString(); }
    private void picture(String destination, String description, URI link, AttributeSet attributes) {
        var raw=link(destination,base); var url=raw==null?null:CatalogMedia.imageAddress(raw);
        // Unsafe or disallowed addresses, and images beyond 24, fall back to the description as
        // text, linked to the enclosing link or else the image URL.
        if (url==null || !CatalogMedia.allowed(url.toString()) || pictures.size()>=24) {insert(description,linked(attributes,link!=null?link:url)); return;}
        String source=url.toString();
        // Before loading, the size is at most 300 by 45. After loading, the image is scaled down,
        // never up, to fit the width and 360 px height: a 1200x600 image in a 628 px pane gives a
        // ratio of min(1, 0.5, 0.6) = 0.5, so 600x300.
        var picture=new CatalogMedia.Picture(360,130){@Override public Dimension getPreferredSize(){int w=Math.max(140,RichDescription.this.getWidth()-28); if(image==null) return new Dimension(Math.min(300,w),45); double ratio=Math.min(1D,Math.min((double)w/image.getWidth(),360D/image.getHeight())); return new Dimension(Math.max(1,(int)(image.getWidth()*ratio)),Math.max(1,(int)(image.getHeight()*ratio)));}};
        picture.contain=true; picture.priority=2; picture.url=source; picture.caption=description; picture.image=CatalogMedia.peek(source); picture.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        picture.addMouseListener(new MouseAdapter(){public void mouseClicked(MouseEvent event){if(!SwingUtilities.isLeftMouseButton(event)) return; if(link!=null) open.accept(link); else ArtworkViewer.show(RichDescription.this,source,description);}});
        pictures.add(picture); var styled=linked(attributes,link); styled.addAttribute(IMAGE,source);
        // Paints a raised backdrop, then either the loaded image fitted into the box or the
        // description as a one-line caption, coloured as a link when the image is linked.
        StyleConstants.setIcon(styled,new Icon(){public int getIconWidth(){return picture.getPreferredSize().width;} public int getIconHeight(){return picture.getPreferredSize().height;} public void paintIcon(Component component,Graphics g,int x,int y){Graphics2D graphics=(Graphics2D)g.create(); int width=getIconWidth(),height=getIconHeight(); graphics.setColor(ModernTheme.RAISED); graphics.fillRect(x,y,width,height); if(picture.image!=null){graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR); CatalogMedia.contain(graphics,picture.image,x,y,width,height);} else {graphics.setFont(getFont()); graphics.setColor(link==null?ModernTheme.MUTED:ModernTheme.FOCUS); CatalogMedia.line(graphics,description,x+8,y+height/2+4,width-16);} graphics.dispose();}});
        // The offset is taken before inserting, so it points at the placeholder space that carries
        // the icon.
        int marker=getDocument().getLength(); var owner=getStyledDocument(); offsets.put(picture,marker); insert(" ",styled); insert("\n",attributes);
        // A result that arrives after the document has been replaced is dropped, so it never
        // touches a newer render.
        CatalogMedia.request(source,2,loaded->{ if(getDocument()!=owner) return; picture.image=loaded; refreshImages(); });
    }
    /**
     * Retries every picture of the current document with the same stale-document guard as
     * picture().
     */
    void retryImages() { var owner=getStyledDocument(); for(var image:pictures){ CatalogMedia.retry(image.url); CatalogMedia.request(image.url,2,loaded->{if(getDocument()==owner){image.image=loaded; refreshImages();}}); } repaint(); }

    private void html(String markup, AttributeSet attributes, URI link) {
        // Script, style, iframe and object elements are removed together with their bodies. opened
        // starts as the enclosing link, so markup without an <a> tag leaves the link unchanged for
        // later siblings.
        var safe=markup.replaceAll("(?is)<(script|style|iframe|object)[^>]*>.*?</\\1\\s*>",""); opened=link;
        try { new ParserDelegator().parse(new StringReader(safe), new HTMLEditorKit.ParserCallback(){URI current=link;
            // An <a> with an href sets both the local and the sibling-level link; an href that
            // link() rejects sets them to null. P, DIV, H1 and H2 start on a fresh line.
            @Override public void handleStartTag(HTML.Tag tag, MutableAttributeSet html, int position){if(tag==HTML.Tag.A){var href=html.getAttribute(HTML.Attribute.HREF); if(href!=null)opened=current=link(href.toString(),base);} if(tag==HTML.Tag.P||tag==HTML.Tag.DIV||tag==HTML.Tag.H1||tag==HTML.Tag.H2)newline();}
            // The closing </a> restores only the local link; children() makes the sibling-level
            // restore by matching the literal tag.
            @Override public void handleEndTag(HTML.Tag tag,int position){if(tag==HTML.Tag.A)current=link; if(tag==HTML.Tag.P||tag==HTML.Tag.DIV||tag==HTML.Tag.H1||tag==HTML.Tag.H2)newline();}
            // Images inherit the current link, so clicking an image inside an <a> opens that link.
            @Override public void handleSimpleTag(HTML.Tag tag,MutableAttributeSet html,int position){if(tag==HTML.Tag.IMG){var src=html.getAttribute(HTML.Attribute.SRC); var alt=html.getAttribute(HTML.Attribute.ALT); if(src!=null)picture(src.toString(),alt==null?"Image":alt.toString(),current,attributes);} else if(tag==HTML.Tag.BR||tag==HTML.Tag.HR)newline();}
            // HTML text is plain apart from the current link styling.
            @Override public void handleText(char[] data,int position){insert(new String(data),linked(attributes,current));}
        },true);} catch (IOException ignored) {}
    }
}
