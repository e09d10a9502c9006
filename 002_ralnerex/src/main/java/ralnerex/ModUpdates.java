/*
 * Scans an instance's mods folder, hashing each qualifying jar with SHA-1 and looking up its
 * installed version and newest compatible version by hash, then installs a chosen set of updates.
 * apply runs inside InstanceOperations.edit and expects the full scan list plus a subset of it. It
 * resolves required dependencies recursively and checks the resulting set for conflicts. It then
 * downloads into a temporary work folder, verifies the folder still matches the scan, and rewrites
 * the managed-mods properties file. Finally it swaps files in, keeping backups for rollback.
 */
package ralnerex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Whole-folder mod update scanner and installer. */
public final class ModUpdates {
    /**
     * One scanned jar: its SHA-1 hash, the repository record matched by that hash, and the newest
     * compatible version of the same project; an empty map stands for no match in both.
     */
    public record Entry(Path file, String hash, Map<String, Object> installed, Map<String, Object> latest) {
        public boolean known() {
            return !installed.isEmpty();
        }

        /**
         * The date_published values are compared as strings, so they order by time only when both
         * share one fixed-width format; a missing date becomes "", so a dated latest beats an
         * undated installed version.
         */
        public boolean available() {
            return known() && !latest.isEmpty()
                    && !LibraryRepository.id(installed).equals(LibraryRepository.id(latest))
                    && Json.str(latest.get("date_published"), "")
                    .compareTo(Json.str(installed.get("date_published"), "")) > 0;
        }
    }

    private final AppContext app;
    private final LibraryRepository repo;

    public ModUpdates(AppContext app) {
        this.app = app;
        // The repository is built on the application's shared HTTP client.
        repo = new LibraryRepository(app.http);
    }

    /**
     * Returns entries in sorted path order, or an empty list when the mods folder does not exist;
     * status gets one message per file hashed.
     */
    public List<Entry> scan(Models.Instance instance, Consumer<String> status) throws Exception {
        Map<Path, String> files = new LinkedHashMap<>();
        Path dir = app.instances.modsDir(instance);
        if (!Files.isDirectory(dir))
            return List.of();
        try (var stream = Files.list(dir)) {
            // Only regular files, not symlinks, ending in ".jar" and accepted by
            // LibraryFiles.content under "mods/" are hashed; sorting keeps the result order stable
            // between scans.
            for (Path file : stream.sorted().toList())
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && file.toString().endsWith(".jar")
                        && LibraryFiles.content("mods/" + file.getFileName())) {
                    status.accept("Checking " + file.getFileName());
                    files.put(file, HttpUtil.digest(file, "SHA-1"));
                }
        }

