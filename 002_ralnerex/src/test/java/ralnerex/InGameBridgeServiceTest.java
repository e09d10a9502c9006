package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InGameBridgeServiceTest {
    @TempDir Path data;

    @Test void installsTheBundledBridgeFor261AndReports262Unsupported() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        AppPaths paths = new AppPaths(); paths.ensure();
        TokenVault vault = new TokenVault(paths);
        Models.AuthSession account = new Models.AuthSession();
        account.uuid = "uuid-a"; account.username = "Alex";
        vault.save(account);
        // No launcher-mod service, so no preset sync reaches the network.
        InGameBridgeService.configure(null, vault);
        InstanceStore instances = new InstanceStore(paths);

        Models.Instance fabric261 = new Models.Instance("fabric-261", "Fabric 26.1", "26.1", "fabric", 2048);
        assertTrue(InGameBridgeService.installFor(instances, fabric261));
        Path game = instances.gameDir(fabric261);
        assertTrue(Files.isRegularFile(game.resolve("mods/AstraBridge-fabric-26.1-0.7.1.jar")));
        Properties snapshot = new Properties();
        try (Reader reader = Files.newBufferedReader(game.resolve(".astra-accounts.properties"))) { snapshot.load(reader); }
        assertEquals("uuid-a", snapshot.getProperty("active"));
        assertEquals("Alex", snapshot.getProperty("account.0.name"));

        // Only the 26.1 build is bundled: a 26.2 instance loses a copied-in bridge and launches without one.
        Models.Instance fabric262 = new Models.Instance("fabric-262", "Fabric 26.2", "26.2", "fabric", 2048);
        Path copied = instances.modsDir(fabric262).resolve("AstraBridge-fabric-26.1-0.7.1.jar");
        Files.createDirectories(copied.getParent());
        Files.copy(game.resolve("mods/AstraBridge-fabric-26.1-0.7.1.jar"), copied);
        assertFalse(InGameBridgeService.supports(fabric262));
        assertFalse(InGameBridgeService.installFor(instances, fabric262));
        assertFalse(Files.exists(copied));
    }
}
