/*
 * Moves an instance's user mods into a Fabric instance. When both instances share Minecraft
 * version and loader, ignoring case, each mod file is copied across. Otherwise each jar's SHA-1 is
 * looked up on the Modrinth API to find its project, which ModrinthService installs into the
 * destination. Lookup and install failures become skip entries instead of stopping the run, and
 * the counts come back in a TransferReport.
 */
package ralnerex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Copies or resolves an instance's user mods into a Fabric instance. */
public final class InstanceContentTransferService {
    /**
     * Every callback is a no-op by default, so callers override only what they use.
     */
    public interface Progress {
        default void status(String item, int current, int total) { }
        default void detail(String message) { }
        default void bytes(String asset, long done, long total) { }
    }

    public record TransferReport(int copied, int resolved, List<String> skipped) {
        public int totalInstalled() { return copied + resolved; }
    }

    private static final String DEFAULT_API = "https://api.modrinth.com/v2";
    private final HttpUtil http;
    private final InstanceStore instances;
    private final ModrinthService modrinth;

    public InstanceContentTransferService(HttpUtil http, InstanceStore instances, ModrinthService modrinth) {
        this.http = http;
        this.instances = instances;
        this.modrinth = modrinth;
    }

    public TransferReport transferMods(Models.Instance source, Models.Instance destination, Progress progress) throws Exception {
        // Rejects a null instance as well as a transfer into the same instance.
        if (source == null || destination == null || source.id.equals(destination.id)) throw new IOException("Choose two different instances.");
        if (!"fabric".equalsIgnoreCase(destination.loader)) throw new IOException("The target instance must use Fabric.");
        instances.ensureInstanceFolders(source);
        instances.ensureInstanceFolders(destination);

        List<Path> mods;
        try (Stream<Path> stream = Files.list(instances.modsDir(source))) {
            // Files.list is not recursive, and only files that InGameBridgeService.isUserMod
            // accepts are kept.
            mods = stream.filter(InGameBridgeService::isUserMod).toList();
        }
        // A null version or loader on either side counts as different, which sends every mod down
        // the lookup path.
        boolean sameGame = same(source.minecraftVersion, destination.minecraftVersion) && same(source.loader, destination.loader);
        int copied = 0;
        int resolved = 0;
        List<String> skipped = new ArrayList<>();
        for (int index = 0; index < mods.size(); index++) {
            Path mod = mods.get(index);
            if (progress != null) progress.status(mod.getFileName().toString(), index + 1, mods.size());
            if (sameGame) {
                // Copy errors are not caught here, so one failed copy ends the whole transfer with
                // that exception.
                Files.copy(mod, instances.modsDir(destination).resolve(mod.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                copied++;
                continue;
            }
            try {
                String sha1 = HttpUtil.digest(mod, "SHA-1");
                var version = http.getJson(api() + "/version_file/" + HttpUtil.enc(sha1) + "?algorithm=sha1");
                String projectId = Json.str(version.get("project_id"));
                if (projectId == null || projectId.isBlank()) throw new IOException("Modrinth project not found");
                // The hit carries only the project id and file name; its other fields are blank,
                // null or zero.
                Models.ModSearchHit hit = new Models.ModSearchHit(projectId, "", mod.getFileName().toString(), "", null, 0L, "");
                // Forwards ModrinthService progress to the caller's callbacks, or passes null when
                // no progress was given.
                modrinth.install(destination, hit, progress == null ? null : new ModrinthService.Progress() {
                    @Override public void status(String message) { progress.detail(message); }
                    @Override public void bytes(String asset, long done, long total) { progress.bytes(asset, done, total); }
                });
                resolved++;
            } catch (Exception e) {
                // Entries read like "name.jar — Modrinth project not found".
                skipped.add(mod.getFileName() + " — " + shortMessage(e));
            }
        }
        return new TransferReport(copied, resolved, List.copyOf(skipped));
    }

    private static String api() {
        String value = System.getProperty("astra.modrinth.api", "").trim();
        // The "astra.modrinth.api" property overrides the default base, and trailing slashes are
        // stripped so paths are not doubled; ".../api//" becomes ".../api".
        return value.isBlank() ? DEFAULT_API : value.replaceAll("/+$", "");
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    private static String shortMessage(Exception e) {
        String value = e.getMessage();
        if (value == null || value.isBlank()) return e.getClass().getSimpleName();
        // Messages over 100 characters are cut to 97 plus an ellipsis; a blank message falls back
        // to the exception's class name.
        return value.length() > 100 ? value.substring(0, 97) + "…" : value;
    }
}
