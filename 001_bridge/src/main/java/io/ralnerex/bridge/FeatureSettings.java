/*
 * Stores boolean feature flags in a properties file in the game directory, cached in static state
 * guarded by the class lock. enabled serves from the cache and checks the file's modification time
 * at most once per second. load and set force a reload first so they act on what is on disk. set
 * writes the whole map back through a temp file and records the new modification time, so its own
 * write is not later reloaded as an outside change.
 */
package io.ralnerex.bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class FeatureSettings {
    private static final String FILE = ".astra-launcher-mods.properties";
    /**
     * Replaced wholesale on reload; load returns copies so callers cannot change it.
     */
    private static Properties cached = new Properties();
    /**
     * lastModified starts at Long.MIN_VALUE so the first check never matches; -1 means no file was
     * found.
     */
    private static long checkedAt, lastModified = Long.MIN_VALUE;
    private FeatureSettings() {}

    public static synchronized boolean enabled(String key, boolean fallback) {
        refresh(false);
        // A missing key gives the fallback; any stored value other than "true" (case-insensitive)
        // reads as false.
        return Boolean.parseBoolean(cached.getProperty(key, Boolean.toString(fallback)));
    }

    public static synchronized Properties load() {
        refresh(true);
        Properties copy = new Properties();
        copy.putAll(cached);
        return copy;
    }

    public static synchronized void set(String key, boolean enabled) {
        refresh(true);
        cached.setProperty("schema", "2");
        cached.setProperty(key, Boolean.toString(enabled));
        write(cached);
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    private static void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // Throttles unforced checks: calls at 0 ms and 500 ms touch the file only once.
        if (!force && now - checkedAt < 1000L) return;
        checkedAt = now;
        Path file = file();
        long modified = -1L;
        // If the file has disappeared since the last load, -1 differs from lastModified and the
        // cache becomes empty.
        try { if (Files.isRegularFile(file)) modified = Files.getLastModifiedTime(file).toMillis(); } catch (Exception ignored) {}
        if (!force && modified == lastModified) return;
        Properties loaded = new Properties();
        // A read error keeps the old cache and lastModified, so the next unthrottled check tries
        // again.
        if (Files.isRegularFile(file)) try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { loaded.load(reader); } catch (Exception ignored) { return; }
        cached = loaded;
        lastModified = modified;
    }

    /**
     * If any step fails the file is left as it was, while the new value stays in the cache.
     */
    private static void write(Properties values) {
        Path file = file();
        Path temporary = null;
        try {
            Files.createDirectories(file.getParent());
            temporary = Files.createTempFile(file.getParent(), ".astra-features-", ".tmp");
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) { values.store(writer, "Astra Client per-instance features"); }
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
            // Keeps the next refresh from treating this write as a new change to reload.
            lastModified = Files.getLastModifiedTime(file).toMillis();
            checkedAt = System.currentTimeMillis();
        } catch (Exception ignored) {
        } finally {
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (Exception ignored) {}
        }
    }
}
