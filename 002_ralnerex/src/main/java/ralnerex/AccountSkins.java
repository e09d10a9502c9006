/*
 * Imports the active skin of the signed-in Minecraft account into the local skin library as a
 * checked PNG file. attach registers one importer per AuthService and starts a check; changed and
 * refresh re-run it, where refresh is forced. schedule decides whether a check is due and hands
 * the work to a single background thread. On that thread, sync reads the profile, picks its ACTIVE
 * skin, and restricts the texture address with texture. It then fetches the bytes with download,
 * checks them with validate, and adds them to the library. Status text and the refresh callback
 * always run on the Swing event thread.
 */
package ralnerex;

import ralnerex.Models.AuthSession;
import ralnerex.SkinService.LocalSkin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Imports the active Minecraft account skin into Astra's library.
 * <p>Answers are validated and stored as PNG files.
 * Network work stays off the GUI thread.</p>
 */
public final class AccountSkins {
    /**
     * Both sources are static and non-final so another implementation can replace them; the
     * default profile source performs an authorized JSON read with the session's Minecraft access
     * token.
     */
    static ProfileSource profiles = (app, session) -> app.http.getJsonAuthorized(AuthService.at("astra.minecraft.server", "https://api.minecraftservices.com/minecraft/profile"), session.mcAccessToken);
    static TextureSource textures = AccountSkins::download;
    /**
     * The client never follows redirects, so a texture request only reaches the host that
     * texture() built. The attached map has weak keys, so an importer goes away once its
     * AuthService is no longer referenced.
     */
    private static final java.net.http.HttpClient client=java.net.http.HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(java.net.http.HttpClient.Redirect.NEVER).build(); private static final Map<AuthService,AccountSkins> attached=Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * notice starts as a no-op and is set by attach before the first schedule call.
     */
    private final AppContext app; private final Runnable refresh; private java.util.function.Consumer<String> notice=m->{};
    /**
     * Lower-cased UUIDs with an import queued or running, guarded by this; a second request for
     * the same account is dropped while one is pending.
     */
    private final Set<String> pending=new HashSet<>();
    /**
     * A single daemon thread runs imports one after another and does not keep the JVM alive.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"astra-account-skins");t.setDaemon(true);return t;});
    /**
     * checked holds the epoch milliseconds of the last finished lookup per UUID, and knownUrls
     * holds the skin URL found then, or null when there was none; both are guarded by this.
     */
    private String selectedAccount; private final Map<String,Long> checked=new HashMap<>(); private final Map<String,String> knownUrls=new HashMap<>();
    private AccountSkins(AppContext app,Runnable refresh){this.app=app;this.refresh=refresh;}

    public static void attach(AppContext app, Runnable refresh){attach(app,refresh,m->{});}
    /**
     * A second attach for the same AuthService replaces the earlier importer, then runs an
     * unforced check at once.
     */
    public static void attach(AppContext app, Runnable refresh,java.util.function.Consumer<String> notice){AccountSkins attachedImporter=new AccountSkins(app,refresh);attachedImporter.notice=notice;attached.put(app.auth,attachedImporter);attachedImporter.schedule(false);}
    public static void changed(AuthService auth){ AccountSkins importer=attached.get(auth);if(importer!=null)importer.schedule(false); }
    /**
     * Forced scheduling skips the auto-import setting and the 15-minute throttle, but not the
     * pending check.
     */
    public static void refresh(AppContext app){AccountSkins importer=attached.get(app.auth);if(importer!=null)importer.schedule(true);}
    private void message(String text){SwingUtilities.invokeLater(()->notice.accept(text));}

