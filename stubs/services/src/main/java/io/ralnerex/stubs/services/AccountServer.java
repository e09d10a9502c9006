// Stand-in for Microsoft sign-in, Xbox Live, Minecraft services, skin textures and Community skins; not the real services.
package io.ralnerex.stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in, not the real services: answers on loopback as Microsoft sign-in (device code and
 * tokens), Xbox Live (user, device, title, XSTS), Minecraft services (login_with_xbox,
 * entitlements, profile, skin upload), the skin texture host and the Community skins API do for
 * the launcher's callers (AuthService, SkinService, AccountSkins, CommunitySkins).
 * <p>The entitlements answer is always empty, so a sign-in through this stand-in always ends at
 * the launcher's ownership check. The profile answers any bearer token with one stand-in
 * profile.</p>
 */
public final class AccountServer implements AutoCloseable {
    public static final String PROFILE_ID = "5f3c1b9a2e7d4c8f9a0b1c2d3e4f5a6b";
    public static final String PROFILE_NAME = "StandInPlayer";
    private static final Pattern TEXTURE = Pattern.compile("/texture/([a-f0-9]{64})");

    private final HttpServer server;
    private final String origin;
    /** Device code to the number of polls so far; the first poll of each code is still pending. */
    private final Map<String, Integer> deviceCodes = new ConcurrentHashMap<>();
    /** Every token this stand-in issued, so each step of the chain needs the previous one. */
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    /** XSTS token to its user hash. */
    private final Map<String, String> userHashes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    /** Community entry id (hash-variant) to the anonymous clients sharing it. */
    private final Map<String, Set<String>> community = new ConcurrentHashMap<>();
    private volatile String activeSkin, activeVariant = "CLASSIC";

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        activeSkin = texture(Exchanges.png(64, 64, new Color(0x3a6ea5), new Color(0xe0b080)));
        String shared = texture(Exchanges.png(64, 64, new Color(0x5a8f3c), new Color(0xf0d0a0)));
        community.put(shared + "-slim", ConcurrentHashMap.newKeySet());
        community.get(shared + "-slim").add("stand-in-seed");
        server.createContext("/", exchange -> {
            try { handle(exchange); }
            catch (Exception e) { Exchanges.json(exchange, 500, Exchanges.map("error", String.valueOf(e))); }
        });
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static AccountServer start(int port) throws IOException { return new AccountServer(port); }

    /** http://127.0.0.1:PORT, the origin for every address this stand-in serves. */
    public String origin() { return origin; }

    @Override public void close() { server.stop(0); }

    private String texture(byte[] png) {
        String hash = Exchanges.sha256(png);
        textures.put(hash, png);
        return hash;
    }

