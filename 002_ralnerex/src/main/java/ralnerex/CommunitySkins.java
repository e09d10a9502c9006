/*
 * Lets a launcher user browse, download and import skins from a Community catalogue server, and
 * opt each Minecraft account in or out of sharing its active skin anonymously. All server traffic
 * goes through the replaceable transport, which sends JSON to one fixed endpoint on an origin
 * checked by origin(). list() caches the parsed catalogue per origin, and cached() stores each
 * texture under its SHA-256 name only after the downloaded bytes hash to that name. Consent is
 * kept in LibraryState, while per-account random removal keys and pending-removal flags are kept
 * in a properties file. Publish and removal tasks run one after another on a single background
 * thread, and attach() wraps the existing library panel in tabs whose Community panel shows
 * thumbnails cropped by front().
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Anonymous Community skin catalogue client. Only an anonymous local key, a texture URL and a variant are sent. */
public final class CommunitySkins {
    /**
     * The id is a 64-character lowercase hex texture hash plus "-classic" or "-slim", as enforced
     * in list(); toString shows its first 8 characters, so a shorter id would throw.
     */
    public record Entry(String id,String url,String variant,int shares){
        @Override public String toString(){return "Skin "+id.substring(0,8)+" · "+variant;}
    }
    /**
     * at is the wall-clock millisecond time of the fetch; values is an immutable copy of the
     * parsed entries.
     */
    private record Catalog(long at,List<Entry> values){}
    /**
     * Takes the origin, an HTTP method and a JSON body, and returns the response's top-level JSON
     * object.
     */
    interface Transport{Map<String,Object> request(String origin,String method,Map<String,Object> body)throws Exception;}
    /**
     * list, publishIfEnabled and remove all call through this non-final field, so assigning
     * another Transport reroutes every catalogue request.
     */
    static Transport transport=CommunitySkins::request;
    /**
     * Redirects are never followed, so a request cannot leave the origin that origin() accepted.
     */
    private static final HttpClient client=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * One daemon thread runs publish and removal tasks strictly in submission order, so a removal
     * queued after a publish runs after it; being a daemon, it does not keep the JVM alive.
     */
    private static final ExecutorService sharing=Executors.newSingleThreadExecutor(r->{var t=new Thread(r,"astra-voluntary-skins");t.setDaemon(true);return t;});
    /**
     * Weak keys let an AppContext's status listener disappear once that context is collected; the
     * map is synchronized because background tasks read it while attach() writes it on the UI
     * side.
     */
    private static final Map<AppContext,Consumer<String>> notices=Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by origin; every access is guarded by synchronizing on this map.
     */
    private static final Map<String,Catalog> catalogs=new HashMap<>();

