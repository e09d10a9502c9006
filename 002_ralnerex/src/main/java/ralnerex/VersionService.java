/*
 * Lists versions from a remote manifest with an on-disk cache and fetches one version's JSON,
 * checking its SHA-1 when the manifest supplies one. listVersions serves the cache while fresh
 * unless forced, otherwise downloads and rewrites the cache, and falls back to a stale cache if
 * the download or write fails. find, fetchVersionJson and requiredJavaMajor all go through
 * listVersions(false), so any lookup may reach the network when the cache is stale.
 */
package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class VersionService {
  public static final String MANIFEST_URL="https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
  private final AppPaths paths; private final HttpUtil http; private final String manifestUrl;
  /**
   * The astra.versions.manifest system property overrides the manifest URL; the package-private
   * constructor takes the URL directly.
   */
  public VersionService(AppPaths paths, HttpUtil http){ this(paths, http, System.getProperty("astra.versions.manifest", MANIFEST_URL)); }
  VersionService(AppPaths paths, HttpUtil http, String manifestUrl){ this.paths=paths; this.http=http; this.manifestUrl=manifestUrl; }

  public List<Models.VersionInfo> listVersions(boolean forceRefresh) throws IOException, InterruptedException {
    String text; Path cache=paths.manifestCache();
    // the cached manifest counts as fresh for two hours
    boolean fresh = false;
    // If the modification time cannot be read, fresh stays false and the manifest is refetched.
    if(Files.exists(cache)){ try{ fresh = Files.getLastModifiedTime(cache).toInstant().isAfter(Instant.now().minus(Duration.ofHours(2))); }catch(Exception ignored){} }
    if(!forceRefresh && fresh) text=Files.readString(cache, StandardCharsets.UTF_8);
    else {
      // An exception from the fetch or the cache write falls back to whatever cache exists,
      // however old; it is rethrown only when there is no cache at all.
      try{ text=http.getText(manifestUrl); Files.createDirectories(cache.getParent()); Files.writeString(cache,text,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING); }
      catch(IOException|InterruptedException e){ if(Files.exists(cache)) text=Files.readString(cache, StandardCharsets.UTF_8); else throw e; }
    }
    Map<String,Object> root=Json.obj(Json.parse(text)); List<Models.VersionInfo> out=new ArrayList<>();
    // Entries without an id or url are skipped; type defaults to unknown, while releaseTime and
    // sha1 may be null.
    for(Object o:Json.arr(root.get("versions"))){ Map<String,Object> m=Json.obj(o); String id=Json.str(m.get("id")), type=Json.str(m.get("type"),"unknown"), url=Json.str(m.get("url")); if(id!=null&&url!=null) out.add(new Models.VersionInfo(id,type,url,Json.str(m.get("releaseTime")),Json.str(m.get("sha1")))); }
    return out;
  }
  public Models.VersionInfo find(String id) throws IOException, InterruptedException {
    for(Models.VersionInfo v:listVersions(false)) if(v.id().equals(id)) return v;
    throw new IOException("Minecraft version was not found in the Mojang manifest: "+id);
  }
  public Map<String,Object> fetchVersionJson(String id) throws IOException, InterruptedException {
    Models.VersionInfo info=find(id); String text=http.getText(info.url());
    // The hash is computed over the text written to a cache-dir file named from the sanitized id,
    // compared case-insensitively; with no sha1 in the manifest the text is returned unchecked.
    if(info.sha1()!=null && !info.sha1().isBlank()){ Path tmp=paths.cache().resolve("version-"+sanitize(id)+".json"); Files.writeString(tmp,text,StandardCharsets.UTF_8); String got=HttpUtil.digest(tmp,"SHA-1"); Files.deleteIfExists(tmp); if(!got.equalsIgnoreCase(info.sha1())) throw new IOException("SHA-1 mismatch for version metadata "+id); }
    return Json.obj(Json.parse(text));
  }
  public int requiredJavaMajor(String id) throws IOException, InterruptedException {
    // When javaVersion is absent or has no usable majorVersion, the result is inferLegacyJava's 8.
    Map<String,Object> j=Json.obj(fetchVersionJson(id).get("javaVersion")); if(!j.isEmpty()) return Json.integer(j.get("majorVersion"), inferLegacyJava(id)); return inferLegacyJava(id);
  }
  private static int inferLegacyJava(String id){ return 8; }
  /**
   * Example: 1.20.1 pre/1 becomes 1.20.1_pre_1.
   */
  private static String sanitize(String s){return s.replaceAll("[^A-Za-z0-9._-]","_");}
}
