/*
 * Static helpers that check pack-supplied relative paths, decide which paths count as shareable
 * content, delete and measure directory trees, and list, decode and hand over screenshot images.
 * The methods share no state, and each call stands alone. Paths returned by safe have been checked
 * both as strings and against symbolic links under the root. storage and screenshots read the tree
 * without following links. image turns a listed file into a BufferedImage that transferable can
 * place on the clipboard.
 */
package ralnerex;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** File safety, storage scanning and image loading helpers. */
public final class LibraryFiles {
  /**
   * Byte totals keyed by category in a fixed display order, plus how many entries could not be
   * visited and how many symbolic links were skipped. total sums every category, so it is zero for
   * a missing root.
   */
  public record Storage(Map<String, Long> bytes, int unreadable, int links) {
    public long total() { return bytes.values().stream().mapToLong(Long::longValue).sum(); }
  }

  /**
   * A screenshot file and its last-modified time in epoch milliseconds. toString shows the file
   * name and the local date-time in the system time zone, truncated to whole seconds.
   */
  public record Shot(Path file, long modified) {
    @Override public String toString() {
      return file.getFileName() + " · "
          + Instant.ofEpochMilli(modified)
              .atZone(ZoneId.systemDefault())
              .toLocalDateTime().withNano(0);
    }
  }

  private LibraryFiles() {}

  /** Prefer replacing in one filesystem move, but tolerate a cross-filesystem replacement. */
  public static void move(Path source, Path target) throws IOException {
    // The atomic move replaces the target in one step. When the filesystem cannot do that, the
    // fallback still replaces an existing target, but without the atomic guarantee.
    try {
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * The string checks run before the filesystem is touched, so the same rules hold on every
   * platform: null, blank, backslashes, a leading slash, any colon and NUL characters are all
   * refused.
   */
  public static Path safe(Path root, String rel) throws IOException {
    if (rel == null || rel.isBlank() || rel.contains("\\") || rel.startsWith("/")
        || rel.contains(":") || rel.indexOf(0) >= 0)
      throw new IOException("Invalid pack path");
    // A split limit of -1 keeps trailing empty parts, so "mods/" or "a//b" fail on their empty
    // segment. Each segment must also avoid dot segments, a trailing dot or space, Windows device
    // names such as nul or com1.txt, and the listed reserved characters.
    for (String part : rel.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".")
          || part.endsWith(" ")
          || part.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?")
          || part.matches(".*[<>\"|?*;].*"))
        throw new IOException("Invalid pack path: " + rel);
    }
    // Normalizing the path and checking its prefix form a second guard that keeps the result under
    // the absolute base.
    Path base = root.toAbsolutePath().normalize();
    Path resolved = base.resolve(rel).normalize();
    if (!resolved.startsWith(base)) throw new IOException("Path escapes pack");
    // Walks from the resolved path up to and including the base itself, and refuses if any
    // component is a symbolic link. isSymbolicLink is false for a path that does not exist yet, so
    // a new file under real directories passes.
    for (Path p = resolved; p != null && p.startsWith(base); p = p.getParent())
      if (Files.isSymbolicLink(p)) throw new IOException("Symbolic link in content path");
    return resolved;
  }

  /** Client-owned paths and secrets are never treated as content. */
  public static boolean content(String rel) {
    // Matching ignores case. A path naming the client's own files, or containing token, session or
    // credential anywhere, is excluded first; even "mods/token-lib.jar" fails. Otherwise only
    // options.txt counts, or a path whose first segment is a listed folder. For example,
    // "Mods/x.jar" counts and "saves/w/level.dat" does not.
    String lower = rel.toLowerCase(Locale.ROOT);
    if (lower.contains(".astra") || lower.contains("astra-bridge")||lower.contains("astrabridge")
        || lower.contains("token") || lower.contains("session") || lower.contains("credential"))
      return false;
    return lower.equals("options.txt")
        || Set.of("mods", "config", "resourcepacks", "shaderpacks", "defaultconfigs",
            "kubejs", "scripts", "patchouli_books", "global_packs", "datapacks")
            .contains(lower.split("/", 2)[0]);
  }

