package ralnerex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Launcher-managed client mods: the preset list, their launcher-wide defaults and per-instance choices. */
public final class LauncherModService {
    /** id is a properties key, project the Modrinth slug. */
    public record Preset(String id, String name, String description, String project) {}

    /** Display strings; unavailable holds "name: reason" entries. */
    public record SyncReport(List<String> installed, List<String> removed, List<String> unavailable) {
        public boolean complete() { return unavailable.isEmpty(); }
    }

    public interface Progress {
        void status(String message);
        default void bytes(String file, long done, long total) {}
    }

    /** Performance mods for Fabric clients; the mods browser hides its "Performance" category because of them. */
    private static final List<Preset> PRESETS = List.of(
            new Preset("sodium", "Sodium", "Modern rendering engine for much higher and steadier frame rates.", "sodium"),
            new Preset("lithium", "Lithium", "Optimises game logic such as physics, mob AI and block ticking.", "lithium"),
            new Preset("ferritecore", "FerriteCore", "Reduces the memory the game needs.", "ferrite-core"),
            new Preset("entityculling", "EntityCulling", "Skips rendering entities and block entities hidden behind walls.", "entityculling"),
            new Preset("immediatelyfast", "ImmediatelyFast", "Speeds up the drawing of the HUD, text and entities.", "immediatelyfast"));

    private final ConfigStore config;
    private final InstanceStore instances;
    private final ModrinthService modrinth;

    public LauncherModService(ConfigStore config, InstanceStore instances, ModrinthService modrinth) {
        this.config = config;
        this.instances = instances;
        this.modrinth = modrinth;
    }

    public static List<Preset> presets() { return PRESETS; }

    /** Launcher-wide default for new instances; on unless the user turned it off. */
    public boolean globalEnabled(String presetId) { return config.getBool("launcherMods." + presetId, true); }

    /** Held in memory until the caller saves the config. */
    public void setGlobalEnabled(String presetId, boolean enabled) { config.setBool("launcherMods." + presetId, enabled); }

    /** Writes the launcher-wide defaults into every instance's settings file, replacing its own choices. */
    public void applyDefaultsToAll() throws IOException {
        Map<String, Boolean> values = new HashMap<>();
        for (Preset preset : PRESETS) values.put(preset.id(), globalEnabled(preset.id()));
        for (Models.Instance instance : instances.list()) VersionModProfiles.saveInstance(this, instance, values);
    }

    /** The instance's stored choice; a missing key falls back to the launcher-wide default. */
    public boolean enabled(Models.Instance instance, String presetId) throws IOException {
        return Boolean.parseBoolean(VersionModProfiles.read(settingsFile(instance)).getProperty(presetId, Boolean.toString(globalEnabled(presetId))));
    }

    /** The file the in-game bridge's FeatureSettings reads and writes. */
    public Path settingsFile(Models.Instance instance) { return instances.gameDir(instance).resolve(".astra-launcher-mods.properties"); }

    public SyncReport sync(Models.Instance instance, Progress progress) throws IOException {
        return ManagedModSync.sync(this, instances, modrinth, instance, progress);
    }
}
