/*
 * Drives ProjectPreview and RichDescription on the Swing event thread and reads back what they
 * show. The first test swaps FeatureData.transport for a lambda that records each URL and returns
 * a fixed project, then polls the component tree until the fetched body appears. The second
 * renders markdown with an inline HTML anchor and reads the link attribute stored on characters of
 * the styled document.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectPreviewTest {
    @TempDir Path data;

    @Test void placeholderStaysOfflineAndAProjectLoadsItsBody() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        List<String> requested = new CopyOnWriteArrayList<>();
        // Kept and restored in finally so later tests in the JVM get the real transport back.
        FeatureData.Transport previous = FeatureData.transport;
        FeatureData.transport = url -> { requested.add(url); return "{\"body\":\"Full **guide**\",\"gallery\":[]}"; };
        try {
            ProjectPreview[] preview = new ProjectPreview[1];
            StringBuilder shown = new StringBuilder();
            EventQueue.invokeAndWait(() -> {
                preview[0] = new ProjectPreview();
                // An empty id selects the placeholder; the single URL asserted at the end proves
                // it made no request.
                preview[0].select("", "Choose a project", "Select a search result.", "", 0L, "", List.of());
                text(preview[0], shown);
                preview[0].select("Pv1Test", "Sodium", "Fast rendering", null, 5L, "jelly", List.of());
            });
            assertTrue(shown.toString().contains("Choose a project|") && shown.toString().contains("Select a search result."), shown.toString());
            // Polls up to 250 times 20 ms, about five seconds, clearing and re-reading the text on
            // the event thread each round because the body arrives asynchronously.
            for (int wait = 0; wait < 250 && shown.indexOf("Full guide") < 0; wait++) {
                Thread.sleep(20);
                EventQueue.invokeAndWait(() -> { shown.setLength(0); text(preview[0], shown); });
            }
            // The bold markers are gone and the body follows the summary after a blank line.
            assertTrue(shown.toString().contains("Fast rendering\n\nFull guide"), shown.toString());
            assertEquals(List.of("https://api.modrinth.com/v2/project/Pv1Test"), requested);
        } finally { FeatureData.transport = previous; }
    }

    @Test void descriptionsNumberEachListFromItsStartAndLinkInlineAnchors() throws Exception {
        String[] text = new String[1];
        Object[] links = new Object[2];
        EventQueue.invokeAndWait(() -> {
            RichDescription description = new RichDescription();
            // The second list starts at 5 after a paragraph, so "5. five" must keep its own number
            // rather than continue from 2.
            description.markdown(null, "1. one\n2. two\n\nBetween.\n\n5. five\n\nSee <a href=\"https://example.org/wiki\">the wiki</a> now.", URI.create("https://modrinth.com/"));
            text[0] = description.getText();
            for (String word : List.of("wiki", "now"))
                links[word.equals("wiki") ? 0 : 1] = description.getStyledDocument().getCharacterElement(text[0].indexOf(word)).getAttributes().getAttribute(RichDescription.HREF);
        });
        assertTrue(text[0].contains("5. five"), text[0]);
        // Text after the closing anchor carries no link, hence null.
        assertEquals(Arrays.asList(URI.create("https://example.org/wiki"), null), Arrays.asList(links));
    }

    /**
     * Appends each label's and text component's text followed by '|', walking all children depth
     * first.
     */
    private static void text(Component component, StringBuilder out) {
        if (component instanceof JLabel label) out.append(label.getText()).append('|');
        if (component instanceof JTextComponent text) out.append(text.getText()).append('|');
        if (component instanceof Container container) for (Component child : container.getComponents()) text(child, out);
    }
}
