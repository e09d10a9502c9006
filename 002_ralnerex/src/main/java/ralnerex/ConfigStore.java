/*
 * Holds launcher settings in one Properties map that the constructor fills in layers. Defaults
 * from the first readable RalneRex.properties come first, then the user's config file overwrites
 * any keys it defines, and finally hard-coded fallbacks fill the keys that are still missing.
 * Typed getters parse on every read and fall back when a value is missing or cannot be parsed.
 * Setters change only the in-memory map until save writes all of it back to the config path.
 */
package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.Properties;

public final class ConfigStore {
    private final AppPaths paths;
    /**
     * Stores every value as a string; the typed accessors convert on each call.
     */
    private final Properties values = new Properties();

    public ConfigStore(AppPaths paths) throws IOException {
        this.paths = paths;
        // Order matters here: the distribution defaults go in first, and values.load overwrites
        // only the keys the user file also has, so the user's settings win.
        loadDistributionDefaults();
        load();
    }

    private void load() throws IOException {
        // A missing config file is not an error; only the defaults apply.
        if (Files.exists(paths.config())) {
            try (var reader = Files.newBufferedReader(paths.config(), StandardCharsets.UTF_8)) {
                values.load(reader);
            }
        }
        // putIfAbsent keeps a value from the file or the distribution defaults, even an empty one.
        values.putIfAbsent("memory.default.mb", "4096");
        values.putIfAbsent("update.manifest.url", "");
        values.putIfAbsent("update.auto", "true");
        values.putIfAbsent("java.auto", "true");
        values.putIfAbsent("launcher.language", "en");
        values.putIfAbsent("minecraft.language", "en_us");
        values.putIfAbsent("minecraft.renderDistance", "12");
        values.putIfAbsent("minecraft.simulationDistance", "8");
        values.putIfAbsent("minecraft.maxFps", "120");
        values.putIfAbsent("minecraft.vsync", "true");
        values.putIfAbsent("minecraft.graphicsMode", "fancy");
        values.putIfAbsent("minecraft.guiScale", "0");
        values.putIfAbsent("minecraft.particles", "all");
        values.putIfAbsent("minecraft.fullscreen", "false");
        values.putIfAbsent("minecraft.width", "1280");
        values.putIfAbsent("minecraft.height", "720");
        values.putIfAbsent("minecraft.fov", "0.0");
        values.putIfAbsent("minecraft.brightness", "0.5");
        values.putIfAbsent("minecraft.sensitivity", "0.5");
        values.putIfAbsent("minecraft.autoJump", "false");
        values.putIfAbsent("minecraft.viewBobbing", "true");
        values.putIfAbsent("minecraft.entityShadows", "true");
        values.putIfAbsent("minecraft.subtitles", "false");
        values.putIfAbsent("minecraft.forceUnicode", "false");
        values.putIfAbsent("minecraft.pauseOnLostFocus", "true");
        values.putIfAbsent("minecraft.rawMouseInput", "true");
        values.putIfAbsent("minecraft.invertMouse", "false");
        values.putIfAbsent("minecraft.discreteScroll", "false");
        values.putIfAbsent("minecraft.directionalAudio", "false");
        values.putIfAbsent("minecraft.mipmapLevels", "4");
        values.putIfAbsent("minecraft.entityDistanceScaling", "1.0");
        values.putIfAbsent("minecraft.chatOpacity", "1.0");
        values.putIfAbsent("minecraft.chatScale", "1.0");
        values.putIfAbsent("minecraft.chatWidth", "1.0");
        values.putIfAbsent("minecraft.chatHeightFocused", "1.0");
        values.putIfAbsent("minecraft.chatHeightUnfocused", "0.44366196");
        values.putIfAbsent("minecraft.clouds", "fancy");
        values.putIfAbsent("minecraft.attackIndicator", "crosshair");
        values.putIfAbsent("minecraft.volume.master", "1.0");
        values.putIfAbsent("minecraft.volume.music", "0.35");
        values.putIfAbsent("minecraft.volume.jukebox", "1.0");
        values.putIfAbsent("minecraft.volume.weather", "1.0");
        values.putIfAbsent("minecraft.volume.blocks", "1.0");
        values.putIfAbsent("minecraft.volume.hostile", "1.0");
        values.putIfAbsent("minecraft.volume.neutral", "1.0");
        values.putIfAbsent("minecraft.volume.players", "1.0");
        values.putIfAbsent("minecraft.volume.ambient", "1.0");
        values.putIfAbsent("minecraft.volume.voice", "1.0");
        values.putIfAbsent("minecraft.advancedOptions", "");
        values.putIfAbsent("minecraft.servers", "");
        values.putIfAbsent("instance.selected.id", "");
    }

