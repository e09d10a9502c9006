/*
 * Finds a Java executable of a requested major version, and on Windows downloads and unpacks one
 * when none is installed. resolveOrDownload first asks resolveInstalled, which gathers candidate
 * paths in priority order and returns the first one that runs and reports that major. A version is
 * read by running the executable with -version and parsing its output. A downloaded archive is
 * checked against its published SHA-256, extracted into the per-major runtimes folder, and the
 * executable found there is saved in config under java.<major> so the next lookup tries it first.
 */
package ralnerex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JavaRuntimeService {
    private final AppPaths paths; private final ConfigStore config; private final HttpUtil http;
    public JavaRuntimeService(AppPaths paths, ConfigStore config, HttpUtil http){this.paths=paths;this.config=config;this.http=http;}
    /**
     * Fails early when the automatic download is turned off (java.auto, default true) or the OS is
     * not Windows; progress may be null, and every progress call is guarded.
     */
    public Path resolveOrDownload(int major, Progress progress) throws Exception {
        Path found=resolveInstalled(major); if(found!=null)return found;
        if(!config.getBool("java.auto",true))throw new IOException("Java "+major+" was not found and automatic Java download is disabled in Settings.");
        if(!isWindows())throw new IOException("Java "+major+" was not found. Astra auto-download is currently available on Windows only.");
        if(progress!=null)progress.status("Java "+major+" is being downloaded automatically…");
        Path root=paths.runtimes().resolve("java-"+major); Files.createDirectories(root);
        // An earlier extraction is reused without any network access only if it reports the
        // requested major. On a mismatch, or when it does not run or report a version, it falls
        // through to the download, which empties that folder.
        Path existingJava=findJavaRecursive(root,true); try{if(existingJava!=null&&javaMajor(existingJava)==major)return existingJava;}catch(IOException broken){}
        // Prefer a JRE build and fall back to a JDK build when no JRE is published
        String api="https://api.adoptium.net/v3/assets/latest/"+major+"/hotspot?architecture=x64&image_type=jre&os=windows&vendor=eclipse";
        // The API returns a JSON array of assets; only the first asset is used below.
        List<?> assets=http.getJsonArray(api);
        if(assets.isEmpty()){api="https://api.adoptium.net/v3/assets/latest/"+major+"/hotspot?architecture=x64&image_type=jdk&os=windows&vendor=eclipse"; assets=http.getJsonArray(api);}
        if(assets.isEmpty())throw new IOException("For Java "+major+" no Windows x64 Temurin runtime was found.");
        // The download link and checksum are read from the nested binary.package object; a missing
        // checksum leaves sha null.
        Map<String,Object> pack=Json.obj(Json.obj(Json.obj(assets.get(0)).get("binary")).get("package")); String link=Json.str(pack.get("link")); String sha=Json.str(pack.get("checksum"));
        if(link==null)throw new IOException("Adoptium response does not contain a download link.");
        // The archive name is fixed per major, so a later download of the same major overwrites
        // it.
        Path zip=paths.cache().resolve("temurin-"+major+"-windows-x64.zip");
        http.download(link,zip,null,(done,total)->{ if(progress!=null)progress.bytes(done,total); });
        // Verification is skipped when no checksum was given; the hex digest is compared ignoring
        // case, and a mismatching archive is deleted before failing.
        if(sha!=null&&!sha.isBlank()&&!sha.equalsIgnoreCase(HttpUtil.digest(zip,"SHA-256"))){Files.deleteIfExists(zip);throw new IOException("Java download SHA-256 verification failed.");}
        if(progress!=null)progress.status("Java "+major+" is being extracted…");
        // The old folder contents are cleared before extraction so files from a previous runtime
        // do not mix with the new ones; the archive is removed only after unzip succeeds.
        deleteDirectoryContents(root); unzip(zip,root); Files.deleteIfExists(zip);
        Path java=findJavaRecursive(root,true); if(java==null)throw new IOException("Java was downloaded, but javaw.exe was not found.");
        // Even a freshly downloaded runtime is run once, so a wrong build is rejected before its
        // path is saved.
        int actual=javaMajor(java); if(actual!=major)throw new IOException("Received the wrong Java version: "+actual+" instead of "+major);
        config.set("java."+major,java.toString()); config.save(); return java;
    }
    public Path resolveInstalled(int major){
        // The LinkedHashSet keeps insertion order as the priority order and drops duplicates, for
        // example when JAVA_HOME is the running JVM's home.
        LinkedHashSet<Path> candidates=new LinkedHashSet<>(); String configured=config.get("java."+major,""); if(!configured.isBlank())candidates.add(Path.of(configured));
        String javaHome=System.getenv("JAVA_HOME"); if(javaHome!=null&&!javaHome.isBlank()){candidates.add(Path.of(javaHome,"bin",exe("java")));candidates.add(Path.of(javaHome,"bin",exe("javaw")));}
        candidates.add(Path.of(System.getProperty("java.home"),"bin",exe("java"))); candidates.add(Path.of(System.getProperty("java.home"),"bin",exe("javaw")));
        // PATH is split on the platform separator, and blank entries are skipped.
        String path=System.getenv("PATH"); if(path!=null)for(String dir:path.split(Pattern.quote(File.pathSeparator)))if(!dir.isBlank()){candidates.add(Path.of(dir,exe("java")));candidates.add(Path.of(dir,exe("javaw")));}
        // This folder is searched without a version check; the final loop below runs every
        // candidate to verify it.
        Path local=paths.runtimes().resolve("java-"+major); try{Path nested=findJavaRecursive(local,true); if(nested!=null)candidates.add(nested);}catch(Exception ignored){}
        if(isWindows()){
            String appData=System.getenv("APPDATA");
            if(appData!=null){
                Path mcRuntime=Path.of(appData).resolve(".minecraft").resolve("runtime");
                // Unlike the local runtimes folder, these trees are searched with
                // findMatchingJavaRecursive, which adds only an executable that already reports
                // the requested major.
                try{Path found=findMatchingJavaRecursive(mcRuntime,major); if(found!=null)candidates.add(found);}catch(Exception ignored){}
            }
            for(String var:List.of("ProgramFiles","ProgramFiles(x86)","LOCALAPPDATA")){
                String base=System.getenv(var); if(base==null)continue;
                for(String sub:List.of("Eclipse Adoptium","Java","Programs\\Eclipse Adoptium","Programs\\Java")){
                    Path folder=Path.of(base,sub);
                    try{Path found=findMatchingJavaRecursive(folder,major); if(found!=null)candidates.add(found);}catch(Exception ignored){}
                }
            }
        }
        // Non-files and executables that fail to start or parse are skipped; null means nothing
        // reported the requested major.
        for(Path c:candidates)try{if(Files.isRegularFile(c)&&javaMajor(c)==major)return c;}catch(Exception ignored){}
        return null;
    }
    /**
     * -version prints to stderr, hence the merged stream, and all output is read before waitFor.
     * Example: java version "1.8.0_402" starts with "1.", so the second dotted part gives 8;
     * openjdk version "17.0.9" gives 17 from its leading digits; output with no quoted version
     * falls back to the "openjdk 21..." form.
     */
    public int javaMajor(Path java)throws IOException,InterruptedException { Process p=new ProcessBuilder(java.toString(),"-version").redirectErrorStream(true).start(); String out=new String(p.getInputStream().readAllBytes()); p.waitFor(); Matcher m=Pattern.compile("version\\s+\"([^\"]+)\"").matcher(out); String v; if(m.find()) v=m.group(1); else { Matcher o=Pattern.compile("openjdk\\s+([0-9][^\\s]*)").matcher(out); if(!o.find())throw new IOException("Could not detect Java version: "+java); v=o.group(1);} if(v.startsWith("1."))return Integer.parseInt(v.split("\\.")[1]); Matcher mm=Pattern.compile("^(\\d+)").matcher(v); if(!mm.find())throw new IOException("Could not parse Java version: "+v); return Integer.parseInt(mm.group(1)); }
    /**
     * Searches up to 8 levels for java or javaw and returns the first one in traversal order whose
     * quoted version matches; candidates that fail to run are skipped.
     */
    private static Path findMatchingJavaRecursive(Path root,int major)throws IOException{
        if(!Files.isDirectory(root))return null;
        try(Stream<Path> s=Files.find(root,8,(p,a)->a.isRegularFile()&&(p.getFileName().toString().equalsIgnoreCase(exe("javaw"))||p.getFileName().toString().equalsIgnoreCase(exe("java"))))){
            for(Path candidate:(Iterable<Path>)s::iterator){
                try{
                    Process p=new ProcessBuilder(candidate.toString(),"-version").redirectErrorStream(true).start();
                    String out=new String(p.getInputStream().readAllBytes());
                    p.waitFor();
                    Matcher m=Pattern.compile("version\\s+\"([^\"]+)\"").matcher(out);
                    if(m.find()){
                        String v=m.group(1);
                        // Example: "21.0.2" becomes 21 through the regex replace, while
                        // "1.8.0_402" becomes 8 through the legacy branch.
                        int maj=v.startsWith("1.")?Integer.parseInt(v.split("\\.")[1]):Integer.parseInt(v.replaceFirst("^(\\d+).*$","$1"));
                        if(maj==major)return candidate;
                    }
                }catch(Exception ignored){}
            }
        }
        return null;
    }
    // Returns the first preferred executable found, otherwise the first match of the other variant
    private static Path findJavaRecursive(Path root,boolean javaw)throws IOException{
        if(!Files.isDirectory(root))return null;
        String wanted=exe(javaw?"javaw":"java"), fallbackName=exe(javaw?"java":"javaw");
        // Files are visited to depth 8 in traversal order; the first preferred name returns at
        // once, while only the first fallback seen is remembered.
        try(Stream<Path> s=Files.find(root,8,(p,a)->a.isRegularFile())){ Path fallback=null; for(Path p:(Iterable<Path>)s::iterator){ String n=p.getFileName().toString(); if(n.equalsIgnoreCase(wanted))return p; if(fallback==null&&n.equalsIgnoreCase(fallbackName))fallback=p;} return fallback; }
    }
    private static void unzip(Path archive,Path target)throws IOException{
        // Each entry is normalized and rejected if it resolves outside target, e.g. "../x"; parent
        // folders are created because an archive may list files without their directory entries.
        try(ZipInputStream zin=new ZipInputStream(Files.newInputStream(archive))){ ZipEntry e; while((e=zin.getNextEntry())!=null){ Path out=target.resolve(e.getName()).normalize(); if(!out.startsWith(target))throw new IOException("Invalid ZIP path: "+e.getName()); if(e.isDirectory())Files.createDirectories(out); else { Files.createDirectories(out.getParent()); Files.copy(zin,out,StandardCopyOption.REPLACE_EXISTING); } zin.closeEntry(); } }
    }
    /**
     * Reverse path order deletes children before their parents; the root itself is kept, and
     * entries that fail to delete are left in place without an error.
     */
    private static void deleteDirectoryContents(Path root)throws IOException{if(!Files.exists(root))return;try(Stream<Path> s=Files.walk(root)){s.sorted(Comparator.reverseOrder()).filter(p->!p.equals(root)).forEach(p->{try{Files.deleteIfExists(p);}catch(IOException ignored){}});}}
    private static boolean isWindows(){return System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win");}
    /**
     * Adds the .exe suffix only on Windows, so the name matches there and nowhere else.
     */
    private static String exe(String name){return isWindows()?name+".exe":name;}
    /**
     * bytes defaults to a no-op, so a caller that only shows status messages implements status
     * alone.
     */
    public interface Progress{void status(String message);default void bytes(long done,long total){}}
}
