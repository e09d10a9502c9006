// Stand-in Modrinth: a loopback HTTP server answering the Modrinth v2 calls the launcher makes.
package io.ralnerex.stubs.modrinth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves a {@link Catalogue} on 127.0.0.1: GET /v2/search, /v2/project/{id|slug},
 * /v2/project/{id|slug}/version, /v2/version/{id}, /v2/version_file/{hash}; POST
 * /v2/version_files and /v2/version_files/update; the files under /data/ and images under /media/.
 * Usage: {@code java -jar astra-stub-modrinth.jar --port 0 --catalogue stubs/modrinth/catalogue}.
 */
public final class ModrinthStub implements AutoCloseable {
    private final HttpServer server;
    private final Catalogue catalogue;
    private final String origin;

    private ModrinthStub(HttpServer server, Path catalogueFolder) throws IOException {
        this.server = server;
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        catalogue = new Catalogue(catalogueFolder, origin);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "modrinth-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts serving the catalogue folder; port 0 picks any free port. */
    public static ModrinthStub start(int port, Path catalogueFolder) throws IOException {
        return new ModrinthStub(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), catalogueFolder);
    }

    /** The value for -Dastra.modrinth.api, e.g. http://127.0.0.1:PORT/v2. */
    public String api() { return origin + "/v2"; }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path folder = Path.of("stubs/modrinth/catalogue");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--catalogue")) folder = Path.of(args[i + 1]);
            else throw new IllegalArgumentException("Unknown option " + args[i] + " (use --port N --catalogue FOLDER)");
        }
        ModrinthStub stub = start(port, folder);
        System.out.println("Stand-in Modrinth serving " + stub.catalogue.projects.size() + " projects at " + stub.api());
        System.out.println("Start the launcher with -Dastra.modrinth.api=" + stub.api());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] file = catalogue.files.get(URLDecoder.decode(path, StandardCharsets.UTF_8));
            if (file != null && method.equals("GET")) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
                return;
            }
            List<String> parts = List.of(path.replaceAll("^/+|/+$", "").split("/"));
            if (parts.isEmpty() || !parts.get(0).equals("v2")) { notFound(exchange); return; }
            Object answer = switch (method + " " + String.join("/", parts.subList(1, Math.min(parts.size(), 2)))) {
                case "GET search" -> parts.size() == 2 ? search(query) : null;
                case "GET project" -> parts.size() == 3 ? catalogue.project(parts.get(2))
                        : parts.size() == 4 && parts.get(3).equals("version") ? projectVersions(parts.get(2), query) : null;
                case "GET version" -> parts.size() == 3 ? catalogue.versions.get(parts.get(2)) : null;
                // Modrinth's algorithm query parameter is not read here. The hash goes to
                // Catalogue.byHash without saying whether it is sha1 or sha512.
                case "GET version_file" -> parts.size() == 3 ? catalogue.byHash(parts.get(2)) : null;
                case "POST version_files" -> parts.size() <= 3 ? versionFiles(body(exchange), parts.size() == 3 && parts.get(2).equals("update")) : null;
                default -> null;
            };
            if (answer == null) notFound(exchange);
            else send(exchange, 200, "application/json", MiniJson.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IndexOutOfBoundsException bad) {
            send(exchange, 400, "application/json", MiniJson.write(Catalogue.map("error", "invalid_input", "description", String.valueOf(bad.getMessage()))).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * facets is a JSON list of lists: the outer lists are ANDed, the values inside one list ORed.
     * categories matches categories and loaders, versions the game versions; every word of the
     * query must appear in the title, slug or description.
     */
    private Map<String, Object> search(Map<String, String> query) {
        List<Object> facets = MiniJson.arr(MiniJson.parse(query.getOrDefault("facets", "[]")));
        String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> project : catalogue.projects.values()) {
            Set<String> categories = new LinkedHashSet<>();
            for (String key : List.of("categories", "loaders")) MiniJson.arr(project.get(key)).forEach(c -> categories.add(c.toString()));
            String text = (project.get("title") + " " + project.get("slug") + " " + project.get("description")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words) if (!text.contains(word)) match = false;
            for (Object group : facets) {
                boolean any = false;
                for (Object facet : MiniJson.arr(group)) {
                    String[] pair = facet.toString().split(":", 2);
                    if (pair.length < 2) throw new IllegalArgumentException("Invalid facet " + facet);
                    any |= switch (pair[0]) {
                        case "project_type" -> pair[1].equals(project.get("project_type"));
                        case "categories" -> categories.contains(pair[1]);
                        case "versions" -> MiniJson.arr(project.get("game_versions")).contains(pair[1]);
                        // Facet keys other than these three never match here, so a group holding
                        // only such facets drops every project. Modrinth filters on further keys
                        // such as license or client_side.
                        default -> false;
                    };
                }
                match &= any;
            }
            if (!match) continue;
            List<Object> gallery = new ArrayList<>();
            MiniJson.arr(project.get("gallery")).forEach(g -> gallery.add(MiniJson.obj(g).get("url")));
            hits.add(Catalogue.map("project_id", project.get("id"), "project_type", project.get("project_type"),
                    "slug", project.get("slug"), "author", project.get("author"), "title", project.get("title"),
                    "description", project.get("description"), "categories", new ArrayList<>(categories),
                    "versions", project.get("game_versions"), "downloads", project.get("downloads"),
                    "icon_url", project.get("icon_url"), "date_modified", project.get("updated"), "gallery", gallery));
        }
        String index = query.getOrDefault("index", "relevance"), phrase = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        Comparator<Map<String, Object>> downloads = Comparator.comparing(h -> ((Number) h.get("downloads")).longValue());
        Comparator<Map<String, Object>> order = switch (index) {
            case "downloads" -> downloads.reversed();
            case "updated" -> Comparator.comparing((Map<String, Object> h) -> h.get("date_modified").toString()).reversed();
            // Any index other than downloads or updated, including Modrinth's newest and follows,
            // falls back to this order: titles that start with the query come first, then higher
            // downloads. Modrinth instead ranks by its own search relevance.
            default -> Comparator.comparing((Map<String, Object> h) -> !h.get("title").toString().toLowerCase(Locale.ROOT).startsWith(phrase))
                    .thenComparing(downloads.reversed());
        };
        hits.sort(order);
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        int limit = Math.max(0, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "10"))));
        List<Map<String, Object>> page = hits.subList(Math.min(offset, hits.size()), Math.min(hits.size(), offset + limit));
        return Catalogue.map("hits", new ArrayList<>(page));
    }

    /** loaders and game_versions are JSON lists; a version passes when it shares a value with each given list. */
    private List<Map<String, Object>> projectVersions(String idOrSlug, Map<String, String> query) {
        Map<String, Object> project = catalogue.project(idOrSlug);
        if (project == null) return null;
        List<Map<String, Object>> out = new ArrayList<>();
        // Modrinth's featured query parameter is ignored here. Only loaders and game_versions
        // narrow the list.
        for (Map<String, Object> version : catalogue.versionsOf(project))
            if (shares(version.get("loaders"), query.get("loaders")) && shares(version.get("game_versions"), query.get("game_versions")))
                out.add(version);
        return out;
    }

    private static boolean shares(Object values, String filter) {
        if (filter == null) return true;
        for (Object wanted : MiniJson.arr(MiniJson.parse(filter))) if (MiniJson.arr(values).contains(wanted)) return true;
        return false;
    }

    /**
     * Maps each known hash to its version. The update form instead maps it to the newest version
     * of the same project that matches loaders, game_versions and version_types where given.
     */
    private Map<String, Object> versionFiles(Map<String, Object> body, boolean update) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The algorithm field that Modrinth's request body carries is not read. Each hash is
        // looked up the same way whatever its kind.
        for (Object hash : MiniJson.arr(body.get("hashes"))) {
            Map<String, Object> version = catalogue.byHash(hash.toString());
            if (version == null) continue;
            if (!update) { out.put(hash.toString(), version); continue; }
            for (Map<String, Object> candidate : catalogue.versionsOf(catalogue.project(version.get("project_id").toString()))) {
                if (matches(candidate.get("loaders"), body.get("loaders")) && matches(candidate.get("game_versions"), body.get("game_versions"))
                        && matches(List.of(candidate.get("version_type")), body.get("version_types"))) {
                    out.put(hash.toString(), candidate);
                    break;
                }
            }
        }
        return out;
    }

    private static boolean matches(Object values, Object filter) {
        if (filter == null) return true;
        for (Object wanted : MiniJson.arr(filter)) if (MiniJson.arr(values).contains(wanted)) return true;
        return false;
    }

    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        return MiniJson.obj(MiniJson.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) out.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "application/json", MiniJson.write(Catalogue.map("error", "not_found", "description", "the requested route does not exist")).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
