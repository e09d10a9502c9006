/*
 * Calls the Modrinth v2 API through HttpUtil to look up versions by SHA-1 file hash, find updates
 * or compatible versions for an instance's game version and loader, and download a version's file
 * with hash and size checks. Static helpers read fields from the parsed version maps. The base URL
 * is read from a system property on every call, so changing the property redirects later requests.
 */
package ralnerex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Modrinth metadata and content downloads. */
public final class LibraryRepository {
  private final HttpUtil http;
  public LibraryRepository(HttpUtil http){this.http=http;}
  /**
   * Trailing slashes are stripped, so a configured ".../v2/" still joins as ".../v2/version".
   */
  private String api(){return System.getProperty("astra.modrinth.api","https://api.modrinth.com/v2").replaceAll("/+$","");}
  public Map<String,Object> versions(Collection<String>hashes)throws Exception{return batches(hashes,false,null);}
  public Map<String,Object> updates(Collection<String>hashes,Models.Instance instance)throws Exception{return batches(hashes,true,instance);}
  /**
   * Duplicate hashes are dropped while first-seen order is kept, then the hashes are posted in
   * chunks of at most 100. For example, 250 hashes give requests of 100, 100 and 50, and their
   * maps are merged. An empty collection sends nothing. Update mode reads instance, which must
   * then be non-null.
   */
  private Map<String,Object> batches(Collection<String>hashes,boolean update,Models.Instance instance)throws Exception{
    Map<String,Object>result=new LinkedHashMap<>();List<String>list=new ArrayList<>(new LinkedHashSet<>(hashes));
    for(int i=0;i<list.size();i+=100){Map<String,Object>body=new LinkedHashMap<>();body.put("hashes",list.subList(i,Math.min(list.size(),i+100)));body.put("algorithm","sha1");
      if(update){body.put("loaders",List.of(instance.loader.toLowerCase(Locale.ROOT)));body.put("game_versions",List.of(instance.minecraftVersion));body.put("version_types",List.of("release"));}
      result.putAll(http.postJson(api()+"/version_files"+(update?"/update":""),body,null));}
    return result;
  }
  public Map<String,Object> version(String id)throws Exception{return http.getJson(api()+"/version/"+HttpUtil.enc(id));}
  /**
   * The server filters by game version, and by loader only when kind is "mod"; each filter is sent
   * as a URL-encoded JSON array. Afterwards any version whose version_type is "alpha" is dropped,
   * while a missing type is kept.
   */
  public List<Map<String,Object>> compatible(Models.Instance instance,String projectId,String kind)throws Exception{
    String query="?game_versions="+HttpUtil.enc(Json.stringify(List.of(instance.minecraftVersion)));
    if(kind.equals("mod"))query+="&loaders="+HttpUtil.enc(Json.stringify(List.of(instance.loader.toLowerCase(Locale.ROOT))));
    List<Map<String,Object>>result=new ArrayList<>();
    for(var v:http.getJsonArray(api()+"/project/"+HttpUtil.enc(projectId)+"/version"+query)){var item=Json.obj(v);
      if(!"alpha".equals(Json.str(item.get("version_type"))))result.add(item);}
    return result;
  }
  /**
   * A local check on an already fetched version: its game_versions and loaders must contain the
   * instance's values, with the loader compared in lower case.
   */
  public static boolean compatible(Models.Instance instance,Map<String,Object>version){
    return Json.arr(version.get("game_versions")).contains(instance.minecraftVersion)
        && Json.arr(version.get("loaders")).contains(instance.loader.toLowerCase(Locale.ROOT));
  }
  /**
   * Takes the first file flagged primary, otherwise the first file in the list. For example, [a,
   * b(primary)] gives b and [a, c] gives a.
   */
  public static Map<String,Object> file(Map<String,Object>version)throws IOException{Map<String,Object>file=null;
    for(var f:Json.arr(version.get("files"))){var item=Json.obj(f);if(file==null||Json.bool(item.get("primary"),false))file=item;if(Json.bool(item.get("primary"),false))break;}
    if(file==null)throw new IOException("No downloadable file in version");
    return file;
  }
  public static String id(Map<String,Object>version){return Json.str(version.get("id"),"");}
  public static String project(Map<String,Object>version){return Json.str(version.get("project_id"),"");}
  /**
   * Falls back to the version id when version_number is absent.
   */
  public static String number(Map<String,Object>version){return Json.str(version.get("version_number"),id(version));}
  /**
   * Both hashes must be hex of the right length, and the size must be between 0 and 2 GiB, before
   * any network access. URLs are tried in order: the first verified download returns, an
   * interruption aborts at once, and otherwise the last IOException becomes the cause.
   */
  public static void fetch(Map<String,Object>version,Path destination)throws Exception{
    var hashes=Json.obj(version.get("hashes"));String sha1=Json.str(hashes.get("sha1"),""),sha512=Json.str(hashes.get("sha512"),"");
    if(!sha1.matches("[a-fA-F0-9]{40}")||!sha512.matches("[a-fA-F0-9]{128}"))throw new IOException("Missing SHA-1 / SHA-512 verification hashes");
    // The size comes from fileSize when that key exists, otherwise from size. Likewise, a
    // downloads list wins over a single url.
    Object sizeValue=version.containsKey("fileSize")?version.get("fileSize"):version.get("size");
    if(!(sizeValue instanceof Number size)||size.longValue()<0||size.longValue()>2_147_483_648L)throw new IOException("Invalid download size");
    List<?>downloads=version.containsKey("downloads")?Json.arr(version.get("downloads")):List.of(Json.str(version.get("url"),""));
    if(downloads.isEmpty()||downloads.size()>16)throw new IOException("No download URL");
    IOException cause=null;
    for(var url:downloads){try{DownloadHub.verified(Json.str(url),destination,sha1,sha512,size.longValue());return;}
      catch(InterruptedException cancelled){throw cancelled;}catch(IOException failed){cause=failed;}}
    throw new IOException("Could not download "+destination.getFileName()+": "+(cause==null?"missing URL":cause.getMessage()),cause);
  }
}
