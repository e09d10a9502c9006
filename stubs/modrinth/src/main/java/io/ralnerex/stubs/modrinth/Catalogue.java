// Stand-in Modrinth: builds projects, versions, files and images from a folder of project files.
package io.ralnerex.stubs.modrinth;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Each *.json file in the folder is one project: slug, title, project_type, description, body,
 * categories, downloads, color, gallery [{title, color}] and versions [{version_number,
 * game_versions, loaders, date_published, version_type, requires [slug], pack {...}}]. File bytes
 * are built here from that metadata (a mod jar holds its fabric.mod.json or mods.toml, a resource
 * pack its pack.mcmeta, a shader pack its shaders.properties, a modpack its modrinth.index.json),
 * so every hash and size is computed from real bytes. Modpacks are built last because their index
 * names the other files' hashes and addresses, which carry the server's port.
 */
final class Catalogue {
    final Map<String, Map<String, Object>> projects = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> bySlugOrId = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> byHash = new LinkedHashMap<>();
    private final String origin;

    Catalogue(Path folder, String origin) throws IOException {
        this.origin = origin;
        List<Map<String, Object>> metadata = new ArrayList<>();
        try (var list = Files.list(folder)) {
            for (Path file : list.filter(p -> p.toString().endsWith(".json")).sorted().toList())
                metadata.add(MiniJson.obj(MiniJson.parse(Files.readString(file, StandardCharsets.UTF_8))));
        }
        metadata.sort(Comparator.comparing(m -> "modpack".equals(m.get("project_type"))));
        for (Map<String, Object> meta : metadata) add(meta);
    }

    /** Project by id or slug, or null. */
    Map<String, Object> project(String idOrSlug) { return bySlugOrId.get(idOrSlug); }

