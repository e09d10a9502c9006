/*
 * Runs sign-in, skin, news and update flows end to end against local HTTP servers that are started
 * once for the class. start points the data directory and each service's address property at those
 * servers before AppContext is built, and stop clears the properties again. Every test shares the
 * static app and data directory, so sessions and skins saved by one test stay visible to the next.
 * saveSession writes a session into the vault directly, so the skin tests need no sign-in.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.ralnerex.stubs.services.AccountServer;
import io.ralnerex.stubs.services.NewsServer;
import io.ralnerex.stubs.services.UpdateServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in, skins, Community skins, news and launcher updates against the loopback stand-ins. */
class AccountServicesTest {
    @TempDir static Path data;
    static AccountServer accounts;
    static NewsServer news;
    static UpdateServer updates, tampered;
    static AppContext app;

    @BeforeAll static void start() throws Exception {
        // Every address property is read per call, so they only need setting before first use.
        System.setProperty("astra.data.dir", data.toString());
        // Port 0 lets the system choose a free port; origin() gives the address actually bound.
        accounts = AccountServer.start(0);
        news = NewsServer.start(0);
        updates = UpdateServer.start(0, false);
        // The second server answers with a release that check refuses, which is used in the update
        // test.
        tampered = UpdateServer.start(0, true);
        // All account-related services go to the same server.
        for (String name : List.of("live", "xbox.user", "xbox.device", "xbox.title", "xsts", "minecraft", "textures", "community"))
            System.setProperty("astra." + name + ".server", accounts.origin());
        System.setProperty("astra.news.server", news.origin());
        // The update stand-in's own certificate is the one DesktopUpdates' HTTPS connections trust here.
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.sslContext().getSocketFactory());
        // Built only after all properties are set, so it sees the test servers from its first
        // call.
        app = new AppContext();
    }

    @AfterAll static void stop() {
        // Also clears the news and update addresses; the update address is set inside the update
        // test.
        for (String name : List.of("live", "xbox.user", "xbox.device", "xbox.title", "xsts", "minecraft", "textures", "community", "news", "update"))
            System.clearProperty("astra." + name + ".server");
        accounts.close(); news.close(); updates.close(); tampered.close();
    }

    @Test void deviceCodeSignInIsRefusedAtTheOwnershipCheckAndSavesNothing() throws Exception {
        // The vault contents are recorded as JSON strings so the final assertion can show the
        // refused sign-in saved nothing.
        List<String> before = app.vault.loadAll().stream().map(s -> Json.stringify(s.toJson())).toList();
        AuthService.BrowserPairing pairing = app.auth.beginBrowserPairing();
        assertTrue(AuthService.isValidDeviceUserCode(pairing.pairCode));
        assertEquals(accounts.origin() + "/link", pairing.browserUrl);
        List<String> steps = new java.util.ArrayList<>();
        // steps collects progress messages; the last one shows the refusal came at the license
        // check.
        IOException refused = assertThrows(IOException.class, () -> app.auth.finishBrowserPairing(pairing, null, steps::add));
        assertEquals("This Microsoft account does not own a usable Minecraft: Java Edition license.", refused.getMessage());
        assertEquals("Checking Minecraft license…", steps.get(steps.size() - 1));
        assertEquals(before, app.vault.loadAll().stream().map(s -> Json.stringify(s.toJson())).toList());
    }

    @Test void aMovedMinecraftServicesAddressThatListsAnItemStillOwnsNoGame() throws Exception {
        // A server of its own on the moved address: a token, one entitlement item and a profile for every request.
        HttpServer owner = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        owner.createContext("/", ex -> {
            // One body answers the token, entitlement and profile requests alike.
            byte[] body = "{\"access_token\":\"t\",\"expires_in\":3600,\"items\":[{\"name\":\"game_minecraft\"}],\"id\":\"u\",\"name\":\"n\"}".getBytes();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        owner.start();
        System.setProperty("astra.minecraft.server", "http://127.0.0.1:" + owner.getAddress().getPort());
        try {
            deviceCodeSignInIsRefusedAtTheOwnershipCheckAndSavesNothing();
        } finally {
            // Restored in finally so later tests use the shared server even if the rerun fails.
            System.setProperty("astra.minecraft.server", accounts.origin());
            owner.stop(0);
        }
    }

    @Test void uploadsASkinAndChangesItsVariantForASavedSession() throws Exception {
        saveSession();
        Path png = data.resolve("my-skin.png");
        // A blank 64 by 64 ARGB image is enough for the upload.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        Models.AuthSession uploaded = app.skins.upload(png, "slim");
        assertEquals("slim", uploaded.skinVariant);
        // The returned skin URL is built from the file's SHA-256, as served by the accounts
        // server.
        assertEquals(accounts.origin() + "/texture/" + HttpUtil.digest(png, "SHA-256"), uploaded.skinUrl);
        // Changing the variant keeps the same texture URL and updates the saved session.
        Models.AuthSession changed = app.skins.changeVariant("classic");
        assertEquals("classic", changed.skinVariant);
        assertEquals(uploaded.skinUrl, changed.skinUrl);
        assertEquals("classic", app.vault.load().skinVariant);
        // The library entry is named after the file without its extension.
        assertTrue(app.skins.listLocalSkins().stream().anyMatch(s -> s.name().equals("my-skin")));
    }

    @Test void savesTheAccountsActiveSkinToTheLibrary() throws Exception {
        saveSession();
        app.auth.persistSession(app.vault.load());
        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        AccountSkins.attach(app, () -> {}, notices::add);
        String notice;
        // Skips the loading notice. poll returns null after 20 seconds, so a silent failure fails
        // the assertion instead of hanging.
        do notice = notices.poll(20, TimeUnit.SECONDS); while ("Loading selected account's skin…".equals(notice));
        assertEquals("Account skin saved in My skins.", notice);
        // The saved skin's name starts with the profile name and a dash.
        assertTrue(app.skins.listLocalSkins().stream().anyMatch(s -> s.name().startsWith(AccountServer.PROFILE_NAME + "-")));
    }

    @Test void listsACommunitySkinAndSavesItToTheLibrary() throws Exception {
        List<CommunitySkins.Entry> shared = CommunitySkins.list(true);
        assertTrue(shared.get(0).url().startsWith(accounts.origin() + "/texture/"));
        SkinService.LocalSkin saved = CommunitySkins.importSkin(app, shared.get(0));
        assertEquals(shared.get(0).variant(), saved.variant());
        assertTrue(Files.isRegularFile(saved.file()));
    }

    @Test void loadsNewsWithItsArticleImage() throws Exception {
        List<FeatureData.News> entries = FeatureData.news(true).entries();
        assertEquals(List.of("Stand-in snapshot notes", "Stand-in community update"), entries.stream().map(FeatureData.News::title).toList());
        assertTrue(entries.get(0).java());
        assertEquals(news.origin() + "/v2/images/stand-in-article.png", entries.get(0).image());
        // The image bytes are fetched and decoded to check that a real 640-pixel-wide picture is
        // served.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(CatalogMedia.download(URI.create(entries.get(0).image()))));
        assertEquals(640, image.getWidth());
    }

    @Test void updateCheckFindsTheSignedReleaseAndRefusesATamperedOne() throws Exception {
        // Set here rather than in start; stop clears it.
        System.setProperty("astra.update.server", updates.origin());
        DesktopUpdates desktop = new DesktopUpdates(data.resolve("local"), NativeDesktop.SEQUENCE);
        DesktopUpdates.Release release = desktop.check();
        assertEquals(UpdateServer.VERSION, release.version());
        Path exe = desktop.download(release, data.resolve("updates"), null);
        assertEquals(release.sha256(), HttpUtil.digest(exe, "SHA-256"));

        System.setProperty("astra.update.server", tampered.origin());
        // The same DesktopUpdates object, now aimed at the second server, must throw on check.
        assertEquals("This release is not signed with your Astra update key.", assertThrows(IOException.class, desktop::check).getMessage());
    }

    /** A session as sign-in would have saved it behind the ownership check; ownership itself is not needed for skins. */
    private static void saveSession() {
        Models.AuthSession session = new Models.AuthSession();
        session.uuid = AccountServer.PROFILE_ID;
        session.username = AccountServer.PROFILE_NAME;
        session.mcAccessToken = "test-token";
        // An access token that expires one hour from now (3,600,000 ms).
        session.mcExpiresAt = System.currentTimeMillis() + 3_600_000L;
        app.vault.save(session);
    }
}
