/*
 * Builds a diagnostic report from the newest log or crash file of a game instance. read collects
 * .log and .txt files from three directories, picks the most recently modified one and decodes
 * only its last mebibyte as UTF-8. The text is passed through redact, which masks tokens,
 * credentials, IPv4 addresses and the user's home path. Only then does diagnose scan it for known
 * failure phrases. The Report pairs the hint text with the full sanitized report and the path that
 * was read.
 */
package ralnerex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public final class CrashSupport {
    /**
     * summary holds only the diagnosis hints, text holds the whole report with the sanitized log,
     * and source is the file that was read.
     */
    public record Report(String summary, String text, Path source) {}
    private CrashSupport() {}

    public static String redact(String text) {
        String result = text
                .replaceAll("(?i)(Bearer|Basic)\\s+[A-Za-z0-9._~+/-]+=*", "$1 [REDACTED]")
                .replaceAll("(?i)([\"']?(?:mcAccessToken|msAccessToken|msRefreshToken|access[_-]?token|refresh[_-]?token|authorization|password|secret)[\"']?\\s*[:=]\\s*)(?:\"(?:\\\\.|[^\"\\\\])*\"|'[^'\\r\\n]*'|[^\\s,;\\r\\n}]+)", "$1[REDACTED]")
                .replaceAll("(?i)(--(?:accessToken|clientId|xuid)\\s+)(?:\"[^\"]*\"|'[^']*'|[^\\s,;]+)", "$1[REDACTED]")
                .replaceAll("(?i)Bearer\\s+[A-Za-z0-9._~+/-]+=*", "Bearer [REDACTED]")
                .replaceAll("(?<![\\w.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\w.])", "[IP]");
        String home = System.getProperty("user.home", "");
        // Both the native form of the home path and its forward-slash form are masked, and a blank
        // home is skipped.
        if (!home.isBlank()) result = result.replace(home, "[HOME]").replace(home.replace('\\', '/'), "[HOME]");
        return result;
    }

    /**
     * The checks are case-insensitive substring tests, so several hints can appear together. A log
     * with both "OutOfMemoryError" and "GLFW error" yields two hints separated by a blank line,
     * and the disclaimer is always added at the end.
     */
    public static String diagnose(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        if (lower.contains("outofmemoryerror") || lower.contains("java heap space")) found.add("Minecraft ran out of memory. Check the instance's RAM limit and large resource packs.");
        if (lower.contains("unsupportedclassversionerror") || lower.contains("requires java")) found.add("The Java version may not match Minecraft or a mod. Use the matching managed Java runtime.");
        if (lower.contains("requires version") || lower.contains("missing mandatory dependencies") || lower.contains("requires any version of") || lower.contains("incompatible mod set")) found.add("A mod dependency or version is missing/incompatible. Read the mod names in the log before changing files.");
        // This needs "mixin" together with "failed" or "error" anywhere in the text, not on the
        // same line.
        if (lower.contains("mixin") && (lower.contains("failed") || lower.contains("error"))) found.add("A mod injection failed. Check recently changed mods and their Minecraft/loader versions.");
        if (lower.contains("glfw error") || lower.contains("opengl")) found.add("A graphics/OpenGL issue was reported. Check the graphics driver and temporarily test without shaders.");
        if (lower.contains("invalid session") || lower.contains("failed to verify username")) found.add("The server rejected the login session. Sign in again and restart Minecraft with the intended account.");
        if (found.isEmpty()) found.add("No known error pattern found. The report may still contain useful details; no automatic file change was made.");
        return String.join("\n\n", found) + "\n\nThese are diagnostic hints, not a guaranteed cause.";
    }

    public static Report read(AppContext context, Models.Instance instance) throws IOException {
        List<Path> candidates = new ArrayList<>();
        Path game = context.instances.gameDir(instance);
        // With NOFOLLOW_LINKS, directories and files that are symbolic links are skipped.
        for (Path dir : List.of(game.resolve("logs"), game.resolve("crash-reports"), context.instances.dir(instance).resolve("logs")))
            if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) try (Stream<Path> children = Files.list(dir)) {
                for (Path file : children.toList()) if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        && (file.toString().endsWith(".log") || file.toString().endsWith(".txt"))) candidates.add(file);
            }
        // Newest file first
        candidates.sort(Comparator.comparingLong((Path p) -> { try { return Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis(); }
            catch (IOException e) { return 0L; } }).reversed());
        if (candidates.isEmpty()) throw new IOException("No local log or crash report for this instance yet.");
        Path source = candidates.get(0);
        String raw;
        // Reads only the last 1 MiB of the file
        try (SeekableByteChannel channel = Files.newByteChannel(source, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
            // A 3 MiB file is read from offset 2 MiB for 1 MiB, and a 200 KB file is read whole
            // from offset 0. The loop keeps reading until the buffer is full or a read returns no
            // bytes.
            channel.position(Math.max(0, channel.size() - 1048576));
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(1048576, channel.size()));
            while (buffer.hasRemaining() && channel.read(buffer) > 0);
            buffer.flip();
            raw = StandardCharsets.UTF_8.decode(buffer).toString();
        }
        // Redaction happens before diagnosis and before the report is put together, so both the
        // summary and the text hold only sanitized content.
        String redacted = redact(raw);
        String diagnosis = diagnose(redacted);
        String log = "Astra diagnostic report\nInstance: " + instance.name + "\nMinecraft: " + instance.minecraftVersion
            + " / " + instance.loader + "\n\n" + diagnosis + "\n\n--- Sanitized log (last 1 MiB) ---\n" + redacted;
        return new Report(diagnosis, log, source);
    }
}