    // Reads defaults from the first readable RalneRex.properties: explicit system property, next to the code, then working directory
    private void loadDistributionDefaults() {
        // The LinkedHashSet keeps the search order and drops a repeated path, for example when the
        // code directory is also the working directory.
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();
        String property = System.getProperty("astra.distribution.config", "").trim();
        if (!property.isBlank()) {
            // A path string that cannot be parsed is skipped.
            try { candidates.add(Path.of(property).toAbsolutePath().normalize()); } catch (Exception ignored) {}
        }
        try {
            Path source = Path.of(ConfigStore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
            // For a jar, the location is the jar file and its parent directory is searched; for a
            // class directory, the location itself is searched.
            Path directory = Files.isDirectory(source) ? source : source.getParent();
            if (directory != null) candidates.add(directory.resolve("RalneRex.properties"));
        } catch (Exception ignored) {}
        candidates.add(Path.of("RalneRex.properties").toAbsolutePath().normalize());
        for (Path candidate : candidates) {
            // Non-files are skipped. The first file read without error ends the search, and a read
            // error is logged before the next candidate is tried.
            if (!Files.isRegularFile(candidate)) continue;
            Properties defaults = new Properties();
            try (var reader = Files.newBufferedReader(candidate, StandardCharsets.UTF_8)) {
                defaults.load(reader);
                // Only these six keys are taken from the file; any other entries in it are
                // ignored.
                copyDefault(defaults, "microsoft.client.id", "microsoft.client.id");
                copyDefault(defaults, "microsoft.auth.title", "microsoft.auth.title");
                copyDefault(defaults, "update.manifest.url", "update.manifest.url");
                copyDefault(defaults, "update.auto", "update.auto");
                copyDefault(defaults, "java.auto", "java.auto");
                copyDefault(defaults, "launcher.language", "launcher.language");
                return;
            } catch (Exception error) {
                System.err.println("Could not read RalneRex.properties: " + error.getMessage());
            }
        }
    }

    /**
     * Blank or whitespace-only values are skipped, and the trimmed value never replaces a key that
     * is already set.
     */
    private void copyDefault(Properties defaults, String source, String target) {
        String value = defaults.getProperty(source, "").trim();
        if (!value.isBlank()) values.putIfAbsent(target, value);
    }

    public synchronized void save() throws IOException {
        // Rewrites the whole map, truncating any existing file; Properties.store also writes the
        // header and a timestamp comment.
        try (var writer = Files.newBufferedWriter(paths.config(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            values.store(writer, "Astra Client settings");
        }
    }
    public String get(String key, String fallback) { return values.getProperty(key, fallback); }
    /**
     * A missing key parses the fallback's text, and a bad value such as "abc" or "" returns the
     * fallback.
     */
    public int getInt(String key, int fallback) { try { return Integer.parseInt(values.getProperty(key, String.valueOf(fallback))); } catch (Exception ignored) { return fallback; } }
    /**
     * Boolean.parseBoolean never throws, so any stored value other than "true", ignoring case,
     * gives false rather than the fallback.
     */
    public boolean getBool(String key, boolean fallback) { return Boolean.parseBoolean(values.getProperty(key, String.valueOf(fallback))); }
    public double getDouble(String key, double fallback) { try { return Double.parseDouble(values.getProperty(key, String.valueOf(fallback))); } catch (Exception ignored) { return fallback; } }
    /**
     * null becomes an empty string because Properties rejects null values; the change is kept in
     * memory until save is called.
     */
    public void set(String key, String value) { values.setProperty(key, value == null ? "" : value); }
    public void setInt(String key, int value) { set(key, Integer.toString(value)); }
    public void setDouble(String key, double value) { set(key, Double.toString(value)); }
    public void setBool(String key, boolean value) { set(key, Boolean.toString(value)); }
}
