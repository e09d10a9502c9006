package ralnerex;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import javax.imageio.ImageIO;

/** Artwork for a Minecraft version, read from the launcher's disk cache. */
public final class VersionArtworkService {
    private VersionArtworkService() {}

    /**
     * Reads root/cache/version-artwork/<version>.png. Null when no picture is stored, so the
     * caller paints its own artwork.
     */
    public static BufferedImage load(AppPaths paths, String minecraftVersion) throws Exception {
        String name = Objects.toString(minecraftVersion, "").replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = paths.root().resolve("cache").resolve("version-artwork").resolve(name + ".png");
        return Files.isRegularFile(file) ? ImageIO.read(file.toFile()) : null;
    }
}
