/*
 * Opens a TCP connection, sends a handshake and a status request, each framed with a VarInt
 * length, and reads one status response. The JSON body of that response is mapped into a Status.
 * Latency is measured from before the connection opens until the reply is parsed, not by a
 * separate ping exchange. Before anything is sent, parse turns the address text into host and
 * port, with port 25565 as the default.
 */
package ralnerex;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Pings Minecraft servers through the Server List Ping flow. Transport
 * and malformed-response failures become offline status values.
 */
public final class ServerStatusService {
    /**
     * An offline result carries an empty motd, zero player counts, an "Unknown" version, no
     * favicon and a latencyMs of -1.
     */
    public record Status(String host, int port, boolean online, String motd, int onlinePlayers,
                         int maxPlayers, String version, BufferedImage favicon, long latencyMs) {}

    private record HostPort(String host, int port) {}

    /** Queries {@code address}, honouring host:port and bracketed IPv6 forms. */
    public Status ping(String address) {
        HostPort target = parse(address);
        // Timing starts before connect, so latency includes connection setup and JSON parsing.
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(target.host(), target.port()), 2500);
            // Each blocking read may wait up to 3 seconds; connecting is limited to 2.5 seconds.
            socket.setSoTimeout(3000);
            var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            var out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // Handshake: packet 0, protocol 47, host, port, next state 1.
            var hs = new ByteArrayOutputStream();
            var dos = new DataOutputStream(hs);
            writeVarInt(dos, 0);
            writeVarInt(dos, 47);
            writeString(dos, target.host());
            // The port is sent as an unsigned 16-bit value.
            dos.writeShort(target.port() & 0xffff);
            writeVarInt(dos, 1);
            writePacket(out, hs.toByteArray());
            // Status request: packet 0.
            var req = new ByteArrayOutputStream();
            writeVarInt(new DataOutputStream(req), 0);
            writePacket(out, req.toByteArray());
            out.flush();
            // The outer packet length is discarded; the packet id and the JSON string length
            // follow.
            readVarInt(in); // full response length
            int id = readVarInt(in);
            if (id != 0) throw new IOException("Unexpected status packet " + id);
            int length = readVarInt(in);
            if (length < 0 || length > 2_000_000) throw new IOException("Invalid status response");
            // readNBytes returns fewer bytes if the stream ends early, and the next check turns
            // that into a failure.
            byte[] data = in.readNBytes(length);
            if (data.length != length) throw new EOFException("Incomplete status response");
            Map<String, Object> json = Json.obj(Json.parse(new String(data, StandardCharsets.UTF_8)));
            Map<String, Object> players = Json.obj(json.get("players"));
            Map<String, Object> version = Json.obj(json.get("version"));
            // Missing player counts become 0 and a missing version name becomes "Unknown";
            // Math.max keeps the latency from going negative.
            return new Status(target.host(), target.port(), true,
                flattenDescription(json.get("description")),
                Json.integer(players.get("online"), 0), Json.integer(players.get("max"), 0),
                Json.str(version.get("name"), "Unknown"), decodeFavicon(Json.str(json.get("favicon"))),
                Math.max(0L, (System.nanoTime() - started) / 1_000_000L));
        } catch (Exception offline) {
            // Any failure, from connect to a malformed JSON field, produces this offline result.
            return new Status(target.host(), target.port(), false, "", 0, 0, "Unknown", null, -1L);
        }
    }

    /**
     * Text up to the first comma, such as a data URI header, is skipped before Base64 decoding;
     * bad Base64 or unreadable image data gives null.
     */
    private static BufferedImage decodeFavicon(String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        int separator = encoded.indexOf(',');
        if (separator >= 0) encoded = encoded.substring(separator + 1);
        try {
            byte[] image = Base64.getDecoder().decode(encoded);
            return ImageIO.read(new ByteArrayInputStream(image));
        } catch (Exception ignored) { return null; }
    }

    /**
     * A plain string is used as it is. An object contributes its "text" and then each "extra"
     * part, flattened recursively. Every level is trimmed, so {"text":"A","extra":[" B"]} yields
     * "AB".
     */
    @SuppressWarnings("unchecked")
    private static String flattenDescription(Object value) {
        if (value == null) return "";
        if (value instanceof String plain) return stripFormatting(plain).trim();
        Map<String, Object> object = Json.obj(value);
        var text = new StringBuilder(stripFormatting(Json.str(object.get("text"), "")));
        for (Object part : Json.arr(object.get("extra"))) text.append(flattenDescription(part));
        return text.toString().trim();
    }

    /**
     * Removes a section sign plus one colour or style code, so "§aHi" becomes "Hi".
     */
    private static String stripFormatting(String text) {
        return text == null ? "" : text.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
    }

    private static void writePacket(DataOutputStream out, byte[] packet) throws IOException {
        writeVarInt(out, packet.length);
        out.write(packet);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, raw.length);
        out.write(raw);
    }

    /**
     * Emits 7 bits per byte, low bits first, and sets the high bit while more bytes follow; 300
     * becomes 0xAC 0x02, and the unsigned shift makes any negative value take five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        do {
            int part = value & 0x7f;
            value >>>= 7;
            if (value != 0) part |= 0x80;
            out.writeByte(part);
        } while (value != 0);
    }

    /**
     * Reverses writeVarInt and fails once a sixth byte would be needed.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int result = 0;
        int count = 0;
        int current;
        do {
            current = in.readUnsignedByte();
            result |= (current & 0x7f) << 7 * count;
            if (++count > 5) throw new IOException("VarInt too big");
        } while ((current & 0x80) != 0);
        return result;
    }

    /**
     * "[::1]:25570" gives host "::1" and port 25570. An unbracketed address with more than one
     * colon is kept whole as the host, and so is one that starts with ':'. A blank host becomes
     * "localhost".
     */
    private static HostPort parse(String address) {
        String input = address == null ? "" : address.trim();
        int port = 25565;
        String host = input;
        if (input.startsWith("[")) {
            int close = input.indexOf(']');
            if (close > 0) {
                host = input.substring(1, close);
                if (close + 1 < input.length() && input.charAt(close + 1) == ':')
                    port = parsePort(input.substring(close + 2), port);
            }
        } else {
            int first = input.indexOf(':');
            int last = input.lastIndexOf(':');
            if (first > 0 && first == last) {
                host = input.substring(0, first);
                port = parsePort(input.substring(first + 1), port);
            }
        }
        if (host.isBlank()) host = "localhost";
        return new HostPort(host, port);
    }

    /**
     * A non-numeric port, or a value outside 1–65535, falls back to the given default.
     */
    private static int parsePort(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 && parsed <= 65535 ? parsed : fallback;
        } catch (Exception ignored) { return fallback; }
    }
}
