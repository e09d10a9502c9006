/*
 * Holds the list of game instances in memory and stores it as a JSON array in the instances file,
 * read once at construction. Every public mutator is synchronized and rewrites the whole file
 * through a temporary file followed by a move. Folder lookups resolve each instance either to its
 * custom storage path or to the instances root plus its id. The constructor, add and update create
 * the standard subfolders. Deleting an instance checks the running-instance supplier, guards the
 * target path, deletes the folder with retries, removes the entry and then prunes version folders
 * no remaining instance needs.
 */
package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InstanceStore {
    private final AppPaths paths;
    private final List<Models.Instance> items = new ArrayList<>();
    /**
     * Yields the id of the running instance, or null; the default reports that nothing is running.
     */
    private Supplier<String> runningInstanceSupplier = () -> null;

    public InstanceStore(AppPaths paths) throws IOException {
        this.paths = paths;
        load();
    }

    /**
     * A missing or blank file leaves the list empty; entries without a non-blank id are dropped.
     */
    private void load() throws IOException {
        items.clear();
        if (!Files.exists(paths.instancesFile())) return;
        String text = Files.readString(paths.instancesFile(), StandardCharsets.UTF_8);
        if (text.isBlank()) return;
        for (Object o : Json.arr(Json.parse(text))) {
            Models.Instance instance = Models.Instance.fromJson(o);
            if (instance.id != null && !instance.id.isBlank()) items.add(instance);
        }
    }

    /**
     * Copies the list so callers can iterate without the lock, but the Instance objects are the
     * same ones the store holds.
     */
    public synchronized List<Models.Instance> list() { return new ArrayList<>(items); }

    public synchronized void add(Models.Instance instance) throws IOException {
        // May also rename existing entries; those renames reach disk through the save below.
        makeNameUnique(instance);
        items.add(instance);
        ensureInstanceFolders(instance);
        save();
    }

    /**
     * Trailing "(n)" is stripped to find the base name, and bases are compared case-insensitively.
     * Example: existing "World" plus a new "World" turns the old one into "World (1)" and the new
     * one into "World (2)". Example: existing "World (1)" and "World (3)" with a new "World" gives
     * "World (2)". With no match, the requested name is kept as typed, suffix included.
     */
    private void makeNameUnique(Models.Instance instance) {
        String requested = instance == null || instance.name == null ? "Instance" : instance.name.trim();
        if (requested.isBlank()) requested = "Instance";
        String base = requested.replaceFirst("\\s*\\(\\d+\\)$", "").trim();
        if (base.isBlank()) base = "Instance";
        ArrayList<Models.Instance> matches = new ArrayList<>();
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (Models.Instance existing : items) {
            String name = existing.name == null ? "" : existing.name.trim();
            String root = name.replaceFirst("\\s*\\(\\d+\\)$", "").trim();
            if (!base.equalsIgnoreCase(root)) continue;
            matches.add(existing);
            Matcher m = Pattern.compile("\\((\\d+)\\)$").matcher(name);
            if (m.find()) {
                // Digits too large for an int are skipped rather than failing the add.
                try { used.add(Integer.parseInt(m.group(1))); } catch (NumberFormatException ignored) {}
            }
        }
        if (matches.isEmpty()) {
            instance.name = requested;
            return;
        }
        for (Models.Instance existing : matches) {
            String name = existing.name == null ? "" : existing.name.trim();
            // Existing matches without a number are renumbered as "(1)" so every name in the group
            // carries a suffix.
            if (!name.matches(".*\\(\\d+\\)$")) {
                existing.name = base + " (1)";
                used.add(1);
            }
        }
        // Lowest unused number starting at 2, since 1 belongs to the first copy.
        int next = 2;
        while (used.contains(next)) next++;
        instance.name = base + " (" + next + ")";
    }

    public synchronized void update(Models.Instance instance) throws IOException {
        for (int i = 0; i < items.size(); i++) {
            // Replaces by id; an unknown id goes through add instead, which also makes the name
            // unique.
            if (Objects.equals(items.get(i).id, instance.id)) {
                items.set(i, instance);
                ensureInstanceFolders(instance);
                save();
                return;
            }
        }
        add(instance);
    }

    /**
     * Removes the instance from the stored list only; no files are touched.
     */
    public synchronized void remove(Models.Instance instance) throws IOException {
        // Drops every entry with the same id.
        items.removeIf(item -> Objects.equals(item.id, instance.id));
        save();
    }

    /**
     * Refuses while the instance is running, optionally deletes its folder, then removes
     * it from the list and prunes version folders no longer used by any instance.
     */
    public synchronized void astraDeleteOriginal(Models.Instance instance, boolean deleteAstraFiles)
            throws IOException {
        // Checked before any disk work, so refusing leaves both files and list untouched.
        String runningId = runningInstanceSupplier.get();
        if (runningId != null && Objects.equals(runningId, instance.id)) {
            throw new IOException("This instance is currently running. Close Minecraft before deleting it. "
                    + "Nothing was removed from Astra.");
        }
        Path dir = dir(instance).toAbsolutePath().normalize();
        // Files are deleted only when asked and the folder exists; if deletion fails, the entry
        // stays in the list.
        if (deleteAstraFiles && Files.exists(dir)) {
            validateInstanceDeleteTarget(dir);
            try {
                deleteTreeWithRetries(dir);
            } catch (IOException deleteFailure) {
                throw new IOException("Minecraft or another program is still using files from this instance. "
                        + "Close the game and any open files, then try again. The instance was not removed from Astra.",
                        deleteFailure);
            }
        }
        // Entry removal is saved before pruning, so a pruning failure still leaves the instance
        // removed.
        remove(instance);
        pruneUnusedVersions();
    }

    public synchronized void setRunningInstanceSupplier(Supplier<String> supplier) {
        // Null restores the default that reports no running instance.
        this.runningInstanceSupplier = supplier == null ? () -> null : supplier;
    }

    public synchronized Models.Instance get(String id) {
        for (Models.Instance instance : items) {
            if (Objects.equals(instance.id, id)) return instance;
        }
        return null;
    }

    public Path dir(Models.Instance instance) {
        // An unparseable storage path falls back to the instances root plus the id.
        if (instance != null && instance.storagePath != null && !instance.storagePath.isBlank()) {
            try { return Path.of(instance.storagePath).toAbsolutePath().normalize(); }
            catch (Exception ignored) { }
        }
        return paths.instances().resolve(instance.id);
    }

    public Path gameDir(Models.Instance instance) { return dir(instance).resolve("game"); }

    public Path modsDir(Models.Instance instance) { return gameDir(instance).resolve("mods"); }

    public Path logDir(Models.Instance instance) { return dir(instance).resolve("logs"); }

    public void ensureInstanceFolders(Models.Instance instance) throws IOException {
        // createDirectories does nothing for folders that already exist, so this is safe to
        // repeat.
        Files.createDirectories(gameDir(instance));
        Files.createDirectories(modsDir(instance));
        Files.createDirectories(gameDir(instance).resolve("resourcepacks"));
        Files.createDirectories(gameDir(instance).resolve("shaderpacks"));
        Files.createDirectories(gameDir(instance).resolve("screenshots"));
        Files.createDirectories(logDir(instance));
    }



    /** Deletes version folders not used by any instance, directly or through inheritsFrom. */
    public synchronized int pruneUnusedVersions() throws IOException {
        // Seeds the needed set from each instance's game version and launch version, then follows
        // inheritsFrom in each version's JSON until a pass adds nothing new. Example: an instance
        // launching "child" whose JSON inherits from "base" keeps both folders. Unreadable or
        // missing JSON files are skipped. Each direct child folder of versions not in the set is
        // deleted, and the count is returned.
        Path versions = paths.game().resolve("versions").toAbsolutePath().normalize();
        if (!Files.isDirectory(versions)) return 0;
        java.util.Set<String> needed = new java.util.HashSet<>();
        for (Models.Instance instance : items) {
            addVersionId(needed, instance.minecraftVersion);
            addVersionId(needed, instance.launchVersionId);
        }
        boolean changed;
        do {
            changed = false;
            for (String id : List.copyOf(needed)) {
                Path meta = versions.resolve(id).resolve(id + ".json").normalize();
                // Keeps the resolved file inside the versions folder.
                if (!meta.startsWith(versions) || !Files.isRegularFile(meta)) continue;
                try {
                    String parent = Json.str(Json.obj(Json.parse(Files.readString(meta, StandardCharsets.UTF_8)))
                            .get("inheritsFrom"));
                    int before = needed.size();
                    addVersionId(needed, parent);
                    changed |= needed.size() != before;
                } catch (Exception ignored) {
                }
            }
        } while (changed);
        int removed = 0;
        try (java.util.stream.Stream<Path> entries = Files.list(versions)) {
            for (Path folder : entries.toList()) {
                Path safeFolder = folder.toAbsolutePath().normalize();
                // Skips plain files and anything that does not sit directly under versions.
                if (!Files.isDirectory(safeFolder) || !safeFolder.getParent().equals(versions)) continue;
                if (!needed.contains(safeFolder.getFileName().toString())) {
                    deleteTree(safeFolder);
                    removed++;
                }
            }
        }
        return removed;
    }


    private void validateInstanceDeleteTarget(Path dir) throws IOException {
        Path root = paths.root().toAbsolutePath().normalize();
        Path instances = paths.instances().toAbsolutePath().normalize();
        Path home = Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
        // Refuses the app root, the instances folder, the home folder and paths with fewer than
        // two name parts.
        if (dir.equals(root) || dir.equals(instances) || dir.equals(home)
                || dir.getParent() == null || dir.getNameCount() < 2) {
            throw new IOException("Refusing to delete an unsafe instance path: " + dir);
        }
        // A storage path can be user-selected anywhere, but it must still look like
        // an Astra instance.
        if (!dir.startsWith(instances) && !Files.isDirectory(dir.resolve("game"))) {
            throw new IOException("The custom instance folder is not recognizable: " + dir);
        }
    }

    private static void addVersionId(java.util.Set<String> target, String id) {
        // Ids containing path separators are rejected so that they cannot resolve outside the
        // versions folder.
        if (id != null && !id.isBlank() && !id.contains("/") && !id.contains("\\")) {
            target.add(id.trim());
        }
    }

    private static void deleteTree(Path root) throws IOException {
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            // Reverse path order removes children before their parent folders.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Makes up to four attempts, sleeping 120, 240 and 360 ms between them, then rethrows the last
     * failure. An interrupt restores the flag and aborts.
     */
    private static void deleteTreeWithRetries(Path root) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                deleteTree(root);
                return;
            } catch (IOException failure) {
                last = failure;
                if (attempt < 3) {
                    try { Thread.sleep(120L * (attempt + 1)); }
                    catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Instance deletion was interrupted.", interrupted);
                    }
                }
            }
        }
        throw last == null ? new IOException("Could not delete the instance folder.") : last;
    }

    private void save() throws IOException {
        ArrayList<Object> array = new ArrayList<>();
        for (Models.Instance instance : items) array.add(instance.toJson());
        // Writes the temp file next to the target so the move stays on the same file store; it
        // falls back to a plain replace where an atomic move is unsupported.
        Path tmp = paths.instancesFile().resolveSibling("instances.json.tmp");
        Files.writeString(tmp, Json.stringify(array), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        try {
            Files.move(tmp, paths.instancesFile(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            Files.move(tmp, paths.instancesFile(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes an instance through {@link InstanceOperations}. */
    public void delete(Models.Instance instance, boolean deleteFiles) throws IOException {
        // IOException and runtime exceptions pass through unchanged, while any other checked
        // exception is wrapped in an IOException with the same message.
        try { InstanceOperations.delete(this, instance, deleteFiles); } catch (IOException | RuntimeException e) { throw e; } catch (Exception e) { throw new IOException(e.getMessage(), e); }
    }

}
