/*
 * Round-trips launcher data through the JSON layer and checks that nothing is lost or reshaped.
 * Instances go through InstanceStore, and signed-in sessions go through TokenVault. Raw text goes
 * straight through Json.parse and Json.stringify. Each test points astra.data.dir at its own
 * temporary folder before building any AppPaths, so files never leak between tests.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonTest {
    @TempDir Path data;

    /**
     * Runs before every test so each AppPaths created in a test resolves to that test's fresh
     * temporary folder.
     */
    @BeforeEach void dataDir() { System.setProperty("astra.data.dir", data.toString()); }

    @Test void instancesFileSurvivesARestart() throws Exception {
        AppPaths paths = new AppPaths();
        // The name mixes a non-ASCII letter, a quote, a non-Latin symbol and a backslash, so the
        // writer must escape the quote and backslash and keep the rest as UTF-8.
        Models.Instance saved = new Models.Instance("i-1", "Wälder \"☃\" \\ 1", "1.21.1", "fabric", 6144);
        saved.loaderVersion = "0.16.9"; saved.performanceProfile = false; saved.createdAt = 9_007_199_254_740_993L;
        // A second InstanceStore is built for the read below, so the values must come from the
        // file on disk and not from the first store's memory.
        new InstanceStore(paths).add(saved);

        String file = Files.readString(paths.instancesFile(), StandardCharsets.UTF_8);
        // Checks the raw text: each quote becomes \" and the backslash becomes \\, and a null
        // launchVersionId is written as an explicit null instead of being left out.
        assertTrue(file.contains("Wälder \\\"☃\\\" \\\\ 1") && file.contains("\"memoryMb\":6144") && file.contains("\"launchVersionId\":null"), file);
        Models.Instance read = new InstanceStore(paths).list().get(0);
        assertEquals(List.of("i-1", "Wälder \"☃\" \\ 1", "1.21.1", "fabric", "0.16.9"), List.of(read.id, read.name, read.minecraftVersion, read.loader, read.loaderVersion));
        assertNull(read.launchVersionId);
        assertEquals(6144, read.memoryMb);
        assertFalse(read.performanceProfile);
        // The createdAt value is far above Integer.MAX_VALUE and must come back unchanged, which
        // rules out narrowing it to an int on read.
        assertEquals(9_007_199_254_740_993L, read.createdAt);
    }

    @Test void accountVaultLoadsTheSavedSession() {
        AppPaths paths = new AppPaths();
        Models.AuthSession session = new Models.AuthSession();
        session.uuid = "0fcbe43a4a730a4ac6326f793beae681"; session.username = "Jörg"; session.mcAccessToken = "token";
        session.mcExpiresAt = Long.MAX_VALUE - 1; session.ownsGame = true;
        new TokenVault(paths).save(session);

        Models.AuthSession read = new TokenVault(paths).load();
        // skinVariant was never set on the saved session, yet it loads as "classic".
        assertEquals(List.of("0fcbe43a4a730a4ac6326f793beae681", "Jörg", "token", "classic"), List.of(read.uuid, read.username, read.mcAccessToken, read.skinVariant));
        assertEquals(Long.MAX_VALUE - 1, read.mcExpiresAt);
        assertTrue(read.ownsGame);

        // A vault this run cannot read (here: another user's key) keeps its accounts when a session is saved
        String user = System.getProperty("user.name");
        Models.AuthSession other = new Models.AuthSession();
        other.uuid = "1f0e0d0c0b0a09080706050403020100"; other.username = "Alex";
        // Changing user.name makes this TokenVault fail to read the existing vault; the finally
        // block restores the property even if save throws.
        try { System.setProperty("user.name", user + "-other"); new TokenVault(paths).save(other); }
        finally { System.setProperty("user.name", user); }
        // The earlier account must still load once the real user name is back, so a save that
        // could not read the old vault must not overwrite it.
        assertEquals("Jörg", new TokenVault(paths).load().username);
    }

    @Test void parsesTheFullGrammar() {
        var map = Json.obj(Json.parse(" {\"x\":[-9223372036854775808, 2148916233, 1.5e2, \"\\u00e9\\uD83D\\uDE00\\n\", true, null], \"e\":{}} "));
        List<Object> x = Json.arr(map.get("x"));
        assertEquals(Long.MIN_VALUE, Json.lng(x.get(0), 0));
        assertEquals(2148916233L, Json.lng(x.get(1), 0));
        assertEquals(150.0, ((Number) x.get(2)).doubleValue());
        assertEquals("é😀\n", Json.str(x.get(3)));
        // On output 1.5e2 is written as the whole number 150, the characters decoded from escapes
        // stay raw, and only the newline is escaped again as \n.
        assertEquals("{\"x\":[-9223372036854775808,2148916233,150,\"é😀\\n\",true,null],\"e\":{}}", Json.stringify(map));
    }

    @Test void malformedTextThrowsUnchecked() {
        // The cases are: empty input, an unclosed object, a missing value, a trailing comma, text
        // after the value, an unknown escape, a leading zero, and a truncated literal. Each must
        // throw IllegalArgumentException, not a checked exception.
        for (String bad : List.of("", "{", "{\"a\":}", "[1,]", "[1] 2", "\"\\x\"", "01", "tru"))
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
    }
}