        // Both lookups are batched over all hashes at once, and their results are read back by
        // hash.
        Map<String, Object> versions = repo.versions(files.values());
        Map<String, Object> updates = repo.updates(files.values(), instance);
        List<Entry> result = new ArrayList<>();
        for (var e : files.entrySet()) {
            Map<String, Object> installed = Json.obj(versions.get(e.getValue())), latest = Json.obj(updates.get(e.getValue()));
            // An update for a different project than the installed one, or one the instance cannot
            // use, is dropped, so available() reports false for that entry.
            if (!latest.isEmpty() && (!LibraryRepository.project(latest).equals(LibraryRepository.project(installed))
                    || !LibraryRepository.compatible(instance, latest)))
                latest = Map.of();
            result.add(new Entry(e.getKey(), e.getValue(), installed, latest));
        }
        return result;
    }

    /**
     * An empty pin means the project is unpinned; otherwise only the pinned version id may be
     * installed.
     */
    public static void checkPinnedVersion(Models.Instance instance, Map<String, Object> latest) throws IOException {
        String pinned = LibraryState.pin(instance, LibraryRepository.project(latest));
        if (!pinned.isEmpty() && !pinned.equals(LibraryRepository.id(latest)))
            throw new IOException(
                    "This project is pinned. Unpin it in Library > Mod updates first.");
    }

    /**
     * Returns the number of mod files written, not counting the settings file.
     */
    public int apply(Models.Instance instance, List<Entry> entries, List<Entry> selected, Consumer<String> status)
            throws Exception {
        return InstanceOperations.edit(app, () -> applyPrepared(instance, entries, selected, status));
    }

    private int applyPrepared(Models.Instance instance, List<Entry> entries, List<Entry> selected,
            Consumer<String> status) throws Exception {
        // The snapshot is taken only for a non-empty selection, so an empty selection fails
        // without one.
        if (!selected.isEmpty())
            InstanceOperations.before(app.instances, instance, "Before mod updates");
        if (selected.isEmpty())
            throw new IOException("Select at least one update");

        // Maps each project id to its scanned entry; two known jars of one project abort, because
        // later lookups by project must be unambiguous.
        Map<String, Entry> installed = new HashMap<>();
        for (Entry e : entries)
            if (e.known() && installed.put(LibraryRepository.project(e.installed), e) != null)
                throw new IOException("Duplicate versions of a mod are installed. Remove the duplicate first.");

        // Maps project id to the version to install; a later selection for the same project
        // overwrites an earlier one, and resolve adds dependencies here, which is why it iterates
        // over a copy.
        Map<String, Map<String, Object>> chosen = new LinkedHashMap<>();
        for (Entry e : selected) {
            if (!e.available())
                throw new IOException("A selected file has no compatible update");
            chosen.put(LibraryRepository.project(e.latest), e.latest);
        }
        // Shared across all selected roots, so a version reached from two mods is expanded only
        // once.
        Set<String> visiting = new HashSet<>();
        for (var v : new ArrayList<>(chosen.values()))
            resolve(instance, v, chosen, installed, visiting);

        // The folder as it would look afterwards: installed versions overlaid with chosen ones,
        // and every dependency of every version in it is checked against that state.
        Map<String, Map<String, Object>> target = new HashMap<>();
        installed.forEach((k, v) -> target.put(k, v.installed));
        target.putAll(chosen);
        for (Map<String, Object> v : target.values())
            for (Object o : Json.arr(v.get("dependencies"))) {
                Map<String, Object> d = Json.obj(o);
                String type = Json.str(d.get("dependency_type"), ""), project = Json.str(d.get("project_id"), ""),
                        version = Json.str(d.get("version_id"), "");
                // A dependency given only by version id is mapped to its project through a
                // repository lookup.
                if (project.isBlank() && !version.isBlank())
                    project = LibraryRepository.project(repo.version(version));
                var installedProject = target.get(project);
                // An incompatible dependency conflicts when its project is present and either no
                // version is named or the named version is the one present.
                if (type.equals("incompatible") && installedProject != null
                        && (version.isBlank() || version.equals(LibraryRepository.id(installedProject))))
                    throw new IOException("Update conflicts with installed mod: " + project);
                // A required dependency pinned to a version must match the present version
                // exactly; any mismatch stops here, before any file is touched.
                if (type.equals("required") && !version.isBlank()
                        && (installedProject == null || !version.equals(LibraryRepository.id(installedProject))))
                    throw new IOException(
                            "An installed mod needs a different dependency version. No files changed.");
            }

        Path dir = app.instances.modsDir(instance);
        // Holds downloads under "new", the rewritten manifest and backup copies; it lives in the
        // instance directory under a dot-prefixed name.
        Path work = Files.createTempDirectory(app.instances.dir(instance), ".astra-update-");
        Path settings = app.launcherMods.settingsFile(instance).resolveSibling(".astra-managed-mods.properties");
        boolean committed = false;
        Map<Path, Path> replace = new LinkedHashMap<>();
        Set<Path> delete = new LinkedHashSet<>(), touched;
        Map<Path, Path> backup = new LinkedHashMap<>();
        Map<String, String> newState = new HashMap<>();
        try {
            // Names are lowercased so that, for example, "Foo.jar" and "foo.jar" count as the same
            // target.
            Set<String> names = new HashSet<>();
            for (var v : chosen.values()) {
                checkPinnedVersion(instance, v);
                if (!LibraryRepository.compatible(instance, v))
                    throw new IOException("Incompatible dependency");
                var file = LibraryRepository.file(v);
                String name = Json.str(file.get("filename"), "");
                // Names with "/" or without the jar suffix are rejected before the path is
                // resolved inside the mods folder.
                if (name.contains("/") || !name.endsWith(".jar"))
                    throw new IOException("Invalid mod filename");
                Path path = LibraryFiles.safe(dir, name);
                if (!names.add(name.toLowerCase(Locale.ROOT)))
                    throw new IOException("Conflicting filenames");
                Entry old = installed.get(LibraryRepository.project(v));
                // A dependency that resolve filled from the installed version has the same id, so
                // nothing is downloaded for it.
                if (old != null && LibraryRepository.id(v).equals(LibraryRepository.id(old.installed)))
                    continue;
                // Refuses to replace any existing file except the one this update supersedes.
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && (old == null || !path.equals(old.file)))
                    throw new IOException("Update would overwrite another file: " + name);
                Path download = work.resolve("new").resolve(name);
                status.accept("Downloading " + name);
                LibraryRepository.fetch(file, download);
                replace.put(path, download);
                // newState maps an old file name to "newname|sha256" of its download; only
                // replacements of installed mods get an entry, not newly added dependencies.
                if (old != null) {
                    delete.add(old.file);
                    newState.put(old.file.getFileName().toString(), name + "|" + HttpUtil.digest(download, "SHA-256"));
                }
            }
            // Runs after the downloads: every scanned file must still exist with the same SHA-1.
            for (Entry old : entries)
                if (!Files.isRegularFile(old.file, LinkOption.NOFOLLOW_LINKS)
                        || !old.hash.equals(HttpUtil.digest(old.file, "SHA-1")))
                    throw new IOException("Installed mods changed. Scan again.");
            Set<Path> scanned = new HashSet<>();
            for (Entry old : entries)
                scanned.add(old.file);
            // A qualifying jar that appeared after the scan also aborts, since it was never
            // checked for conflicts.
            try (var stream = Files.list(dir)) {
                for (Path p : stream.toList())
                    if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && p.toString().endsWith(".jar") && LibraryFiles.content("mods/" + p.getFileName())
                            && !scanned.contains(p))
                        throw new IOException("The mod folder changed. Scan again.");
            }

            var state = VersionModProfiles.read(settings);
            Set<String> manual = new HashSet<>();
            for (String k : state.stringPropertyNames()) {
                if (!k.startsWith("preset."))
                    continue;
                for (String e : state.getProperty(k).split(";")) {
                    String[] parts = e.split("\\|", 2);
                    if (parts.length == 2 && !parts[1].equals(state.getProperty("external." + parts[0])))
                        manual.add(parts[0]);
                }
            }
            // Rewrite presets whose parent mod is updated: follow renamed files and add the parent's new required dependencies.
            for (String k : new ArrayList<>(state.stringPropertyNames())) {
                if (!k.startsWith("preset."))
                    continue;
                String property = state.getProperty(k);
                // The last record is the preset's parent mod; parentFile is its name before
                // renaming, e.g. "a.jar|x;p.jar|y" gives "p.jar".
                String parentFile = property.substring(property.lastIndexOf(';') + 1).split("\\|", 2)[0];
                List<String> files = new ArrayList<>();
                for (String s : property.split(";"))
                    files.add(newState.getOrDefault(s.split("\\|", 2)[0], s));
                if (!files.isEmpty() && newState.containsKey(parentFile)) {
                    // The parent is taken off so that new dependency records go before it, and it
                    // is appended back last.
                    String parent = files.remove(files.size() - 1);
                    Entry oldParent = entries.stream()
                            .filter(e -> e.file.getFileName().toString().equals(parentFile)).findFirst()
                            .orElse(null);
                    if (oldParent != null) {
                        Set<String> needed = new LinkedHashSet<>();
                        String project = LibraryRepository.project(oldParent.installed);
                        // Gathers the parent's project and its transitive required dependencies
                        // among the chosen versions, then drops the parent itself.
                        collect(project, chosen, needed);
                        needed.remove(project);
                        for (String p : needed) {
                            var dependency = chosen.get(p);
                            if (dependency == null)
                                continue;
                            String name = Json.str(LibraryRepository.file(dependency).get("filename"), "");
                            Path file = LibraryFiles.safe(dir, name);
                            // Hashes the downloaded file when this path is being replaced,
                            // otherwise the file already in the mods folder.
                            String digest = HttpUtil.digest(replace.getOrDefault(file, file), "SHA-256");
                            String record = name + "|" + digest;
                            if (!files.contains(record))
                                files.add(record);
                            Entry oldDependency = installed.get(p);
                            // Only dependencies replacing an installed, non-manual mod get their
                            // external digest updated.
                            if (oldDependency != null && !manual.contains(oldDependency.file.getFileName().toString()))
                                state.setProperty("external." + name, digest);
                        }
                    }
                    files.add(parent);
                }
                // Presets whose parent was not replaced are still rewritten, so renamed records
                // are followed there too.
                state.setProperty(k, String.join(";", files));
            }
            for (String k : new ArrayList<>(state.stringPropertyNames()))
                if (k.startsWith("external.") && newState.containsKey(k.substring(9))) {
                    String v = newState.get(k.substring(9));
                    state.remove(k);
                    int i = v.lastIndexOf('|');
                    state.setProperty("external." + v.substring(0, i), v.substring(i + 1));
                }
            // The manifest is staged in the work folder and moved like the jars, so backup and
            // rollback cover it too.
            Path settingsTemp = work.resolve("manifest.new");
            try (var out = Files.newBufferedWriter(settingsTemp)) {
                state.store(out, "Astra managed mods");
            }
            replace.put(settings, settingsTemp);
            List<Path> installedNow = new ArrayList<>();
            // Every path that will be deleted or overwritten; those that exist are copied to
            // backup-0, backup-1 and so on in this order.
            touched = new LinkedHashSet<>(delete);
            touched.addAll(replace.keySet());
            try {
                int n = 0;
                for (Path p : touched) {
                    if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                        Path copy = work.resolve("backup-" + n++);
                        Files.copy(p, copy);
                        backup.put(p, copy);
                    }
                }
                // Old files are removed before the moves, so a replacement keeping the old name
                // does not collide.
                for (Path p : delete)
                    Files.delete(p);
                for (var e : replace.entrySet()) {
                    Files.createDirectories(e.getKey().getParent());
                    LibraryFiles.move(e.getValue(), e.getKey());
                    installedNow.add(e.getKey());
                }
            } catch (Exception e) {
                // Rollback removes every path already moved in, then restores all backups, keeping
                // only the last failure; if any step failed, the work folder is kept and named in
                // the message.
                Exception recovery = null;
                for (Path p : installedNow)
                    try {
                        Files.deleteIfExists(p);
                    } catch (Exception x) {
                        recovery = x;
                    }
                for (var b : backup.entrySet())
                    try {
                        Files.copy(b.getValue(), b.getKey(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception x) {
                        recovery = x;
                    }
                if (recovery != null) {
                    e.addSuppressed(recovery);
                    throw new IOException("Update failed; recovery files are in " + work, e);
                }
                throw e;
            }
            committed = true;
            // Subtracts the settings file entry, leaving the count of jars written.
            return replace.size() - 1;
        } finally {
            // The work folder is kept only after a failure that happened once backup-0 had been
            // written, so its copies remain available.
            if (committed || !Files.exists(work.resolve("backup-0")))
                LibraryFiles.deleteTree(work);
        }
    }

    /**
     * Depth-first walk over required dependencies within selected; a failed add stops revisits and
     * ends cycles, and a project outside selected is recorded but not expanded. A version-only
     * dependency is matched by id against selected, and one with no match is skipped.
     */
    private static void collect(String project, Map<String, Map<String, Object>> selected, Set<String> result) {
        if (!result.add(project) || !selected.containsKey(project))
            return;
        for (Object o : Json.arr(selected.get(project).get("dependencies"))) {
            var d = Json.obj(o);
            if (!"required".equals(Json.str(d.get("dependency_type"))))
                continue;
            String p = Json.str(d.get("project_id"), ""), v = Json.str(d.get("version_id"), "");
            if (p.isBlank())
                for (var r : selected.values())
                    if (v.equals(LibraryRepository.id(r))) {
                        p = LibraryRepository.project(r);
                        break;
                    }
            if (!p.isBlank())
                collect(p, selected, result);
        }
    }

    /**
     * For each required dependency it picks a version: an explicit version id from the repository,
     * else the already chosen one, else the installed one, else the first compatible one. It
     * records the pick and recurses; the pin check runs on every version reached, including
     * installed ones.
     */
    private void resolve(Models.Instance instance, Map<String, Object> version,
            Map<String, Map<String, Object>> selected, Map<String, Entry> installed, Set<String> visiting)
            throws Exception {
        // Caps the chosen set at 500 projects to bound the walk.
        if (selected.size() > 500)
            throw new IOException("Too many dependencies");
        checkPinnedVersion(instance, version);
        // Placed after the pin check, so a revisited version is checked again but not expanded
        // again.
        if (!visiting.add(LibraryRepository.id(version)))
            return;
        for (Object o : Json.arr(version.get("dependencies"))) {
            var d = Json.obj(o);
            if (!"required".equals(Json.str(d.get("dependency_type"))))
                continue;
            String project = Json.str(d.get("project_id"), ""), vid = Json.str(d.get("version_id"), "");
            Map<String, Object> selectedVersion;
            if (!vid.isBlank()) {
                selectedVersion = repo.version(vid);
                project = LibraryRepository.project(selectedVersion);
            } else if (project.isBlank())
                throw new IOException("A required dependency needs manual installation");
            else if (selected.containsKey(project))
                selectedVersion = selected.get(project);
            else if (installed.containsKey(project))
                selectedVersion = installed.get(project).installed;
            else {
                var compatible = repo.compatible(instance, project, "mod");
                if (compatible.isEmpty())
                    throw new IOException("Missing compatible dependency: " + project);
                selectedVersion = compatible.get(0);
            }
            // For example, if one mod requires C at v1 and another requires C at v2, the second
            // pick fails here.
            if (selected.containsKey(project)
                    && !LibraryRepository.id(selected.get(project)).equals(LibraryRepository.id(selectedVersion)))
                throw new IOException("Selected mods require conflicting dependency versions");
            if (!LibraryRepository.compatible(instance, selectedVersion))
                throw new IOException("Incompatible dependency");
            selected.put(project, selectedVersion);
            resolve(instance, selectedVersion, selected, installed, visiting);
        }
    }
}
