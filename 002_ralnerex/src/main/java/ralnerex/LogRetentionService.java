/*
 * Deletes old log-like files and returns how many were removed. The launcher's logs folder keeps
 * files within a configured age and count. Each crash-reports folder keeps at most 3 files younger
 * than 7 days. Game logs, debug and jfr folders and each instance's log folder lose every matching
 * file older than five minutes, recursively. A failure on one folder or file is printed to stderr,
 * and the rest of the cleanup still runs.
 */
package ralnerex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public final class LogRetentionService {
    private LogRetentionService() {
    }

    public static int cleanup(AppPaths paths, InstanceStore instances, ConfigStore config) {
        // Config values are clamped, so 0 days becomes 1 and 1000 becomes 365; 2 files becomes 5.
        int retentionDays = clamp(config.getInt("logs.retention.days", 14), 1, 365);
        int maxFiles = clamp(config.getInt("logs.retention.maxFiles", 30), 5, 500);
        int removed = 0;

        try {
            removed += cleanupDirectory(paths.logs(), retentionDays, maxFiles);
        } catch (IOException error) {
            report(paths.logs(), error);
        }

        // Paths are stored absolute and normalized, so a folder reached through the shared game
        // directory and an instance is cleaned once.
        Set<Path> gameDirectories = new HashSet<>();
        Set<Path> crashDirectories = new HashSet<>();
        addGameDirectories(paths.game(), gameDirectories, crashDirectories);
        for (Models.Instance instance : instances.list()) {
            // An instance's log folder gets the previous-session treatment, not the age-and-count
            // rule.
            gameDirectories.add(normalize(instances.logDir(instance)));
            addGameDirectories(instances.gameDir(instance), gameDirectories, crashDirectories);
        }

        for (Path directory : gameDirectories) {
            try {
                removed += cleanupPreviousSessions(directory);
            } catch (IOException error) {
                report(directory, error);
            }
        }
        for (Path directory : crashDirectories) {
            try {
                removed += cleanupDirectory(directory, 7, 3);
            } catch (IOException error) {
                report(directory, error);
            }
        }
        return removed;
    }

    /**
     * Puts logs, debug and jfr into the previous-session set and crash-reports into the crash set.
     */
    private static void addGameDirectories(
            Path gameDirectory, Set<Path> gameDirectories, Set<Path> crashDirectories) {
        gameDirectories.add(normalize(gameDirectory.resolve("logs")));
        gameDirectories.add(normalize(gameDirectory.resolve("debug")));
        gameDirectories.add(normalize(gameDirectory.resolve("jfr")));
        crashDirectories.add(normalize(gameDirectory.resolve("crash-reports")));
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    /**
     * Deletes every log file in the directory tree except those modified
     * within the last five minutes.
     */
    static int cleanupPreviousSessions(Path directory) throws IOException {
        // A missing path, a plain file or a symbolic link yields 0 without touching anything.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return 0;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(directory)) {
            stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(LogRetentionService::isLog)
                    .forEach(files::add);
        } catch (UncheckedIOException error) {
            // The walk wraps a failure on an entry it reaches; it is reported like the others.
            throw error.getCause();
        }
        // Files whose modification time cannot be read count as Long.MIN_VALUE, so they fall
        // before the cutoff and are deleted.
        long fiveMinutesAgo = Instant.now().minus(Duration.ofMinutes(5)).toEpochMilli();
        int removed = 0;
        for (Path file : files) {
            if (modified(file) >= fiveMinutesAgo) continue;
            try {
                // A file already gone is not counted, and a failed delete is reported without
                // stopping the loop.
                if (Files.deleteIfExists(file)) removed++;
            } catch (IOException error) {
                report(file, error);
            }
        }
        return removed;
    }

    /**
     * Only the top level of the folder is scanned, unlike the recursive walk above.
     */
    static int cleanupDirectory(Path directory, int retentionDays, int maxFiles)
            throws IOException {
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return 0;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(LogRetentionService::isLog)
                    .forEach(files::add);
        }
        // Sorting newest first means the kept count fills with the newest files.
        files.sort(Comparator.comparingLong(LogRetentionService::modified).reversed());
        long expiredBefore = Instant.now().minus(Duration.ofDays(retentionDays)).toEpochMilli();
        long fiveMinutesAgo = Instant.now().minus(Duration.ofMinutes(5)).toEpochMilli();
        int kept = 0;
        int removed = 0;
        for (Path file : files) {
            long modified = modified(file);
            boolean fresh = modified >= fiveMinutesAgo;
            boolean expired = modified < expiredBefore;
            // Example with maxFiles 3 and 14 days: a fresh file, then files aged 1, 2, 3 and 20
            // days. The fresh file and the 1- and 2-day files are kept, and the 3-day file (count
            // reached) and the 20-day file (expired) are deleted. Fresh files are never deleted,
            // but they count toward the limit.
            if (!fresh && (expired || kept >= maxFiles)) {
                try {
                    if (Files.deleteIfExists(file)) removed++;
                } catch (IOException error) {
                    report(file, error);
                }
            } else {
                kept++;
            }
        }
        return removed;
    }

    /**
     * Besides .log and .log.gz, the .txt, .zip, .json, .json.gz and .jfr names also count as logs
     * here.
     */
    private static boolean isLog(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".log") || name.endsWith(".log.gz") || name.endsWith(".txt")
                || name.endsWith(".zip") || name.endsWith(".json") || name.endsWith(".json.gz")
                || name.endsWith(".jfr");
    }

    private static void report(Path path, IOException error) {
        System.err.println("Could not clean log " + path + ": " + error.getMessage());
    }

    /**
     * Long.MIN_VALUE on failure makes the file sort last and count as expired.
     */
    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException error) {
            return Long.MIN_VALUE;
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
