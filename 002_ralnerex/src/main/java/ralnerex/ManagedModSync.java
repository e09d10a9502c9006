/*
 * Keeps the mod files that the launcher installs for built-in presets in step with each instance's
 * settings. sync first upgrades the per-instance settings file. It then reads a manifest beside
 * that file, which records per preset the file names and SHA-256 hashes installed last time and
 * which of them the launcher created. Each enabled preset is either kept as is or reinstalled
 * through the mod service. Afterwards the only files deleted are those the launcher owns, that no
 * kept preset still lists and whose content is unchanged, and then the new manifest is written.
 */
package ralnerex;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public final class ManagedModSync {
    /**
     * One file of a preset: its name inside the mods folder, its hex SHA-256, and whether the
     * launcher created it and may therefore delete it.
     */
    private record FileRef(String name, String sha, boolean owned) {}
    private ManagedModSync() {}
    public static LauncherModService.SyncReport sync(LauncherModService mods, InstanceStore instances, ModrinthService modrinth, Models.Instance instance, LauncherModService.Progress progress) throws IOException {
        // A null instance changes nothing on disk and returns a report with empty installed,
        // removed and failed lists.
        if (instance == null) return new LauncherModService.SyncReport(List.of(), List.of(), List.of());
        instances.ensureInstanceFolders(instance);
        VersionModProfiles.applyTo(mods, instance);
        Path settingsFile = mods.settingsFile(instance);
        Properties settings = VersionModProfiles.read(settingsFile);
        // Any schema other than 2, including a missing one, marks the settings for rewriting.
        // Missing keys get defaults (spectator_boost true, and each preset its global enabled
        // state), and the file is written only when something was added or changed.
        boolean changed = !"2".equals(settings.getProperty("schema")); settings.setProperty("schema", "2");
        if (!settings.containsKey("spectator_boost")) { settings.setProperty("spectator_boost", "true"); changed = true; }
        for (LauncherModService.Preset preset : LauncherModService.presets()) if (!settings.containsKey(preset.id())) { settings.setProperty(preset.id(), Boolean.toString(mods.globalEnabled(preset.id()))); changed = true; }
        if (changed) write(settingsFile, settings);
        Path folder = instances.modsDir(instance);
        Path manifestFile = settingsFile.resolveSibling(".astra-managed-mods.properties");
        Properties manifest = VersionModProfiles.read(manifestFile);
        Map<String, List<FileRef>> previous = readManifest(manifest);
        Map<String, List<FileRef>> kept = new LinkedHashMap<>();
        Map<String, FileRef> previousOwned = new HashMap<>();
        // Only owned files are candidates for deletion later; a name listed under several presets
        // appears once here, and the last group read wins.
        for (List<FileRef> group : previous.values()) for (FileRef file : group) if (file.owned) previousOwned.put(file.name, file);
        // Snapshot of the regular files (symlinks not followed) present before any install; a
        // newly installed file whose name is not in it counts as created by the launcher.
        Set<String> existing=new HashSet<>(); try(var stream=Files.list(folder)){ stream.filter(p->Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)).forEach(p->existing.add(p.getFileName().toString()));}
        List<String> installed=new ArrayList<>(), removed=new ArrayList<>(), failed=new ArrayList<>();
        // When the instance's game version differs from the one recorded in the manifest, no
        // previous group is reused, so every enabled preset is resolved again.
        boolean sameVersion=Objects.equals(instance.minecraftVersion, manifest.getProperty("minecraftVersion"));
        for (LauncherModService.Preset preset : LauncherModService.presets()) {
            if(!mods.enabled(instance,preset.id())) continue; List<FileRef> old=previous.get(preset.id());
            if(!"fabric".equalsIgnoreCase(instance.loader)){failed.add(preset.name()+" requires Fabric"); continue; }
            // With the same version and every recorded file still present with a matching hash,
            // the old group is kept without any download.
            if(sameVersion && valid(folder,old)){kept.put(preset.id(),old); continue;}
            if(progress!=null) progress.status("Resolving "+preset.name()+" for Minecraft "+instance.minecraftVersion+"…");
            // On failure, the previous files are kept when the Minecraft version is unchanged and
            // they are still valid, so the deletion pass below does not remove them.
            try{
                // The progress adapter forwards status text and byte counts only when a progress
                // listener was given.
                List<Path> files=modrinth.install(instance,new Models.ModSearchHit(preset.project(),preset.project(),preset.name(),preset.description(),null,0,"Modrinth"),new ModrinthService.Progress(){public void status(String m){if(progress!=null)progress.status(m);} public void bytes(String n,long c,long t){if(progress!=null)progress.bytes(n,c,t);}});
                // Every returned path must be a regular file directly inside the mods folder,
                // under a name safe() accepts, or the whole preset fails. A file counts as owned
                // when it did not exist before this sync or was already owned, so a file the user
                // placed there stays not owned and is never deleted. Duplicate names collapse to
                // one entry.
                Map<String,FileRef> refs=new LinkedHashMap<>(); for(Path file:files){String name=file.getFileName().toString(); Path safe=safe(folder,name); if(safe==null||!safe.equals(file.toAbsolutePath().normalize())||!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Could not verify the installed file."); String sha=sha(file); boolean owned=!existing.contains(name) || previousOwned.containsKey(name); refs.put(name,new FileRef(name,sha,owned));}
                // An install that returned no files is reported as a failure rather than recorded
                // as an empty group.
                if(refs.isEmpty()) throw new IOException("No compatible mod file could be verified.");
                kept.put(preset.id(),List.copyOf(refs.values())); installed.add(preset.name());
            }catch(Exception ex){failed.add(preset.name()+": "+concise(ex)); if(sameVersion && valid(folder,old)) kept.put(preset.id(),old);}
        }
        Set<String> referenced=new HashSet<>(); for(List<FileRef> list:kept.values()) for(FileRef f:list) referenced.add(f.name);
        // For a preset dropped this run, if the last file in its group is not owned and is still
        // on disk, every name in that group is protected from the deletion pass below; only that
        // last entry is checked.
        for(Map.Entry<String,List<FileRef>> old:previous.entrySet()) if(!kept.containsKey(old.getKey()) && !old.getValue().isEmpty()){FileRef last=old.getValue().get(old.getValue().size()-1); Path safe=safe(folder,last.name); if(!last.owned && safe!=null&&Files.isRegularFile(safe,LinkOption.NOFOLLOW_LINKS)) for(FileRef f:old.getValue()) referenced.add(f.name);}
        // A previously owned file is deleted only if nothing kept references it and its current
        // SHA-256 exactly equals the recorded one; for example, a jar the user replaced or edited
        // hashes differently and stays.
        for(FileRef old:previousOwned.values()) if(!referenced.contains(old.name)){Path safe=safe(folder,old.name); if(safe!=null&&Files.isRegularFile(safe,LinkOption.NOFOLLOW_LINKS)&&old.sha.equals(sha(safe))){Files.delete(safe); removed.add(old.name);}}
        Properties out=new Properties(); out.setProperty("minecraftVersion",Objects.toString(instance.minecraftVersion,""));
        // Each kept group is written as preset.<id>=name|sha;name|sha. Every file that is not
        // owned also gets external.<name>=sha, which is how readManifest rebuilds the owned flag
        // next time. Groups that were not kept are left out.
        for(Map.Entry<String,List<FileRef>> entry:kept.entrySet()){List<String> names=new ArrayList<>(); for(FileRef f:entry.getValue()){names.add(f.name+"|"+f.sha); if(!f.owned) out.setProperty("external."+f.name,f.sha);} out.setProperty("preset."+entry.getKey(),String.join(";",names));}
        write(manifestFile,out); return new LauncherModService.SyncReport(installed,removed,failed);
    }
    /**
     * Reads only the keys of known presets. Each token is split at its last '|'. Tokens with no
     * '|' or an empty name are skipped, as are hashes that are not 64 hex digits. A file is owned
     * unless external.<name> holds the same hash; for example, foo.jar with external.foo.jar equal
     * to its hash reads as not owned. Presets with no valid token are absent from the map.
     */
    private static Map<String,List<FileRef>> readManifest(Properties p){Map<String,List<FileRef>> out=new LinkedHashMap<>();for(LauncherModService.Preset preset:LauncherModService.presets()){List<FileRef>files=new ArrayList<>();for(String token:p.getProperty("preset."+preset.id(),"").split(";")){int i=token.lastIndexOf('|');if(i<1)continue; String name=token.substring(0,i),sha=token.substring(i+1); if(sha.matches("[0-9a-fA-F]{64}"))files.add(new FileRef(name,sha,!sha.equals(p.getProperty("external."+name))));}if(!files.isEmpty())out.put(preset.id(),files);}return out;}
    /**
     * Resolves a bare file name to a path directly inside folder, or returns null. Separators and
     * the manifest delimiters ';' and '|' are rejected. The parent check rejects '.' and '..':
     * '..' normalizes to folder's parent, whose parent is not folder.
     */
    private static Path safe(Path folder,String name){ if(name.isBlank()||name.contains("/")||name.contains("\\")||name.contains(";")||name.contains("|"))return null; Path base=folder.toAbsolutePath().normalize(),resolved=base.resolve(name).normalize(); return base.equals(resolved.getParent())?resolved:null; }
    /**
     * A null or empty group is never valid, so a preset with no recorded files is always
     * reinstalled; hashes are compared case-insensitively here.
     */
    private static boolean valid(Path folder,List<FileRef> refs)throws IOException{if(refs==null||refs.isEmpty())return false; for(FileRef r:refs){Path p=safe(folder,r.name); if(p==null||!Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)||!r.sha.equalsIgnoreCase(sha(p)))return false;} return true;}
    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex. Every Java platform must
     * provide SHA-256, so a missing algorithm is treated as impossible.
     */
    private static String sha(Path p)throws IOException{try{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=Files.newInputStream(p)){byte[]b=new byte[65536];for(int n;(n=in.read(b))!=-1;)d.update(b,0,n);}return HexFormat.of().formatHex(d.digest());}catch(NoSuchAlgorithmException e){throw new AssertionError(e);}}
    /**
     * The properties are serialized to text first, with a comment header, and handed to
     * InGameAccounts.writeText as one string.
     */
    private static void write(Path p,Properties properties)throws IOException{StringWriter w=new StringWriter();properties.store(w,"Astra managed mods");InGameAccounts.writeText(p,w.toString());}
    /**
     * Failure text for the report: the message cut to 200 characters, or the exception's simple
     * class name when there is no message.
     */
    private static String concise(Exception e){String m=e.getMessage();return m==null?e.getClass().getSimpleName():m.length()>200?m.substring(0,200):m;}
}
