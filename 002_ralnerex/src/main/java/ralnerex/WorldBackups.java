/*
 * Creates, lists, prunes and restores ZIP backups of an instance's "saves" folder, and clones
 * instances. create walks the saves folder with regularTree, checks the 64 GiB cap and writes a
 * metadata entry plus one entry per file into a ".part" file, which it then renames to ".zip".
 * automatic compares a fingerprint of the current files with the one stored in the newest backup
 * and only calls create when they differ. list reads each archive's metadata into Backup records
 * sorted newest first, and prune relies on that order. Operations that change files first call
 * stopped, which throws while store reports a running instance.
 */
package ralnerex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Compact ZIP backups for every regular local Minecraft world in an instance. */
public final class WorldBackups {
    /**
     * Holds an archive path, its Minecraft version, the creation time in epoch millis, the reason
     * and the size in bytes; toString shows the local date-time with nanos cleared, the reason and
     * the formatted size.
     */
    public record Backup(Path file, String version, long created, String reason, long size) {
        @Override public String toString() {
            return Instant.ofEpochMilli(created).atZone(ZoneId.systemDefault()).toLocalDateTime().withNano(0)
                    + " · " + reason + " · " + LibraryFiles.size(size);
        }
    }

    /**
     * 64 GiB, or 68,719,476,736 bytes. The L suffix keeps the multiplication in long, because in
     * int it would overflow. The same cap bounds the bytes saved by create, unpacked by restore
     * and copied by cloneInstance.
     */
    private static final long LIMIT = 64L * 1024 * 1024 * 1024;
    private final InstanceStore store;

    public WorldBackups(InstanceStore store) { this.store = store; }

    static Path root() { return new AppPaths().root().resolve("world-backups"); }

    /**
     * Encodes the UTF-8 bytes of the id as URL-safe Base64 without padding, so every id becomes
     * one path segment with no slashes; for example "abc" becomes "YWJj".
     */
    private Path directory(Models.Instance instance) {
        return root().resolve(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(instance.id.getBytes(StandardCharsets.UTF_8)));
    }

    void stopped() throws Exception {
        // A non-null value from the supplier counts as a running instance and aborts the calling
        // operation before it touches any file.
        Supplier<?> runningInstance = (Supplier<?>) LibraryUi.field(store, "runningInstanceSupplier");
        if (runningInstance.get() != null) throw new IOException("Close Minecraft before backing up, restoring or copying an instance.");
    }

