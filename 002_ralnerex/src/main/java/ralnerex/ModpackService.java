/*
 * Imports and exports modpack archives made of a modrinth.index.json plus overrides/ and
 * client-overrides/ folders. Import validates the index and every archive entry before writing
 * anything. It then downloads the listed files, extracts the overrides into the new instance's
 * game folder and registers the instance, deleting the folder if any step fails. Export walks the
 * game folder and hashes files under mods/, resourcepacks/ and shaderpacks/. Files the repository
 * lookup matches by hash are listed as downloads in the index, and all other content files are
 * zipped as overrides into a temporary file that is then moved to the output.
 */
package ralnerex;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ModpackService {
    private final AppContext app;
    /**
     * One 8 GiB cap (8 × 1024³ = 8,589,934,592 bytes) shared by declared download sizes, extracted
     * override bytes and the export total.
     */
    private static final long MAX = 8L * 1024 * 1024 * 1024;

    public ModpackService(AppContext app) {
        this.app = app;
    }

    public Models.Instance importPack(Path zipPath, boolean includeOptional, Consumer<String> progress)
            throws Exception {
        return InstanceOperations.edit(app, () -> importPrepared(zipPath, includeOptional, progress));
    }

    private Models.Instance importPrepared(Path zipPath, boolean includeOptional, Consumer<String> progress)
            throws Exception {
        // dir and active drive the cleanup in the finally block: active becomes true once the
        // folder is known and returns to false only after registration succeeds.
        Path dir = null;
        boolean active = false;
        try (ZipFile zip = new ZipFile(zipPath.toFile(), StandardCharsets.UTF_8)) {
            // Rejects archives with more than 30,000 entries before any entry is read.
            if (zip.size() > 30_000) throw new IOException("Modpack contains too many files");
            var indexEntry = zip.getEntry("modrinth.index.json");
            if (indexEntry == null) throw new IOException("No modrinth.index.json found");
            Map<String, Object> index;
            try (var in = zip.getInputStream(indexEntry)) {
                // Reading one byte past 4 MiB (4,194,305 bytes) tells an index of exactly 4 MiB
                // apart from a larger one without reading the whole stream.
                byte[] raw = in.readNBytes(4 * 1024 * 1024 + 1);
                if (raw.length > 4 * 1024 * 1024) throw new IOException("Pack index too large");
                index = Json.obj(Json.parse(new String(raw, StandardCharsets.UTF_8)));
            }
            // formatVersion is compared as a double, so 1 and 1.0 both pass and a missing or
            // non-numeric value fails.
            if (!"minecraft".equals(Json.str(index.get("game"))) ||
                    !(index.get("formatVersion") instanceof Number n) || n.doubleValue() != 1)
                throw new IOException("Unsupported pack format");
            Map<String, Object> dependencies = Json.obj(index.get("dependencies"));
            String minecraft = Json.str(dependencies.get("minecraft"), "");
            // A missing minecraft dependency defaults to "", which fails the pattern, so the pack
            // is rejected.
            if (!minecraft.matches("[A-Za-z0-9._+ -]{1,80}")) throw new IOException("Invalid Minecraft version");
            for (String id : dependencies.keySet()) {
                if (!Set.of("minecraft", "fabric-loader", "forge").contains(id))
                    throw new IOException("Unsupported loader: " + id + ". Use vanilla, Fabric or Forge packs.");
            }
            if (dependencies.containsKey("fabric-loader") && dependencies.containsKey("forge"))
                throw new IOException("A pack cannot combine Fabric and Forge");
            String loader = dependencies.containsKey("fabric-loader") ? "fabric" :
                    dependencies.containsKey("forge") ? "forge" : "vanilla";
            Models.Instance instance = new Models.Instance(UUID.randomUUID().toString(),
                    Json.str(index.get("name"), "Imported pack"), minecraft, loader, 4096);
            // For vanilla this looks up the absent "forge" key and stores "", which is allowed
            // because only non-vanilla loaders are checked below.
            instance.loaderVersion = Json.str(dependencies.get(loader.equals("fabric") ?
                    "fabric-loader" : "forge"), "");
            if (!loader.equals("vanilla") && !instance.loaderVersion.matches("[A-Za-z0-9._+ -]{1,100}"))
                throw new IOException("Missing loader version");
            dir = app.instances.dir(instance);
            // Set before the directories are created, so a failure while creating them also
            // removes the folder.
            active = true;
            Path game = app.instances.gameDir(instance);
            Files.createDirectories(game);
            long total = 0;
            Map<String, String> seenFiles = new HashMap<>();
            var requestedFiles = new ArrayList<Map<String, Object>>();
            for (Object o : Json.arr(index.get("files"))) {
                Map<String, Object> file = Json.obj(o);
                String relative = Json.str(file.get("path"), "");
                LibraryFiles.safe(game, relative);
                if (!LibraryFiles.content(relative)) throw new IOException("Unsupported content: " + relative);
                // Keyed by lower-cased path, so two index paths that differ only in letter case
                // are rejected. The same map is checked again by the override scan below.
                if (seenFiles.putIfAbsent(relative.toLowerCase(Locale.ROOT), relative) != null)
                    throw new IOException("Duplicate content path");
                // A missing env or client value counts as "required". Unsupported files are
                // skipped, and optional ones are skipped unless includeOptional is set.
                String side = Json.str(Json.obj(file.get("env")).get("client"), "required");
                if (!Set.of("required", "optional", "unsupported").contains(side))
                    throw new IOException("Invalid client environment");
                if (side.equals("unsupported") || side.equals("optional") && !includeOptional) continue;
                if (!(file.get("fileSize") instanceof Number size) || size.longValue() < 0)
                    throw new IOException("Invalid file size");
                // addExact throws ArithmeticException if the declared sizes overflow a long. Sizes
                // are only checked and counted for files that will actually be downloaded.
                total = Math.addExact(total, size.longValue());
                if (total > MAX) throw new IOException("Pack exceeds 8 GiB");
                requestedFiles.add(file);
            }
            Set<String> names = new HashSet<>();
            for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                var entry = entries.nextElement();
                String name = entry.getName();
                // Archive names are also unique ignoring case, so two entries that would collide
                // on a case-insensitive file system are rejected.
                if (!names.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate archive entry");
                // Directory entries end in "/", and that slash is dropped before the path is
                // validated.
                if (name.endsWith("/"))
                    name = name.substring(0, name.length() - 1);
                LibraryFiles.safe(game, name);
                if (entry.getSize() > MAX) throw new IOException("Invalid archive size");
                if (!entry.isDirectory() && (name.startsWith("overrides/") || name.startsWith("client-overrides/"))) {
                    String key = name.substring(name.indexOf('/') + 1);
                    if (!LibraryFiles.content(key)) throw new IOException("Unsupported override: " + key);
                    String previous = seenFiles.putIfAbsent(key.toLowerCase(Locale.ROOT), key);
                    // An override may replace an index file spelled exactly the same way, for
                    // example overrides/mods/a.jar over mods/a.jar, but not mods/A.jar.
                    if (previous != null && !previous.equals(key))
                        throw new IOException("Conflicting Windows path spelling");
                }
            }
            int current = 0;
            for (Map<String, Object> file : requestedFiles) {
                progress.accept("Downloading pack file " + (++current) + " / " + requestedFiles.size());
                LibraryRepository.fetch(file, LibraryFiles.safe(game, Json.str(file.get("path"))));
            }
            // overrides/ is extracted before client-overrides/, so a client override for the same
            // path is written last and wins.
            for (String prefix : List.of("overrides/", "client-overrides/")) {
                for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                    var entry = entries.nextElement();
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                    Path output = LibraryFiles.safe(game, entry.getName().substring(prefix.length()));
                    Files.createDirectories(output.getParent());
                    try (var in = zip.getInputStream(entry); var out = Files.newOutputStream(output)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Cancellation is checked once per 64 KiB chunk.
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Cancelled");
                            // The running total continues from the declared download sizes and
                            // counts the bytes actually read rather than each entry's recorded
                            // size.
                            if ((total += read) > MAX) throw new IOException("Pack exceeds 8 GiB");
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            if (loader.equals("fabric")) {
                Map<String, Boolean> states = new LinkedHashMap<>();
                // Every preset is recorded as disabled for the new Fabric instance.
                for (var preset : LauncherModService.presets()) states.put(preset.id(), false);
                VersionModProfiles.saveInstance(app.launcherMods, instance, states);
            }
            progress.accept("Registering imported instance…");
            try {
                app.instances.add(instance);
                active = false;
            } catch (Exception e) {
                app.instances.remove(instance);
                throw e;
            }
            return instance;
        } finally {
            // Remove the partially created instance folder if the import did not complete.
            if (active && dir != null) LibraryFiles.deleteTree(dir);
        }
    }

    public void exportPack(Models.Instance instance, Path output, Consumer<String> progress) throws Exception {
        InstanceOperations.edit(app, () -> {
            exportPrepared(instance, output, progress);
            return null;
        });
    }

    private void exportPrepared(Models.Instance instance, Path output, Consumer<String> progress)
            throws Exception {
        // The path is normalized so the startsWith check below compares like with like.
        Path game = app.instances.gameDir(instance).toAbsolutePath().normalize();
        Path parent = output.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // Writing inside the game folder is refused, since the export walks that folder.
        if (output.toAbsolutePath().normalize().startsWith(game))
            throw new IOException("Save outside this instance's game folder");
        if (!"vanilla".equals(instance.loader) && (instance.loaderVersion == null || instance.loaderVersion.isBlank()))
            throw new IOException("Install or start this instance once to record its exact loader version.");
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(game)) {
            for (Path path : walk.toList()) {
                // Only regular files are kept, with symbolic links not followed, and only if their
                // relative path is accepted as content.
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                        LibraryFiles.content(game.relativize(path).toString().replace('\\', '/')))
                    files.add(path);
            }
        }
        // Sorting fixes the order of the override entries in the archive.
        files.sort(Comparator.naturalOrder());
        // This limit is kept below the 30,000-entry limit that importPrepared enforces.
        if (files.size() > 29_000) throw new IOException("Too many content files");
        long total = 0;
        Map<Path, String> shared = new LinkedHashMap<>();
        for (Path path : files) {
            String relative = game.relativize(path).toString().replace('\\', '/');
            LibraryFiles.safe(game, relative);
            // Every content file counts toward the cap, including files that later become
            // downloads instead of overrides.
            total += Files.size(path);
            if (total > MAX) throw new IOException("Export exceeds 8 GiB");
            if (relative.startsWith("mods/") || relative.startsWith("resourcepacks/") ||
                    relative.startsWith("shaderpacks/"))
                shared.put(path, HttpUtil.digest(path, "SHA-1"));
        }
        progress.accept("Resolving shareable Modrinth files…");
        // versions is looked up by each file's SHA-1 string. Files with no entry yield an empty
        // file list and stay overrides.
        Map<String, Object> versions = new LibraryRepository(app.http).versions(shared.values());
        var indexFiles = new ArrayList<Map<String, Object>>();
        Set<Path> sharedPaths = new HashSet<>();
        for (var match : shared.entrySet()) {
            for (Object o : Json.arr(Json.obj(versions.get(match.getValue())).get("files"))) {
                Map<String, Object> remote = Json.obj(o);
                Map<String, Object> hashes = Json.obj(remote.get("hashes"));
                // A remote file is a candidate only when its sha1 matches the local digest,
                // ignoring case.
                if (!match.getValue().equalsIgnoreCase(Json.str(hashes.get("sha1"), ""))) continue;
                String download = Json.str(remote.get("url"), "");
                try {
                    DownloadHub.allowed(URI.create(download));
                } catch (Exception e) {
                    continue;
                }
                // SHA-512 is computed only after the SHA-1 and the URL both match, and it must
                // also match before the file is listed.
                String sha512 = HttpUtil.digest(match.getKey(), "SHA-512");
                if (!sha512.equalsIgnoreCase(Json.str(hashes.get("sha512"), ""))) continue;
                indexFiles.add(Map.of("path", game.relativize(match.getKey()).toString().replace('\\', '/'),
                        "hashes", Map.of("sha1", match.getValue(), "sha512", sha512),
                        "downloads", List.of(download), "fileSize", Files.size(match.getKey())));
                sharedPaths.add(match.getKey());
                // The first fully matching remote file is used. Files with no match fall through
                // to the overrides loop.
                break;
            }
        }
        Map<String, Object> dependencies = new LinkedHashMap<>();
        dependencies.put("minecraft", instance.minecraftVersion);
        // Vanilla instances get no loader dependency.
        if (!"vanilla".equals(instance.loader))
            dependencies.put("fabric".equals(instance.loader) ? "fabric-loader" : "forge", instance.loaderVersion);
        Map<String, Object> index = Map.of("formatVersion", 1, "game", "minecraft", "name", instance.name,
                "versionId", Instant.now().toString(), "dependencies", dependencies,
                "files", indexFiles);
        // The temporary file is created beside the output, in the directory made above.
        Path temp = Files.createTempFile(parent, ".astra-pack-", ".tmp");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp), StandardCharsets.UTF_8)) {
                zip.putNextEntry(new ZipEntry("modrinth.index.json"));
                zip.write(Json.stringify(index).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                for (Path path : files) {
                    // Files listed as downloads are left out of the overrides.
                    if (sharedPaths.contains(path)) continue;
                    String relative = game.relativize(path).toString().replace('\\', '/');
                    progress.accept("Exporting " + relative);
                    zip.putNextEntry(new ZipEntry("overrides/" + relative));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
            LibraryFiles.move(temp, output);
        } finally {
            // After a successful move the temporary file is gone and this does nothing. If writing
            // or moving fails, the partial archive is removed.
            Files.deleteIfExists(temp);
        }
    }
}