    /**
     * Runs on the caller's thread and only queues work, so it returns without waiting for the
     * network.
     */
    private void schedule(boolean force){
        if(!force&&!Boolean.parseBoolean(LibraryState.get("skins.autoImport","true")))return;
        // An unforced check is skipped when the account is unchanged, its last lookup is under 15
        // minutes old and the session's skin URL equals the one recorded. For example, a check
        // after 10 minutes (600000 < 900000 ms) is skipped, while one after 16 minutes runs.
        Models.AuthSession selected=app.auth.session(); if(selected==null||selected.uuid==null){if(force)message("Connect a Minecraft account first.");return;} String uuid=selected.uuid.toLowerCase(java.util.Locale.ROOT); boolean changedSelection; synchronized(this){changedSelection=!Objects.equals(selectedAccount,uuid);selectedAccount=uuid;if(pending.contains(uuid))return;if(!force&&!changedSelection&&System.currentTimeMillis()-checked.getOrDefault(uuid,0L)<15*60_000&&Objects.equals(knownUrls.get(uuid),selected.skinUrl))return;pending.add(uuid);}
        message("Loading selected account's skin…");
        // An unusable token is refreshed under the app.auth lock, but only if the same account is
        // still selected; otherwise the task ends quietly and finally still clears pending. A
        // refresh that returns another UUID is rejected.
        worker.submit(()->{try{ AuthSession session=selected; if(!session.usableMinecraftToken()) synchronized(app.auth){AuthSession current=app.auth.session();if(current==null||!uuid.equalsIgnoreCase(current.uuid))return;AuthSession fresh=app.auth.ensureFreshSession(null); if(fresh!=null){if(!uuid.equalsIgnoreCase(fresh.uuid))throw new SecurityException("Refreshed profile does not match the selected account");session=fresh;}}
            // A null result means the profile had no skin, either no ACTIVE entry or no cached URL
            // to fall back on.
            LocalSkin result=sync(session,force); message(result==null?"This account has no custom skin to import.":"Account skin saved in My skins."); javax.swing.SwingUtilities.invokeLater(refresh);}
            catch(Exception error){ message("Account skin: "+CrashSupport.redact(LibraryUi.message(error))); }
            finally{synchronized(this){pending.remove(uuid);}}});
    }

    /**
     * required is true for forced runs. The session's cached URL and variant are the fallback when
     * the profile cannot be read.
     */
    LocalSkin sync(Models.AuthSession session,boolean required)throws Exception{
        String identity=session.uuid.toLowerCase(java.util.Locale.ROOT);
        String url=session.skinUrl; String variant=session.skinVariant;
        // Profile ids are compared without dashes and ignoring case. url is cleared first so only
        // the first ACTIVE skin counts, and its variant defaults to classic. An IOException,
        // including the unusable-token case, falls back to the cached URL unless the run is
        // required or no URL is cached. A SecurityException always propagates.
        try{ if(!session.usableMinecraftToken())throw new IOException("Reconnect the account to refresh its active skin.");Map<String,Object> profile=profiles.read(app,session); if(!identity.replace("-","").equalsIgnoreCase(Json.str(profile.get("id"),"").replace("-","")))throw new SecurityException("Skin profile does not match the selected account");url=null; for(Object value:Json.arr(profile.get("skins"))){Map<String,Object> skin=Json.obj(value); if("ACTIVE".equalsIgnoreCase(Json.str(skin.get("state"),""))){url=Json.str(skin.get("url"));variant=Json.str(skin.get("variant"),"classic");break;}}}
        catch(IOException expired){ if(url==null||required)throw expired; }
        // An account without a skin is still recorded, with a null URL, so the throttle in
        // schedule applies to it too.
        if(url==null||url.isBlank()){synchronized(this){checked.put(identity,System.currentTimeMillis());knownUrls.put(identity,null);}return null;}
        URI texture=texture(url); byte[]png=textures.read(texture); validate(png); String digest=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        // For example, user "Steve.Alex" with a slim skin becomes "Steve_Alex-<first 12 hex digits
        // of the SHA-256>-slim". A null name becomes "Account", and any variant other than slim is
        // named classic.
        String name=Objects.toString(session.username,"Account").replaceAll("[^A-Za-z0-9_-]","_")+"-"+digest.substring(0,12)+"-"+("slim".equalsIgnoreCase(variant)?"slim":"classic");
        // The PNG is written into a fresh temporary directory under cache and handed to the
        // library from there. The directory is removed in finally even when addToLibrary throws.
        Files.createDirectories(app.paths.root().resolve("cache"));Path staging=Files.createTempDirectory(app.paths.root().resolve("cache"),"account-skin-");LocalSkin saved;try{Path file=staging.resolve(name+".png");Files.write(file,png);saved=app.skins.addToLibrary(file,variant);}finally{LibraryFiles.deleteTree(staging);}
        // The stored session is updated only if the imported account is still the current one. Its
        // variant is normalized to slim or classic before it is persisted.
        synchronized(this){checked.put(identity,System.currentTimeMillis());knownUrls.put(identity,url);}synchronized(app.auth){AuthSession current=app.auth.session();if(current!=null&&identity.equalsIgnoreCase(current.uuid)){current.skinUrl=url;current.skinVariant="slim".equalsIgnoreCase(variant)?"slim":"classic";app.auth.persistSession(current);}}CommunitySkins.publishIfEnabled(app,session,url,variant);return saved;
    }

