/*
 * Applies skins to the signed-in Minecraft profile and keeps a local library of skin PNGs, each
 * with a sidecar properties file. Every upload goes through uploadToMinecraft, which needs a fresh
 * session with a usable Minecraft token and validates the PNG. It then posts the file as multipart
 * and re-reads the profile to record the active skin URL and variant before persisting the
 * session. Library files live in the root's skins folder, and each PNG has a .png.properties file
 * holding name, variant and add time. writeMeta writes that file and localSkin reads it back.
 */
package ralnerex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public final class SkinService {
  private static final String PROFILE_URL =
      "https://api.minecraftservices.com/minecraft/profile";
  private static final String SKINS_URL =
      "https://api.minecraftservices.com/minecraft/profile/skins";

  private final HttpUtil http;
  private final AuthService auth;
  private final AppPaths paths;
  private final Path libraryDir;

  public SkinService(HttpUtil http, AuthService auth, AppPaths paths) throws IOException {
    this.http = http;
    this.auth = auth;
    this.paths = paths;
    this.libraryDir = paths.root().resolve("skins");
    // The skins folder is created up front so that copying and listing can assume it exists; if it
    // cannot be created, construction fails.
    Files.createDirectories(libraryDir);
  }

  // ============================================================================
  // Upload / activate. The skin is sent as multipart/form-data with variant + file.
  // ============================================================================
  public Models.AuthSession upload(Path pngFile, String variant) throws Exception {
    // The library copy is made only after the upload returns, so a skin the server rejects never
    // enters the library.
    Models.AuthSession session = uploadToMinecraft(pngFile, variant);
    addToLibrary(pngFile, variant);
    return session;
  }

  /** Activate a library skin on the Minecraft profile. */
  public Models.AuthSession activate(LocalSkin skin) throws Exception {
    // A library skin is uploaded from its stored file and variant, and is not copied into the
    // library again.
    if (skin == null) throw new IOException("Select a skin first.");
    return uploadToMinecraft(skin.file(), skin.variant());
  }

  private Models.AuthSession uploadToMinecraft(Path pngFile, String variant) throws Exception {
    // Fails before any network write when there is no session or it lacks a usable Minecraft
    // token.
    Models.AuthSession session = auth.ensureFreshSession(null);
    if (session == null || !session.usableMinecraftToken()) {
      throw new IOException("Sign in with Microsoft first.");
    }
    validatePng(pngFile);

    // Any variant other than slim, including null, becomes classic. For example "SLIM" is sent as
    // "slim" and "wide" is sent as "classic".
    if (!"slim".equalsIgnoreCase(variant)) variant = "classic";
    http.postMultipartSkin(AuthService.at("astra.minecraft.server", SKINS_URL), session.mcAccessToken,
        variant.toLowerCase(Locale.ROOT), pngFile);

    // re-fetch profile to confirm activation and get the new skin URL
    List<Object> skins = Json.arr(http.getJsonAuthorized(AuthService.at("astra.minecraft.server", PROFILE_URL), session.mcAccessToken).get("skins"));
    // Cleared first so that a profile with no ACTIVE entry leaves skinUrl null rather than the old
    // URL. Only the first ACTIVE entry is used, and its variant falls back to the requested one
    // when the profile omits it.
    session.skinUrl = null;
    for (Object o : skins) {
      Map<String, Object> s = Json.obj(o);
      if ("ACTIVE".equalsIgnoreCase(Json.str(s.get("state"), ""))) {
        session.skinUrl = Json.str(s.get("url"));
        session.skinVariant = Json.str(s.get("variant"), variant).toLowerCase(Locale.ROOT);
        break;
      }
    }
    // Persisted after the profile read, so the stored session carries the skin URL just confirmed
    // by the server.
    auth.persistSession(session);
    return session;
  }

  // ============================================================================
  // Local library — keep a copy of every skin you've used so you can re-apply.
  // ============================================================================
  public LocalSkin addToLibrary(Path pngFile, String variant) throws IOException {
    validatePng(pngFile);
    String base = pngFile.getFileName().toString();
    // Drops a trailing .png in any case and replaces reserved characters, so "My:Skin.PNG" becomes
    // "My_Skin".
    String name = safeName(base.replaceFirst("(?i)\\.png$", ""));
    if (name.isBlank()) name = "skin";
    Path target = libraryDir.resolve(name + ".png");
    int n = 2;
    // Tries name.png, name-2.png, name-3.png and so on, stopping at the first slot that is free or
    // already holds identical bytes, so re-adding the same skin reuses its file. For example, if
    // steve.png holds a different skin and steve-2.png is absent, the copy goes to steve-2.png.
    while (Files.exists(target) && !sameFileContent(pngFile, target)) {
      target = libraryDir.resolve(name + "-" + n++ + ".png");
    }
    // After the loop the target is either absent or identical, so this copies only into a free
    // slot.
    if (!Files.exists(target) || !sameFileContent(pngFile, target)) {
      Files.copy(pngFile, target, StandardCopyOption.REPLACE_EXISTING);
    }
    // Metadata is rewritten even when the file was identical, so re-adding refreshes the variant
    // and addedAt.
    writeMeta(target, variant);
    return localSkin(target);
  }

  public List<LocalSkin> listLocalSkins() throws IOException {
    Files.createDirectories(libraryDir);
    List<LocalSkin> out = new ArrayList<>();
    try (Stream<Path> s = Files.list(libraryDir)) {
      // Only regular .png files are listed, which leaves out the .png.properties sidecars. Newest
      // modification time comes first, and files whose time cannot be read (mtime 0) sort last. An
      // entry whose metadata fails to load is skipped rather than failing the whole listing.
      s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
          .sorted(Comparator.comparingLong(this::mtime).reversed())
          .forEach(p -> { try { out.add(localSkin(p)); } catch (Exception ignored) {} });
    }
    return out;
  }

  public void removeLocal(LocalSkin skin) throws IOException {
    if (skin == null) return;
    // The sidecar is removed too, and files already gone are ignored.
    Files.deleteIfExists(skin.file());
    Files.deleteIfExists(metaPath(skin.file()));
  }

  /** Quick "change model" — re-upload current skin file with a new variant. */
  public Models.AuthSession changeVariant(String variant) throws Exception {
    Models.AuthSession session = auth.ensureFreshSession(null);
    // Needs a known active skin URL, because the current skin is downloaded from the server rather
    // than taken from the library.
    if (session == null || session.skinUrl == null) {
      throw new IOException("No active skin is available.");
    }
    // The downloaded bytes go into a temporary .png so they pass the same validation and library
    // copy as a user-chosen file. The finally block deletes the temp file even when the upload
    // fails, and the library keeps its own copy.
    Path tmp = Files.createTempFile("astra-skin-", ".png");
    try {
      byte[] png = http.getBytes(session.skinUrl);
      Files.write(tmp, png, StandardOpenOption.TRUNCATE_EXISTING);
      Models.AuthSession updated = uploadToMinecraft(tmp, variant);
      addToLibrary(tmp, variant);
      return updated;
    } finally {
      Files.deleteIfExists(tmp);
    }
  }

  public byte[] downloadActiveSkin() throws Exception {
    Models.AuthSession session = auth.ensureFreshSession(null);
    // Returns null instead of throwing when there is no session or no active skin.
    if (session == null || session.skinUrl == null) return null;
    return http.getBytes(session.skinUrl);
  }

  public Path libraryDir() { return libraryDir; }

  // ---------------------------------------------------------------- helpers

  private LocalSkin localSkin(Path file) throws IOException {
    Properties p = new Properties();
    Path meta = metaPath(file);
    if (Files.exists(meta)) {
      try (BufferedReader r = Files.newBufferedReader(meta, StandardCharsets.UTF_8)) {
        p.load(r);
      }
    }
    // Variant defaults to classic and anything other than slim is coerced to classic; name falls
    // back to the file name without .png.
    String variant = p.getProperty("variant", "classic").toLowerCase(Locale.ROOT);
    if (!variant.equals("slim")) variant = "classic";
    String name = p.getProperty("name", file.getFileName().toString().replaceFirst("(?i)\\.png$", ""));
    long added = 0;
    // A missing, unparseable or non-positive addedAt falls back to the file's modification time.
    try { added = Long.parseLong(p.getProperty("addedAt", "0")); } catch (Exception ignored) {}
    if (added <= 0) added = mtime(file);
    return new LocalSkin(file, name, variant, added);
  }

  private void writeMeta(Path file, String variant) throws IOException {
    Properties p = new Properties();
    p.setProperty("name", file.getFileName().toString().replaceFirst("(?i)\\.png$", ""));
    p.setProperty("variant", "slim".equalsIgnoreCase(variant) ? "slim" : "classic");
    // Epoch milliseconds at write time, so addedAt reflects the latest add rather than the first.
    p.setProperty("addedAt", Long.toString(System.currentTimeMillis()));
    try (BufferedWriter w = Files.newBufferedWriter(metaPath(file),
        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      p.store(w, "Astra local skin");
    }
  }

  private static Path metaPath(Path skinFile) {
    // For example skins/steve.png maps to skins/steve.png.properties.
    return skinFile.resolveSibling(skinFile.getFileName().toString() + ".properties");
  }

  private static void validatePng(Path pngFile) throws IOException {
    if (pngFile == null || !Files.exists(pngFile)) throw new IOException("Skin file not found.");
    if (!pngFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")) {
      throw new IOException("The skin must be a PNG file.");
    }
    long size = Files.size(pngFile);
    // Size must be 1 to 5,242,880 bytes (5 MB), which also bounds the full read below.
    if (size <= 0 || size > 5_242_880L) {
      throw new IOException("Skin PNG must be between 1 byte and 5 MB.");
    }
    byte[] header = Files.readAllBytes(pngFile);
    // Needs at least 24 bytes and the start of the PNG signature. Bytes 16–19 and 20–23 are the
    // big-endian width and height of the IHDR chunk that follows the 8-byte signature.
    if (header.length < 24 || (header[0] & 0xff) != 0x89 || header[1] != 0x50
        || header[2] != 0x4e || header[3] != 0x47) {
      throw new IOException("The selected file is not a valid PNG.");
    }
    int width = ((header[16] & 0xff) << 24) | ((header[17] & 0xff) << 16)
        | ((header[18] & 0xff) << 8) | (header[19] & 0xff);
    int height = ((header[20] & 0xff) << 24) | ((header[21] & 0xff) << 16)
        | ((header[22] & 0xff) << 8) | (header[23] & 0xff);
    // Only 64×64 and 64×32 pass, so a 128×128 image is rejected.
    if (!(width == 64 && height == 64) && !(width == 64 && height == 32)) {
      throw new IOException("Minecraft skins must be 64×64 or legacy 64×32 pixels.");
    }
  }

  private static boolean sameFileContent(Path a, Path b) {
    try {
      // Sizes are compared first so that files of different lengths skip hashing. Any read or
      // digest error counts as different, which makes addToLibrary move on to the next numbered
      // slot.
      return Files.size(a) == Files.size(b)
          && HttpUtil.digest(a, "SHA-1").equalsIgnoreCase(HttpUtil.digest(b, "SHA-1"));
    } catch (Exception ex) {
      return false;
    }
  }

  private long mtime(Path p) {
    // Returns 0 when the time cannot be read.
    try { return Files.getLastModifiedTime(p).toMillis(); } catch (Exception ex) { return 0L; }
  }

  private static String safeName(String name) {
    // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe
    // with underscores, then trims; null gives "skin".
    return name == null ? "skin" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
  }

  /** A skin file we have on disk plus its displayed metadata. */
  public record LocalSkin(Path file, String name, String variant, long addedAt) {
    /**
     * Components that render items through toString show the skin's name.
     */
    @Override public String toString() { return name; }
  }
}
