// Stand-in helpers shared by the loopback stand-in servers.
package io.ralnerex.stubs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Stand-in helpers: small request/response pieces shared by the loopback stand-in servers. */
final class Exchanges {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Exchanges() {}

    static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends the answer (maps, lists, strings, numbers) as JSON text. */
    static void json(HttpExchange exchange, int status, Object answer) throws IOException {
        send(exchange, status, "application/json", write(answer).getBytes(StandardCharsets.UTF_8));
    }

    static String write(Object value) { return GSON.toJson(value); }

    /** A JSON request body as a map (objects as maps, arrays as lists); empty when it is no JSON object. */
    static Map<String, Object> read(String json) {
        try { return object(GSON.fromJson(json, Object.class)); }
        catch (JsonParseException e) { return Map.of(); }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) { return value instanceof Map ? (Map<String, Object>) value : Map.of(); }

    /** The string value of name, or the first one of a string array there; "" when there is none. */
    static String text(Map<String, Object> object, String name) {
        Object value = object.get(name);
        if (value instanceof List<?> list && !list.isEmpty()) value = list.get(0);
        return value instanceof String text ? text : "";
    }

    /** Name/value pairs in order, for a JSON object. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    /** An application/x-www-form-urlencoded body as a map. */
    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A drawn PNG: the background colour with a lighter block, e.g. a skin's head area. */
    static byte[] png(int width, int height, Color background, Color block) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(block);
        g.fillRect(width / 8, height / 8, width / 4, height / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