  /**
   * A missing path is a no-op. The walk does not follow links, so a link is deleted as an entry
   * rather than its target. Each directory is deleted after its children.
   */
  public static void deleteTree(Path path) throws IOException {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
    Files.walkFileTree(path, new SimpleFileVisitor<>() {
      @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
        Files.delete(p);
        return FileVisitResult.CONTINUE;
      }

      @Override public FileVisitResult postVisitDirectory(Path p, IOException e) throws IOException {
        // If a directory could not be fully walked, that error is rethrown and the directory is
        // not deleted.
        if (e != null) throw e;
        Files.delete(p);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /** Counts regular files without following directory or file symbolic links. */
  public static Storage storage(Path root) throws IOException {
    // Every category is seeded with zero, so each one appears in the result even when it is empty.
    Map<String, Long> totals = new LinkedHashMap<>();
    for (String category : List.of("Worlds", "Mods", "Resource packs", "Shaders",
        "Screenshots", "Logs", "Other"))
      totals.put(category, 0L);
    int[] counts = new int[2]; // unreadable, links
    if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      Files.walkFileTree(root, new SimpleFileVisitor<>() {
        @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
          // The interrupt flag is checked on every file, so a cancelled scan stops with
          // InterruptedIOException, which propagates out of walkFileTree.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
          // Without FOLLOW_LINKS, links arrive here carrying their own attributes. They are
          // counted but never sized, so their targets add nothing to the totals.
          if (attrs.isSymbolicLink()) { counts[1]++; return FileVisitResult.CONTINUE; }
          if (attrs.isRegularFile()) {
            // Separators become forward slashes so the prefixes match on Windows. For example,
            // game/saves/W/level.dat goes to Worlds, logs/latest.log and game/logs/x go to Logs,
            // and game/options.txt goes to Other.
            String part = root.relativize(path).toString().replace('\\', '/');
            String category = part.startsWith("game/saves/") ? "Worlds"
                : part.startsWith("game/mods/") ? "Mods"
                : part.startsWith("game/resourcepacks/") ? "Resource packs"
                : part.startsWith("game/shaderpacks/") ? "Shaders"
                : part.startsWith("game/screenshots/") ? "Screenshots"
                : part.startsWith("logs/") || part.startsWith("game/logs/") ? "Logs" : "Other";
            totals.put(category, totals.get(category) + attrs.size());
          }
          return FileVisitResult.CONTINUE;
        }

        // An entry that cannot be read is counted and skipped, so one inaccessible file does not
        // abort the scan.
        @Override public FileVisitResult visitFileFailed(Path ignored, IOException e) {
          counts[0]++;
          return FileVisitResult.CONTINUE;
        }
      });
    }
    return new Storage(Collections.unmodifiableMap(totals), counts[0], counts[1]);
  }

  /**
   * Lists only the direct children of game/screenshots that are regular files, not links, ending
   * in png, jpg or jpeg in any case. They are sorted newest first. A missing screenshots folder,
   * or one that is itself a link, yields an empty list.
   */
  public static List<Shot> screenshots(Path game) throws IOException {
    Path shots = game.resolve("screenshots");
    List<Shot> result = new ArrayList<>();
    if (Files.isDirectory(shots, LinkOption.NOFOLLOW_LINKS)) {
      try (Stream<Path> stream = Files.list(shots)) {
        for (Path path : stream.toList()) {
          if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
          String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
          if (name.matches(".*\\.(png|jpg|jpeg)"))
            result.add(new Shot(path, Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis()));
        }
      }
    }
    result.sort(Comparator.comparingLong(Shot::modified).reversed());
    return result;
  }

  /**
   * Links, non-regular files and files over 100 MiB are refused before decoding. The header is
   * then read alone so that zero-sized images and those above 60 megapixels are refused before any
   * pixel buffer is allocated.
   */
  public static BufferedImage image(Path path, boolean thumbnail) throws IOException {
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        || Files.size(path) > 100L*1024*1024)
      throw new IOException("Image unavailable or larger than 100 MiB");
    try (var stream = ImageIO.createImageInputStream(path.toFile())) {
      var readers = ImageIO.getImageReaders(stream);
      if (!readers.hasNext()) throw new IOException("Unsupported image");
      ImageReader reader = readers.next();
      try {
        reader.setInput(stream);
        int width = reader.getWidth(0), height = reader.getHeight(0);
        // Widening to long stops a product such as 50000 × 50000 from overflowing int before the
        // comparison.
        if (width <= 0 || height <= 0 || (long)width*height > 60_000_000L)
          throw new IOException("Image exceeds 60 megapixels");
        var parameters = reader.getDefaultReadParam();
        if (thumbnail) {
          // Subsampling keeps every factor-th pixel so the image fits about 1100×700. For a
          // 4000×3000 image, max(3.64, 4.29) rounds up to 5, which yields 800×600. Smaller images
          // keep a factor of 1.
          int factor = Math.max(1, (int)Math.ceil(Math.max(width / 1100.0, height / 700.0)));
          parameters.setSourceSubsampling(factor, factor, 0, 0);
        }
        return reader.read(0, parameters);
      } finally {
        // The reader is disposed even when read throws; the stream closes through
        // try-with-resources.
        reader.dispose();
      }
    }
  }

  /**
   * Offers only the image flavor and returns the same image object; any other flavor throws
   * UnsupportedFlavorException.
   */
  public static Transferable transferable(BufferedImage image) {
    return new Transferable() {
      @Override public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.imageFlavor};
      }

      @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
      }

      @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return image;
      }
    };
  }

  /**
   * Divides by 1024 until the value is below 1024 or the unit reaches TiB, and prints one decimal
   * with a dot regardless of locale. For example, 1536 gives "1.5 KiB" and 1023 gives "1023.0 B".
   */
  public static String size(long bytes) {
    double value = bytes;
    String[] units = {"B", "KiB", "MiB", "GiB", "TiB"};
    int unit = 0;
    while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
  }
}
