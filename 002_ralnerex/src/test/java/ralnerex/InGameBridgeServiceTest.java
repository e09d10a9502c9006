package ralnerex;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InGameBridgeServiceTest {
    @TempDir Path data;

    @Test void reports262Unsupported() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        AppPaths paths = new AppPaths(); paths.ensure();
        TokenVault vault = new TokenVault(paths);
        // No launcher-mod service, so no preset sync reaches the network.
        InGameBridgeService.configure(null, vault);
        InstanceStore instances = new InstanceStore(paths);

        // Only the 26.1 build is bundled: a 26.2 instance loses a copied-in bridge and launches without one.
        Models.Instance fabric262 = new Models.Instance("fabric-262", "Fabric 26.2", "26.2", "fabric", 2048);
        Path copied = instances.modsDir(fabric262).resolve("AstraBridge-fabric-26.1-0.7.1.jar");
        Files.createDirectories(copied.getParent());
        Files.createFile(copied);
        assertFalse(InGameBridgeService.supports(fabric262));
        assertFalse(InGameBridgeService.installFor(instances, fabric262));
        assertFalse(Files.exists(copied));
    }
}
