/*
 * Installs a bundled bridge jar into an instance's mods folder and maintains the small side files
 * that in-game code reads and writes. installFor chooses a build by matching the instance's loader
 * and game version against a registry that is loaded once from a classpath properties file. It
 * copies the jar only when the on-disk hash differs, deletes other owned copies, then syncs
 * launcher mods and writes an account snapshot. Those last two steps run only after configure has
 * supplied their services; until then they return silently. consumeAccountRequest reads and
 * deletes a request file left in a game directory, selects that account, and rewrites the
 * snapshot.
 */
package ralnerex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

/** Installs Astra's per-instance in-game bridge and its small account snapshot. */
public final class InGameBridgeService {
    /**
     * Pairs a version regex, which must match the whole trimmed version string, with the jar name
     * stored under the bridge resource folder.
     */
    private record BridgeBuild(Pattern version, String fileName) {}

    /**
     * Also the jar used by the first fallback entry when the registry yields no builds.
     */
    static final String FILE_NAME = "AstraBridge-fabric-26.1-0.7.1.jar";
    /**
     * Any jar in the mods folder whose name starts with this prefix counts as owned: installFor
     * may delete it, and it is never a user mod.
     */
    private static final String OWNED_PREFIX = "AstraBridge-fabric-";
    private static final String ACCOUNT_SNAPSHOT = ".astra-accounts.properties";
    private static final String ACCOUNT_REQUEST = ".astra-next-account";
    private static final String MOD_STATUS = ".astra-launcher-mods-status.properties";

    /**
     * Built once when the class loads and immutable afterwards.
     */
    private static final List<BridgeBuild> BUILDS = loadBuilds();
    /**
     * Volatile so values set by configure on one thread are visible to install calls on another;
     * while either is null, its step is skipped.
     */
    private static volatile LauncherModService launcherMods;
    private static volatile TokenVault tokenVault;
    /**
     * Starts empty, and only synchronizeLauncherMods replaces it.
     */
    private static volatile String latestFeatureNotice = "";

    private InGameBridgeService() {}

    public static void configure(LauncherModService service, TokenVault vault) {
        launcherMods = service;
        tokenVault = vault;
    }

    public static boolean installFor(InstanceStore instances, Models.Instance instance) throws IOException {
        // Null arguments return false without touching the disk.
        if (instances == null || instance == null) return false;
        instances.ensureInstanceFolders(instance);
        Path mods = instances.modsDir(instance);
        // Listed before the copy, so the target jar may already appear here; the cleanup loop
        // below skips it by path equality.
        List<Path> owned = ownedBridges(mods);
        BridgeBuild build = buildFor(instance);
        boolean supported = build != null;
        // When the loader is not fabric or no version pattern matches, every owned bridge jar is
        // removed, but mod sync and the snapshot still run below.
        if (!supported) {
            for (Path old : owned) Files.deleteIfExists(old);
        } else {
            Path target = mods.resolve(build.fileName());
            byte[] bytes;
            try (InputStream input = InGameBridgeService.class.getResourceAsStream("/astra/bridge/" + build.fileName())) {
                if (input == null) throw new IOException("The bundled Astra in-game bridge is missing.");
                bytes = input.readAllBytes();
            }
            // Comparing digests lets repeat launches skip the write when the installed jar is
            // already byte-identical to the bundled one.
            String expectedHash = sha256(bytes);
            if (!Files.isRegularFile(target)
                    || !expectedHash.equalsIgnoreCase(sha256(Files.readAllBytes(target)))) {
                // The temp file is created in the same folder so the move is a rename on one file
                // system; the atomic move keeps a half-written jar from being seen under the
                // target name.
                Path temp = Files.createTempFile(mods, ".astra-bridge-", ".tmp");
                try {
                    Files.write(temp, bytes);
                    try {
                        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException unsupported) {
                        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    // After a successful move the temp path no longer exists, so this only cleans
                    // up after a failed write or move.
                    Files.deleteIfExists(temp);
                }
            }
            // Drops jars for other builds, for example a 26.1 jar left behind after the instance
            // switched to 26.2.
            for (Path old : owned) {
                if (!old.equals(target)) Files.deleteIfExists(old);
            }
        }
        synchronizeLauncherMods(instance);
        writeAccountSnapshot(instances, instance);
        // True means a bridge jar is now installed; the side steps above run either way.
        return supported;
    }

    /**
     * Uses the same lookup as installFor but never touches the disk.
     */
    public static boolean supports(Models.Instance instance) {
        if (instance == null || instance.loader == null || instance.minecraftVersion == null) return false;
        if (buildFor(instance) != null) return true;
        return false;
    }

    public static String latestFeatureNotice() {
        return latestFeatureNotice;
    }

    /**
     * Returns null when no build matches the instance.
     */
    static String fileNameFor(Models.Instance instance) {
        BridgeBuild build = buildFor(instance);
        return build == null ? null : build.fileName();
    }

    /** A user mod is any regular jar file that is not a managed bridge copy. */
    public static boolean isUserMod(Path candidate) {
        if (candidate == null || !Files.isRegularFile(candidate)) return false;
        String name = candidate.getFileName().toString().toLowerCase(Locale.ROOT);
        // Both sides are lowercased, so a name that differs from the owned prefix only in case is
        // also not a user mod.
        if (!name.endsWith(".jar") || name.startsWith(OWNED_PREFIX.toLowerCase(Locale.ROOT))) return false;
        return true;
    }

    private static List<Path> ownedBridges(Path mods) throws IOException {
        // A missing mods folder yields an empty list instead of an exception.
        if (!Files.isDirectory(mods)) return List.of();
        List<Path> found = new ArrayList<>();
        try (var stream = Files.list(mods)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith(OWNED_PREFIX))
                    .filter(path -> path.getFileName().toString().endsWith(".jar"))
                    .forEach(found::add);
        }
        return found;
    }

