/*
 * Works out the launcher's folder layout once, at construction. The root comes from the
 * astra.data.dir system property, otherwise from APPDATA, otherwise from ~/.local/share, with a
 * RalneRex folder inside; an old GoalClient folder is moved there first. The game folder comes
 * from game.dir in launcher.properties, or is root/game. Every path is fixed for the life of the
 * object: saveGameDirectory only rewrites the file, so a new location is used by the next
 * AppPaths.
 */
package ralnerex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class AppPaths {
    /**
     * Also used as the name of the data folder under the base directory.
     */
    public static final String APP_NAME = "RalneRex";

    public static final String DISPLAY_NAME = "Astra Client";

    public static final String VERSION = "0.7.1";

    private final Path root;
    private final Path game; private final Path instances; private final Path runtimes;
    private final Path cache;
    private final Path logs;

    public AppPaths() {
        // A non-blank portable override wins; a relative value is resolved against the working
        // directory.
        String portable = System.getProperty("astra.data.dir", "").trim();
        if (!portable.isBlank()) {
            root = Path.of(portable).toAbsolutePath().normalize();
        } else {
            String appData = System.getenv("APPDATA");
            Path base = appData == null || appData.isBlank()
                    ? Path.of(System.getProperty("user.home"), ".local", "share")
                    : Path.of(appData);
            Path current = base.resolve(APP_NAME);
            root = migrateLegacyRoot(base.resolve("GoalClient"), current);
        }
        game = loadConfiguredGameDirectory(root);
        instances = root.resolve("instances"); runtimes = root.resolve("runtimes"); cache = root.resolve("cache");
        logs = root.resolve("logs");
    }

    /**
     * The legacy folder is moved only when the new one does not exist and the legacy one does. If
     * the move fails, the legacy folder is used where it is; if both exist, the new one is used
     * and the legacy one is left alone.
     */
    private static Path migrateLegacyRoot(Path legacy, Path current) {
        if (!Files.exists(current) && Files.exists(legacy))
            try { return Files.move(legacy, current); } catch (Exception ignored) { return legacy; }
        return current;
    }

    /**
     * An unreadable file or a blank game.dir falls back to root/game.
     */
    private static Path loadConfiguredGameDirectory(Path appRoot) {
        Path config = appRoot.resolve("launcher.properties");
        if (Files.exists(config)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
                properties.load(reader);
                String dir = properties.getProperty("game.dir", "").trim();
                if (!dir.isBlank()) return Path.of(dir).toAbsolutePath().normalize();
            } catch (Exception ignored) {}
        }
        return appRoot.resolve("game");
    }

    /**
     * Synchronized so that two saves cannot interleave their read and rewrite of the file. Other
     * properties in the file are kept. A null or blank directory, or one equal to the default,
     * removes game.dir, so the game folder again follows the root.
     */
    public synchronized void saveGameDirectory(Path directory) throws IOException {
        Path config = launcherConfig();
        Properties properties = new Properties();
        if (Files.exists(config))
            try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        String value = directory == null ? "" : directory.toAbsolutePath().normalize().toString();
        String defaultValue = root.resolve("game").toAbsolutePath().normalize().toString();
        if (value.isBlank() || value.equals(defaultValue)) properties.remove("game.dir");
        else properties.setProperty("game.dir", value);
        Files.createDirectories(root);
        // CREATE with TRUNCATE_EXISTING replaces the whole file with the merged properties.
        try (Writer writer = Files.newBufferedWriter(config, StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
            properties.store(writer, "Astra Client bootstrap settings");
        }
    }

    public Path defaultGameDirectory() { return root.resolve("game").toAbsolutePath().normalize(); }

    public Path launcherConfig() { return root.resolve("launcher.properties"); }

    /**
     * Creates every folder, including the assets, libraries and versions folders under the game
     * folder; folders that already exist are left as they are.
     */
    public void ensure() throws IOException {
        for (Path path : new Path[]{root, game, instances, runtimes, cache, logs,
                game.resolve("assets"), game.resolve("libraries"), game.resolve("versions")})
            Files.createDirectories(path);
    }

    public Path root() { return root; }

    public Path game() { return game; }

    public Path instances() { return instances; }

    public Path runtimes() { return runtimes; }

    public Path cache() { return cache; }

    public Path logs() { return logs; }

    /**
     * A settings file separate from launcher.properties, which holds only the game.dir bootstrap
     * setting.
     */
    public Path config() { return root.resolve("settings.properties"); }

    public Path tokenVault() { return root.resolve("auth.dpapi"); }

    public Path manifestCache() { return cache.resolve("version_manifest_v2.json"); }

    public Path instancesFile() { return root.resolve("instances.json"); }
}