    interface ProfileSource{Map<String,Object> read(AppContext app,AuthSession session)throws Exception;}
    interface TextureSource{byte[] read(URI uri)throws Exception;}
    /**
     * Accepts only http or https on textures.minecraft.net, with no user info, port 443 or none,
     * and /texture/ followed by 32–64 hex digits. The result is rebuilt as https with just that
     * path. A texture on the loopback origin that astra.textures.server names
     * (http://127.0.0.1:PORT) passes the same way and stays on that origin.
     */
    static URI texture(String value)throws IOException{try{URI uri=URI.create(value);String local=System.getProperty("astra.textures.server","").replaceAll("/+$","");if(local.startsWith("http://127.0.0.1:")&&value.startsWith(local+"/texture/")&&uri.getPath().matches("/texture/[a-fA-F0-9]{32,64}"))return URI.create(local+uri.getPath());if(!Set.of("http","https").contains(uri.getScheme())||!"textures.minecraft.net".equalsIgnoreCase(uri.getHost())||uri.getUserInfo()!=null||(uri.getPort()!=-1&&uri.getPort()!=443)||!uri.getPath().matches("/texture/[a-fA-F0-9]{32,64}"))throw new IOException("Untrusted Minecraft skin address");return URI.create("https://textures.minecraft.net"+uri.getPath());}catch(IllegalArgumentException e){throw new IOException("Invalid skin address",e);}}
    /**
     * Any status but 200, including a redirect, is an error. Reading at most 1 MiB plus one byte
     * detects an oversized body without reading it all; a 1,048,577-byte body is rejected.
     */
    static byte[] download(URI uri)throws Exception{HttpResponse<InputStream> response=LimitedHttp.send(client,HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).header("User-Agent","RalneRex/0.9.7").GET().build(),HttpResponse.BodyHandlers.ofInputStream());try(InputStream body=response.body()){if(response.statusCode()!=200)throw new IOException("Skin service returned HTTP "+response.statusCode());byte[]png=body.readNBytes(1024*1024+1);if(png.length>1024*1024)throw new IOException("Skin exceeds 1 MiB");return png;}}
    /**
     * Offsets 16 and 20 are the big-endian width and height of the PNG IHDR chunk, after the
     * 8-byte signature and the chunk's length and type. A full ImageIO decode then confirms the
     * header. For example, 64×32 passes and 128×128 fails.
     */
    static void validate(byte[] png)throws IOException{if(png.length<24||png.length>1024*1024)throw new IOException("Invalid skin PNG size");if(png[0]!=(byte)0x89||png[1]!='P'||png[2]!='N'||png[3]!='G')throw new IOException("Skin is not a PNG");ByteBuffer header=ByteBuffer.wrap(png);int width=header.getInt(16),height=header.getInt(20);if(width!=64||(height!=64&&height!=32))throw new IOException("Invalid Minecraft skin dimensions");BufferedImage image=ImageIO.read(new java.io.ByteArrayInputStream(png));if(image==null||image.getWidth()!=64||(image.getHeight()!=64&&image.getHeight()!=32))throw new IOException("Minecraft skins must be 64×64 or 64×32 PNG images");}
}