    /**
     * The loader is trimmed and lowercased, so " Fabric " matches, while the version is only
     * trimmed. The first matching entry wins, so registry order decides overlapping patterns.
     */
    private static BridgeBuild buildFor(Models.Instance instance) {
        if (instance == null || instance.loader == null || instance.minecraftVersion == null) return null;
        if (!"fabric".equals(instance.loader.trim().toLowerCase(Locale.ROOT))) return null;
        String version = instance.minecraftVersion.trim();
        for (BridgeBuild build : BUILDS) {
            if (build.version().matcher(version).matches()) return build;
        }
        return null;
    }

    private static List<BridgeBuild> loadBuilds() {
        List<BridgeBuild> loaded = new ArrayList<>();
        try (InputStream input = InGameBridgeService.class.getResourceAsStream("/astra/bridge/index.properties")) {
            if (input != null) {
                Properties properties = new Properties();
                properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                // Entries are numbered 1 through count, and a missing count means zero entries. A
                // non-numeric count or a bad regex throws, is logged, and any builds added before
                // that point are kept.
                int count = Integer.parseInt(properties.getProperty("count", "0"));
                for (int index = 1; index <= count; index++) {
                    String pattern = properties.getProperty("build." + index + ".pattern", "");
                    String file = properties.getProperty("build." + index + ".file", "");
                    // Skips blank patterns and unsafe file names, so resource lookups and
                    // mods-folder targets stay plain owned names.
                    if (pattern.isBlank() || !safeBridgeFilename(file)) continue;
                    loaded.add(new BridgeBuild(Pattern.compile(pattern), file));
                }
            }
        } catch (Exception error) {
            System.err.println("Could not read Astra bridge registry: " + error.getMessage());
        }
        // Fallback: version "26.2.1" matches the second pattern, while "26.10" matches neither
        // because the match must cover the whole string.
        if (loaded.isEmpty()) {
            loaded.add(new BridgeBuild(Pattern.compile("26\\.1(?:\\.\\d+)?"), FILE_NAME));
            loaded.add(new BridgeBuild(Pattern.compile("26\\.2(?:\\.\\d+)?"), "AstraBridge-fabric-26.2-0.7.1.jar"));
        }
        return List.copyOf(loaded);
    }

    /**
     * Rejecting path separators keeps the resolved name inside the mods folder.
     */
    private static boolean safeBridgeFilename(String value) {
        return value != null && value.startsWith(OWNED_PREFIX) && value.endsWith(".jar")
                && !value.contains("/") && !value.contains("\\");
    }