    /**
     * Adds every regular file under directory to result and adds nothing when directory does not
     * exist. The directory's real path is the boundary that every visited path must stay inside.
     */
    static void regularTree(Path directory, List<Path> result) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isSymbolicLink(directory)) throw new IOException("A symbolic link cannot be copied: " + directory.getFileName());
        Path real = directory.toRealPath();
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) throws IOException {
                // Comparing real paths catches linked directories that resolve outside the
                // selected folder even when they are not reported as symbolic links.
                if (!path.toRealPath().startsWith(real)) throw new IOException("Linked directory leaves the selected folder");
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                // Links and special files abort the whole walk instead of being skipped, so a
                // caller never acts on a partial file list.
                if (attributes.isSymbolicLink() || !attributes.isRegularFile() || !path.toRealPath().startsWith(real))
                    throw new IOException("Linked or unsupported file: " + path.getFileName());
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
                // The cap is 100000 files, which matches restore's limit of 100000 entries plus
                // the one metadata entry.
                if (result.size() >= 100000) throw new IOException("Too many files in the selected content");
                result.add(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public Backup create(Models.Instance instance, String reason, boolean automatic,
                         Consumer<String> status) throws Exception {
        // Returns null only for an automatic backup of an empty or missing saves folder; a manual
        // request throws instead.
        stopped();
        Path worlds = store.gameDir(instance).resolve("saves");
        List<Path> files = new ArrayList<>();
        regularTree(worlds, files);
        if (files.isEmpty()) {
            if (automatic) return null;
            throw new IOException("This instance has no local worlds to back up.");
        }
        long total = 0;
        for (Path file : files) {
            // addExact throws on long overflow, and the loop stops at the first running total
            // above LIMIT before any file is written.
            total = Math.addExact(total, Files.size(file));
            if (total > LIMIT) throw new IOException("World backup exceeds 64 GiB");
        }
        Path directory = directory(instance);
        Files.createDirectories(directory);
        long created = System.currentTimeMillis();
        // The millisecond prefix plus a random UUID keeps names unique even for two backups in the
        // same millisecond.
        String id = created + "-" + java.util.UUID.randomUUID();
        Path file = directory.resolve(id + ".zip");
        // The archive is written under a ".part" name, and list only reads ".zip" files, so an
        // unfinished archive is never listed; the finally block removes any leftover, and after a
        // successful move the delete finds nothing.
        Path partial = directory.resolve(id + ".part");
        try {
            try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(partial), StandardCharsets.UTF_8)) {
                output.putNextEntry(new ZipEntry("astra-backup.json"));
                // The metadata entry comes first and its fingerprint is built from the same file
                // list that is archived, so automatic can later compare against it.
                output.write(Json.stringify(Map.of("instance", instance.id, "minecraft", instance.minecraftVersion,
                        "created", created, "reason", reason, "automatic", automatic,
                        "fingerprint", fingerprint(worlds, files))).getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
                int done = 0;
                for (Path source : files) {
                    status.accept("Saving worlds: " + ++done + " / " + files.size());
                    // Windows separators are turned into forward slashes so entry names stay
                    // "saves/..." on every platform, which restore requires.
                    String relative = worlds.relativize(source).toString().replace('\\', '/');
                    LibraryFiles.safe(worlds, relative);
                    output.putNextEntry(new ZipEntry("saves/" + relative));
                    Files.copy(source, output);
                    output.closeEntry();
                }
            }
            Files.move(partial, file);
            // Pruning follows only automatic backups, and prune counts only automatic archives, so
            // manual backups never push others out.
            if (automatic) prune(instance);
            return new Backup(file, instance.minecraftVersion, created, reason, Files.size(file));
        } finally {
            Files.deleteIfExists(partial);
        }
    }

    public List<Backup> list(Models.Instance instance) throws IOException {
        List<Backup> result = new ArrayList<>();
        Path root = directory(instance);
        // A missing backup folder, or one that is a link, yields an empty list.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return result;
        try (Stream<Path> files = Files.list(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".zip") &&
                    Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).toList()) {
                // Archives that fail to open, lack metadata or belong to another instance id are
                // skipped silently rather than failing the listing.
                try (ZipFile zip = new ZipFile(file.toFile(), StandardCharsets.UTF_8)) {
                    Map<String, Object> meta = metadata(zip);
                    if (!instance.id.equals(Json.str(meta.get("instance")))) continue;
                    result.add(new Backup(file, Json.str(meta.get("minecraft")),
                            Json.lng(meta.get("created"), 0), Json.str(meta.get("reason"), "Backup"),
                            Files.size(file)));
                } catch (Exception ignored) {
                }
            }
        }
        // Newest first: automatic compares against index 0, and prune keeps the first archives it
        // meets.
        result.sort(Comparator.comparingLong(Backup::created).reversed());
        return result;
    }

    private static Map<String, Object> metadata(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("astra-backup.json");
        if (entry == null) throw new IOException("Missing backup metadata");
        try (InputStream input = zip.getInputStream(entry)) {
            // Reading one byte past the 16384-byte limit tells an entry of exactly 16384 bytes
            // apart from an oversized one.
            byte[] data = input.readNBytes(16385);
            if (data.length > 16384) throw new IOException("Invalid backup metadata");
            return Json.obj(Json.parse(new String(data, StandardCharsets.UTF_8)));
        }
    }

    private void prune(Models.Instance instance) throws IOException {
        int keep;
        try {
            // Non-numeric values fall back to 5 and the count is clamped to 1–20; "50" keeps 20
            // and "0" keeps 1.
            keep = Integer.parseInt(LibraryState.get("backups.keep", "5"));
        } catch (NumberFormatException ignored) {
            keep = 5;
        }
        keep = Math.max(1, Math.min(20, keep));
        int automatic = 0;
        for (Backup backup : list(instance)) {
            boolean automaticBackup;
            try (ZipFile zip = new ZipFile(backup.file().toFile())) {
                automaticBackup = Json.bool(metadata(zip).get("automatic"), false);
            }
            // Because list is newest first, the first keep automatic archives survive and each
            // older automatic one is deleted.
            if (automaticBackup && ++automatic > keep) Files.delete(backup.file());
        }
    }

    /** Cheap change detector over relative paths, sizes and modification times. */
    private static String fingerprint(Path root, List<Path> files) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<Path> ordered = new ArrayList<>(files);
        // Sorting makes the digest independent of walk order. Each file adds "path NUL size NUL
        // mtime newline", so an edit that keeps both size and mtime goes unnoticed.
        ordered.sort(Comparator.naturalOrder());
        for (Path file : ordered) digest.update((root.relativize(file) + "\0" + Files.size(file) + "\0" +
                Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest.digest());
    }

    public void automatic(Models.Instance instance, String reason, Consumer<String> status) throws Exception {
        // parseBoolean treats anything other than a case-insensitive "true" as disabled.
        if (!Boolean.parseBoolean(LibraryState.get("backups.automatic", "true"))) return;
        Path worlds = store.gameDir(instance).resolve("saves");
        List<Path> files = new ArrayList<>();
        regularTree(worlds, files);
        if (files.isEmpty()) return;
        List<Backup> existing = list(instance);
        // The newest backup may be a manual one; because manual backups also store a fingerprint,
        // an unchanged world since any latest backup suppresses the automatic one.
        if (!existing.isEmpty()) try (ZipFile zip = new ZipFile(existing.get(0).file().toFile())) {
            if (fingerprint(worlds, files).equals(Json.str(metadata(zip).get("fingerprint"), ""))) return;
        }
        create(instance, reason, true, status);
    }

    public void restore(Models.Instance instance, Backup backup, Consumer<String> status) throws Exception {
        stopped();
        Path directory = directory(instance).toAbsolutePath().normalize();
        Path zipPath = backup.file().toAbsolutePath().normalize();
        // The archive must sit directly in this instance's backup folder, so a Backup from another
        // instance or an arbitrary path is rejected.
        if (!zipPath.getParent().equals(directory) || !Files.isRegularFile(zipPath, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Unknown backup");
        Path gameDir = store.gameDir(instance);
        Files.createDirectories(gameDir);
        // Staging inside the game folder keeps the final move of "saves" on the same file system.
        Path staging = Files.createTempDirectory(gameDir, ".astra-restore-");
        Path old = gameDir.resolve(".astra-old-worlds-" + java.util.UUID.randomUUID());
        Path saves = gameDir.resolve("saves");
        boolean moved = false, swapped = false;
        try {
            long unpacked = 0;
            int entries = 0;
            Set<String> seen = new HashSet<>();
            try (ZipFile zip = new ZipFile(zipPath.toFile(), StandardCharsets.UTF_8)) {
                // 100001 allows 100000 world files plus the metadata entry.
                if (zip.size() > 100001) throw new IOException("Backup contains too many entries");
                Map<String, Object> meta = metadata(zip);
                if (!instance.id.equals(Json.str(meta.get("instance")))
                        || !instance.minecraftVersion.equals(Json.str(meta.get("minecraft"))))
                    throw new IOException("Choose an instance with the backup's Minecraft version.");
                for (Iterator<? extends ZipEntry> all = zip.entries().asIterator(); all.hasNext();) {
                    ZipEntry entry = all.next();
                    if (entry.getName().equals("astra-backup.json")) continue;
                    // Names are compared lowercased so two entries differing only in case, which
                    // would collide on case-insensitive file systems, fail the restore.
                    if (++entries > 100000 || !entry.getName().startsWith("saves/")
                            || !seen.add(entry.getName().toLowerCase(java.util.Locale.ROOT)))
                        throw new IOException("Invalid backup entry");
                    String relative = entry.getName();
                    if (entry.isDirectory() && relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
                    Path target = LibraryFiles.safe(staging, relative);
                    if (entry.isDirectory()) { Files.createDirectories(target); continue; }
                    Files.createDirectories(target.getParent());
                    CRC32 crc = new CRC32();
                    try (InputStream input = zip.getInputStream(entry); OutputStream output = Files.newOutputStream(target,
                            StandardOpenOption.CREATE_NEW)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            unpacked += read;
                            // The counter runs across all entries, bounding the total expansion
                            // and not just each file.
                            if (unpacked > LIMIT) throw new IOException("Expanded backup exceeds 64 GiB");
                            crc.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                    // A CRC of -1 means the archive recorded none, so only known checksums are
                    // compared.
                    if (entry.getCrc() != -1 && entry.getCrc() != crc.getValue())
                        throw new IOException("Backup integrity check failed");
                }
            }
            if (!Files.isDirectory(staging.resolve("saves"))) throw new IOException("Backup has no world files");
            List<Path> current = new ArrayList<>();
            regularTree(saves, current);
            // Existing worlds are saved as a manual backup first, which prune never deletes; if
            // that fails, nothing has been moved yet.
            if (!current.isEmpty()) create(instance, "Before restore", false, status);
            if (Files.exists(saves, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(saves)) throw new IOException("World folder is a symbolic link");
                // The current folder is moved aside rather than deleted, so it can be put back if
                // the swap fails.
                Files.move(saves, old);
                moved = true;
            }
            try {
                Files.move(staging.resolve("saves"), saves);
                swapped = true;
            } catch (Exception error) {
                // Rolls back to the original worlds before rethrowing.
                if (moved) Files.move(old, saves);
                throw error;
            }
        } finally {
            LibraryFiles.deleteTree(staging);
            // Staging is always removed; the old worlds are deleted only once the new folder is in
            // place.
            if (swapped && moved) LibraryFiles.deleteTree(old);
        }
    }

    public Models.Instance cloneInstance(AppContext context, Models.Instance instance, String requestedName,
                                         boolean includeSaves, boolean includeScreenshots,
                                         Consumer<String> status) throws Exception {
        stopped();
        // The name must have 1–80 characters after stripping.
        if (requestedName == null || requestedName.isBlank() || requestedName.strip().length() > 80)
            throw new IOException("Enter a copy name with 1–80 characters.");
        Set<String> names = new HashSet<>();
        // Existing names are normalised by stripping whitespace, dropping a trailing "(n)" and
        // lowercasing.
        for (Models.Instance other : store.list()) names.add(other.name.strip()
                .replaceFirst("\\s*\\(\\d+\\)$", "").toLowerCase(java.util.Locale.ROOT));
        String name = requestedName.strip();
        // On a clash the candidate becomes the requested name plus " [2]", " [3]" and so on; with
        // "World" existing, a request for "world" becomes "world [2]".
        for (int sequence = 2; names.contains(name.replaceFirst("\\s*\\(\\d+\\)$", "")
                .toLowerCase(java.util.Locale.ROOT)); name = requestedName.strip() + " [" + sequence++ + "]");
        // A JSON round trip gives an independent copy, then the identity fields are reset so it is
        // a new instance.
        Models.Instance copy = Models.Instance.fromJson(instance.toJson());
        copy.id = java.util.UUID.randomUUID().toString();
        copy.name = name;
        copy.storagePath = null;
        copy.createdAt = System.currentTimeMillis();
        Path source = store.gameDir(instance), target = store.gameDir(copy);
        boolean finished = false;
        // The copy's whole folder is removed unless the copy is registered.
        Path partial = store.dir(copy);
        try {
            Files.createDirectories(target);
            long copied = 0;
            List<Path> files = new ArrayList<>();
            // The walk covers the whole game folder, so any link anywhere in it aborts the clone,
            // even in folders that would not be copied.
            regularTree(source, files);
            for (Path file : files) {
                String relative = source.relativize(file).toString().replace('\\', '/');
                // servers.dat is always kept, LibraryFiles.content decides the rest, and saves and
                // screenshots are copied only when requested.
                boolean keep = LibraryFiles.content(relative) || relative.equals("servers.dat") ||
                        includeSaves && relative.startsWith("saves/") ||
                        includeScreenshots && relative.startsWith("screenshots/");
                if (!keep) continue;
                copied += Files.size(file);
                if (copied > LIMIT) throw new IOException("Instance copy exceeds 64 GiB");
                Path destination = LibraryFiles.safe(target, relative);
                Files.createDirectories(destination.getParent());
                status.accept("Copying " + relative);
                Files.copy(file, destination);
            }
            if (VersionModProfiles.supports(copy)) VersionModProfiles.saveInstance(context.launcherMods, copy,
                    VersionModProfiles.choices(context.launcherMods, instance));
            Path metadata = context.launcherMods.settingsFile(instance).resolveSibling(".astra-managed-mods.properties");
            Path copiedMetadata = context.launcherMods.settingsFile(copy).resolveSibling(".astra-managed-mods.properties");
            if (Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)) {
                // The managed-mod metadata is limited to 1 MiB.
                if (Files.size(metadata) > 1048576) throw new IOException("Managed-mod metadata is too large");
                Files.copy(metadata, copiedMetadata);
            }
            try {
                // finished is set only after store.add succeeds; on failure the partly registered
                // copy is removed before the finally block deletes its files.
                store.add(copy);
                finished = true;
                return copy;
            } catch (Exception error) {
                store.remove(copy);
                throw error;
            }
        } finally {
            if (!finished) LibraryFiles.deleteTree(partial);
        }
    }
}
