/*
 * Installs the mod loader an instance names and stores on the instance the loader version and the
 * version id to launch. Vanilla only needs the base game version. For Fabric, a loader build is
 * picked from the meta service, its profile JSON is written into the game's versions directory,
 * and it is then resolved by id. For Forge (1.13 and later), the installer jar is cached, run as a
 * child process under a Java runtime that fits the game version, and the profile it produced is
 * located and resolved. The system properties astra.fabric.meta and astra.forge.maven replace the
 * default service base addresses.
 */
package ralnerex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class LoaderService {
    private static final String FABRIC_META = "https://meta.fabricmc.net";
    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge";

    private final AppPaths paths;
    private final HttpUtil http;
    private final InstallerService installer;
    private final VersionResolver resolver;
    private final JavaRuntimeService javaRuntime;
    private final VersionService versions;

    public LoaderService(AppPaths paths, HttpUtil http, InstallerService installer, VersionResolver resolver,
                  JavaRuntimeService javaRuntime, VersionService versions) {
        this.paths = paths;
        this.http = http;
        this.installer = installer;
        this.resolver = resolver;
        this.javaRuntime = javaRuntime;
        this.versions = versions;
    }

    /**
     * A null loader counts as vanilla, and names are matched case-insensitively; an unknown name
     * throws before anything is installed.
     */
    public void installForInstance(Models.Instance instance, boolean force, InstallerService.Progress progress) throws Exception {
        String loader = instance.loader == null ? "vanilla" : instance.loader.toLowerCase(Locale.ROOT);
        switch (loader) {
            case "vanilla" -> {
                installer.ensureBaseVersion(instance.minecraftVersion, force, progress);
                // A loader version left over from an earlier Fabric or Forge setup is cleared.
                instance.loaderVersion = null;
                instance.launchVersionId = instance.minecraftVersion;
            }
            case "fabric" -> installFabric(instance, force, progress);
            case "forge" -> installForge(instance, force, progress);
            default -> throw new IOException("Unknown mod loader: " + loader);
        }
    }

    private void installFabric(Models.Instance instance, boolean force, InstallerService.Progress progress) throws Exception {
        installer.ensureBaseVersion(instance.minecraftVersion, force, progress);
        if (progress != null) progress.status("Resolving Fabric version…");

        String loaderVersion = instance.loaderVersion;
        // A null or blank stored version means one is picked automatically.
        if (loaderVersion == null || loaderVersion.isBlank()) {
            List<Object> list = http.getJsonArray(System.getProperty("astra.fabric.meta", FABRIC_META) + "/v2/versions/loader/" + HttpUtil.enc(instance.minecraftVersion));
            if (list.isEmpty()) throw new IOException("Fabric does not support Minecraft " + instance.minecraftVersion + ".");
            String newest = null;
            // Takes the first entry marked stable, in the order the service lists them; if none is
            // stable, the first entry's version is used.
            for (Object o : list) {
                Map<String, Object> item = Json.obj(o);
                Map<String, Object> loader = Json.obj(item.get("loader"));
                String v = Json.str(loader.get("version"));
                if (newest == null) newest = v;
                if (Json.bool(loader.get("stable"), false)) {
                    loaderVersion = v;
                    break;
                }
            }
            if (loaderVersion == null) loaderVersion = newest;
        }
        if (loaderVersion == null) throw new IOException("No compatible Fabric loader version was found.");

        String profileUrl = System.getProperty("astra.fabric.meta", FABRIC_META) + "/v2/versions/loader/" + HttpUtil.enc(instance.minecraftVersion)
                + "/" + HttpUtil.enc(loaderVersion) + "/profile/json";
        if (progress != null) progress.status("Fabric " + loaderVersion + " is being installed…");
        String profileJson = http.getText(profileUrl);
        Map<String, Object> profile = Json.obj(Json.parse(profileJson));
        // The id comes from the profile; without one, it falls back to
        // "fabric-loader-<loader>-<minecraft>".
        String id = Json.str(profile.get("id"), "fabric-loader-" + loaderVersion + "-" + instance.minecraftVersion);
        Path dir = paths.game().resolve("versions").resolve(id);
        Files.createDirectories(dir);
        // The fetched text is written unchanged and overwrites any existing file, so a reinstall
        // replaces the profile before ensureResolvedProfile is called with the same id.
        Files.writeString(dir.resolve(id + ".json"), profileJson, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        installer.ensureResolvedProfile(id, force, progress);
        instance.loaderVersion = loaderVersion;
        instance.launchVersionId = id;
    }

    private void installForge(Models.Instance instance, boolean force, InstallerService.Progress progress) throws Exception {
        // For example, "1.12.2" becomes [1,12,2] and "1.13" becomes [1,13,0]; 12 < 13, so it is
        // rejected, while "1.13" itself compares equal and passes.
        if (compareMc(instance.minecraftVersion, "1.13") < 0) {
            throw new IOException("Automatic Forge installation before Minecraft 1.13 is not enabled yet. Vanilla also works for old Alpha/Beta/Release versions; modern Forge (1.13+) is installed automatically.");
        }
        // The resolved base is kept for its javaMajor, used below to pick a runtime.
        VersionResolver.ResolvedVersion base = installer.ensureBaseVersion(instance.minecraftVersion, force, progress);
        if (progress != null) progress.status("Resolving Forge version…");
        String loaderVersion = instance.loaderVersion;
        if (loaderVersion == null || loaderVersion.isBlank()) {
            String metadata = http.getText(System.getProperty("astra.forge.maven", FORGE_MAVEN) + "/maven-metadata.xml");
            // Scans the XML with a regex and keeps versions starting with "<minecraft>-"; the last
            // match in document order is used.
            Matcher m = Pattern.compile("<version>([^<]+)</version>").matcher(metadata);
            List<String> matches = new ArrayList<>();
            String prefix = instance.minecraftVersion + "-";
            while (m.find()) {
                String v = m.group(1).trim();
                if (v.startsWith(prefix)) matches.add(v);
            }
            if (matches.isEmpty()) throw new IOException("Forge does not support Minecraft " + instance.minecraftVersion + " not.");
            loaderVersion = matches.get(matches.size() - 1);
        } else if (!loaderVersion.startsWith(instance.minecraftVersion + "-")) {
            loaderVersion = instance.minecraftVersion + "-" + loaderVersion;
        }
        String fileName = "forge-" + loaderVersion + "-installer.jar";
        String url = System.getProperty("astra.forge.maven", FORGE_MAVEN) + "/" + loaderVersion + "/" + fileName;
        Path installerJar = paths.cache().resolve(fileName);
        // The installer jar is cached by file name and downloaded again only when it is absent or
        // force is set.
        if (!Files.exists(installerJar) || force) {
            if (progress != null) progress.status("Forge " + loaderVersion + " installer is downloading…");
            http.download(url, installerJar, null, (done, total) -> {
                if (progress != null) progress.bytes("Forge Installer", done, total);
            });
        }
        Path launcherProfiles = paths.game().resolve("launcher_profiles.json");
        // Creates a minimal profiles file only when none exists, so the game directory has one
        // before the installer runs; an existing file is never touched.
        if (!Files.exists(launcherProfiles)) {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("profiles", new LinkedHashMap<>());
            root.put("settings", new LinkedHashMap<>());
            root.put("version", 3);
            Files.writeString(launcherProfiles, Json.stringify(root), StandardCharsets.UTF_8);
        }
        // A positive javaMajor from the base version wins; otherwise the required major is looked
        // up by game version.
        int major = base.javaMajor > 0 ? base.javaMajor : versions.requiredJavaMajor(instance.minecraftVersion);
        Path java = javaRuntime.resolveOrDownload(major, new JavaRuntimeService.Progress() {
            @Override public void status(String text) { if (progress != null) progress.status(text); }
            @Override public void bytes(long done, long total) { if (progress != null) progress.bytes("Java", done, total); }
        });
        if (progress != null) progress.status("Forge " + loaderVersion + " is being configured…");
        Path actualJava = java;
        // When the runtime is javaw.exe and a java.exe sits beside it, java.exe is used instead;
        // otherwise the original path stays.
        if (java.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
            Path plain = java.resolveSibling("java.exe");
            if (Files.exists(plain)) actualJava = plain;
        }
        ProcessBuilder builder = new ProcessBuilder(actualJava.toString(), "-jar", installerJar.toString(), "--installClient", paths.game().toString());
        builder.directory(paths.game().toFile());
        // Merging stderr into stdout lets one reader drain all output, and reading to end before
        // waitFor keeps the child from stalling on a full pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                if (progress != null && !line.isBlank()) progress.status("Forge: " + shortLine(line));
            }
        }
        int code = process.waitFor();
        // Only the last 4000 characters of output go into the error, keeping the message bounded.
        if (code != 0) throw new IOException("Forge Installer exited with code " + code + ".\n" + tail(output.toString(), 4000));
        // For "1.20.1-47.2.0", the suffix is "47.2.0" and the expected id is
        // "1.20.1-forge-47.2.0".
        String suffix = loaderVersion.substring((instance.minecraftVersion + "-").length());
        String id = instance.minecraftVersion + "-forge-" + suffix;
        String found = findForgeProfile(instance.minecraftVersion, id);
        if (found == null) throw new IOException("Forge installer finished, but the generated Forge profile was not found.");
        installer.ensureResolvedProfile(found, force, progress);
        instance.loaderVersion = loaderVersion;
        instance.launchVersionId = found;
    }

    /**
     * Returns exactId if its JSON exists. Otherwise it scans version folders, newest modified
     * first, for a profile tied to this game version that references Forge. Unreadable or
     * malformed profiles are skipped, and null means no match.
     */
    private String findForgeProfile(String minecraft, String exactId) throws IOException {
        if (Files.exists(paths.game().resolve("versions").resolve(exactId).resolve(exactId + ".json"))) return exactId;
        Path versionsDir = paths.game().resolve("versions");
        if (!Files.isDirectory(versionsDir)) return null;
        List<Path> candidates = new ArrayList<>();
        try (Stream<Path> s = Files.list(versionsDir)) {
            s.filter(Files::isDirectory).forEach(candidates::add);
        }
        candidates.sort((a, b) -> {
            // A folder whose time cannot be read compares equal, leaving its position unchanged.
            try { return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a)); }
            catch (IOException ignored) { return 0; }
        });
        for (Path dir : candidates) {
            String id = dir.getFileName().toString();
            Path profile = dir.resolve(id + ".json");
            if (!Files.exists(profile)) continue;
            try {
                Map<String, Object> root = Json.obj(Json.parse(Files.readString(profile, StandardCharsets.UTF_8)));
                String inherits = Json.str(root.get("inheritsFrom"));
                String main = Json.str(root.get("mainClass"), "").toLowerCase(Locale.ROOT);
                boolean hasForge = false;
                for (Object o : Json.arr(root.get("libraries"))) {
                    String name = Json.str(Json.obj(o).get("name"), "");
                    if (name.startsWith("net.minecraftforge:")) { hasForge = true; break; }
                }
                // A profile matches if it inherits from the game version or its id starts with
                // "<minecraft>-", and it either lists a net.minecraftforge library or has "forge"
                // in its main class.
                if ((minecraft.equals(inherits) || id.startsWith(minecraft + "-")) && (hasForge || main.contains("forge"))) return id;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Missing parts count as 0, so "1.20" equals "1.20.0"; only the first three numbers are
     * compared.
     */
    private static int compareMc(String a, String b) {
        int[] aParts = parts(a), bParts = parts(b);
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int x = i < aParts.length ? aParts[i] : 0, y = i < bParts.length ? bParts[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /**
     * Non-digit text is skipped, so "1.13-pre1" gives [1,13,1].
     */
    private static int[] parts(String version) {
        Matcher m = Pattern.compile("\\d+").matcher(version);
        ArrayList<Integer> out = new ArrayList<>();
        while (m.find() && out.size() < 3) out.add(Integer.parseInt(m.group()));
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Lines longer than 110 characters are cut to 110 and followed by an ellipsis.
     */
    private static String shortLine(String value) {
        return value.length() > 110 ? value.substring(0, 110) + "…" : value;
    }

    /**
     * Keeps the last max characters, where the newest installer output is.
     */
    private static String tail(String value, int max) {
        return value.length() <= max ? value : value.substring(value.length() - max);
    }
}
