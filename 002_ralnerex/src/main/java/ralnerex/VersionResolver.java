/*
 * Builds one merged launch description for a locally installed version by reading its JSON under
 * the game directory's versions folder and following its inheritsFrom chain. resolve recurses to
 * the root parent first, deep-copies that result, then overlays the child's fields on top, so
 * child values win. Argument lists are appended after the parent's, and a child library whose
 * group:artifact:classifier key matches a parent entry replaces that entry in place. The set of
 * visited ids is passed down the recursion to detect cycles.
 */
package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VersionResolver {
  private final AppPaths paths;
  public VersionResolver(AppPaths paths){ this.paths=paths; }

  /**
   * Mutable holder with public fields; collection fields start empty rather than null, type
   * defaults to release, and javaMajor 0 means not yet known.
   */
  public static final class ResolvedVersion {
    public String id; public String minecraftVersion; public String mainClass; public String type="release";
    public String assets; public Map<String,Object> assetIndex=new LinkedHashMap<>(); public Map<String,Object> downloads=new LinkedHashMap<>(); public Map<String,Object> logging=new LinkedHashMap<>();
    public List<Map<String,Object>> libraries=new ArrayList<>(); public List<Object> gameArguments=new ArrayList<>(); public List<Object> jvmArguments=new ArrayList<>();
    public String legacyGameArguments; public int javaMajor=0; public String clientJarId;
    /**
     * Maps and lists are copied through a JSON round trip, so overlaying a child can change the
     * copy without touching the parent's resolved result; strings and ints are assigned directly.
     */
    ResolvedVersion copy(){ ResolvedVersion r=new ResolvedVersion(); r.id=id; r.minecraftVersion=minecraftVersion; r.mainClass=mainClass; r.type=type; r.assets=assets; r.assetIndex=VersionResolver.deepCopyMap(assetIndex); r.downloads=VersionResolver.deepCopyMap(downloads); r.logging=VersionResolver.deepCopyMap(logging); for(Map<String,Object> l:libraries) r.libraries.add(VersionResolver.deepCopyMap(l)); r.gameArguments=VersionResolver.deepCopyList(gameArguments); r.jvmArguments=VersionResolver.deepCopyList(jvmArguments); r.legacyGameArguments=legacyGameArguments; r.javaMajor=javaMajor; r.clientJarId=clientJarId; return r; }
  }

  public ResolvedVersion resolve(String versionId) throws IOException { return resolve(versionId, new LinkedHashSet<>()); }
  private ResolvedVersion resolve(String versionId, Set<String> seen) throws IOException {
    // Example: A inherits B and B inherits A; resolving A adds A, then B, then fails when adding A
    // again.
    if(!seen.add(versionId)) throw new IOException("Cyclic Minecraft version inheritance: "+versionId);
    Path file=paths.game().resolve("versions").resolve(versionId).resolve(versionId+".json");
    if(!Files.exists(file)) throw new IOException("Version file is missing: "+file);
    Map<String,Object> raw=Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
    String inherits=Json.str(raw.get("inheritsFrom")); ResolvedVersion out=inherits==null?new ResolvedVersion():resolve(inherits, seen).copy();
    // The id falls back to the directory name when the JSON has none; minecraftVersion is set only
    // at the root, so a child profile inheriting a base version reports the base version's id.
    out.id=Json.str(raw.get("id"), versionId); if(inherits==null) out.minecraftVersion=out.id; if(out.minecraftVersion==null) out.minecraftVersion=inherits==null?out.id:out.minecraftVersion;
    if(Json.str(raw.get("mainClass"))!=null) out.mainClass=Json.str(raw.get("mainClass"));
    if(Json.str(raw.get("type"))!=null) out.type=Json.str(raw.get("type"));
    if(Json.str(raw.get("assets"))!=null) out.assets=Json.str(raw.get("assets"));
    Map<String,Object> assetIndex=Json.obj(raw.get("assetIndex")); if(!assetIndex.isEmpty()) out.assetIndex=deepCopyMap(assetIndex);
    // Downloads are merged key by key, so a child that adds only client keeps the parent's other
    // entries, whereas assetIndex and logging are replaced whole.
    Map<String,Object> downloads=Json.obj(raw.get("downloads")); if(!downloads.isEmpty()){ if(out.downloads==null) out.downloads=new LinkedHashMap<>(); out.downloads.putAll(deepCopyMap(downloads)); }
    Map<String,Object> logging=Json.obj(raw.get("logging")); if(!logging.isEmpty()) out.logging=deepCopyMap(logging);
    Map<String,Object> javaVersion=Json.obj(raw.get("javaVersion")); if(!javaVersion.isEmpty()) out.javaMajor=Json.integer(javaVersion.get("majorVersion"), out.javaMajor);
    // A child without javaVersion keeps the inherited value; only a root with no usable
    // majorVersion defaults to 8.
    if(out.javaMajor<=0 && inherits==null) out.javaMajor=8;
    String legacy=Json.str(raw.get("minecraftArguments")); if(legacy!=null) out.legacyGameArguments=legacy;
    Map<String,Object> args=Json.obj(raw.get("arguments"));
    List<Object> game=Json.arr(args.get("game")), jvm=Json.arr(args.get("jvm"));
    // Child arguments go after the inherited ones.
    if(!game.isEmpty()) out.gameArguments.addAll(deepCopyList(game)); if(!jvm.isEmpty()) out.jvmArguments.addAll(deepCopyList(jvm));
    for(Object o:Json.arr(raw.get("libraries"))){
      // Libraries without a name cannot be matched and are always appended.
      Map<String,Object> lib=deepCopyMap(Json.obj(o)); String key=libraryKey(lib); if(key==null){ out.libraries.add(lib); continue; }
      // Linear scan; the first entry with the same key is overwritten, keeping its position in the
      // classpath order.
      int replace=-1; for(int i=0;i<out.libraries.size();i++) if(key.equals(libraryKey(out.libraries.get(i)))){replace=i;break;}
      if(replace>=0) out.libraries.set(replace,lib); else out.libraries.add(lib);
    }
    // An explicit jar wins; otherwise a version with its own client download uses its own id;
    // otherwise a child keeps the parent's jar id, and a root falls back to its own id.
    String jar=Json.str(raw.get("jar")); if(jar!=null) out.clientJarId=jar; else if(!Json.obj(Json.obj(raw.get("downloads")).get("client")).isEmpty()) out.clientJarId=out.id; else if(out.clientJarId==null&&inherits==null) out.clientJarId=out.id;
    return out;
  }
  /**
   * The version is left out of the key so a newer version of the same library replaces the older
   * one; a name that fails to parse is used whole as its own key.
   */
  private static String libraryKey(Map<String,Object> lib){ String name=Json.str(lib.get("name")); if(name==null) return null; try{Maven.Coordinate c=Maven.parse(name); return c.group()+":"+c.artifact()+":"+(c.classifier()==null?"":c.classifier());}catch(Exception e){return name;} }
  private static Map<String,Object> deepCopyMap(Map<String,Object> v){ return Json.obj(Json.parse(Json.stringify(v))); }
  private static List<Object> deepCopyList(List<Object> v){ return Json.arr(Json.parse(Json.stringify(v))); }
}
