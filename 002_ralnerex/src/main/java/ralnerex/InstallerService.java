/*
 * Downloads, verifies and unpacks what a Minecraft version needs into the game directory from
 * AppPaths: the version JSON, client jar, libraries, assets, logging and Log4j configs, and native
 * libraries. ensureBaseVersion fetches and checks the version JSON, then ensureResolvedProfile
 * resolves it and runs the remaining steps in a fixed order. Natives come last because they are
 * read from library jars that the earlier steps download. Bulk files go through runDownloads,
 * which uses a thread pool and rethrows the first failure, while single files are fetched inline.
 * needsDownload decides whether each later file is fetched, and the optional Progress callback
 * receives status text, item counts and byte counts.
 */
package ralnerex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class InstallerService {
    private final AppPaths paths;
    private final HttpUtil http;
    private final VersionService versions;
    private final VersionResolver resolver;

    public InstallerService(AppPaths paths, HttpUtil http, VersionService versions, VersionResolver resolver) {
        this.paths = paths;
        this.http = http;
        this.versions = versions;
        this.resolver = resolver;
    }

    /**
     * The JSON is fetched only when it is missing or force is set. If the catalog entry carries a
     * SHA-1, the text is first written to a temp cache file, hashed and deleted, so a mismatch
     * throws before the existing version file is overwritten.
     */
    public VersionResolver.ResolvedVersion ensureBaseVersion(String versionId, boolean force, Progress progress) throws Exception {
        if (progress != null) progress.status("Minecraft " + versionId + ": metadata …");
        Models.VersionInfo info = versions.find(versionId);
        Path dir = paths.game().resolve("versions").resolve(versionId);
        Files.createDirectories(dir);
        Path json = dir.resolve(versionId + ".json");

        if (!Files.exists(json) || force) {
            String text = http.getText(info.url());
            if (info.sha1() != null && !info.sha1().isBlank()) {
                // safe() turns characters outside letters, digits, dot, underscore and dash into
                // underscores, so "1.20 pre" gives "meta-1.20_pre.json".
                Path tmp = paths.cache().resolve("meta-" + safe(versionId) + ".json");
                Files.writeString(tmp, text, StandardCharsets.UTF_8);
                String actual = HttpUtil.digest(tmp, "SHA-1");
                Files.deleteIfExists(tmp);
                if (!actual.equalsIgnoreCase(info.sha1())) throw new IOException("Version metadata has an invalid SHA-1.");
            }
            Files.writeString(json, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
        // Resolution and every later step run even when the JSON was already on disk, so missing
        // files are still filled in.
        return ensureResolvedProfile(versionId, force, progress);
    }


    /**
     * The profile is resolved once, and the same object feeds every step. Natives must stay last,
     * because extractNatives silently skips library jars that are not yet present.
     */
    public VersionResolver.ResolvedVersion ensureResolvedProfile(String versionId, boolean force, Progress progress) throws Exception {
        VersionResolver.ResolvedVersion resolved = resolver.resolve(versionId);
        ensureClientJar(resolved, force, progress);
        ensureLibraries(resolved, versionId, force, progress);
        ensureAssets(resolved, force, progress);
        ensureLogging(resolved, force, progress);
        ensureLog4jSecurity(resolved, force, progress);
        extractNatives(resolved, versionId, force, progress);
        return resolved;
    }

    private void ensureClientJar(VersionResolver.ResolvedVersion resolved, boolean force, Progress progress) throws Exception {
        if (progress != null) progress.status("Minecraft-Client is being checked…");
        // Without a clientJarId, the jar is looked up under the base Minecraft version's folder.
        String clientId = resolved.clientJarId != null ? resolved.clientJarId : resolved.minecraftVersion;
        Path jar = paths.game().resolve("versions").resolve(clientId).resolve(clientId + ".jar");
        Map<String,Object> download = Json.obj(resolved.downloads.get("client"));
        // When the resolved profile has no client download, the parent version JSON on disk is
        // read. The jar path is then switched to the parent version's folder.
        if (download.isEmpty()) {
            Path parentMeta = paths.game().resolve("versions").resolve(resolved.minecraftVersion).resolve(resolved.minecraftVersion + ".json");
            if (Files.exists(parentMeta)) {
                download = Json.obj(Json.obj(Json.parse(Files.readString(parentMeta, StandardCharsets.UTF_8))).get("downloads"));
                download = Json.obj(download.get("client"));
                clientId = resolved.minecraftVersion;
                jar = paths.game().resolve("versions").resolve(clientId).resolve(clientId + ".jar");
            }
        }
        // With still no download entry, an existing jar is accepted as is, and only a missing jar
        // is an error.
        if (download.isEmpty()) {
            if (!Files.exists(jar)) throw new IOException("No client download exists in version metadata and no JAR is present: " + clientId);
            return;
        }
        String url = Json.str(download.get("url"));
        String sha1 = Json.str(download.get("sha1"));
        if (url == null) throw new IOException("Client download URL is missing.");
        if (needsDownload(jar, sha1, force)) {
            if (progress != null) progress.status("Minecraft " + resolved.minecraftVersion + " is downloading…");
            http.download(url, jar, sha1, (done, total) -> {
                if (progress != null) progress.bytes("Client", done, total);
            });
        }
    }

    private void ensureLibraries(VersionResolver.ResolvedVersion resolved, String activeId, boolean force, Progress progress) throws Exception {
        List<DownloadTask> tasks = new ArrayList<>();
        // Each allowed library can yield up to two tasks: the main artifact and, when a native
        // classifier exists, the classifier artifact.
        for (Map<String,Object> lib : resolved.libraries) {
            if (!Rules.allowed(lib)) continue;
            addLibraryTask(tasks, lib, null, force);
            String classifier = Maven.nativeClassifier(lib);
            if (classifier != null) addLibraryTask(tasks, lib, classifier, force);
        }
        runDownloads(tasks, "Libraries", progress);
    }

    /**
     * Files that already exist are not queued unless force is set and their hash differs; see
     * needsDownload.
     */
    private void addLibraryTask(List<DownloadTask> tasks, Map<String,Object> lib, String classifier, boolean force) {
        try {
            String relPath = Maven.artifactPath(lib, classifier);
            Path target = paths.game().resolve("libraries").resolve(relPath.replace('/', File.separatorChar));
            String sha1 = Maven.sha1(lib, classifier);
            if (!needsDownload(target, sha1, force)) return;
            String url = Maven.artifactUrl(lib, classifier);
            tasks.add(new DownloadTask(url, target, sha1));
        } catch (Exception ex) {
            // Failures for native classifiers and unnamed libraries are ignored.
            if (classifier == null && Json.str(lib.get("name")) != null) throw ex;
        }
    }

    private void ensureAssets(VersionResolver.ResolvedVersion resolved, boolean force, Progress progress) throws Exception {
        if (resolved.assetIndex == null || resolved.assetIndex.isEmpty()) return;
        String indexId = Json.str(resolved.assetIndex.get("id"), resolved.assets);
        String indexUrl = Json.str(resolved.assetIndex.get("url"));
        String indexSha1 = Json.str(resolved.assetIndex.get("sha1"));
        if (indexId == null || indexUrl == null) return;

        Path indexPath = paths.game().resolve("assets").resolve("indexes").resolve(indexId + ".json");
        if (needsDownload(indexPath, indexSha1, force)) {
            if (progress != null) progress.status("Asset-Index " + indexId + " …");
            http.download(indexUrl, indexPath, indexSha1, (done, total) -> {
                if (progress != null) progress.bytes("Asset-Index", done, total);
            });
        }

        // The index is parsed from disk rather than from the download, so it works whether or not
        // it was fetched just now.
        Map<String,Object> index = Json.obj(Json.parse(Files.readString(indexPath, StandardCharsets.UTF_8)));
        Map<String,Object> objects = Json.obj(index.get("objects"));
        List<DownloadTask> tasks = new ArrayList<>(objects.size());
        for (Map.Entry<String,Object> entry : objects.entrySet()) {
            Map<String,Object> obj = Json.obj(entry.getValue());
            String hash = Json.str(obj.get("hash"));
            // The hash serves as file name, folder prefix and checksum at once. For example, hash
            // "ab12…" is stored as objects/ab/ab12… and fetched from <base>/ab/ab12…. Hashes
            // shorter than two characters cannot form a prefix and are skipped.
            if (hash == null || hash.length() < 2) continue;
            Path target = paths.game().resolve("assets").resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
            if (!needsDownload(target, hash, force)) continue;
            // The system property astra.assets.base replaces the default host for asset objects.
            String url = System.getProperty("astra.assets.base", "https://resources.download.minecraft.net") + "/" + hash.substring(0, 2) + "/" + hash;
            tasks.add(new DownloadTask(url, target, hash));
        }
        runDownloads(tasks, "Assets", progress);

        // Virtual asset indexes need the objects copied under their original names.
        if (Json.bool(index.get("virtual"), false)) {
            if (progress != null) progress.status("Preparing virtual assets …");
            Path virtual = paths.game().resolve("assets").resolve("virtual").resolve(indexId);
            for (Map.Entry<String,Object> entry : objects.entrySet()) {
                Map<String,Object> obj = Json.obj(entry.getValue());
                String hash = Json.str(obj.get("hash"));
                if (hash == null || hash.length() < 2) continue;
                Path source = paths.game().resolve("assets").resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
                // Normalizing and then checking the prefix drops keys such as "../x" that would
                // resolve outside the virtual folder.
                Path target = virtual.resolve(entry.getKey()).normalize();
                if (!target.startsWith(virtual)) continue;
                // Existing copies are kept unless force is set, and they are never compared
                // against the object hash.
                if (!Files.exists(target) || force) {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Called separately for each instance directory. It depends on ensureAssets having already
     * stored the index and objects, and it returns quietly when the index file is absent or lacks
     * the map_to_resources flag.
     */
    public void materializeLegacyResources(VersionResolver.ResolvedVersion resolved, Path gameDir, boolean force, Progress progress) throws Exception {
        if (resolved.assetIndex == null || resolved.assetIndex.isEmpty()) return;
        String indexId = Json.str(resolved.assetIndex.get("id"), resolved.assets);
        if (indexId == null) return;
        Path indexPath = paths.game().resolve("assets").resolve("indexes").resolve(indexId + ".json");
        if (!Files.exists(indexPath)) return;
        Map<String,Object> index = Json.obj(Json.parse(Files.readString(indexPath, StandardCharsets.UTF_8)));
        if (!Json.bool(index.get("map_to_resources"), false)) return;
        if (progress != null) progress.status("Preparing legacy resources for the instance…");
        Path resources = gameDir.resolve("resources");
        for (Map.Entry<String,Object> entry : Json.obj(index.get("objects")).entrySet()) {
            String hash = Json.str(Json.obj(entry.getValue()).get("hash"));
            if (hash == null || hash.length() < 2) continue;
            Path source = paths.game().resolve("assets").resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
            Path target = resources.resolve(entry.getKey()).normalize();
            // Same guard as for virtual assets: entries whose normalized path leaves the resources
            // folder are skipped, not reported.
            if (!target.startsWith(resources)) continue;
            if (!Files.exists(target) || force) {
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void ensureLog4jSecurity(VersionResolver.ResolvedVersion resolved, boolean force, Progress progress) throws Exception {
        String version = resolved.minecraftVersion;
        String url;
        String file;
        String sha1;
        // Only two version ranges get a security config, and any other version returns without
        // downloading. The URL is built from the fixed file name and its SHA-1, which is also used
        // to verify the download.
        if (MinecraftVersions.between(version, "1.7", "1.11.2")) {
            file = "log4j2_17-111.xml";
            sha1 = "dd2b723346a8dcd48e7f4d245f6bf09e98db9696";
            url = "https://launcher.mojang.com/v1/objects/" + sha1 + "/" + file;
        } else if (MinecraftVersions.between(version, "1.12", "1.16.5")) {
            file = "log4j2_112-116.xml";
            sha1 = "02937d122c86ce73319ef9975b58896fc1b491d1";
            url = "https://launcher.mojang.com/v1/objects/" + sha1 + "/" + file;
        } else {
            return;
        }
        Path target = paths.game().resolve("security").resolve(file);
        if (needsDownload(target, sha1, force)) {
            if (progress != null) progress.status("Checking Log4j security configuration …");
            http.download(url, target, sha1, (done, total) -> {
                if (progress != null) progress.bytes("Security configuration", done, total);
            });
        }
    }

    private void ensureLogging(VersionResolver.ResolvedVersion resolved, boolean force, Progress progress) throws Exception {
        // Reads logging.client.file. If either the id or the url is absent, the step is skipped.
        Map<String,Object> file = Json.obj(Json.obj(resolved.logging.get("client")).get("file"));
        String id = Json.str(file.get("id"));
        String url = Json.str(file.get("url"));
        String sha1 = Json.str(file.get("sha1"));
        if (id == null || url == null) return;
        Path target = paths.game().resolve("assets").resolve("log_configs").resolve(id);
        if (needsDownload(target, sha1, force)) {
            if (progress != null) progress.status("Logging configuration …");
            http.download(url, target, sha1, (done, total) -> {
                if (progress != null) progress.bytes("Logging", done, total);
            });
        }
    }

    private void extractNatives(VersionResolver.ResolvedVersion resolved, String versionId, boolean force, Progress progress) throws Exception {
        Path nativesDir = paths.game().resolve("versions").resolve(versionId).resolve("natives");
        Files.createDirectories(nativesDir);
        // A forced run empties the natives folder first so that stale files disappear. Otherwise,
        // existing files are simply overwritten by the extraction.
        if (force) clearDirectory(nativesDir);
        if (progress != null) progress.status("Preparing native libraries …");
        for (Map<String,Object> lib : resolved.libraries) {
            if (!Rules.allowed(lib)) continue;
            String classifier = Maven.nativeClassifier(lib);
            if (classifier == null) continue;
            String relPath = Maven.artifactPath(lib, classifier);
            Path jar = paths.game().resolve("libraries").resolve(relPath.replace('/', File.separatorChar));
            // A native jar can be missing when its download failed and was ignored in
            // addLibraryTask, so it is skipped here rather than raising an error.
            if (!Files.exists(jar)) continue;
            // META-INF/ is always excluded, and the library's extract.exclude entries are added as
            // further prefixes.
            List<String> excludes = new ArrayList<>(List.of("META-INF/"));
            for (Object exclude : Json.arr(Json.obj(lib.get("extract")).get("exclude"))) excludes.add(Json.str(exclude, ""));
            unzipSelected(jar, nativesDir, excludes);
        }
    }

    private void runDownloads(List<DownloadTask> tasks, String label, Progress progress) throws Exception {
        if (tasks.isEmpty()) return;
        if (progress != null) {
            progress.status(label + ": " + tasks.size() + " files…");
            progress.items(label, 0, tasks.size());
        }
        // The pool size is the CPU count, clamped to between 2 and 12. For example, 1 CPU gives 2
        // threads, 8 CPUs give 8, and 16 CPUs give 12.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(12, Math.max(2, Runtime.getRuntime().availableProcessors())));
        AtomicInteger done = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>();
        for (DownloadTask task : tasks) {
            futures.add(pool.submit(() -> {
                try {
                    http.download(task.url, task.dest, task.sha1, null);
                    // Progress.items is called from worker threads. Each count is unique, but
                    // calls may arrive concurrently and out of order.
                    int current = done.incrementAndGet();
                    if (progress != null) progress.items(label, current, tasks.size());
                } catch (Exception ex) {
                    // The task is a Runnable, which cannot throw checked exceptions. The failure
                    // is therefore wrapped, and the cause taken from ExecutionException below is
                    // this CompletionException.
                    throw new CompletionException(ex);
                }
            }));
        }
        // shutdown still lets queued tasks run. The loop below waits for every future, so all
        // downloads finish or fail before the first failure is rethrown.
        pool.shutdown();
        Throwable first = null;
        for (Future<?> future : futures) {
            try { future.get(); }
            catch (ExecutionException ex) { if (first == null) first = ex.getCause(); }
        }
        if (first != null) {
            pool.shutdownNow();
            if (first instanceof Exception ex) throw ex;
            // Reached only when the cause is a Throwable that is not an Exception, such as an
            // Error.
            throw new IOException("Download fehlgeschlagen", first);
        }
    }

    /**
     * Without force, an existing file is trusted without hashing. With force and a known hash, the
     * file is re-hashed, and a read error also counts as needing a download. For example, a file
     * that exists with force set to false returns false, and a missing file always returns true.
     */
    private boolean needsDownload(Path target, String sha1, boolean force) {
        if (!Files.exists(target)) return true;
        if (!force || sha1 == null || sha1.isBlank()) return false;
        try { return !HttpUtil.digest(target, "SHA-1").equalsIgnoreCase(sha1); }
        catch (IOException ex) { return true; }
    }

    private static void unzipSelected(Path archive, Path targetDir, List<String> excludePrefixes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Backslashes are converted to forward slashes so that exclude prefixes match
                // entries written with Windows separators.
                String name = entry.getName().replace('\\', '/');
                // Directory entries are skipped, because each file's parent folders are created as
                // it is written.
                boolean skip = entry.isDirectory();
                for (String prefix : excludePrefixes) if (prefix != null && !prefix.isBlank() && name.startsWith(prefix)) skip = true;
                if (!skip) {
                    Path out = targetDir.resolve(name).normalize();
                    // Unlike the asset copies, an entry that would land outside the natives folder
                    // aborts the whole extraction with an exception.
                    if (!out.startsWith(targetDir)) throw new IOException("Invalid native path: " + name);
                    Files.createDirectories(out.getParent());
                    // Files.copy reads the zip stream only up to the end of the current entry.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    private static void clearDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes children before their parents, and the root folder itself is
            // kept. Deletion errors are ignored, so some files may remain.
            walk.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(dir)).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (IOException ignored) {}
            });
        }
    }

    private static String safe(String value) { return value.replaceAll("[^A-Za-z0-9._-]", "_"); }

    private record DownloadTask(String url, Path dest, String sha1) {}

    /**
     * Only status must be implemented, while items and bytes default to doing nothing.
     */
    public interface Progress {
        void status(String text);
        default void items(String label, int done, int total) {}
        default void bytes(String label, long done, long total) {}
    }
}