    /**
     * Records the sync outcome in a status file beside the service's settings file and updates the
     * notice text. For example, three unavailable entries produce "... ready · 3 unavailable for
     * this version."
     */
    private static void synchronizeLauncherMods(Models.Instance instance) {
        LauncherModService service = launcherMods;
        if (service == null) return;
        Properties properties = new Properties();
        try {
            LauncherModService.SyncReport report = service.sync(instance, null);
            properties.setProperty("state", report.complete() ? "ready" : "partial");
            properties.setProperty("installed", String.join(", ", report.installed()));
            properties.setProperty("removed", String.join(", ", report.removed()));
            properties.setProperty("unavailable", String.join(" | ", report.unavailable()));
            if (report.complete()) {
                latestFeatureNotice = report.installed().isEmpty() ? "Astra Client features are ready."
                        : "Astra Client features installed and ready.";
            } else {
                latestFeatureNotice = "Astra Client features ready \u00b7 " + report.unavailable().size()
                        + " unavailable for this version.";
            }
        } catch (Exception error) {
            // On failure the cleaned error message goes under unavailable, so the status file
            // still records the cause.
            properties.setProperty("state", "error");
            properties.setProperty("unavailable", safeText(error.getMessage()));
            latestFeatureNotice = "Astra Client features could not be checked.";
        }
        // A failed status write is swallowed because the notice has already been updated.
        try {
            writeProperties(service.settingsFile(instance).resolveSibling(MOD_STATUS), properties,
                    "Last Astra launcher-mod synchronization result.");
        } catch (Exception ignored) {
            // The status file is informational only.
        }
    }

    /**
     * Stores only uuids and names, indexed from 0, plus count for the reader's loop. The active
     * field holds the current session's uuid, or is empty when there is none.
     */
    private static void writeAccountSnapshot(InstanceStore instances, Models.Instance instance) {
        TokenVault vault = tokenVault;
        if (vault == null) return;
        try {
            List<Models.AuthSession> accounts = vault.loadAll();
            Models.AuthSession active = vault.load();
            Properties properties = new Properties();
            properties.setProperty("count", Integer.toString(accounts.size()));
            properties.setProperty("active", active == null || active.uuid == null ? "" : active.uuid);
            for (int index = 0; index < accounts.size(); index++) {
                Models.AuthSession account = accounts.get(index);
                properties.setProperty("account." + index + ".uuid",
                        account.uuid == null ? "" : account.uuid);
                properties.setProperty("account." + index + ".name",
                        account.username == null ? "Minecraft account" : account.username);
            }
            writeProperties(instances.gameDir(instance).resolve(ACCOUNT_SNAPSHOT), properties,
                    "Public account names for Astra's in-game next-launch selector. No tokens.");
        } catch (Exception error) {
            System.err.println("Could not write the in-game account list: " + safeText(error.getMessage()));
        }
    }

    /** Applies the first pending account choice left by the in-game screen, if any. */
    public static Models.AuthSession consumeAccountRequest(AppContext context) {
        // Scans instances in list order and stops at the first request that selects an account.
        if (context == null) return null;
        for (Models.Instance instance : context.instances.list()) {
            Path request = context.instances.gameDir(instance).resolve(ACCOUNT_REQUEST);
            if (!Files.isRegularFile(request)) continue;
            try {
                String selector = Files.readString(request, StandardCharsets.UTF_8).trim();
                // The file is deleted before selection, so a selector that matches nothing or
                // fails is not retried on the next call.
                Files.deleteIfExists(request);
                Models.AuthSession selected = context.vault.select(selector);
                if (selected == null) continue;
                context.auth.persistSession(selected);
                // Only this instance's snapshot is rewritten, so its active field reflects the new
                // choice.
                writeAccountSnapshot(context.instances, instance);
                return selected;
            } catch (Exception error) {
                System.err.println("Could not apply the in-game account choice: " + safeText(error.getMessage()));
            }
        }
        return null;
    }

    /**
     * Readers see either the old file or the complete new one, because content is written to a
     * temp file and then moved into place. Parent folders are created first because the target
     * folder may not exist yet.
     */
    private static void writeProperties(Path path, Properties properties, String comment) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = Files.createTempFile(path.getParent(), ".astra-state-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                properties.store(writer, comment);
            }
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Collapses CR, LF and tab runs into one space so a message fits on one log or property line,
     * then cuts it to 200 characters; for example, "a\r\nb" becomes "a b".
     */
    private static String safeText(String value) {
        if (value == null || value.isBlank()) return "unknown error";
        String cleaned = value.replaceAll("[\\r\\n\\t]+", " ").trim();
        return cleaned.length() > 200 ? cleaned.substring(0, 200) : cleaned;
    }

    /**
     * HexFormat.of() produces lowercase hex, and installFor compares it with equalsIgnoreCase. Any
     * digest error is wrapped so callers only ever see IOException.
     */
    private static String sha256(byte[] bytes) throws IOException {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception error) {
            throw new IOException("Could not verify the Astra in-game bridge.", error);
        }
    }
}