    private CommunitySkins(){}
    /** Only HTTPS servers are accepted, or plain HTTP on a loopback host; the URI may not carry a path, query or credentials. */
    static String origin()throws IOException{
        // Without the system property, the updater's server is used, and the fixed default applies
        // only when there is no updater.
        var raw=System.getProperty("astra.community.server",NativeDesktop.updater()==null?"https://skins-service.example":NativeDesktop.updater().server());
        try{var uri=URI.create(raw);boolean local=Set.of("127.0.0.1","localhost","::1").contains(Objects.toString(uri.getHost(),""));
            // The host must be present, with no user info, query or fragment, and the path must be
            // empty or a single slash.
            if(uri.getHost()==null||uri.getUserInfo()!=null||uri.getQuery()!=null||uri.getFragment()!=null||!Set.of("","/").contains(Objects.toString(uri.getPath(),"")))throw new IOException("Use a trusted HTTPS Community server");
            if(!"https".equals(uri.getScheme())&&(!local||!"http".equals(uri.getScheme())))throw new IOException("Use a trusted HTTPS Community server");
            return raw.replaceAll("/+$","");
        }catch(IllegalArgumentException e){throw new IOException("Invalid Community server",e);}
    }
    private static Map<String,Object> request(String origin,String method,Map<String,Object> body)throws Exception{
        // Every method targets the same endpoint; a 20-second timeout covers the whole request.
        var builder=HttpRequest.newBuilder(URI.create(origin+"/api/v1/community/skins")).timeout(Duration.ofSeconds(20))
                .header("User-Agent","RalneRex/0.9.10").header("Accept","application/json");
        // GET sends no body; any other method serialises the body map to UTF-8 JSON.
        if(method.equals("GET"))builder.GET();else builder.header("Content-Type","application/json").method(method,HttpRequest.BodyPublishers.ofString(Json.stringify(body),StandardCharsets.UTF_8));
        HttpResponse<InputStream> response=LimitedHttp.send(client,builder.build(),HttpResponse.BodyHandlers.ofInputStream());
        try(var in=response.body()){
            // Reads one byte past the limit to detect oversized responses.
            var bytes=in.readNBytes(262_145);if(bytes.length>262_144)throw new IOException("Community response is too large");
            // The body is parsed as JSON before the status is checked, so a non-2xx reply reports
            // the server's "error" string when present, otherwise the status code.
            var json=Json.obj(Json.parse(new String(bytes,StandardCharsets.UTF_8)));if(response.statusCode()/100!=2)throw new IOException(Json.str(json.get("error"),"Community service returned HTTP "+response.statusCode()));return json;}
    }
    /**
     * Returns at most 40 validated entries for the current origin, reusing a recent cached
     * catalogue when possible.
     */
    static List<Entry> list(boolean force)throws Exception{
        var origin=origin();
        synchronized(catalogs){
            var current=catalogs.get(origin);
            // A forced refresh still reuses a catalogue younger than 60 seconds, while a normal
            // load reuses one up to 5 minutes old; fetched 90 seconds ago, list(false) returns the
            // cache and list(true) refetches.
            if(current!=null&&System.currentTimeMillis()-current.at()<(force?60_000:300_000))return current.values();
        }
        // The network call runs outside the lock, so two concurrent misses may both fetch; the
        // later put simply replaces the earlier one.
        var root=transport.request(origin,"GET",Map.of());
        var out=new ArrayList<Entry>();
        for(var item:Json.arr(root.get("skins"))){
            var value=Json.obj(item);var url=Json.str(value.get("url"),"");var variant=Json.str(value.get("variant"),"classic");
            // Entries with a malformed id or an unknown variant are skipped silently rather than
            // failing the whole list.
            var id=Json.str(value.get("id"),"");if(!id.matches("[a-f0-9]{64}-(classic|slim)")||!Set.of("classic","slim").contains(variant))continue;
            // The id must equal the part of the texture path after the nine-character "/texture/"
            // prefix joined with the variant, so an entry cannot claim a hash its URL does not
            // carry.
            var uri=AccountSkins.texture(url);if(!id.equals(uri.getPath().substring("/texture/".length())+"-"+variant))continue;
            // Missing shares default to 1 and smaller counts are raised to 1; the loop stops at
            // the fortieth accepted entry.
            out.add(new Entry(id,uri.toString(),variant,Math.max(1,Json.integer(value.get("shares"),1))));if(out.size()==40)break;}
        // The cache holds an immutable copy, while this call returns the mutable list it built.
        synchronized(catalogs){catalogs.put(origin,new Catalog(System.currentTimeMillis(),List.copyOf(out)));}
        return out;
    }
    /**
     * Yields the UUID without dashes in lowercase, or an empty string when there is no session or
     * UUID.
     */
    private static String account(Models.AuthSession session){return session==null||session.uuid==null?"":session.uuid.replace("-","").toLowerCase(Locale.ROOT);}
    /**
     * Sharing is opt-out: an account with no stored choice counts as enabled, and no account means
     * disabled.
     */
    static boolean enabled(Models.AuthSession session){var id=account(session);return !id.isEmpty()&&Boolean.parseBoolean(LibraryState.get("community.share."+id,"true"));}
    private static Path file(AppContext app){return app.paths.root().resolve("community-sharing.properties");}
    /**
     * Shares the class lock with pending(), so read-modify-write passes over the properties file
     * do not interleave; with create false a missing key yields an empty string.
     */
    private static synchronized String token(AppContext app,String id,boolean create)throws IOException{
        // A new key is 32 random bytes in URL-safe Base64 without padding, i.e. 43 characters,
        // stored as key.<account>.
        var p=VersionModProfiles.read(file(app));var value=p.getProperty("key."+id,"");if(value.isEmpty()&&create){var b=new byte[32];new SecureRandom().nextBytes(b);value=Base64.getUrlEncoder().withoutPadding().encodeToString(b);p.setProperty("key."+id,value);save(app,p);}return value;
    }
    /**
     * The file is limited to owner read and write where the file system supports POSIX
     * permissions; elsewhere that step is skipped.
     */
    private static void save(AppContext app,Properties p)throws IOException{var out=new StringWriter();p.store(out,"Anonymous Community removal keys; no Minecraft credentials");InGameAccounts.writeText(file(app),out.toString());try{Files.setPosixFilePermissions(file(app),PosixFilePermissions.fromString("rw-------"));}catch(UnsupportedOperationException ignored){}}
    /**
     * The remove.<account> flag records that a server-side removal is still owed; attach() rescans
     * it to retry.
     */
    private static synchronized void pending(AppContext app,String id,boolean value)throws IOException{var p=VersionModProfiles.read(file(app));if(value)p.setProperty("remove."+id,"true");else p.remove("remove."+id);save(app,p);}
    /** Stores the consent choice; disabling marks the contribution for removal and sends the removal in the background. */
    static void consent(AppContext app,Models.AuthSession session,boolean enabled)throws Exception{
        // Without a connected account there is nothing to attach consent to, so the call fails
        // before changing any state.
        var id=account(session);if(id.isEmpty())throw new IOException("Connect a Minecraft account first.");
        LibraryState.set("community.share."+id,Boolean.toString(enabled));
        // Disabling writes the pending flag before queueing the removal, so if the removal fails
        // or the app exits first, the flag stays for attach() to retry.
        if(enabled){pending(app,id,false);AccountSkins.refresh(app);}else{pending(app,id,true);sharing.submit(()->remove(app,id));}
    }
    private static void remove(AppContext app,String id){
        // With no stored key nothing was ever published, so the flag is cleared without a request;
        // any failure leaves the flag set.
        try{var key=token(app,id,false);if(!key.isEmpty())transport.request(origin(),"DELETE",Map.of("client",key));pending(app,id,false);notice(app,"Sharing is off. Your contribution was removed; a skin can remain if others also shared it.");}
        catch(Exception e){notice(app,"Sharing is off. Removing your old contribution is pending; it will retry next start.");}
    }
    public static void publishIfEnabled(AppContext app,Models.AuthSession session,String source,String variant){
        // Consent is checked here and again inside the task, because it may be turned off after
        // queueing and before the single thread runs the task.
        var id=account(session);if(!enabled(session))return;
        sharing.submit(()->{
            if(!enabled(session))return;
            // Only textures whose path is "/texture/" plus 64 hex digits can be shared, so their
            // hash can serve as the catalogue id.
            try{var uri=AccountSkins.texture(source);if(!uri.getPath().matches("/texture/[a-fA-F0-9]{64}"))throw new IOException("This legacy texture cannot be shared");
            // Any variant other than "slim", ignoring case, is sent as classic; on success every
            // cached catalogue is dropped so the next list() refetches.
            transport.request(origin(),"POST",Map.of("client",token(app,id,true),"url",uri.toString(),"variant","slim".equalsIgnoreCase(variant)?"slim":"classic"));synchronized(catalogs){catalogs.clear();}notice(app,"Active skin shared anonymously. No account name or login token was sent.");}catch(Exception e){notice(app,"Could not share the active skin: "+LibraryUi.message(e));}});
    }
    /**
     * Delivers the message on the Swing event thread; with no panel registered for this app it is
     * dropped.
     */
    private static void notice(AppContext app,String text){var listener=notices.get(app);if(listener!=null)SwingUtilities.invokeLater(()->listener.accept(text));}
    static Path cached(AppContext app,Entry entry)throws Exception{
        // The file name is the texture hash, so the same skin from any entry shares one cache
        // file.
        var uri=AccountSkins.texture(entry.url());var id=uri.getPath().substring("/texture/".length());
        var target=app.paths.root().resolve("cache/community-skins").resolve(id+".png");Files.createDirectories(target.getParent());
        // A cached file is reused only if it is a regular file rather than a symbolic link, is
        // under 1 MiB and still hashes to its name.
        if(Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS)&&Files.size(target)<1_048_576&&id.equals(HttpUtil.digest(target,"SHA-256")))return target;
        var bytes=AccountSkins.textures.read(uri);AccountSkins.validate(bytes);
        // The downloaded bytes must hash to the id in the URL path, otherwise nothing is written.
        if(!id.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))))throw new IOException("Community skin integrity check failed");
        // Writing to a temp file in the same directory and then moving it keeps readers from
        // seeing a half-written PNG; the finally block removes the temp file if the move fails.
        var temp=Files.createTempFile(target.getParent(),"skin-",".png");try{Files.write(temp,bytes);LibraryFiles.move(temp,target);}finally{Files.deleteIfExists(temp);}return target;
    }
    static SkinService.LocalSkin importSkin(AppContext app,Entry entry)throws Exception{
        var source=cached(app,entry);var temp=Files.createTempDirectory(source.getParent(),"import-");
        // The copy gets a "Community-<id>.png" name and sits in a throwaway directory that is
        // deleted once addToLibrary returns.
        try{var file=temp.resolve("Community-"+entry.id()+".png");Files.copy(source,file);return app.skins.addToLibrary(file,entry.variant());}finally{LibraryFiles.deleteTree(temp);}
    }

    /** Idempotently adds a My skins / Community tab switcher to the library panel. */
    public static void attach(JPanel library,AppContext app)throws Exception{
        // The client property marks a panel as already converted, so a second call returns at
        // once.
        if(library.getClientProperty("astra.community")!=null)return;polishActions(library);
        var community=new Panel(app,()->LibraryUi.call(library,"refreshLibrary"));var mine=new JPanel(new BorderLayout());mine.setOpaque(false);
        // The library must use BorderLayout; each existing child moves into the "My skins" tab
        // with its original constraint.
        var oldLayout=(BorderLayout)library.getLayout();for(var component:library.getComponents()){var constraint=oldLayout.getConstraints(component);library.remove(component);mine.add(component,constraint);}
        // With BorderLayout, the tab pane added without a constraint fills the centre.
        var tabs=new JTabbedPane();tabs.addTab("My skins",mine);tabs.addTab("Community",community);library.setBorder(BorderFactory.createEmptyBorder(12,14,12,14));library.add(tabs);library.putClientProperty("astra.community",community);
        // Index 1 is the Community tab; opening it resyncs the checkbox and loads the catalogue
        // without forcing.
        tabs.addChangeListener(e->{if(tabs.getSelectedIndex()==1){community.refreshConsent();community.load(false);}});
        // The browse button's existing listeners are replaced so it only switches to the Community
        // tab.
        var button=LibraryUi.field(library,"browseCommunitySkins");if(button instanceof JButton browse){for(var listener:browse.getActionListeners())browse.removeActionListener(listener);browse.addActionListener(e->tabs.setSelectedIndex(1));browse.setText("Community");}
        // Each remove.<account> flag set to true queues a retry; substring(7) strips the "remove."
        // prefix.
        notices.put(app,community::note);var p=VersionModProfiles.read(file(app));for(var key:p.stringPropertyNames())if(key.startsWith("remove.")&&Boolean.parseBoolean(p.getProperty(key)))sharing.submit(()->remove(app,key.substring(7)));LibraryUi.style(library);
    }
    private static void polishActions(JPanel library)throws Exception{
        var connect=(JButton)LibraryUi.field(library,"connect");var browser=(JButton)LibraryUi.field(library,"browser");var copy=(JButton)LibraryUi.field(library,"copy");
        // The accounts container is rebuilt with connect on top and the browser and copy buttons
        // side by side below.
        var accounts=(JPanel)connect.getParent();accounts.removeAll();accounts.setLayout(new BorderLayout(0,8));accounts.add(connect,BorderLayout.NORTH);
        var links=new JPanel(new GridLayout(1,2,8,0));links.setOpaque(false);links.add(browser);links.add(copy);accounts.add(links);
        var use=(JButton)LibraryUi.field(library,"useSkin");var delete=(JButton)LibraryUi.field(library,"removeSkin");var folder=(JButton)LibraryUi.field(library,"openSkinFolder");
        // The parent of the use button becomes a 2-by-2 grid.
        use.setText("Use skin");delete.setText("Delete");folder.setText("Folder");use.setToolTipText("Activate the selected local skin on this Minecraft account");delete.setToolTipText("Delete the selected local skin");folder.setToolTipText("Open the local skin folder");((JPanel)use.getParent()).setLayout(new GridLayout(2,2,8,8));
    }

    /**
     * Holds the browse list, thumbnail cache and sharing checkbox; icons and pending are touched
     * only on the event thread, from the renderer and from invokeLater callbacks.
     */
    public static final class Panel extends JPanel{
        final AppContext app;final Runnable refresh;final DefaultListModel<Entry> model=new DefaultListModel<>();final JList<Entry> list=new JList<>(model){
            // Tracking viewport width together with horizontal wrap and a visible row count of -1
            // makes cells wrap to the list's width.
            @Override public boolean getScrollableTracksViewportWidth(){return true;}
        };final JCheckBox share=LauncherControls.checkbox("Share this account's active skin anonymously",false);final JTextArea status=LauncherSettings.note("Browse anonymously shared Minecraft skins. No player names or account data are shown.",2);
        /**
         * Two daemon threads decode thumbnails; loading blocks overlapping catalogue loads.
         */
        final Map<String,ImageIcon> icons=new HashMap<>();final Set<String> pending=new HashSet<>();final ExecutorService images=Executors.newFixedThreadPool(2,r->{var t=new Thread(r,"astra-community-images");t.setDaemon(true);return t;});boolean loading;
        Panel(AppContext app,Runnable refresh){super(new BorderLayout(0,10));this.app=app;this.refresh=refresh;setBorder(BorderFactory.createEmptyBorder(14,12,10,12));
            var browse=LauncherControls.button("Refresh community",false);var use=LauncherControls.button("Save to my library",true);
            browse.addActionListener(e->load(true));use.addActionListener(e->{var selected=list.getSelectedValue();if(selected==null)return;
                // The import runs off the event thread; done() reports the result and refreshes
                // the local library only on success.
                new SwingWorker<SkinService.LocalSkin,Void>(){protected SkinService.LocalSkin doInBackground()throws Exception{return importSkin(app,selected);}protected void done(){try{get();note("Skin saved locally. Choose My skins → Use selected to wear it.");refresh.run();}catch(Exception e){note(LibraryUi.message(e));}}}.execute();});
            // If storing consent throws, the box is unchecked and the error is shown.
            share.addActionListener(e->{try{consent(app,app.auth.session(),share.isSelected());note(share.isSelected()?"Sharing enabled for this account. Loading its active skin…":"Sharing is off. Removing your contribution…");}catch(Exception ex){share.setSelected(false);note(LibraryUi.message(ex));}});
            var top=new JPanel(new BorderLayout(0,4));top.setOpaque(false);top.add(LauncherSettings.note("Active skins are shared anonymously by default. Turn sharing off here for this account. Contributions expire after 30 days without renewal.",3),BorderLayout.NORTH);top.add(LibraryUi.row(browse,use,share),BorderLayout.SOUTH);add(top,BorderLayout.NORTH);
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);list.setVisibleRowCount(-1);list.setFixedCellWidth(154);list.setFixedCellHeight(166);list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // A missing icon queues a thumbnail load and the cell is drawn without an image until
            // the later repaint.
            list.setCellRenderer((jList,value,index,selected,focus)->{var icon=icons.get(value.id());if(icon==null)thumbnail(value);var label=new JLabel("<html><center>"+value.variant()+" · "+value.shares()+" shares</center></html>",icon,JLabel.CENTER);label.setHorizontalTextPosition(JLabel.CENTER);label.setVerticalTextPosition(JLabel.BOTTOM);label.setOpaque(true);label.setBackground(selected?ModernTheme.color("SELECTION"):ModernTheme.SURFACE);label.setForeground(ModernTheme.TEXT);
                label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(selected?ModernTheme.FOCUS:ModernTheme.LINE),BorderFactory.createEmptyBorder(8,8,8,8)));return label;});
            add(new JScrollPane(list));add(status,BorderLayout.SOUTH);refreshConsent();}
        void note(String value){status.setText(value);status.setToolTipText(value);}void refreshConsent(){share.setSelected(enabled(app.auth.session()));}
        /**
         * Requests made while a load is running are ignored rather than queued.
         */
        void load(boolean force){if(loading)return;loading=true;note("Loading Community skins…");new SwingWorker<List<Entry>,Void>(){
            // loading is cleared before get(), so a failed load still allows the next attempt; the
            // first entry is selected when any arrive.
            protected List<Entry> doInBackground()throws Exception{return CommunitySkins.list(force);}protected void done(){loading=false;try{var values=get();model.clear();values.forEach(model::addElement);if(!values.isEmpty())list.setSelectedIndex(0);note(values.isEmpty()?"No skins have been shared yet. Sharing your own skin is optional.":values.size()+" Community skins. Save one to your local library to use it.");}catch(Exception e){note("Community unavailable: "+LibraryUi.message(e));}}}.execute();}
        /**
         * A failed load stores a blank 64×128 transparent icon so the renderer does not retry that
         * skin endlessly.
         */
        void thumbnail(Entry value){if(!pending.add(value.id()))return;images.submit(()->{try{var image=ImageIO.read(cached(app,value).toFile());var small=front(image,value.variant());SwingUtilities.invokeLater(()->{icons.put(value.id(),new ImageIcon(small));pending.remove(value.id());list.repaint();});}catch(Exception ignored){SwingUtilities.invokeLater(()->{pending.remove(value.id());icons.put(value.id(),new ImageIcon(new BufferedImage(64,128,BufferedImage.TYPE_INT_ARGB)));list.repaint();});}});}
    }

    /** Crops a legacy or 64-pixel-tall skin's front view into a transparency-preserving portrait. */
    static BufferedImage front(BufferedImage source,String variant){
        // The 72×128 canvas holds every part at 4× scale; nearest-neighbour scaling keeps pixels
        // sharp.
        var out=new BufferedImage(72,128,BufferedImage.TYPE_INT_ARGB);var g=out.createGraphics();g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Draws head then hat overlay at (20,0), body at (20,32), right arm, then right leg at
        // (20,80); the arm is 3 pixels wide for slim and 4 otherwise, so the right arm starts at x
        // 8 or 4.
        var arm=variant.equals("slim")?3:4;part(g,source,8,8,8,8,20,0,32,32);part(g,source,40,8,8,8,20,0,32,32);part(g,source,20,20,8,12,20,32,32,48);part(g,source,44,20,arm,12,20-arm*4,32,arm*4,48);part(g,source,4,20,4,12,20,80,16,48);
        // 64-pixel-tall skins have their own left arm and leg, drawn at x 52 and 36, then the
        // jacket, sleeve and trouser overlays on top.
        if(source.getHeight()==64){part(g,source,36,52,arm,12,52,32,arm*4,48);part(g,source,20,52,4,12,36,80,16,48);part(g,source,20,36,8,12,20,32,32,48);part(g,source,44,36,arm,12,20-arm*4,32,arm*4,48);part(g,source,52,52,arm,12,52,32,arm*4,48);part(g,source,4,36,4,12,20,80,16,48);part(g,source,4,52,4,12,36,80,16,48);}
        else{part(g,source,44,20,arm,12,52,32,arm*4,48);part(g,source,4,20,4,12,36,80,16,48);}
        // Legacy skins have no left limbs, so the right arm and leg textures are reused for the
        // left side.
        g.dispose();return out;
    }
    /**
     * Copies the source rectangle (x,y,width,height) into the destination rectangle, scaling to
     * drawWidth × drawHeight.
     */
    private static void part(Graphics2D g,BufferedImage source,int x,int y,int width,int height,int dx,int dy,int drawWidth,int drawHeight){g.drawImage(source,dx,dy,dx+drawWidth,dy+drawHeight,x,y,x+width,y+height,null);}
}
