/*
 * Stores library preferences in library.properties under the app root: instance groups and pins,
 * server-to-instance links, pinned mod versions and favorites. Each read loads the whole file.
 * Each write loads the file, changes one key and rewrites all of it. get, set and favorites
 * synchronize on the class, so writes from this process do not interleave. Ids and addresses are
 * Base64url-encoded into keys, so their characters cannot clash with the dots that separate key
 * parts.
 */
package ralnerex;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Local library preferences. */
public final class LibraryState {
  public record Favorite(String type,String id,String title){@Override public String toString(){return title+" · "+type;}}
  private LibraryState(){}
  private static Path file(){return new AppPaths().root().resolve("library.properties");}
  /**
   * Unpadded URL-safe Base64 uses no dots, which favorites relies on when it splits the type from
   * the id.
   */
  private static String key(String value){return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));}
  /**
   * Read failures are rethrown as UncheckedIOException, so getters declare no checked exception.
   */
  public static synchronized String get(String key,String fallback){try{return VersionModProfiles.read(file()).getProperty(key,fallback);}catch(IOException e){throw new UncheckedIOException(e);}}
  /**
   * A null value removes the key. The whole set is re-stored, so the order of lines in the file is
   * not kept.
   */
  public static synchronized void set(String key,String value)throws IOException{Properties p=VersionModProfiles.read(file());if(value==null)p.remove(key);else p.setProperty(key,value);StringWriter w=new StringWriter();p.store(w,"Astra library preferences");InGameAccounts.writeText(file(),w.toString());}
  public static String group(Models.Instance instance){return get("group."+key(instance.id),"");}
  public static void group(Models.Instance instance,String group)throws IOException{set("group."+key(instance.id),group.trim());}
  public static boolean pinned(Models.Instance instance){return Boolean.parseBoolean(get("instance.pin."+key(instance.id),"false"));}
  public static void pinned(Models.Instance instance,boolean pinned)throws IOException{set("instance.pin."+key(instance.id),Boolean.toString(pinned));}
  public static List<Models.Instance> ordered(List<Models.Instance>source,String group){
    // A null group selects every instance; group names match ignoring case, as the group filter merges them.
    List<Models.Instance>result=new ArrayList<>();for(var instance:source)if(group==null||group.equalsIgnoreCase(group(instance)))result.add(instance);
    // Pinned instances come first, since false sorts before true, hence the negation. Then come
    // group and name, both ignoring case. Each comparison re-reads the file through get.
    result.sort(Comparator.comparing((Models.Instance i)->!pinned(i)).thenComparing(i->group(i),String.CASE_INSENSITIVE_ORDER)
        .thenComparing(i->i.name,String.CASE_INSENSITIVE_ORDER));
    return result;
  }
  /**
   * Addresses are lower-cased before encoding, so differently cased host names share one entry.
   */
  public static String serverInstance(String address){return get("server."+key(address.toLowerCase(Locale.ROOT)),"");}
  public static void serverInstance(String address,String instance)throws IOException{set("server."+key(address.toLowerCase(Locale.ROOT)),instance);}
  public static String pin(Models.Instance instance,String modId){return get("mod.pin."+key(instance.id)+"."+key(modId),"");}
  /**
   * A null or blank version removes the pin instead of storing an empty value.
   */
  public static void pin(Models.Instance instance,String modId,String version)throws IOException{set("mod.pin."+key(instance.id)+"."+key(modId),version==null||version.isBlank()?null:version);}
  public static synchronized List<Favorite> favorites(){
    try{Properties p=VersionModProfiles.read(file());List<Favorite>result=new ArrayList<>();
      // The split happens at the first dot only, so the type is everything before it and the
      // Base64 id follows. A key with no dot after the prefix is skipped.
      for(String name:p.stringPropertyNames()){if(!name.startsWith("favorite."))continue;String[]parts=name.substring("favorite.".length()).split("\\.",2);
        if(parts.length==2)result.add(new Favorite(parts[0],new String(Base64.getUrlDecoder().decode(parts[1]),StandardCharsets.UTF_8),p.getProperty(name)));}
      result.sort(Comparator.comparing(Favorite::title,String.CASE_INSENSITIVE_ORDER));return result;
    }catch(IOException e){throw new UncheckedIOException(e);}
  }
  /**
   * When present is false the entry is removed. Otherwise the title is stored as the value and
   * comes back as Favorite.title.
   */
  public static void favorite(Favorite favorite,boolean present)throws IOException{
    set("favorite."+favorite.type+"."+key(favorite.id),present?favorite.title:null);
  }
}
