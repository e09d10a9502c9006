/*
 * Searches Modrinth and installs its mods, resource packs and shader packs into a game instance.
 * Searches build a query URL from facets, fetch JSON through the shared HttpUtil and parse the
 * hits. Results are kept in a 45-second cache keyed by URL plus local filters, and identical
 * concurrent searches share one in-flight future. Mod installs take the first listed version for
 * the instance's game version and loader, and install required dependencies before each file lands
 * in the mods folder. Visited projects and versions are tracked so none repeats, and the public
 * install, import and remove methods hand this service to InstanceOperations.
 */
package ralnerex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public final class ModrinthService {
    private static final String DEFAULT_API = "https://api.modrinth.com/v2";
    /**
     * A cached result older than this is fetched again on the next identical search; it is
     * overwritten, not evicted.
     */
    private static final long SEARCH_CACHE_MILLIS = 45_000L;

    private final HttpUtil http;
    private final InstanceStore instances;

    /**
     * Holds an immutable copy of the hits and the millisecond time at which their fetch began.
     */
    private record CacheEntry(long createdAt, List<Models.ModSearchHit> hits) {}

    /**
     * Keyed by the string built in cachedSearch, so the same URL with different local filters gets
     * separate entries.
     */
    private final ConcurrentHashMap<String, CacheEntry> searchCache = new ConcurrentHashMap<>();
    /**
     * A future sits here only while its fetch runs, so a second caller with the same key waits for
     * it instead of sending another request.
     */
    private final ConcurrentHashMap<String, CompletableFuture<List<Models.ModSearchHit>>> inFlightSearches = new ConcurrentHashMap<>();

    public ModrinthService(HttpUtil http, InstanceStore instances) {
        this.http = http;
        this.instances = instances;
    }

    public interface Progress {
        void status(String message);
        /**
         * A no-op by default, so a caller that only wants status messages implements one method.
         */
        default void bytes(String label, long done, long total) {}
    }

    /**
     * The system property overrides the base URL, and trailing slashes are stripped so appended
     * paths such as "/search" never get a double slash; an unset or blank property uses the
     * default.
     */
    static String api() {
        String configured = System.getProperty("astra.modrinth.api", "").trim();
        return configured.isBlank() ? DEFAULT_API : configured.replaceAll("/+$", "");
    }

    public List<Models.ModSearchHit> search(Models.Instance instance, String query) throws Exception {
        // Convenience form: the first 30 hits, no category.
        return search(instance, query, 30, 0);
    }

    public List<Models.ModSearchHit> search(Models.Instance instance, String query, int limit, int offset)
            throws Exception {
        return search(instance, query, null, limit, offset);
    }

    /**
     * Tries a strict search first, with version, loader and category facets. If that is empty and
     * an instance is given, it asks again with only the version facet and filters the hits locally
     * by loader slug, category and game version. Example: a Fabric instance with category
     * "Optimization" and no strict hits refetches and keeps only hits whose categories include
     * both "fabric" and "optimization". A null instance returns the strict result even when it is
     * empty.
     */
    public List<Models.ModSearchHit> search(Models.Instance instance, String query, String category, int limit, int offset)
            throws Exception {
        String strict = searchUrl(instance, query, category, limit, offset);
        List<Models.ModSearchHit> results = cachedSearch(strict, null, null, null);
        if (!results.isEmpty() || instance == null) return results;
        return cachedSearch(searchUrlWithoutLoader(instance, query, limit, offset), loaderSlug(instance),
                normalizedCategory(category), instance.minecraftVersion);
    }

    public List<Models.ModSearchHit> searchContent(Models.Instance instance, String query, String projectType,
                                                   int limit, int offset) throws Exception {
        // Unknown or null types fall back to "mod", so this never sends an unrecognised project
        // type.
        String type = normalizeProjectType(projectType);
        List<Models.ModSearchHit> results = cachedSearch(
                contentSearchUrl(instance, query, type, limit, offset, true), null, null, null);
        if (!results.isEmpty() || instance == null) return results;
        // Retry without the version facet and filter the hits by version locally.
        return cachedSearch(contentSearchUrl(instance, query, type, limit, offset, false),
                null, null, instance.minecraftVersion);
    }

    private List<Models.ModSearchHit> cachedSearch(String url, String requiredLoader, String requiredCategory,
                                                   String requiredVersion) throws Exception {
        // Null filters appear as the text "null" in the key, which keeps filtered and unfiltered
        // lookups of the same URL apart.
        String cacheKey = url + "|loader=" + requiredLoader + "|category=" + requiredCategory
                + "|version=" + requiredVersion;
        CacheEntry cached = searchCache.get(cacheKey);
        long now = System.currentTimeMillis();
        if (cached != null && now - cached.createdAt() < SEARCH_CACHE_MILLIS) return cached.hits();
        CompletableFuture<List<Models.ModSearchHit>> created = new CompletableFuture<>();
        // putIfAbsent is atomic, so exactly one caller per key registers its future and does the
        // fetch.
        CompletableFuture<List<Models.ModSearchHit>> existing = inFlightSearches.putIfAbsent(cacheKey, created);
        if (existing != null) {
            // A waiting caller gets the same list the fetching caller got, or its failure; a cause
            // that is not an Exception, such as an Error, is wrapped in an IOException.
            try { return existing.get(); }
            catch (ExecutionException e) {
                Throwable c = e.getCause();
                if (c instanceof Exception ex) throw ex;
                throw new IOException("Modrinth search failed.", c);
            }
        }
        try {
            Map<String, Object> json = http.getJson(url);
            List<Models.ModSearchHit> hits = List.copyOf(parseSearchHits(json, requiredLoader,
                    requiredCategory, requiredVersion));
            // The entry's age counts from before the fetch, so a slow request shortens its own
            // cache life.
            searchCache.put(cacheKey, new CacheEntry(now, hits));
            created.complete(hits);
            return hits;
        } catch (Exception e) {
            created.completeExceptionally(e);
            throw e;
        } finally {
            // The two-argument remove drops only this caller's own future, and it runs after
            // failure too, so a failed search can be retried at once.
            inFlightSearches.remove(cacheKey, created);
        }
    }

    /**
     * Skips entries without a project_id. Each remaining hit's categories and
     * additional_categories are merged into one lowercase set, and a required loader or category
     * matches if it appears in either list. A missing title falls back to the id, and missing
     * downloads count as 0.
     */
    private static List<Models.ModSearchHit> parseSearchHits(Map<String, Object> json, String requiredLoader,
                                                             String requiredCategory, String requiredVersion) {
        List<Models.ModSearchHit> hits = new ArrayList<>();
        for (Object item : Json.arr(json.get("hits"))) {
            Map<String, Object> h = Json.obj(item);
            String id = Json.str(h.get("project_id"));
            if (id == null) continue;
            Set<String> categories = new LinkedHashSet<>();
            // Lowercasing here lets the lowercase loader slug and normalised category match
            // regardless of how the API cased them.
            for (Object c : Json.arr(h.get("categories"))) categories.add(String.valueOf(c).toLowerCase(Locale.ROOT));
            for (Object c : Json.arr(h.get("additional_categories"))) categories.add(String.valueOf(c).toLowerCase(Locale.ROOT));
            if (requiredLoader != null && !categories.contains(requiredLoader)) continue;
            if (requiredCategory != null && !categories.contains(requiredCategory)) continue;
            if (requiredVersion != null) {
                boolean versionMatch = false;
                for (Object v : Json.arr(h.get("versions"))) {
                    // Versions are compared ignoring case, and one matching entry is enough.
                    if (requiredVersion.equalsIgnoreCase(String.valueOf(v))) { versionMatch = true; break; }
                }
                if (!versionMatch) continue;
            }
            hits.add(new Models.ModSearchHit(id,
                    Json.str(h.get("slug"), ""),
                    Json.str(h.get("title"), id),
                    Json.str(h.get("description"), ""),
                    Json.str(h.get("icon_url")),
                    Json.lng(h.get("downloads"), 0L),
                    Json.str(h.get("author"), "")));
        }
        return hits;
    }

    static String searchUrl(Models.Instance instance, String query) {
        // Same defaults as the public search: 30 hits from offset 0.
        return searchUrl(instance, query, 30, 0);
    }

    static String searchUrl(Models.Instance instance, String query, int limit, int offset) {
        return searchUrl(instance, query, null, limit, offset);
    }

    /**
     * The loader and version facets are added together, and only when both are known; an instance
     * with an unsupported loader gets neither. Example: Fabric, "1.20.1", category "Optimization"
     * gives project_type:mod, versions:1.20.1, categories:fabric and categories:optimization, each
     * in its own bracketed group.
     */
    static String searchUrl(Models.Instance instance, String query, String category, int limit, int offset) {
        List<String> facets = new ArrayList<>();
        facets.add("[\"project_type:mod\"]");
        String loader = loaderSlug(instance);
        if (instance != null && loader != null && instance.minecraftVersion != null && !instance.minecraftVersion.isBlank()) {
            facets.add("[\"versions:" + escape(instance.minecraftVersion) + "\"]");
            facets.add("[\"categories:" + loader + "\"]");
        }
        String normalizedCategory = normalizedCategory(category);
        if (normalizedCategory != null) facets.add("[\"categories:" + escape(normalizedCategory) + "\"]");
        return searchEndpoint(query, limit, offset, facets);
    }

    /**
     * Leaves out the loader and category facets; search applies those as local filters on the hits
     * instead.
     */
    private static String searchUrlWithoutLoader(Models.Instance instance, String query, int limit, int offset) {
        List<String> facets = new ArrayList<>();
        facets.add("[\"project_type:mod\"]");
        if (instance != null && instance.minecraftVersion != null && !instance.minecraftVersion.isBlank()) {
            facets.add("[\"versions:" + escape(instance.minecraftVersion) + "\"]");
        }
        return searchEndpoint(query, limit, offset, facets);
    }

    /**
     * With exactVersion false the version facet is omitted, and searchContent then filters the
     * hits by version locally.
     */
    private static String contentSearchUrl(Models.Instance instance, String query, String projectType,
                                           int limit, int offset, boolean exactVersion) {
        List<String> facets = new ArrayList<>();
        facets.add("[\"project_type:" + projectType + "\"]");
        if (exactVersion && instance != null && instance.minecraftVersion != null
                && !instance.minecraftVersion.isBlank()) {
            facets.add("[\"versions:" + escape(instance.minecraftVersion) + "\"]");
        }
        return searchEndpoint(query, limit, offset, facets);
    }

    /**
     * The limit is clamped to 1..100 and the offset to at least 0; for example limit 250 becomes
     * 100, limit 0 becomes 1 and offset -5 becomes 0. A blank query sorts by downloads and any
     * other query by relevance. Both the query and the joined facet array are URL-encoded.
     */
    private static String searchEndpoint(String query, int limit, int offset, List<String> facets) {
        String safeQuery = query == null ? "" : query.trim();
        String index = safeQuery.isBlank() ? "downloads" : "relevance";
        return api() + "/search?limit=" + Math.max(1, Math.min(100, limit))
                + "&offset=" + Math.max(0, offset)
                + "&index=" + index
                + "&query=" + HttpUtil.enc(safeQuery)
                + "&facets=" + HttpUtil.enc("[" + String.join(",", facets) + "]");
    }

    /**
     * Trims and lowercases; blank input or "all" in any case means no category filter and yields
     * null.
     */
    private static String normalizedCategory(String category) {
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() || "all".equals(normalized) ? null : normalized;
    }

    /**
     * Accepts several spellings of resource pack and shader without trimming; anything else, null
     * included, becomes "mod".
     */
    private static String normalizeProjectType(String projectType) {
        String type = projectType == null ? "" : projectType.toLowerCase(Locale.ROOT);
        return switch (type) {
            case "resourcepack", "resource_pack", "resource-pack" -> "resourcepack";
            case "shader", "shaders" -> "shader";
            default -> "mod";
        };
    }

    /**
     * Only Fabric and Forge instances can install. The two sets and the output list are shared
     * across the whole recursive walk, so each project and version is handled once. Paths are
     * appended after their dependencies, which puts the root mod's file last.
     */
    public List<Path> astraOriginal_install(Models.Instance instance, Models.ModSearchHit root, Progress progress) throws Exception {
        String loader = loaderSlug(instance);
        if (loader == null) throw new IOException("This instance does not use a supported mod loader.");
        instances.ensureInstanceFolders(instance);
        Set<String> done = new LinkedHashSet<>();
        Set<String> resolvedVersions = new LinkedHashSet<>();
        List<Path> out = new ArrayList<>();
        installProject(instance, root.projectId(), loader, done, resolvedVersions, out, progress);
        return out;
    }

    private void installProject(Models.Instance instance, String projectId, String loader,
                                Set<String> done, Set<String> resolvedVersions, List<Path> out, Progress progress) throws Exception {
        // Set.add returns false for a project already visited, which also stops dependency cycles;
        // a null id is ignored.
        if (projectId == null || !done.add(projectId)) return;
        // The game version and loader are each sent as an encoded one-element JSON array, and only
        // the first returned version is used.
        String url = api() + "/project/" + HttpUtil.enc(projectId) + "/version?game_versions="
                + HttpUtil.enc("[\"" + escape(instance.minecraftVersion) + "\"]")
                + "&loaders=" + HttpUtil.enc("[\"" + loader + "\"]");
        List<Object> versions = http.getJsonArray(url);
        // Throws for the root or for any required dependency without a match, which ends the whole
        // install.
        if (versions.isEmpty()) throw new IOException("No compatible version was found on Modrinth.");
        Map<String, Object> version = Json.obj(versions.get(0));
        installVersion(instance, version, loader, done, resolvedVersions, out, progress);
    }

    private void installVersion(Models.Instance instance, Map<String, Object> version, String loader,
                                Set<String> done, Set<String> resolvedVersions, List<Path> out, Progress progress) throws Exception {
        // Runs before the duplicate check below, so it sees every visit of a version, repeats
        // included.
        ModUpdates.checkPinnedVersion(instance, version);
        String versionId = Json.str(version.get("id"));
        // A version without an id skips deduplication.
        if (versionId != null && !resolvedVersions.add(versionId)) return;
        for (Object item : Json.arr(version.get("dependencies"))) {
            Map<String, Object> d = Json.obj(item);
            // Only required dependencies are followed; a specific version_id takes precedence over
            // the project_id.
            if (!"required".equalsIgnoreCase(Json.str(d.get("dependency_type"), ""))) continue;
            String dependencyVersion = Json.str(d.get("version_id"));
            String dependencyProject = Json.str(d.get("project_id"));
            if (dependencyVersion != null) {
                Map<String, Object> dv = http.getJson(api() + "/version/" + HttpUtil.enc(dependencyVersion));
                installVersion(instance, dv, loader, done, resolvedVersions, out, progress);
            } else if (dependencyProject != null) {
                installProject(instance, dependencyProject, loader, done, resolvedVersions, out, progress);
            }
        }
        Map<String, Object> selected = null;
        for (Object fileItem : Json.arr(version.get("files"))) {
            Map<String, Object> file = Json.obj(fileItem);
            // Keeps the first file unless a primary one exists, then takes the first primary.
            // Example: [a, b primary, c primary] picks a, then b, and stops at b.
            if (selected == null || Json.bool(file.get("primary"), false)) selected = file;
            if (Json.bool(file.get("primary"), false)) break;
        }
        if (selected == null) throw new IOException("Modrinth version contains no downloadable file.");
        String fileUrl = Json.str(selected.get("url"));
        // Without a filename the name becomes "mod-" plus the version id plus ".jar", then
        // reserved characters are replaced.
        String filename = safeFilename(Json.str(selected.get("filename"), "mod-" + versionId + ".jar"));
        if (fileUrl == null) throw new IOException("Modrinth file has no download URL.");
        String expectedSha1 = Json.str(Json.obj(selected.get("hashes")).get("sha1"));
        Path target = instances.modsDir(instance).resolve(filename);
        // An existing file whose SHA-1 matches is reused without downloading, and it is still
        // reported in the output. A read error during hashing falls through to a fresh download.
        if (Files.isRegularFile(target) && expectedSha1 != null) {
            try {
                if (expectedSha1.equalsIgnoreCase(HttpUtil.digest(target, "SHA-1"))) {
                    out.add(target);
                    return;
                }
            } catch (IOException ignored) {}
        }
        if (progress != null) progress.status("Installing mod: " + filename);
        // The expected SHA-1, which may be null, is handed to the download, and byte progress is
        // forwarded under the file name.
        http.download(fileUrl, target, expectedSha1, (bytesDone, total) -> {
            if (progress != null) progress.bytes(filename, bytesDone, total);
        });
        out.add(target);
    }

    /**
     * Mods go through the dispatched install, and the returned path is the last one installed,
     * which is the chosen project's own file. Other types look up versions by game version only,
     * with no loader filter, and their file is downloaded every time, with no check for an
     * existing file.
     */
    public Path astraOriginal_installContent(Models.Instance instance, Models.ModSearchHit hit, String projectType,
                               Progress progress) throws Exception {
        if (instance == null) throw new IOException("Choose an instance first.");
        instances.ensureInstanceFolders(instance);
        String type = normalizeProjectType(projectType);
        if ("mod".equals(type)) {
            List<Path> installed = install(instance, hit, progress);
            return installed.isEmpty() ? null : installed.get(installed.size() - 1);
        }

        String url = api() + "/project/" + HttpUtil.enc(hit.projectId()) + "/version?game_versions="
                + HttpUtil.enc("[\"" + escape(instance.minecraftVersion) + "\"]");
        List<Object> versions = http.getJsonArray(url);
        if (versions.isEmpty()) throw new IOException("No compatible " + type + " version was found.");
        Map<String, Object> version = Json.obj(versions.get(0));
        Map<String, Object> selected = null;
        for (Object fileItem : Json.arr(version.get("files"))) {
            Map<String, Object> file = Json.obj(fileItem);
            if (selected == null || Json.bool(file.get("primary"), false)) selected = file;
            if (Json.bool(file.get("primary"), false)) break;
        }
        if (selected == null) throw new IOException("Project contains no downloadable file.");

        String fileUrl = Json.str(selected.get("url"));
        // The fallback name uses the type and the version id, or "file" when the id is missing,
        // for example "shader-file.zip".
        String filename = safeFilename(Json.str(selected.get("filename"),
                type + "-" + Json.str(version.get("id"), "file") + ".zip"));
        if (fileUrl == null) throw new IOException("Project file has no download URL.");
        String expectedSha1 = Json.str(Json.obj(selected.get("hashes")).get("sha1"));

        // Resource packs go to "resourcepacks" under the game directory and shaders to
        // "shaderpacks"; the folder is created if absent.
        Path targetDirectory = instances.gameDir(instance).resolve(
                "resourcepack".equals(type) ? "resourcepacks" : "shaderpacks");
        java.nio.file.Files.createDirectories(targetDirectory);
        Path target = targetDirectory.resolve(filename);
        if (progress != null) progress.status("Installing " + type + ": " + filename);
        http.download(fileUrl, target, expectedSha1, (done, total) -> {
            if (progress != null) progress.bytes(filename, done, total);
        });

        // On Fabric, also install Iris unless it is already present.
        if ("shader".equals(type) && "fabric".equalsIgnoreCase(instance.loader)) {
            ensureFabricShaderSupport(instance, progress);
        }
        return target;
    }

    /**
     * Treats any listed mod whose file name contains "iris", in any case, as already present.
     * Otherwise it takes the first search hit with slug "iris" or a title containing "iris" and
     * installs it with its dependencies. Every failure is swallowed, since the shader pack
     * download has already finished.
     */
    private void ensureFabricShaderSupport(Models.Instance instance, Progress progress) {
        try {
            for (Path installed : listInstalled(instance)) {
                if (installed.getFileName().toString().toLowerCase(Locale.ROOT).contains("iris")) return;
            }
            if (progress != null) progress.status("Adding Iris shader support\u2026");
            Models.ModSearchHit iris = null;
            for (Models.ModSearchHit hit : search(instance, "Iris Shaders", 10, 0)) {
                if ("iris".equalsIgnoreCase(hit.slug())
                        || hit.title().toLowerCase(Locale.ROOT).contains("iris")) {
                    iris = hit;
                    break;
                }
            }
            if (iris != null) install(instance, iris, progress);
        } catch (Exception ignored) {
            // The shader pack itself is already installed and remains usable.
        }
    }

    /**
     * Any type other than "shader" or "shaders" lists resource packs. Only regular files are
     * returned, sorted by path, and a missing folder gives an empty list.
     */
    public List<Path> listContent(Models.Instance instance, String projectType) throws IOException {
        if (instance == null) return List.of();
        instances.ensureInstanceFolders(instance);
        boolean shaders = "shader".equalsIgnoreCase(projectType) || "shaders".equalsIgnoreCase(projectType);
        Path directory = instances.gameDir(instance).resolve(shaders ? "shaderpacks" : "resourcepacks");
        if (!java.nio.file.Files.isDirectory(directory)) return List.of();
        try (var stream = java.nio.file.Files.list(directory)) {
            return stream.filter(java.nio.file.Files::isRegularFile).sorted().toList();
        }
    }

    /**
     * Keeps the mods-folder entries for which InGameBridgeService.isUserMod returns true, sorted
     * by path.
     */
    public List<Path> listInstalled(Models.Instance instance) throws IOException {
        instances.ensureInstanceFolders(instance);
        try (var stream = Files.list(instances.modsDir(instance))) {
            return stream.filter(InGameBridgeService::isUserMod).sorted().toList();
        }
    }

    /**
     * The extension check runs after sanitising, ignoring case; a file of the same name in the
     * mods folder is replaced.
     */
    public Path astraOriginal_importJar(Models.Instance instance, Path source) throws IOException {
        instances.ensureInstanceFolders(instance);
        String filename = safeFilename(source.getFileName().toString());
        if (!filename.toLowerCase(java.util.Locale.ROOT).endsWith(".jar")) {
            throw new IOException("Only .jar mod files are accepted.");
        }
        Path target = instances.modsDir(instance).resolve(filename);
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * A path that no longer exists is not an error.
     */
    public void astraOriginal_remove(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /**
     * Returns a lowercase slug for Fabric or Forge in any case and null for everything else. Null
     * disables installs and the loader and version facets in searchUrl.
     */
    private static String loaderSlug(Models.Instance instance) {
        if (instance == null || instance.loader == null) return null;
        if ("fabric".equalsIgnoreCase(instance.loader)) return "fabric";
        if ("forge".equalsIgnoreCase(instance.loader)) return "forge";
        return null;
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c.jar" becomes "a_b_c.jar"; a
     * null or blank result becomes "mod.jar".
     */
    private static String safeFilename(String name) {
        String value = name == null ? "mod.jar" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return value.isBlank() ? "mod.jar" : value;
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * The result is placed inside JSON string literals, for example 1"2 becomes 1\"2.
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // The public operations below are dispatched through InstanceOperations.
    @SuppressWarnings("unchecked")
    public List<Path> install(Models.Instance instance, Models.ModSearchHit hit, Progress progress) throws Exception {
        // The cast is unchecked, so the list element type rests on what the dispatcher returns.
        return (List<Path>) InstanceOperations.modrinth(this, "install", new Object[]{instance, hit, progress});
    }

    public Path installContent(Models.Instance instance, Models.ModSearchHit hit, String projectType,
                               Progress progress) throws Exception {
        return (Path) InstanceOperations.modrinth(this, "installContent", new Object[]{instance, hit, projectType, progress});
    }

    /**
     * Catches everything and rethrows it unchanged, so a checked exception other than IOException
     * can still reach callers despite the throws clause.
     */
    public Path importJar(Models.Instance instance, Path source) throws IOException {
        try {
            return (Path) InstanceOperations.modrinth(this, "importJar", new Object[]{instance, source});
        } catch (Throwable thrown) {
            // Written as a throw so the compiler sees that the method ends here.
            throw sneakyThrow(thrown);
        }
    }

    public void remove(Path path) throws IOException {
        try {
            InstanceOperations.modrinth(this, "remove", new Object[]{path});
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no checked exception has to be
        // declared.
        throw (T) thrown;
    }
}
