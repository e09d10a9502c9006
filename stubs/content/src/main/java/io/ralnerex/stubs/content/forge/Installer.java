// Stand-in Forge installer: what `java -jar forge-<version>-installer.jar --installClient <dir>` leaves behind for a launcher.
package io.ralnerex.stubs.content.forge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs from its own installer jar. With --installClient DIR, which must hold launcher_profiles.json and
 * the Minecraft version the profile inherits from, it puts the jar's maven/ files under DIR/libraries
 * and its version.json at DIR/versions/ID/ID.json, then exits 0; otherwise it exits 1.
 */
public final class Installer {
    private Installer() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[0].equals("--installClient")) fail("Usage: --installClient <minecraft folder>");
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        if (!Files.isRegularFile(dir.resolve("launcher_profiles.json"))) fail("There is no Minecraft launcher profile in " + dir + ".");
        Path self = Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipFile jar = new ZipFile(self.toFile())) {
            String profile = new String(jar.getInputStream(jar.getEntry("version.json")).readAllBytes(), StandardCharsets.UTF_8);
            String id = field(profile, "id"), minecraft = field(profile, "inheritsFrom");
            if (!Files.isRegularFile(dir.resolve("versions").resolve(minecraft).resolve(minecraft + ".json"))) fail("Minecraft " + minecraft + " is not installed in " + dir + ".");
            System.out.println("Installing Forge " + id + " (stand-in)");
            // Unlike the Forge installer, which also downloads the libraries its install profile
            // lists and runs its processors to build the patched client, this stub only copies the
            // files bundled under its own maven/ folder and writes the version profile.
            for (ZipEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || !entry.getName().startsWith("maven/")) continue;
                Path target = dir.resolve("libraries").resolve(entry.getName().substring("maven/".length())).normalize();
                if (!target.startsWith(dir.resolve("libraries"))) fail("Invalid library path: " + entry.getName());
                System.out.println("Extracting " + entry.getName().substring("maven/".length()));
                Files.createDirectories(target.getParent());
                Files.write(target, jar.getInputStream(entry).readAllBytes());
            }
            Path version = dir.resolve("versions").resolve(id).resolve(id + ".json");
            Files.createDirectories(version.getParent());
            Files.writeString(version, profile, StandardCharsets.UTF_8);
            System.out.println("Successfully installed client profile " + id);
        }
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        if (!value.find()) fail("version.json has no " + name + ".");
        return value.group(1);
    }

    private static void fail(String message) {
        System.out.println(message);
        System.exit(1);
    }
}
