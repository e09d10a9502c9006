/*
 * Tests how LauncherModService keeps each instance's feature choices in a settings file. The first
 * sync seeds that file with every preset switched on. Later reads must honour edits written the
 * way the in-game bridge writes them. The ModrinthService is built with a null first argument and
 * the instance has no presets installed, so sync does no downloads.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherModServiceTest {
    @TempDir Path data;
    LauncherModService mods;

    @BeforeEach void setUp() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        AppPaths paths = new AppPaths(); paths.ensure();
        InstanceStore instances = new InstanceStore(paths);
        // Sync never reaches Modrinth here: no preset is installed on these instances.
        mods = new LauncherModService(new ConfigStore(paths), instances, new ModrinthService(null, instances));
    }

    @Test void syncSeedsPresetsAndReadsChoicesWrittenInGame() throws Exception {
        Models.Instance instance = new Models.Instance("vanilla-1", "Vanilla", "1.21.1", "vanilla", 2048);
        // On a fresh instance, sync reports every preset as unavailable, one entry per preset.
        LauncherModService.SyncReport report = mods.sync(instance, null);
        assertEquals(LauncherModService.presets().size(), report.unavailable().size());
        Properties seeded = VersionModProfiles.read(mods.settingsFile(instance));
        assertEquals("2", seeded.getProperty("schema"));
        for (LauncherModService.Preset preset : LauncherModService.presets()) assertEquals("true", seeded.getProperty(preset.id()));

        // The bridge's FeatureSettings.set: schema=2 plus the toggled key, stored as UTF-8.
        String id = LauncherModService.presets().get(1).id();
        // Only the second preset is switched off, so the first must still read as on.
        seeded.setProperty(id, "false");
        StringWriter text = new StringWriter(); seeded.store(text, "Astra Client per-instance features");
        // The file is replaced with the stored Properties text, header comment included, as the
        // in-game side writes it.
        InGameAccounts.writeText(mods.settingsFile(instance), text.toString());

        assertFalse(mods.enabled(instance, id));
        assertTrue(mods.enabled(instance, LauncherModService.presets().get(0).id()));
        // VersionModProfiles.choices reads the same file and maps the edited preset to false.
        assertEquals(false, VersionModProfiles.choices(mods, instance).get(id));
    }
}