    private String token(String prefix) {
        String value = prefix + "." + UUID.randomUUID().toString().replace("-", "");
        // Tokens are never removed from issued, so every token stays usable for the life of the
        // server, whatever expires_in was sent with it. Real Microsoft, Xbox and Minecraft tokens
        // expire.
        issued.add(value);
        return value;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        String body = new String(method.equals("GET") ? new byte[0] : Exchanges.body(exchange), StandardCharsets.ISO_8859_1);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null && bearer.startsWith("Bearer ") && !bearer.substring(7).isBlank() ? bearer.substring(7) : null;
        Matcher textureMatch = TEXTURE.matcher(path);
        switch (method + " " + path) {
            case "POST /oauth20_connect.srf" -> {
                Map<String, String> form = Exchanges.form(body);
                if (!"device_code".equals(form.get("response_type")) || form.getOrDefault("client_id", "").isBlank()) {
                    Exchanges.json(exchange, 400, Exchanges.map("error", "invalid_request"));
                    return;
                }
                String device = token("device-code");
                deviceCodes.put(device, 0);
                String user = device.substring(device.length() - 8).toUpperCase();
                Exchanges.json(exchange, 200, Exchanges.map("device_code", device, "user_code", user,
                        "verification_uri", origin + "/link", "interval", 2, "expires_in", 900));
            }
            case "POST /oauth20_token.srf" -> {
                Map<String, String> form = Exchanges.form(body);
                String grant = form.getOrDefault("grant_type", "");
                if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
                    // Microsoft answers authorization_pending until the user signs in. Here only
                    // the first poll is pending, the second poll already gets tokens, and the code
                    // is then removed, so a third poll with it gets expired_token.
                    Integer polls = deviceCodes.computeIfPresent(form.getOrDefault("device_code", ""), (code, n) -> n + 1);
                    if (polls == null) { Exchanges.json(exchange, 400, Exchanges.map("error", "expired_token")); return; }
                    if (polls == 1) { Exchanges.json(exchange, 400, Exchanges.map("error", "authorization_pending", "error_description", "Waiting for the stand-in confirmation.")); return; }
                    deviceCodes.remove(form.get("device_code"));
                } else if (!grant.equals("refresh_token") || !issued.contains(form.getOrDefault("refresh_token", ""))) {
                    Exchanges.json(exchange, 400, Exchanges.map("error", "invalid_grant", "error_description", "Unknown stand-in grant."));
                    return;
                }
                Exchanges.json(exchange, 200, Exchanges.map("token_type", "bearer", "expires_in", 3600, "scope", "service::user.auth.xboxlive.com::MBI_SSL",
                        "access_token", token("live"), "refresh_token", token("refresh")));
            }
            case "POST /user/authenticate" -> {
                if (!known(Exchanges.text(properties(body), "RpsTicket").replaceFirst("^t=", ""))) { unauthorized(exchange); return; }
                // The user hash is fixed at 4242 for every sign-in, so all accounts look like the
                // same Xbox user. Xbox Live gives each user their own hash.
                Exchanges.json(exchange, 200, Exchanges.map("Token", token("xbl-user"), "DisplayClaims", Exchanges.map("xui", List.of(Exchanges.map("uhs", "4242")))));
            }
            case "POST /device/authenticate" -> {
                // Only the presence of a Signature header is checked, not its value. Xbox Live
                // verifies the request signature against the proof key sent in the body.
                if (Exchanges.text(properties(body), "AuthMethod").isEmpty() || exchange.getRequestHeaders().getFirst("Signature") == null) { unauthorized(exchange); return; }
                Exchanges.json(exchange, 200, Exchanges.map("Token", token("xbl-device"), "DisplayClaims", Exchanges.map("xdi", Exchanges.map("did", "F700000000000000"))));
            }
            case "POST /title/authenticate" -> {
                Map<String, Object> properties = properties(body);
                if (!known(Exchanges.text(properties, "DeviceToken")) || !known(Exchanges.text(properties, "RpsTicket").replaceFirst("^t=", ""))) { unauthorized(exchange); return; }
                Exchanges.json(exchange, 200, Exchanges.map("Token", token("xbl-title"), "DisplayClaims", Exchanges.map("xti", Exchanges.map("tid", "1794566092"))));
            }
            case "POST /xsts/authorize" -> {
                Map<String, Object> properties = properties(body);
                if (!known(Exchanges.text(properties, "UserTokens")) || !known(Exchanges.text(properties, "DeviceToken")) || !known(Exchanges.text(properties, "TitleToken"))) {
                    Exchanges.json(exchange, 401, Exchanges.map("XErr", 0, "Message", "Unknown stand-in tokens."));
                    return;
                }
                String xsts = token("xsts");
                userHashes.put(xsts, "4242");
                Exchanges.json(exchange, 200, Exchanges.map("Token", xsts, "DisplayClaims",
                        Exchanges.map("xui", List.of(Exchanges.map("uhs", "4242", "xid", "2535400000000000", "gtg", PROFILE_NAME)))));
            }
            case "POST /authentication/login_with_xbox" -> {
                Matcher identity = Pattern.compile("XBL3\\.0 x=([^;]+);(.+)").matcher(Exchanges.text(Exchanges.read(body), "identityToken"));
                if (!identity.matches() || !identity.group(1).equals(userHashes.get(identity.group(2)))) { unauthorized(exchange); return; }
                Exchanges.json(exchange, 200, Exchanges.map("username", UUID.randomUUID().toString(), "roles", List.of(),
                        "access_token", token("minecraft"), "token_type", "Bearer", "expires_in", 86400));
            }
            case "GET /entitlements/mcstore" -> {
                if (bearer == null) { unauthorized(exchange); return; }
                // Always empty: no account owns the game through this stand-in.
                Exchanges.json(exchange, 200, Exchanges.map("items", List.of(), "signature", "", "keyId", ""));
            }
            case "GET /minecraft/profile" -> {
                if (bearer == null) { unauthorized(exchange); return; }
                Exchanges.json(exchange, 200, profile());
            }
            case "POST /minecraft/profile/skins" -> {
                // As with the profile, any non-blank bearer may replace the single active skin
                // shared by every caller. Minecraft services keep a skin for each account.
                if (bearer == null) { unauthorized(exchange); return; }
                upload(exchange, body);
            }
            case "GET /link" -> Exchanges.send(exchange, 200, "text/plain; charset=utf-8",
                    "Stand-in sign-in: device codes are confirmed automatically.\n".getBytes(StandardCharsets.UTF_8));
            case "GET /api/v1/community/skins" -> Exchanges.json(exchange, 200, communityList());
            case "POST /api/v1/community/skins" -> share(exchange, body);
            case "DELETE /api/v1/community/skins" -> {
                String client = Exchanges.text(Exchanges.read(body), "client");
                community.values().forEach(clients -> clients.remove(client));
                community.values().removeIf(Set::isEmpty);
                Exchanges.json(exchange, 200, Exchanges.map("removed", true));
            }
            default -> {
                if (method.equals("GET") && textureMatch.matches() && textures.containsKey(textureMatch.group(1))) {
                    Exchanges.send(exchange, 200, "image/png", textures.get(textureMatch.group(1)));
                } else Exchanges.json(exchange, 404, Exchanges.map("error", "NOT_FOUND", "path", path));
            }
        }
    }

    private boolean known(String token) { return issued.contains(token); }

    private static void unauthorized(HttpExchange exchange) throws IOException {
        Exchanges.json(exchange, 401, Exchanges.map("error", "UNAUTHORIZED"));
    }

    /** The "Properties" object of an Xbox request body. */
    private static Map<String, Object> properties(String body) { return Exchanges.object(Exchanges.read(body).get("Properties")); }

    private Map<String, Object> profile() {
        return Exchanges.map("id", PROFILE_ID, "name", PROFILE_NAME, "skins", List.of(Exchanges.map("id", UUID.nameUUIDFromBytes(activeSkin.getBytes(StandardCharsets.UTF_8)).toString(),
                "state", "ACTIVE", "url", origin + "/texture/" + activeSkin, "textureKey", activeSkin, "variant", activeVariant)), "capes", List.of());
    }

    /** multipart/form-data with the fields "variant" and "file", as the skin upload takes them. */
    private void upload(HttpExchange exchange, String body) throws IOException {
        // Only the multipart form is handled. A JSON body with a url, which Minecraft services
        // also accept, has no boundary, so variant stays null and the answer is 400.
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String variant = null; byte[] file = null;
        if (at >= 0) for (String part : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"variant\"")) variant = value.trim().toLowerCase();
            if (headers.contains("name=\"file\"")) file = value.getBytes(StandardCharsets.ISO_8859_1);
        }
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (!("classic".equals(variant) || "slim".equals(variant)) || image == null || image.getWidth() != 64
                || (image.getHeight() != 64 && image.getHeight() != 32)) {
            Exchanges.json(exchange, 400, Exchanges.map("errorMessage", "Invalid skin: a 64x64 or 64x32 PNG and variant classic or slim are required."));
            return;
        }
        activeSkin = texture(file);
        activeVariant = variant.toUpperCase();
        Exchanges.json(exchange, 200, profile());
    }

    private Map<String, Object> communityList() {
        List<Object> entries = new ArrayList<>();
        community.entrySet().stream().sorted((a, b) -> b.getValue().size() - a.getValue().size()).forEach(entry -> {
            String id = entry.getKey();
            entries.add(Exchanges.map("id", id, "url", origin + "/texture/" + id.substring(0, 64), "variant", id.substring(65), "shares", entry.getValue().size()));
        });
        return Exchanges.map("skins", entries);
    }

    /** Accepts only textures this stand-in serves, with an anonymous client key. */
    private void share(HttpExchange exchange, String body) throws IOException {
        Map<String, Object> request = Exchanges.read(body);
        String client = Exchanges.text(request, "client"), url = Exchanges.text(request, "url"), variant = Exchanges.text(request, "variant");
        Matcher texture = TEXTURE.matcher(url.startsWith(origin) ? url.substring(origin.length()) : "");
        if (client.isBlank() || !texture.matches() || !textures.containsKey(texture.group(1)) || !Set.of("classic", "slim").contains(variant)) {
            Exchanges.json(exchange, 400, Exchanges.map("error", "Only skins from the stand-in texture host can be shared."));
            return;
        }
        community.computeIfAbsent(texture.group(1) + "-" + variant, id -> ConcurrentHashMap.newKeySet()).add(client);
        Exchanges.json(exchange, 200, Exchanges.map("shared", true));
    }
}
