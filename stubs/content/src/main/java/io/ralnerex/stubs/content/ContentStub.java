// Stand-in game-content services: Mojang's version manifest, versions, libraries and assets, Fabric's meta service and Forge's maven.
package io.ralnerex.stubs.content;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.ralnerex.stubs.content.forge.Bootstrap;
import io.ralnerex.stubs.content.forge.Installer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Serves the stand-in game on 127.0.0.1 in the shapes the launcher reads: the version manifest at
 * /mc/game/version_manifest_v2.json, version JSONs and asset indexes under /v1/packages/, the client
 * under /v1/objects/, asset objects under /resources/, libraries and Forge under /maven/, Fabric's
 * loader list and profiles under /fabric/v2/. Every listed file carries the SHA-1 and size of the
 * bytes served. The client is the stand-in client jar, and LWJGL and GLFW with their Linux natives
 * are the version's libraries; a Fabric profile, for the loader version listed, names the stand-in
 * loader and its libraries; a Forge installer is built per version asked.
 * Usage: {@code java -jar astra-stub-content.jar --port 8790 [--versions 26.1,26.1.1] [--java 17]}.
 */
public final class ContentStub implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A jar of the game folder, placed by its Maven coordinate; the classifier is "" or, for LWJGL's natives, like "natives-linux". */
    private record Jar(String group, String artifact, String version, String classifier, byte[] bytes) {
        String name() { return group + ":" + artifact + ":" + version + (classifier.isEmpty() ? "" : ":" + classifier); }
        String path() { return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version + (classifier.isEmpty() ? "" : "-" + classifier) + ".jar"; }
    }

    private final HttpServer server;
    private final String origin;
    private final List<String> versions;
    private final int java;
    private final Jar client, loader;
    private final List<Jar> libraries = new ArrayList<>(), lwjgl = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String released = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();

    private ContentStub(HttpServer server, List<String> versions, int java) throws Exception {
        this.server = server;
        this.versions = List.copyOf(versions);
        this.java = java;
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        Jar foundClient = null, foundLoader = null;
        for (Jar jar : gameJars()) {
            if (jar.artifact().equals("astra-stubs")) foundClient = jar;
            else if (jar.artifact().equals("astra-stub-loader")) foundLoader = jar;
            else if (jar.group().equals("org.lwjgl")) lwjgl.add(jar);
            else libraries.add(jar);
        }
        if (foundClient == null || foundLoader == null) throw new IOException("The stand-in client or loader jar is missing from game/.");
        client = foundClient;
        loader = foundLoader;
        libraries.add(loader);
        for (Jar library : libraries) files.put("/maven/" + library.path(), library.bytes());
        publish();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "content-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Serves the given Minecraft versions (newest first), each declaring the given Java major; port 0 picks a free port. */
    public static ContentStub start(int port, List<String> versions, int javaMajor) throws Exception {
        return new ContentStub(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), versions, javaMajor);
    }

    /** Minecraft 26.1 on the Java running this server. */
    public static ContentStub start(int port) throws Exception { return start(port, List.of("26.1"), Runtime.version().feature()); }

    /** The launcher's system properties that point it here. */
    public Map<String, String> properties() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("astra.versions.manifest", origin + "/mc/game/version_manifest_v2.json");
        out.put("astra.assets.base", origin + "/resources");
        out.put("astra.fabric.meta", origin + "/fabric");
        out.put("astra.forge.maven", origin + "/maven/net/minecraftforge/forge");
        return out;
    }

    /** The stand-in client jar, as served for every version. */
    public byte[] clientJar() { return client.bytes().clone(); }

    /** The URL of the client download listed in the version JSONs. */
    public String clientUrl() { return origin + "/v1/objects/" + sha1(client.bytes()) + "/client.jar"; }

    /** From now on serves body at url (a file changed on the server); what lists it keeps the SHA-1 it had. */
    public void replace(String url, byte[] body) {
        if (!url.startsWith(origin + "/")) throw new IllegalArgumentException("Not served here: " + url);
        files.put(url.substring(origin.length()), body.clone());
    }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = 0, java = Runtime.version().feature();
        List<String> versions = List.of("26.1");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--versions" -> versions = Arrays.asList(args[i + 1].split(","));
                case "--java" -> java = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (use --port N --versions 26.1,... --java N)");
            }
        }
        ContentStub stub = start(port, versions, java);
        System.out.println("Stand-in game content for Minecraft " + String.join(", ", versions) + " (Java " + java + ") at " + stub.origin);
        StringJoiner flags = new StringJoiner(" ");
        stub.properties().forEach((key, value) -> flags.add("-D" + key + "=" + value));
        System.out.println("Start the launcher with " + flags);
    }

    /** Builds the manifest, the version JSONs, the asset index and its objects. */
    private void publish() {
        String clientSha1 = sha1(client.bytes());
        files.put("/v1/objects/" + clientSha1 + "/client.jar", client.bytes());
        // The game's libraries, LWJGL and GLFW: each natives jar only on Linux, where the launcher keeps the one for this machine's CPU.
        List<Object> gameLibraries = new ArrayList<>();
        for (Jar library : lwjgl) {
            Map<String, Object> entry = map("name", library.name(), "downloads", map("artifact", map("path", library.path(),
                    "sha1", sha1(library.bytes()), "size", library.bytes().length, "url", put("/maven/" + library.path(), library.bytes()))));
            if (!library.classifier().isEmpty()) entry.put("rules", List.of(map("action", "allow", "os", map("name", "linux"))));
            gameLibraries.add(entry);
        }
        List<Object> listed = new ArrayList<>();
        for (String version : versions) {
            // The objects: a resource pack description of the stand-in game.
            byte[] pack = json(map("pack", map("description", "Stand-in Minecraft " + version + " resources", "pack_format", 1))).getBytes(StandardCharsets.UTF_8);
            files.put("/resources/" + sha1(pack).substring(0, 2) + "/" + sha1(pack), pack);
            byte[] index = json(map("objects", map("pack.mcmeta", map("hash", sha1(pack), "size", pack.length)))).getBytes(StandardCharsets.UTF_8);
            String indexUrl = put("/v1/packages/" + sha1(index) + "/" + version + ".json", index);
            List<Object> game = new ArrayList<>(List.of("--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
                    "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}",
                    "--clientId", "${clientid}", "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}"));
            game.add(map("rules", List.of(map("action", "allow", "features", map("has_custom_resolution", true))),
                    "value", List.of("--width", "${resolution_width}", "--height", "${resolution_height}")));
            game.add(map("rules", List.of(map("action", "allow", "features", map("is_quick_play_multiplayer", true))),
                    "value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}")));
            List<Object> jvm = List.of("-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                    "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}");
            // Only the client appears under downloads; Mojang's version JSONs also list the server
            // and mapping files, and they carry a logging section this stub leaves out.
            byte[] meta = json(map("id", version, "type", "release", "mainClass", "net.minecraft.client.main.Main",
                    "time", released, "releaseTime", released, "minimumLauncherVersion", 21, "complianceLevel", 1,
                    "assets", version, "assetIndex", map("id", version, "sha1", sha1(index), "size", index.length, "totalSize", pack.length, "url", indexUrl),
                    "downloads", map("client", map("sha1", clientSha1, "size", client.bytes().length, "url", clientUrl())),
                    "javaVersion", map("component", "java-runtime", "majorVersion", java),
                    "libraries", gameLibraries, "arguments", map("game", game, "jvm", jvm))).getBytes(StandardCharsets.UTF_8);
            String url = put("/v1/packages/" + sha1(meta) + "/" + version + ".json", meta);
            listed.add(map("id", version, "type", "release", "url", url, "time", released, "releaseTime", released, "sha1", sha1(meta), "complianceLevel", 1));
        }
        String latest = versions.get(0);
        // The snapshot field names the first version too, while Mojang's manifest names its newest
        // snapshot there.
        put("/mc/game/version_manifest_v2.json", json(map("latest", map("release", latest, "snapshot", latest), "versions", listed)).getBytes(StandardCharsets.UTF_8));
        StringBuilder forge = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <groupId>net.minecraftforge</groupId>\n"
                + "  <artifactId>forge</artifactId>\n  <versioning>\n    <versions>\n");
        for (int i = versions.size() - 1; i >= 0; i--) forge.append("      <version>").append(versions.get(i)).append('-').append(loader.version()).append("</version>\n");
        forge.append("    </versions>\n  </versioning>\n</metadata>\n");
        put("/maven/net/minecraftforge/forge/maven-metadata.xml", forge.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String put(String path, byte[] body) {
        files.put(path, body);
        return origin + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            // Any method other than GET, HEAD included, gets a 404 here, whereas Maven
            // repositories and similar file servers answer HEAD with the headers a GET would give.
            byte[] body = exchange.getRequestMethod().equals("GET") ? files.get(path) : null;
            if (body == null && exchange.getRequestMethod().equals("GET")) body = answer(path.split("/"));
            if (body == null) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, path.endsWith(".json") || path.startsWith("/fabric/") ? "application/json"
                    : path.endsWith(".xml") ? "application/xml" : "application/octet-stream", body);
        } catch (RuntimeException failure) {
            send(exchange, 500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Fabric's loader list and profiles, and Forge installers, made when asked; null when there is no such file. */
    private byte[] answer(String[] parts) throws IOException {
        // /fabric/v2/versions/loader/{mc}[/{loader}/profile/json]
        if (parts.length >= 6 && parts[1].equals("fabric") && String.join("/", Arrays.copyOfRange(parts, 2, 5)).equals("v2/versions/loader")) {
            String minecraft = parts[5];
            // Lists a single loader and gives each entry only a loader object; Fabric's meta
            // service lists every loader version and adds intermediary and launcherMeta objects to
            // each entry.
            if (parts.length == 6) return json(versions.contains(minecraft) ? List.of(map("loader", map("separator", ".", "build", 1,
                    "maven", loader.name(), "version", loader.version(), "stable", true))) : List.of()).getBytes(StandardCharsets.UTF_8);
            if (parts.length == 9 && versions.contains(minecraft) && parts[6].equals(loader.version()) && parts[7].equals("profile") && parts[8].equals("json")) return fabricProfile(minecraft, parts[6]);
            return null;
        }
        // /maven/net/minecraftforge/forge/{mc}-{forge}/forge-{mc}-{forge}-installer.jar
        if (parts.length == 7 && String.join("/", Arrays.copyOfRange(parts, 1, 5)).equals("maven/net/minecraftforge/forge")
                && parts[6].equals("forge-" + parts[5] + "-installer.jar")) {
            String version = parts[5];
            for (String minecraft : versions) {
                if (version.startsWith(minecraft + "-") && version.length() > minecraft.length() + 1) {
                    byte[] installer = forgeInstaller(minecraft, version);
                    files.putIfAbsent("/" + String.join("/", Arrays.copyOfRange(parts, 1, 7)), installer);
                    return files.get("/" + String.join("/", Arrays.copyOfRange(parts, 1, 7)));
                }
            }
        }
        return null;
    }

    private byte[] fabricProfile(String minecraft, String loaderVersion) {
        List<Object> entries = new ArrayList<>();
        for (Jar library : libraries) entries.add(map("name", library.name(), "url", origin + "/maven/", "sha1", sha1(library.bytes()), "size", library.bytes().length));
        return json(map("id", "fabric-loader-" + loaderVersion + "-" + minecraft, "inheritsFrom", minecraft, "releaseTime", released, "time", released,
                "type", "release", "mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient",
                "arguments", map("game", List.of(), "jvm", List.of("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                "libraries", entries)).getBytes(StandardCharsets.UTF_8);
    }

    /** An installer jar holding the Forge library under maven/ and its version.json; its main is {@link Installer}. */
    private static byte[] forgeInstaller(String minecraft, String version) throws IOException {
        byte[] library = jar(Bootstrap.class);
        String path = "net/minecraftforge/forge/" + version + "/forge-" + version + ".jar";
        String forge = version.substring(minecraft.length() + 1);
        byte[] profile = json(map("id", minecraft + "-forge-" + forge, "inheritsFrom", minecraft, "type", "release", "mainClass", Bootstrap.class.getName(),
                "arguments", map("game", List.of("--launchTarget", "forge_client", "--fml.forgeVersion", forge, "--fml.mcVersion", minecraft), "jvm", List.of()),
                "libraries", List.of(map("name", "net.minecraftforge:forge:" + version,
                        "downloads", map("artifact", map("path", path, "url", "", "sha1", sha1(library), "size", library.length)))))).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The installer holds only its own class, version.json and the Forge library; Forge's
        // published installers also carry an install_profile.json whose processors run at install
        // time.
        try (JarOutputStream out = new JarOutputStream(bytes, manifest(Installer.class.getName()))) {
            entry(out, Installer.class.getName().replace('.', '/') + ".class", classBytes(Installer.class));
            entry(out, "version.json", profile);
            entry(out, "maven/" + path, library);
        }
        return bytes.toByteArray();
    }

    private static byte[] jar(Class<?> type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest(type.getName()))) {
            entry(out, type.getName().replace('.', '/') + ".class", classBytes(type));
        }
        return bytes.toByteArray();
    }

    private static Manifest manifest(String mainClass) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        return manifest;
    }

    private static void entry(JarOutputStream out, String name, byte[] body) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(body);
        out.closeEntry();
    }

    private static byte[] classBytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            if (in == null) throw new IOException("Class file missing: " + type.getName());
            return in.readAllBytes();
        }
    }

    /** The jars under game/ next to these classes (a folder in a build, a folder inside the jar otherwise). */
    private static List<Jar> gameJars() throws Exception {
        Path code = Path.of(ContentStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isDirectory(code)) return jars(code.resolve("game"));
        try (FileSystem jar = FileSystems.newFileSystem(code)) {
            return jars(jar.getPath("/game"));
        }
    }

    /** Files laid out as group/artifact/version/artifact-version[-classifier].jar. */
    private static List<Jar> jars(Path root) throws IOException {
        List<Jar> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                Path relative = root.relativize(file);
                int count = relative.getNameCount();
                String artifact = relative.getName(count - 3).toString(), version = relative.getName(count - 2).toString();
                String classifier = relative.getName(count - 1).toString().replaceFirst("\\.jar$", "").substring((artifact + "-" + version).length()).replaceFirst("^-", "");
                out.add(new Jar(relative.subpath(0, count - 3).toString().replace(relative.getFileSystem().getSeparator(), "."),
                        artifact, version, classifier, Files.readAllBytes(file)));
            }
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    /** JSON text of maps, lists, strings, numbers and booleans. */
    static String json(Object value) { return GSON.toJson(value); }
}
