/*
 * Keeps signed-in account sessions in an encrypted local file with a backup copy, so several
 * accounts can be stored and one marked active. Every public method is synchronized and does a
 * full read-modify-write. readData decrypts the primary file, or falls back to the backup and
 * copies it back. The caller then changes the in-memory VaultData, and writeData serializes it to
 * JSON, encrypts it with AES-GCM and swaps it in through a temporary file. Errors are not thrown
 * to callers; recordFailure prints them to standard error and appends them to a log file.
 */
package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenVault {
    private static final String LOCAL_FILE = "auth.local";
    private static final String LOCAL_BACKUP_FILE = "auth.local.bak";
    /**
     * Six bytes written at the start of every decoded file and compared byte by byte in
     * readLocalFile; any mismatch is reported as an unknown format.
     */
    private static final byte[] LOCAL_MAGIC = {'A', 'S', 'T', 'R', 'A', 2};
    private final AppPaths paths;
    public TokenVault(AppPaths paths) { this.paths = paths; }

    /**
     * Entries are keyed by accountKey, so saving a session with the same uuid, or lacking one the
     * same username, replaces the earlier entry while keeping its position in the map. The saved
     * session always becomes active, and a null session is ignored.
     */
    public synchronized void save(Models.AuthSession session) {
        if (session == null) return;
        VaultData data;
        // A vault that exists but cannot be read is kept as it is rather than replaced by an empty one
        try { data = readData(); } catch (Exception e) { recordFailure("read-before-save", e); return; }
        String key = accountKey(session);
        data.accounts.put(key, session);
        data.active = key;
        try { writeData(data); } catch (Exception e) { recordFailure("save", e); }
    }

    /**
     * Returns the active session. If the active key is null or names no stored account, it returns
     * the first account in insertion order. An empty or unreadable vault gives null.
     */
    public synchronized Models.AuthSession load() {
        try {
            VaultData data = readData();
            Models.AuthSession active = data.accounts.get(data.active);
            return active != null ? active : data.accounts.values().stream().findFirst().orElse(null);
        } catch (Exception e) { recordFailure("load", e); }
        return null;
    }

    /**
     * Returns a new list in stored order; a read failure gives an empty immutable list, the same
     * result as an empty vault.
     */
    public synchronized java.util.List<Models.AuthSession> loadAll() {
        try { return new java.util.ArrayList<>(readData().accounts.values()); } catch (Exception e) { recordFailure("load-all", e); }
        return java.util.List.of();
    }

    /**
     * The argument is trimmed and lower-cased before comparing with stored keys, which are
     * lower-case, while the uuid comparison uses it untrimmed and ignores case. Example: " ABC "
     * becomes "abc" and matches key "abc". The first match becomes active and is written back;
     * with no match nothing is written and null is returned.
     */
    public synchronized Models.AuthSession select(String key) {
        if (key == null) return null;
        try {
            VaultData data = readData();
            String wanted = key.trim().toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Models.AuthSession> e : data.accounts.entrySet()) {
                Models.AuthSession s = e.getValue();
                if (e.getKey().equals(wanted) || (s.uuid != null && s.uuid.equalsIgnoreCase(key))) {
                    data.active = e.getKey();
                    writeData(data);
                    return s;
                }
            }
        } catch (Exception e) { recordFailure("select", e); }
        return null;
    }

    /**
     * Keys and uuids are compared ignoring case but without trimming. If the removed entry was
     * active, the first remaining account becomes active. Removing the last account deletes every
     * vault file, the legacy backup included, instead of writing an empty vault.
     */
    public synchronized boolean remove(String key) {
        if (key == null) return false;
        try {
            VaultData data = readData();
            String id = null;
            for (Map.Entry<String, Models.AuthSession> e : data.accounts.entrySet()) {
                Models.AuthSession s = e.getValue();
                if (e.getKey().equalsIgnoreCase(key) || (s.uuid != null && s.uuid.equalsIgnoreCase(key))) { id = e.getKey(); break; }
            }
            if (id == null) return false;
            data.accounts.remove(id);
            if (id.equals(data.active)) data.active = data.accounts.keySet().stream().findFirst().orElse(null);
            if (data.accounts.isEmpty()) { Files.deleteIfExists(paths.tokenVault()); Files.deleteIfExists(legacyBackupFile()); Files.deleteIfExists(localFile()); Files.deleteIfExists(localBackupFile()); }
            else writeData(data);
            return true;
        } catch (Exception e) { recordFailure("remove", e); return false; }
    }

    public synchronized void clear() {
        // Errors are swallowed, and deletion stops at the first file that fails, leaving any later
        // files in place.
        try { Files.deleteIfExists(paths.tokenVault()); Files.deleteIfExists(legacyBackupFile()); Files.deleteIfExists(localFile()); Files.deleteIfExists(localBackupFile()); } catch (IOException ignored) {}
    }

    /**
     * With no primary file, the backup is decrypted and copied over to recreate the primary; with
     * neither, an empty vault is returned. A readable primary is returned, and the backup is
     * created from it only if the backup is missing. If the primary fails, the backup is tried and
     * copied over the primary; if both fail, the primary's error is rethrown. Copies are the raw
     * encrypted bytes, so nothing is re-encrypted.
     */
    private VaultData readData() throws Exception {
        Path file = localFile();
        Path backup = localBackupFile();
        if (!Files.isRegularFile(file)) {
            if (!Files.isRegularFile(backup)) return new VaultData();
            VaultData restored = readLocalFile(backup);
            mirrorEncrypted(backup, file);
            return restored;
        }
        try {
            VaultData data = readLocalFile(file);
            if (!Files.isRegularFile(backup)) mirrorEncrypted(file, backup);
            return data;
        } catch (Exception primary) {
            if (Files.isRegularFile(backup)) {
                try {
                    VaultData restored = readLocalFile(backup);
                    mirrorEncrypted(backup, file);
                    return restored;
                } catch (Exception ignored) {}
            }
            throw primary;
        }
    }

    /**
     * A document without an accounts array or a format field is read as one bare session, kept
     * only if it has a uuid or username. Otherwise the stored active key is taken as is, even if
     * it names no account, and load then falls back. Entries with neither uuid nor username are
     * dropped, and a later entry with the same accountKey overwrites an earlier one.
     */
    private VaultData parsePlaintext(String plainText) throws Exception {
        VaultData data = new VaultData();
        Object parsed = Json.parse(plainText);
        Map<String,Object> root = Json.obj(parsed);
        List<Object> saved = Json.arr(root.get("accounts"));
        // Older vaults held a single session object instead of the account list
        if (saved.isEmpty() && !root.containsKey("format")) {
            Models.AuthSession s = Models.AuthSession.fromJson(parsed);
            if (s.uuid != null || s.username != null) { String key = accountKey(s); data.accounts.put(key, s); data.active = key; }
            return data;
        }
        data.active = Json.str(root.get("active"));
        for (Object item : saved) {
            Models.AuthSession s = Models.AuthSession.fromJson(item);
            if (s.uuid == null && s.username == null) continue;
            data.accounts.put(accountKey(s), s);
        }
        return data;
    }

    private void writeData(VaultData data) throws Exception {
        writeLocal(data, serialize(data));
    }

    private Path legacyBackupFile() { return paths.tokenVault().resolveSibling("auth.dpapi.bak"); }

    private Path localFile() { return paths.tokenVault().resolveSibling(LOCAL_FILE); }

    private Path localBackupFile() { return paths.tokenVault().resolveSibling(LOCAL_BACKUP_FILE); }

    private static String serialize(VaultData data) {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        // The format field makes parsePlaintext treat an empty account list as a list rather than
        // as a bare session.
        root.put("format", 2);
        root.put("active", data.active);
        ArrayList<Object> accounts = new ArrayList<>();
        for (Models.AuthSession s : data.accounts.values()) accounts.add(s.toJson());
        root.put("accounts", accounts);
        return Json.stringify(root);
    }

    // File layout (Base64): magic, 12-byte GCM nonce, ciphertext with tag
    private VaultData readLocalFile(Path file) throws Exception {
        // A missing file reads as an empty vault.
        if (!Files.isRegularFile(file)) return new VaultData();
        // Checks the Base64 text length before decoding: the header, 12 nonce bytes and at least
        // one more byte are needed.
        if (Files.size(file) < LOCAL_MAGIC.length + 13) throw new IOException("Astra account vault is incomplete.");
        byte[] whole = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII).trim());
        // After decoding, at least one byte must follow the 6-byte header and the 12-byte nonce,
        // so 18 bytes or fewer is rejected.
        if (whole.length <= LOCAL_MAGIC.length + 12) throw new IOException("Astra account vault is incomplete.");
        for (int i = 0; i < LOCAL_MAGIC.length; i++) if (whole[i] != LOCAL_MAGIC[i]) throw new IOException("Astra account vault has an unknown format.");
        byte[] nonce = Arrays.copyOfRange(whole, LOCAL_MAGIC.length, LOCAL_MAGIC.length + 12);
        byte[] encrypted = Arrays.copyOfRange(whole, LOCAL_MAGIC.length + 12, whole.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, localKey(), new GCMParameterSpec(128, nonce));
        // doFinal throws if the GCM tag does not verify, which covers a wrong key as well as
        // altered or truncated bytes; the 128-bit tag length must match writeLocal.
        return parsePlaintext(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }

    private void writeLocal(VaultData data, String plainText) throws Exception {
        // A fresh random nonce for each write, since GCM needs a unique nonce per encryption under
        // one key.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, localKey(), new GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] whole = new byte[LOCAL_MAGIC.length + nonce.length + encrypted.length];
        System.arraycopy(LOCAL_MAGIC, 0, whole, 0, LOCAL_MAGIC.length);
        System.arraycopy(nonce, 0, whole, LOCAL_MAGIC.length, nonce.length);
        System.arraycopy(encrypted, 0, whole, LOCAL_MAGIC.length + nonce.length, encrypted.length);
        Path file = localFile();
        Path backup = localBackupFile();
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), ".auth-local-", ".tmp");
        try {
            // The temp file already exists, so truncating without CREATE is enough.
            Files.writeString(temp, Base64.getEncoder().encodeToString(whole), StandardCharsets.US_ASCII, StandardOpenOption.TRUNCATE_EXISTING);
            // The current primary is copied to the backup only if it still decrypts, so a damaged
            // primary never replaces a good backup.
            if (Files.isRegularFile(file)) {
                try { readLocalFile(file); mirrorEncrypted(file, backup); } catch (Exception ignored) {}
            }
            // The move is atomic where the file system allows it; otherwise it is a plain
            // replacing move.
            try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
        // Runs after the move, so a first write, or one whose previous primary was unreadable,
        // still leaves a backup.
        boolean backupReadable = true;
        try { readLocalFile(backup); } catch (Exception e) { backupReadable = false; }
        if (!backupReadable) mirrorEncrypted(file, backup);
    }

    // Key is derived from the local user and machine, binding the vault to this account
    private static SecretKeySpec localKey() throws Exception {
        Map<String, String> environment = System.getenv();
        // COMPUTERNAME is read first, then HOSTNAME, then a fixed fallback. If this, the user
        // name, the home path or the OS name changes, the derived key changes and existing files
        // stop decrypting.
        String machine = environment.getOrDefault("COMPUTERNAME", environment.getOrDefault("HOSTNAME", "unknown-host"));
        String material = "RalneRex account vault|" + System.getProperty("user.name", "") + '|' +
                System.getProperty("user.home", "") + '|' + machine + '|' + System.getProperty("os.name", "");
        // SHA-256 of the joined string gives exactly 32 bytes, an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * Copies the bytes unchanged into a temp file in the target directory, then moves it over the
     * target, so the target is replaced as a whole. A missing source is a no-op.
     */
    private static void mirrorEncrypted(Path source, Path target) throws IOException {
        if (!Files.isRegularFile(source)) return;
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), ".auth-backup-", ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * The message goes through safeDiagnostic before reaching standard error or the log. Errors
     * while writing the log are ignored, so this never throws from inside a catch block.
     */
    private void recordFailure(String operation, Exception error) {
        String reason = error == null ? "unknown error" : safeDiagnostic(error.getMessage());
        String entry = Instant.now() + " | " + operation + " | " + reason + System.lineSeparator();
        System.err.print("Encrypted account vault " + operation + " failed: " + reason + "\n");
        try {
            Files.createDirectories(paths.logs());
            Files.writeString(paths.logs().resolve("auth-vault.log"), entry, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    /**
     * Collapses runs of CR, LF and tab into one space so each entry stays on one line, and masks
     * values after token labels, keeping the label's case. Example: "refresh_token: abc" becomes
     * "refresh token=[hidden]". The result is cut to 320 characters.
     */
    private static String safeDiagnostic(String value) {
        if (value == null || value.isBlank()) return "unknown error";
        String clean = value.replaceAll("[\\r\\n\\t]+", " ")
                .replaceAll("(?i)(access|refresh|bearer)[-_ ]?token\\s*[:=]\\s*\\S+", "$1 token=[hidden]").trim();
        return clean.length() <= 320 ? clean : clean.substring(0, 320);
    }

    /**
     * A blank uuid counts as absent. Example: no uuid and username " Steve " gives "name:steve".
     * Sessions with neither uuid nor username share the key "unknown".
     */
    private static String accountKey(Models.AuthSession s) {
        if (s.uuid != null && !s.uuid.isBlank()) return s.uuid.trim().toLowerCase(Locale.ROOT);
        if (s.username != null && !s.username.isBlank()) return "name:" + s.username.trim().toLowerCase(Locale.ROOT);
        return "unknown";
    }

    /**
     * In-memory form of the decrypted file; active may be null or name a key absent from accounts,
     * and the callers handle both.
     */
    private static final class VaultData {
        String active;
        final LinkedHashMap<String, Models.AuthSession> accounts = new LinkedHashMap<>();
    }
}
