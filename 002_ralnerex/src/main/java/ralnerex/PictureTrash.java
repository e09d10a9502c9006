/*
 * Moves screenshot images into per-item folders under a trash directory and moves them back.
 * delete checks the picture with allowed, records its normalized path, SHA-256 hash and time in
 * info.json, then moves the file in as image. list rebuilds Deleted records from those folders,
 * and restore checks the path and hash again before moving the image back. Every entry point runs
 * allowed against the caller's screenshot directories, so an entry whose original is no longer in
 * one of them is neither listed nor restored.
 */
package ralnerex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/// Reversible screenshot deletion. Pictures are moved into a trash folder together with their
/// original location and hash, and can be restored from there.
public final class PictureTrash {
    /**
     * One trashed picture: its trash folder, the normalized original path, the hex SHA-256 of the
     * file and the deletion time in epoch milliseconds. toString shows the file name and the local
     * time with nanoseconds cut off.
     */
    public record Deleted(Path folder, Path original, String hash, long when) {
        @Override public String toString() {
            return original.getFileName() + " · " + Instant.ofEpochMilli(when).atZone(ZoneId.systemDefault()).toLocalDateTime().withNano(0);
        }
    }
    private PictureTrash() {}
    /**
     * Each trashed picture gets its own subfolder here, and restore accepts only folders whose
     * parent is exactly this path.
     */
    static Path root() { return new AppPaths().root().resolve("picture-trash"); }
    /// The picture must be a direct child of one of the given screenshot directories and not a symbolic link.
    static void allowed(Path picture, Collection<Path> screenshotDirectories) throws IOException {
        // Both sides are made absolute and normalized before comparing, so a relative path or one
        // with dot segments still matches its directory. The extension test ignores case, and it
        // guarantees the dot in the name that restore relies on when renaming.
        Path absolute = picture.toAbsolutePath().normalize();
        if (screenshotDirectories.stream().map(p -> p.toAbsolutePath().normalize()).noneMatch(p -> p.equals(absolute.getParent()))
                || !absolute.getFileName().toString().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg|jpeg)"))
            throw new IOException("Choose a screenshot from a registered instance.");
        if (Files.isSymbolicLink(absolute) || Files.isSymbolicLink(absolute.getParent())) throw new IOException("Symbolic-link pictures cannot be changed.");
    }
    public static Deleted delete(Path picture, Collection<Path> roots) throws Exception {
        allowed(picture, roots);
        Path absolute = picture.toAbsolutePath().normalize();
        // NOFOLLOW_LINKS keeps a missing path, a directory or a link from passing. The hash is
        // taken before the move, so it describes the bytes being trashed.
        if (!Files.isRegularFile(absolute, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Screenshot unavailable");
        String hash = HttpUtil.digest(absolute, "SHA-256");
        long when = System.currentTimeMillis();
        Path directory = root().resolve(UUID.randomUUID().toString());
        Files.createDirectories(directory);
        // complete becomes true only after the move. A failure in writing info.json or in moving
        // deletes the whole new folder in finally, so no half-made entry is left behind.
        boolean complete = false;
        try {
            // The metadata is written before the move, so the trash never holds an image without
            // the record that list needs to identify it.
            InGameAccounts.writeText(directory.resolve("info.json"), Json.stringify(Map.of("original", absolute.toString(), "sha256", hash, "when", when)));
            Files.move(absolute, directory.resolve("image"));
            complete = true;
            return new Deleted(directory, absolute, hash, when);
        } finally { if (!complete) LibraryFiles.deleteTree(directory); }
    }
    public static List<Deleted> list(Collection<Path> roots) throws IOException {
        List<Deleted> values = new ArrayList<>();
        // If there is no trash folder yet, nothing was deleted and an empty list is returned.
        if (!Files.isDirectory(root(), LinkOption.NOFOLLOW_LINKS)) return values;
        try (Stream<Path> stream = Files.list(root())) {
            // Each folder is checked in its own try, so a corrupt or foreign entry is skipped
            // silently instead of stopping the rest.
            for (Path folder : stream.toList()) try {
                Path info = folder.resolve("info.json");
                // An info.json over 16,384 bytes is ignored without parsing.
                if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(info, LinkOption.NOFOLLOW_LINKS) && Files.size(info) <= 16_384) {
                    Map<String, Object> value = Json.obj(Json.parse(Files.readString(info)));
                    Path original = Path.of(Json.str(value.get("original")));
                    // allowed throws for an original outside the current screenshot directories,
                    // and the catch below then drops the entry.
                    allowed(original, roots);
                    String hash = Json.str(value.get("sha256"), "");
                    // An entry is kept only with a 64-digit hex hash and an image file still
                    // present. A missing when defaults to 0 and so sorts last.
                    if (hash.matches("[a-fA-F0-9]{64}") && Files.isRegularFile(folder.resolve("image"), LinkOption.NOFOLLOW_LINKS))
                        values.add(new Deleted(folder, original, hash, Json.lng(value.get("when"), 0L)));
                }
            } catch (Exception ignored) {}
        }
        values.sort(Comparator.comparingLong(Deleted::when).reversed());
        return values;
    }
    public static Path restore(Deleted item, Collection<Path> roots) throws Exception {
        allowed(item.original(), roots);
        Path folder = item.folder().toAbsolutePath().normalize();
        // Only a direct child of the trash root that is not a link is accepted as the item's
        // folder.
        if (!folder.getParent().equals(root().toAbsolutePath().normalize()) || Files.isSymbolicLink(folder)) throw new IOException("Unknown deleted image");
        Path image = folder.resolve("image");
        // The image is hashed again and compared with the recorded hash, ignoring case. A changed
        // or replaced file stops the restore before anything moves.
        if (!Files.isRegularFile(image, LinkOption.NOFOLLOW_LINKS) || !item.hash().equalsIgnoreCase(HttpUtil.digest(image, "SHA-256")))
            throw new IOException("Deleted image integrity check failed");
        Path destination = item.original();
        Files.createDirectories(destination.getParent());
        // A file already at the original path is kept. The restored copy gets eight UUID
        // characters inserted before the extension, so shot.png becomes shot-restored- plus those
        // characters plus .png.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            String name = destination.getFileName().toString(); int dot = name.lastIndexOf('.');
            destination = destination.resolveSibling(name.substring(0, dot) + "-restored-" + UUID.randomUUID().toString().substring(0, 8) + name.substring(dot));
        }
        // The folder and its info.json are removed only after the image has moved back.
        Files.move(image, destination); LibraryFiles.deleteTree(folder); return destination;
    }
}
