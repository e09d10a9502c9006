/*
 * Keeps the launcher's "minecraft.servers" config text and each instance's servers.dat in step, in
 * both directions. capture reads servers.dat as NBT and compares it with a per-instance baseline
 * of the names from the last sync. It then folds additions, renames and removals made in the game
 * into the config. apply rewrites servers.dat from the config and keeps the other tags of matching
 * entries. Each capture or apply that completes refreshes the baseline file and the in-memory
 * mtime:size record, so a file this class has already read or written is not parsed again.
 */
package ralnerex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ServerListService {
    /**
     * Both configuredServers and capture use the address as the name when the name is blank or
     * invalid; address is the text kept in the config and written as the "ip" tag.
     */
    public record Server(String name, String address) {}
    /**
     * Holds the root compound's named tags in file order, plus whether the file was
     * gzip-compressed, so that write can reproduce the same framing.
     */
    record Document(Map<String, Tag> root, boolean gzip) {}
    /**
     * value holds the Java form that readTag picks for the NBT type id: boxed numbers for 1–6,
     * byte[], int[] or long[] for 7, 11 and 12, a String for 8, Tags for 9 and an ordered Map for
     * 10.
     */
    record Tag(int type, Object value) {}
    /**
     * Payload of a list tag; type is the element type, written once for the whole list, and any
     * value such as 0 is accepted when the list is empty.
     */
    record Tags(int type, List<Tag> values) {}

    private final ConfigStore config;
    private final InstanceStore instances;
    /**
     * Maps each instance id to the "lastModifiedMillis:size" of its servers.dat as last read or
     * written; capture returns early while the file still matches this value.
     */
    private final Map<String, String> observed = new HashMap<>();

    public ServerListService(ConfigStore config, InstanceStore instances) {
        this.config = config;
        this.instances = instances;
    }

    /**
     * Sync is on when the key is absent.
     */
    public boolean enabled() { return config.getBool("minecraft.servers.sync", true); }

    public synchronized void enabled(boolean enabled) throws IOException {
        config.setBool("minecraft.servers.sync", enabled);
        config.save();
        // Clearing the records makes the next capture reread every servers.dat instead of skipping
        // files it saw before the toggle.
        observed.clear();
    }

    /**
     * Reads one entry per line, either "name | address" or a bare address, and keeps the first
     * line for each normalized address; a line with an invalid address is dropped without error.
     * Example: "Lobby | Host:25565" gives name "Lobby", address "Host:25565" and key "host".
     */
    public synchronized List<Server> configuredServers() {
        var servers = new ArrayList<Server>();
        var seen = new HashSet<String>();
        for (String raw : config.get("minecraft.servers", "").split("\\R")) {
            String line = raw.strip();
            int separator = line.indexOf('|');
            // A "#" line is a comment unless it has the separator that every saved entry is written with
            if (line.isBlank() || line.startsWith("#") && separator < 0) continue;
            // Only the first '|' splits the line; any later '|' stays in the address, which then
            // fails valid.
            String address = separator < 0 ? line : line.substring(separator + 1).strip();
            String name = separator < 0 ? address : line.substring(0, separator).strip();
            if (!valid(address) || !seen.add(key(address))) continue;
            servers.add(new Server(name.isBlank() ? address : name, address));
        }
        return servers;
    }

    /**
     * An address must be at most 255 characters and contain no line break, '|' or NUL, because the
     * config stores each entry as one "name | address" line.
     */
    private static boolean valid(String address) {
        return address != null && !address.isBlank() && address.length() <= 255 && !address.matches("(?s).*[\\r\\n|\\x00].*");
    }

    /**
     * Ignores case and a trailing ":25565", so "HOST:25565" and "host" give the same key; any
     * other port stays part of the key.
     */
    private static String key(String address) {
        String value = address.strip().toLowerCase(Locale.ROOT);
        return value.replaceFirst(":25565$", "");
    }

    /**
     * The instance id is base64url-encoded without padding, so every id becomes a file name made
     * only of letters, digits, '-' and '_'.
     */
    private Path state(Models.Instance instance) {
        return new AppPaths().root().resolve("server-sync-state").resolve(Base64.getUrlEncoder().withoutPadding()
            .encodeToString(instance.id.getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    /**
     * A missing file, a symlink, or a file of 1 MiB or more yields an empty baseline, which
     * capture treats as nothing synced yet; malformed JSON becomes an IOException instead.
     */
    private Map<String, String> baseline(Models.Instance instance) throws IOException {
        Path file = state(instance);
        var result = new LinkedHashMap<String, String>();
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) >= 1_048_576L) return result;
        try {
            Json.obj(Json.parse(Files.readString(file))).forEach((key, value) -> result.put(key, Json.str(value, "")));
        } catch (RuntimeException exception) {
            throw new IOException("Server sync state could not be read", exception);
        }
        return result;
    }

    /**
     * Stores normalized address to name, the same shape the reader returns.
     */
    private void baseline(Models.Instance instance, Map<String, String> values) throws IOException {
        Path file = state(instance);
        Files.createDirectories(file.getParent());
        InGameAccounts.writeText(file, Json.stringify(values));
    }

    /**
     * An absent "servers" tag counts as empty; otherwise only a list of compounds, or an empty
     * list with element type 0, is accepted, with at most 2000 entries.
     */
    private static List<Map<String, Tag>> entries(Document document) throws IOException {
        Tag servers = document.root().get("servers");
        if (servers == null) return List.of();
        if (servers.type() != 9 || !(servers.value() instanceof Tags tags)
            || tags.type() != 10 && (tags.type() != 0 || !tags.values().isEmpty()) || tags.values().size() > 2000)
            throw new IOException("Invalid Minecraft server list");
        var result = new ArrayList<Map<String, Tag>>();
        // The check above ensures every element is a compound, so each value is the Map built by
        // readTag.
        for (Tag tag : tags.values()) result.add((Map<String, Tag>) tag.value());
        return result;
    }

    /**
     * Returns "" when the tag is missing or is not a string tag, so callers can test the result
     * with valid.
     */
    private static String string(Map<String, Tag> values, String name) {
        Tag tag = values.get(name);
        return tag != null && tag.type() == 8 ? (String) tag.value() : "";
    }

    /**
     * Maps normalized address to display name for each valid entry. A repeated address keeps its
     * first position but takes the last name, and an invalid name is replaced by the address.
     */
    private static Map<String, String> names(List<Map<String, Tag>> entries) {
        var result = new LinkedHashMap<String, String>();
        for (var entry : entries) {
            String address = string(entry, "ip");
            String name = string(entry, "name");
            if (valid(address)) result.put(key(address), valid(name) ? name : address);
        }
        return result;
    }

    /**
     * Returns how many config entries were added, renamed or removed. The result is 0 when sync is
     * off, when the file is absent or not a regular file, or when the file matches the last
     * recorded mtime and size.
     */
    public synchronized int capture(Models.Instance instance) throws IOException {
        if (!enabled()) return 0;
        Path file = instances.gameDir(instance).resolve("servers.dat");
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return 0;
        String version = Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file);
        if (version.equals(observed.get(instance.id))) return 0;
        Document document = read(file);
        var discovered = entries(document);
        // This local map of names found in the file shadows the field, which is reached below as
        // this.observed.
        var observed = names(discovered);
        var baseline = baseline(instance);
        var current = new LinkedHashMap<String, Server>();
        for (Server server : configuredServers()) current.put(key(server.address()), server);
        int changed = 0;
        for (var entry : discovered) {
            String address = string(entry, "ip");
            if (!valid(address)) continue;
            String normalized = key(address);
            String name = observed.get(normalized);
            Server existing = current.get(normalized);
            // known means the address was in the baseline; an address that is known but missing
            // from the config is not added back unless its name in the game has changed.
            boolean known = baseline.containsKey(normalized);
            boolean renamed = known && !Objects.equals(baseline.get(normalized), name);
            // Trace: the baseline is {"host":"A"}, the config has "A | host" and the file names
            // the entry "B". renamed is true and the config name equals the baseline, so the
            // config entry becomes "B". If the config had been renamed to "C", the rename in the
            // game would be ignored.
            if (existing == null && (!known || renamed)) {
                current.put(normalized, new Server(name, address));
                changed++;
            } else if (existing != null && renamed && existing.name().equals(baseline.get(normalized))) {
                current.put(normalized, new Server(name, address));
                changed++;
            }
        }
        // An address that is in the baseline but gone from the file is removed from the config
        // only if its config name still equals the baseline name; entries renamed in the config
        // are kept.
        for (var previous : baseline.entrySet()) {
            if (observed.containsKey(previous.getKey())) continue;
            Server existing = current.get(previous.getKey());
            if (existing != null && existing.name().equals(previous.getValue())) {
                current.remove(previous.getKey());
                changed++;
            }
        }
        if (changed > 0) {
            var builder = new StringBuilder();
            // Any '|' in a name becomes a space so that configuredServers splits the line at the
            // separator again; valid already rules out '|' in addresses.
            for (Server server : current.values())
                builder.append(server.name().replace('|', ' ')).append(" | ").append(server.address()).append('\n');
            config.set("minecraft.servers", builder.toString());
            config.save();
        }
        // The baseline is rewritten even when nothing changed, so the next capture compares
        // against this read of the file.
        baseline(instance, observed);
        this.observed.put(instance.id, version);
        return changed;
    }

    /**
     * Failures of single instances are held back. The last one is thrown only when no instance
     * reported a change; otherwise the total count is returned.
     */
    public synchronized int captureAll() throws IOException {
        int total = 0;
        IOException latest = null;
        for (Models.Instance instance : instances.list()) {
            try { total += capture(instance); } catch (IOException ex) { latest = ex; }
        }
        if (latest != null && total == 0) throw latest;
        return total;
    }

    public synchronized void apply(Models.Instance instance) throws IOException {
        if (!enabled()) return;
        // Capturing first folds changes made in the game since the last sync into the config
        // before the file is overwritten.
        capture(instance);
        Path dir = instances.gameDir(instance);
        Path file = dir.resolve("servers.dat");
        Files.createDirectories(dir);
        // When there is no file yet, a fresh uncompressed document is started.
        var document = Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
            ? read(file) : new Document(new LinkedHashMap<>(), false);
        var disk = new HashMap<String, Map<String, Tag>>();
        // Existing entries are indexed by normalized address so that their extra tags carry over;
        // for duplicates, the later entry wins.
        for (var entry : entries(document)) disk.put(key(string(entry, "ip")), entry);
        var replacement = new ArrayList<Tag>();
        var baseline = new LinkedHashMap<String, String>();
        for (Server server : configuredServers()) {
            // Copying the old compound keeps tags other than name and ip; addresses absent from
            // the config are dropped from the file.
            var entry = new LinkedHashMap<>(disk.getOrDefault(key(server.address()), Map.of()));
            entry.put("name", new Tag(8, server.name()));
            entry.put("ip", new Tag(8, server.address()));
            // acceptTextures is a byte tag and is set to 0 only when the entry has no such tag.
            entry.putIfAbsent("acceptTextures", new Tag(1, (byte) 0));
            replacement.add(new Tag(10, entry));
            baseline.put(key(server.address()), server.name());
        }
        // Other root tags stay as read; only "servers" is replaced, in config order.
        document.root().put("servers", new Tag(9, new Tags(10, replacement)));
        // The temporary file sits in the target's directory and is fully written before
        // LibraryFiles.move puts it in place; deleteIfExists in the finally block removes anything
        // left behind when writing or moving fails.
        Path temporary = Files.createTempFile(dir, ".astra-servers-", ".tmp");
        try {
            write(temporary, document);
            LibraryFiles.move(temporary, file);
        } finally {
            Files.deleteIfExists(temporary);
        }
        baseline(instance, baseline);
        // Recording the new file's mtime and size makes the next capture skip it until something
        // else changes it.
        observed.put(instance.id, Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file));
    }

    /**
     * Writes the config list into every instance's servers.dat except the one reported as running;
     * each error is printed by its exception class name and does not stop the loop.
     */
    public synchronized void applyAll() {
        String running = null;
        try {
            // The running instance id comes from a field read through LibraryUi.field; any failure
            // leaves running null, so no instance is skipped.
            @SuppressWarnings("unchecked")
            Supplier<String> supplier = (Supplier<String>) LibraryUi.field(instances, "runningInstanceSupplier");
            running = supplier.get();
        } catch (Exception ignored) {}
        for (Models.Instance instance : instances.list()) {
            if (instance.id.equals(running)) continue;
            try { apply(instance); }
            catch (IOException exception) { System.err.println("Server list sync: " + exception.getClass().getSimpleName()); }
        }
    }

    /**
     * Files over 16 MiB are refused, and decompression stops after 16 MiB plus one byte, so an
     * oversized expansion is detected without inflating all of it.
     */
    static Document read(Path file) throws IOException {
        if (Files.size(file) > 16 * 1024 * 1024) throw new IOException("Server list exceeds 16 MiB");
        byte[] raw = Files.readAllBytes(file);
        // The gzip magic bytes 1F 8B decide compression; any other content is parsed as raw NBT.
        boolean gzip = raw.length > 2 && (raw[0] & 0xFF) == 0x1F && (raw[1] & 0xFF) == 0x8B;
        byte[] expanded;
        try (InputStream stream = gzip ? new GZIPInputStream(new ByteArrayInputStream(raw))
            : new ByteArrayInputStream(raw)) {
            expanded = stream.readNBytes(16 * 1024 * 1024 + 1);
        }
        if (expanded.length > 16 * 1024 * 1024) throw new IOException("Expanded server list exceeds 16 MiB");
        try (var data = new DataInputStream(new ByteArrayInputStream(expanded))) {
            if (data.readUnsignedByte() != 10) throw new IOException("Invalid NBT root");
            // The root's name is discarded; write always emits an empty root name.
            data.readUTF();
            // The one-element array is a node counter shared by every recursive readTag call.
            var root = readTag(data, 10, 0, new int[]{0});
            @SuppressWarnings("unchecked")
            var values = (Map<String, Tag>) root.value();
            return new Document(values, gzip);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid server list", exception);
        }
    }

    /**
     * Reads the payload of one tag whose type id is already known, recursing into lists and
     * compounds; a depth over 32 or more than 100,000 tags in total aborts the read.
     */
    static Tag readTag(DataInputStream data, int type, int depth, int[] nodes) throws IOException {
        if (depth > 32 || ++nodes[0] > 100_000) throw new IOException("NBT is too complex");
        Object value = switch (type) {
            case 1 -> data.readByte();
            case 2 -> data.readShort();
            case 3 -> data.readInt();
            case 4 -> data.readLong();
            case 5 -> data.readFloat();
            case 6 -> data.readDouble();
            case 7, 11, 12 -> {
                int length = data.readInt();
                // Array lengths above 1,000,000 are refused before any allocation.
                if (length < 0 || length > 1_000_000) throw new IOException("Invalid NBT array");
                if (type == 7) { byte[] bytes = new byte[length]; data.readFully(bytes); yield bytes; }
                if (type == 11) { var array = new int[length]; for (int i = 0; i < length; i++) array[i] = data.readInt(); yield array; }
                var array = new long[length]; for (int i = 0; i < length; i++) array[i] = data.readLong(); yield array;
            }
            case 8 -> data.readUTF();
            case 9 -> {
                int child = data.readUnsignedByte();
                int length = data.readInt();
                // A non-empty list must name an element type from 1 to 12; an empty list may carry
                // any element type, including 0.
                if (length < 0 || length > 100_000 || length > 0 && (child < 1 || child > 12))
                    throw new IOException("Invalid NBT list");
                var values = new ArrayList<Tag>();
                for (int i = 0; i < length; i++) values.add(readTag(data, child, depth + 1, nodes));
                yield new Tags(child, values);
            }
            case 10 -> {
                var values = new LinkedHashMap<String, Tag>();
                int child;
                // Compound children follow until an end tag of type 0; the LinkedHashMap keeps
                // file order so that write reproduces it.
                while ((child = data.readUnsignedByte()) != 0) {
                    String name = data.readUTF();
                    if (values.put(name, readTag(data, child, depth + 1, nodes)) != null)
                        throw new IOException("Duplicate NBT tag");
                }
                yield values;
            }
            default -> throw new IOException("Unknown NBT type");
        };
        return new Tag(type, value);
    }

    /**
     * Reuses the gzip flag from read; closing the DataOutputStream finishes the gzip stream before
     * the file is closed.
     */
    static void write(Path file, Document document) throws IOException {
        try (var stream = Files.newOutputStream(file);
             var data = new DataOutputStream(document.gzip() ? new GZIPOutputStream(stream) : stream)) {
            data.writeByte(10);
            data.writeUTF("");
            writeTag(data, new Tag(10, document.root()));
        }
    }

    /**
     * Writes the payload for a tag's type, mirroring readTag. Numbers are narrowed through Number,
     * so an Integer stored in a byte tag is written as one byte.
     */
    @SuppressWarnings("unchecked")
    static void writeTag(DataOutputStream data, Tag tag) throws IOException {
        switch (tag.type()) {
            case 1 -> data.writeByte(((Number) tag.value()).byteValue());
            case 2 -> data.writeShort(((Number) tag.value()).shortValue());
            case 3 -> data.writeInt(((Number) tag.value()).intValue());
            case 4 -> data.writeLong(((Number) tag.value()).longValue());
            case 5 -> data.writeFloat(((Number) tag.value()).floatValue());
            case 6 -> data.writeDouble(((Number) tag.value()).doubleValue());
            case 7 -> { byte[] value = (byte[]) tag.value(); data.writeInt(value.length); data.write(value); }
            case 8 -> data.writeUTF((String) tag.value());
            case 9 -> {
                Tags value = (Tags) tag.value();
                data.writeByte(value.type());
                data.writeInt(value.values().size());
                for (Tag item : value.values()) writeTag(data, item);
            }
            case 10 -> {
                for (var entry : ((Map<String, Tag>) tag.value()).entrySet()) {
                    // Each compound child is written as its type byte, then its name, then its
                    // payload.
                    data.writeByte(entry.getValue().type());
                    data.writeUTF(entry.getKey());
                    writeTag(data, entry.getValue());
                }
                data.writeByte(0);
            }
            case 11 -> { int[] value = (int[]) tag.value(); data.writeInt(value.length); for (int n : value) data.writeInt(n); }
            case 12 -> { long[] value = (long[]) tag.value(); data.writeInt(value.length); for (long n : value) data.writeLong(n); }
            default -> throw new IOException("Unsupported NBT type");
        }
    }
}