    /** The project's versions, newest first. */
    List<Map<String, Object>> versionsOf(Map<String, Object> project) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : MiniJson.arr(project.get("versions"))) out.add(versions.get(id.toString()));
        out.sort(Comparator.comparing((Map<String, Object> v) -> v.get("date_published").toString()).reversed());
        return out;
    }

    /** Version whose file has this SHA-1 or SHA-512, or null. */
    Map<String, Object> byHash(String hash) { return byHash.get(hash.toLowerCase()); }

    private void add(Map<String, Object> meta) throws IOException {
        String slug = meta.get("slug").toString(), type = MiniJson.str(meta.get("project_type"), "mod");
        String projectId = id(slug);
        Set<String> loaders = new LinkedHashSet<>(), gameVersions = new LinkedHashSet<>();
        List<Object> versionIds = new ArrayList<>();
        String published = null, updated = null;
        for (Object item : MiniJson.arr(meta.get("versions"))) {
            Map<String, Object> v = MiniJson.obj(item);
            String number = v.get("version_number").toString(), versionId = id(slug + "@" + number);
            String date = v.get("date_published").toString();
            List<Object> versionLoaders = MiniJson.arr(v.get("loaders")), versionGames = MiniJson.arr(v.get("game_versions"));
            versionLoaders.forEach(l -> loaders.add(l.toString()));
            versionGames.forEach(g -> gameVersions.add(g.toString()));
            if (published == null || date.compareTo(published) < 0) published = date;
            if (updated == null || date.compareTo(updated) > 0) updated = date;
            List<Object> dependencies = new ArrayList<>();
            for (Object required : MiniJson.arr(v.get("requires")))
                dependencies.add(map("version_id", null, "project_id", id(required.toString()), "file_name", null, "dependency_type", "required"));
            String extension = switch (type) { case "mod" -> ".jar"; case "modpack" -> ".mrpack"; default -> ".zip"; };
            String filename = slug + "-" + number + extension;
            byte[] bytes = switch (type) {
                case "mod" -> modJar(meta, v);
                case "resourcepack" -> zip(Map.of("pack.mcmeta", MiniJson.write(map("pack", map("pack_format", v.get("pack_format"), "description", meta.get("description"))))));
                case "shader" -> zip(Map.of("shaders/shaders.properties", "# " + meta.get("title") + " " + number + "\n" + MiniJson.str(v.get("properties"), "")));
                case "modpack" -> modpack(meta, v);
                default -> throw new IOException("Unknown project type: " + type);
            };
            String path = "/data/" + projectId + "/versions/" + versionId + "/" + filename;
            files.put(path, bytes);
            Map<String, Object> hashes = map("sha1", digest(bytes, "SHA-1"), "sha512", digest(bytes, "SHA-512"));
            Map<String, Object> file = map("hashes", hashes, "url", origin + path, "filename", filename, "primary", true,
                    "size", (long) bytes.length, "file_type", null);
            Map<String, Object> version = map("id", versionId, "project_id", projectId,
                    "name", meta.get("title") + " " + number, "version_number", number,
                    "changelog", MiniJson.str(v.get("changelog"), ""), "dependencies", dependencies,
                    "game_versions", versionGames, "version_type", MiniJson.str(v.get("version_type"), "release"),
                    "loaders", versionLoaders, "date_published", date,
                    "downloads", 0L, "files", List.of(file));
            versions.put(versionId, version);
            byHash.put(hashes.get("sha1").toString(), version);
            byHash.put(hashes.get("sha512").toString(), version);
            versionIds.add(versionId);
        }
        List<Object> gallery = new ArrayList<>();
        int index = 0;
        for (Object item : MiniJson.arr(meta.get("gallery"))) {
            Map<String, Object> g = MiniJson.obj(item);
            String path = "/media/" + projectId + "/gallery-" + index++ + ".png";
            files.put(path, image(g.get("color").toString(), 320, 180));
            gallery.add(map("url", origin + path, "title", g.get("title"),
                    "description", MiniJson.str(g.get("description"), ""), "created", published));
        }
        String icon = "/media/" + projectId + "/icon.png";
        files.put(icon, image(MiniJson.str(meta.get("color"), "#5b8def"), 64, 64));
        Map<String, Object> project = map("id", projectId, "slug", slug, "project_type", type,
                "title", meta.get("title"), "description", meta.get("description"), "body", MiniJson.str(meta.get("body"), ""),
                "categories", MiniJson.arr(meta.get("categories")), "additional_categories", List.of(),
                "downloads", meta.getOrDefault("downloads", 0L), "icon_url", origin + icon,
                "updated", updated, "game_versions", new ArrayList<>(gameVersions),
                "loaders", new ArrayList<>(loaders), "versions", versionIds, "gallery", gallery,
                "author", MiniJson.str(meta.get("author"), "stand-in"));
        projects.put(projectId, project);
        bySlugOrId.put(projectId, project);
        bySlugOrId.put(slug, project);
    }

    /** A Fabric mod declares itself in fabric.mod.json, a Forge mod in META-INF/mods.toml. */
    private static byte[] modJar(Map<String, Object> meta, Map<String, Object> version) throws IOException {
        String modId = meta.get("slug").toString().replace('-', '_'), number = version.get("version_number").toString();
        if (MiniJson.arr(version.get("loaders")).contains("forge"))
            return zip(Map.of("META-INF/mods.toml", "modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\""
                    + modId + "\"\nversion=\"" + number + "\"\ndisplayName=\"" + meta.get("title") + "\"\n"));
        Map<String, Object> depends = map("fabricloader", "*", "minecraft", MiniJson.arr(version.get("game_versions")));
        for (Object required : MiniJson.arr(version.get("requires"))) depends.put(required.toString().replace('-', '_'), "*");
        return zip(Map.of("fabric.mod.json", MiniJson.write(map("schemaVersion", 1L, "id", modId, "version", number,
                "name", meta.get("title"), "description", meta.get("description"), "environment", "client", "depends", depends))));
    }

    /**
     * pack: {minecraft, fabric-loader, files [{project, version, client}], overrides {path: text}}.
     * Each listed file is the named (or newest) version of a project already loaded.
     */
    private byte[] modpack(Map<String, Object> meta, Map<String, Object> version) throws IOException {
        Map<String, Object> pack = MiniJson.obj(version.get("pack"));
        List<Object> indexFiles = new ArrayList<>();
        for (Object item : MiniJson.arr(pack.get("files"))) {
            Map<String, Object> ref = MiniJson.obj(item);
            Map<String, Object> project = project(ref.get("project").toString());
            if (project == null) throw new IOException("Modpack names an unknown project: " + ref.get("project"));
            Map<String, Object> chosen = null;
            for (Map<String, Object> candidate : versionsOf(project))
                if (chosen == null && (ref.get("version") == null || ref.get("version").equals(candidate.get("version_number")))) chosen = candidate;
            if (chosen == null) throw new IOException("Modpack names an unknown version of " + ref.get("project"));
            Map<String, Object> file = MiniJson.obj(MiniJson.arr(chosen.get("files")).get(0));
            String folder = switch (project.get("project_type").toString()) { case "resourcepack" -> "resourcepacks/"; case "shader" -> "shaderpacks/"; default -> "mods/"; };
            indexFiles.add(map("path", folder + file.get("filename"), "hashes", file.get("hashes"),
                    "env", map("client", MiniJson.str(ref.get("client"), "required"), "server", "required"),
                    "downloads", List.of(file.get("url")), "fileSize", file.get("size")));
        }
        Map<String, Object> dependencies = map("minecraft", pack.get("minecraft"));
        if (pack.get("fabric-loader") != null) dependencies.put("fabric-loader", pack.get("fabric-loader"));
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("modrinth.index.json", MiniJson.write(map("formatVersion", 1L, "game", "minecraft",
                "versionId", version.get("version_number"), "name", meta.get("title"), "summary", meta.get("description"),
                "files", indexFiles, "dependencies", dependencies)));
        MiniJson.obj(pack.get("overrides")).forEach((path, text) -> entries.put("overrides/" + path, text.toString()));
        return zip(entries);
    }

    /** Entries carry a fixed time, so the same metadata always gives the same bytes. */
    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var entry : new java.util.TreeMap<>(entries).entrySet()) {
                ZipEntry item = new ZipEntry(entry.getKey());
                item.setTime(1_767_225_600_000L);
                zip.putNextEntry(item);
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A small diagonal gradient from the given colour to a darker shade. */
    private static byte[] image(String color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = Color.decode(color);
        g.setPaint(new GradientPaint(0, 0, base, width, height, base.darker().darker()));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Eight base-62 characters derived from the name, so ids stay the same between runs. */
    static String id(String name) {
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        BigInteger value = new BigInteger(1, digestBytes(name.getBytes(StandardCharsets.UTF_8), "SHA-256"));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            BigInteger[] parts = value.divideAndRemainder(BigInteger.valueOf(62));
            out.append(alphabet.charAt(parts[1].intValue()));
            value = parts[0];
        }
        return out.toString();
    }

    private static String digest(byte[] bytes, String algorithm) { return HexFormat.of().formatHex(digestBytes(bytes, algorithm)); }

    private static byte[] digestBytes(byte[] bytes, String algorithm) {
        try { return MessageDigest.getInstance(algorithm).digest(bytes); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** An insertion-ordered map that, unlike Map.of, keeps null values. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i].toString(), pairs[i + 1]);
        return out;
    }
}
