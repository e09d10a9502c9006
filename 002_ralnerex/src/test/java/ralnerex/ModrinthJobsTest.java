/*
 * Runs the content jobs end to end against a ModrinthStub serving a catalogue folder, with one
 * AppContext and one temporary data folder shared by every test in the class. start sets both
 * properties before the AppContext is built, and stop clears the API address and closes the
 * server. Each test makes its own Fabric instance through fabric with a distinct id, so files
 * installed by one test don't show up in another. Results are compared as sorted file names or as
 * titles, so the expected values depend on what the catalogue holds.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ralnerex.stubs.modrinth.ModrinthStub;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The content jobs (mods, packs, shaders, favourites, updates, modpacks, preview) against the stand-in Modrinth. */
class ModrinthJobsTest {
    /**
     * Static, so the whole class shares one folder; instances, favourites and exports from all
     * tests land in it.
     */
    @TempDir static Path data;
    static ModrinthStub modrinth;
    static AppContext app;

    @BeforeAll static void start() throws Exception {
        // Every service reads both properties per call, so they only need setting before first use.
        System.setProperty("astra.data.dir", data.toString());
        // The catalogue path is resolved against the working directory, so the tests expect to run
        // from a folder next to stubs.
        modrinth = ModrinthStub.start(0, Path.of("..", "stubs", "modrinth", "catalogue"));
        System.setProperty("astra.modrinth.api", modrinth.api());
        app = new AppContext();
    }

    @AfterAll static void stop() {
        // Cleared so a later test class in the same JVM does not point at this closed server.
        System.clearProperty("astra.modrinth.api");
        modrinth.close();
    }

    @Test void searchPagesThenInstallsAModWithItsDependencyAndRemovesIt() throws Exception {
        Models.Instance instance = fabric("browse", "26.1");
        // A blank query sorts by downloads; the Forge-only mod is not listed for Fabric.
        assertEquals(List.of("Sodium", "Lithium", "Iris Shaders", "FerriteCore"), titles(app.modrinth.search(instance, "", 4, 0)));
        assertEquals(List.of("EntityCulling", "ImmediatelyFast", "Astral Lib", "Starlight HUD"), titles(app.modrinth.search(instance, "", 4, 4)));

        Models.ModSearchHit hud = app.modrinth.search(instance, "starlight").get(0);
        // The returned list holds the dependency first and then the chosen mod.
        List<Path> installed = app.modrinth.install(instance, hud, null);
        assertEquals(List.of("astral-lib-2.0.0.jar", "starlight-hud-1.1.0.jar"), installed.stream().map(p -> p.getFileName().toString()).toList());

        // Removing the mod leaves its dependency installed, as the listing below shows.
        app.modrinth.remove(installed.get(1));
        assertEquals(List.of("astral-lib-2.0.0.jar"), names(app.modrinth.listInstalled(instance)));
    }

    @Test void installsAResourcePackAndAShaderPackWithIrisOnFabric() throws Exception {
        Models.Instance instance = fabric("looks", "26.1");
        // The search type is "shaders" while installing and listing use "shader"; both spellings
        // are what these calls accept here.
        Path pack = app.modrinth.installContent(instance, app.modrinth.searchContent(instance, "glow", "resourcepack", 10, 0).get(0), "resourcepack", null);
        Path shader = app.modrinth.installContent(instance, app.modrinth.searchContent(instance, "dusk", "shaders", 10, 0).get(0), "shader", null);

        assertEquals(List.of(pack), app.modrinth.listContent(instance, "resourcepack"));
        assertEquals(List.of(shader), app.modrinth.listContent(instance, "shader"));
        assertEquals("soft-glow-1.4.zip", pack.getFileName().toString());
        // Installing the shader pack also put Iris into the mods folder, as this listing shows.
        assertEquals(List.of("iris-1.8.0.jar"), names(app.modrinth.listInstalled(instance)));
    }

    @Test void aSavedFavoriteIsCheckedAndInstalledOnAnotherVersion() throws Exception {
        // Uses 26.1.1 so the favourite is checked against a different version from the other
        // tests.
        Models.Instance instance = fabric("favorites", "26.1.1");
        Models.ModSearchHit hit = app.modrinth.searchContent(instance, "soft glow", "resourcepack", 10, 0).get(0);
        // true adds the favourite; no other test in the class saves one, so get(0) reads back this
        // entry.
        LibraryState.favorite(new LibraryState.Favorite("resourcepack", hit.projectId(), hit.title()), true);
        LibraryState.Favorite favorite = LibraryState.favorites().get(0);

        // The first compatible version of the favourite's project for 26.1.1 is expected to be
        // 1.4.
        assertEquals("1.4", LibraryRepository.number(new LibraryRepository(app.http).compatible(instance, favorite.id(), favorite.type()).get(0)));
        // The hit is rebuilt from only what a favourite stores: its id fills both id fields, and
        // the remaining fields are empty or zero.
        Path file = InstanceOperations.edit(app, () -> app.modrinth.installContent(instance,
                new Models.ModSearchHit(favorite.id(), favorite.id(), favorite.title(), "", null, 0L, "Modrinth"), favorite.type(), null));
        assertEquals(List.of(file), app.modrinth.listContent(instance, "resourcepack"));
    }

    @Test void scansForAModUpdateAndAppliesIt() throws Exception {
        Models.Instance instance = fabric("updates", "26.1");
        LibraryRepository repository = new LibraryRepository(app.http);
        Path mods = app.instances.modsDir(instance);
        // Takes the second compatible entry and saves it under the 1.0.0 file name, so the scan
        // finds an older HUD beside the current library.
        Map<String, Object> oldHud = repository.compatible(instance, "starlight-hud", "mod").get(1);
        LibraryRepository.fetch(LibraryRepository.file(oldHud), mods.resolve("starlight-hud-1.0.0.jar"));
        LibraryRepository.fetch(LibraryRepository.file(repository.compatible(instance, "astral-lib", "mod").get(0)), mods.resolve("astral-lib-2.0.0.jar"));
        Files.createDirectory(mods.resolve("unpacked.jar")); // skipped by the scan, and so by the check before applying

        ModUpdates updates = new ModUpdates(app);
        List<ModUpdates.Entry> entries = updates.scan(instance, status -> { });
        List<ModUpdates.Entry> available = entries.stream().filter(ModUpdates.Entry::available).toList();
        // Two entries: the two jars; the unpacked.jar folder is not counted.
        assertEquals(2, entries.size());
        assertEquals("1.1.0", LibraryRepository.number(available.get(0).latest()));
        // Only the HUD has a newer version; astral-lib is already at the version the catalogue
        // offers.
        assertEquals(1, available.size());

        // apply returns how many mods it updated, here the single HUD.
        assertEquals(1, updates.apply(instance, entries, available, status -> { }));
        // The 1.0.0 jar is gone and 1.1.0 stands in its place.
        assertEquals(List.of("astral-lib-2.0.0.jar", "starlight-hud-1.1.0.jar"), names(app.modrinth.listInstalled(instance)));
    }

    @Test void copiesModsToAnotherMinecraftVersionByTheirHashes() throws Exception {
        Models.Instance source = fabric("copy-from", "26.1"), target = fabric("copy-to", "26.1.1");
        // Only the project id is filled in; title aside, the hit's other fields are empty, and the
        // dependency comes along with it.
        app.modrinth.install(source, new Models.ModSearchHit("starlight-hud", "starlight-hud", "Starlight HUD", "", null, 0L, ""), null);
        // Bytes whose hash the catalogue does not know, so this jar cannot be matched.
        Files.writeString(app.instances.modsDir(source).resolve("private-notes.jar"), "not on Modrinth");

        InstanceContentTransferService.TransferReport report = new InstanceContentTransferService(app.http, app.instances, app.modrinth)
                .transferMods(source, target, null);
        // resolved counts the HUD and its dependency found by hash; copied stays 0 because the
        // unmatched jar is reported under skipped instead.
        assertEquals(2, report.resolved());
        assertEquals(0, report.copied());
        assertTrue(report.skipped().get(0).startsWith("private-notes.jar"), report.skipped().toString());
        // The target on 26.1.1 gets the versions the catalogue lists for that Minecraft version.
        assertEquals(List.of("astral-lib-2.0.0.jar", "starlight-hud-1.1.0.jar"), names(app.modrinth.listInstalled(target)));
    }

    @Test void automaticModsInstallOnlyTheEnabledPresets() throws Exception {
        Models.Instance instance = fabric("automatic", "26.1");
        Map<String, Boolean> choices = new HashMap<>();
        // Every preset is enabled except lithium and immediatelyfast.
        for (LauncherModService.Preset preset : LauncherModService.presets())
            choices.put(preset.id(), !Set.of("lithium", "immediatelyfast").contains(preset.id()));
        VersionModProfiles.saveInstance(app.launcherMods, instance, choices);

        LauncherModService.SyncReport report = app.launcherMods.sync(instance, null);
        // The unavailable list is passed as the failure message so a missing preset is named.
        assertTrue(report.complete(), report.unavailable().toString());
        assertEquals(List.of("Sodium", "FerriteCore", "EntityCulling"), report.installed());
        // Only the enabled presets arrive as files, compared by sorted name.
        assertEquals(List.of("entityculling-1.0.0.jar", "ferrite-core-1.0.0.jar", "sodium-1.0.0.jar"), names(app.modrinth.listInstalled(instance)));
    }

    @Test void installsAModpackFromTheCatalogueThenExportsAndImportsIt() throws Exception {
        FeatureData.Pack pack = FeatureData.packs("lantern", "26.1", "downloads", 0).get(0);
        Models.Instance installed = FeatureData.install(app, FeatureData.packVersions(pack, "26.1").get(0), true, status -> { });
        assertEquals(List.of("astral-lib-2.0.0.jar", "entityculling-1.0.0.jar", "sodium-1.0.0.jar", "starlight-hud-1.1.0.jar"),
                names(app.modrinth.listInstalled(installed)));
        // The instance takes its Minecraft version, loader and loader version from the chosen pack
        // version.
        assertEquals("26.1 fabric 0.7.1", installed.minecraftVersion + " " + installed.loader + " " + installed.loaderVersion);

        Path archive = data.resolve("exports/lantern.mrpack");
        new ModpackService(app).exportPack(installed, archive, status -> { });
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            String index = new String(zip.getInputStream(zip.getEntry("modrinth.index.json")).readAllBytes(), StandardCharsets.UTF_8);
            // Files known to Modrinth are listed with their address; only the rest travel as overrides.
            assertEquals(4, Json.arr(Json.obj(Json.parse(index)).get("files")).size());
            // The config file travels as an override, while the sodium jar is not copied under
            // overrides.
            assertTrue(zip.getEntry("overrides/config/lantern-pack.txt") != null && zip.getEntry("overrides/mods/sodium-1.0.0.jar") == null);
        }

        Models.Instance imported = new ModpackService(app).importPack(archive, false, status -> { });
        // Importing the exported archive yields the same sorted mod file names as the instance it
        // came from.
        assertEquals(names(app.modrinth.listInstalled(installed)), names(app.modrinth.listInstalled(imported)));
        // The override file is written back into the imported instance's game folder with its text
        // intact.
        assertEquals("Welcome to Lantern Pack.\n", Files.readString(app.instances.gameDir(imported).resolve("config/lantern-pack.txt")));
    }

    @Test void projectPreviewHasTheDescriptionAndGalleryImages() throws Exception {
        FeatureData.Pack pack = FeatureData.packs("lantern", "26.1", "downloads", 0).get(0);
        Map<String, Object> project = FeatureData.project(pack.id());
        assertTrue(Json.str(project.get("body")).contains("A small **Fabric** modpack"));

        List<Object> gallery = Json.arr(project.get("gallery"));
        assertEquals(2, gallery.size());
        // Downloads and decodes the first gallery image from the project's own list; its width of
        // 320 comes from the catalogue image.
        BufferedImage image = CatalogMedia.decode(CatalogMedia.download(URI.create(Json.str(Json.obj(gallery.get(0)).get("url")))));
        assertEquals(320, image.getWidth());
        // The pack summary from search also carries gallery entries.
        assertFalse(pack.gallery().isEmpty());
    }

    private static Models.Instance fabric(String id, String minecraft) throws Exception {
        // The loader version is set after construction to match the Fabric loader the stub
        // catalogue uses.
        Models.Instance instance = new Models.Instance(id, id, minecraft, "fabric", 2048);
        instance.loaderVersion = "0.7.1";
        app.instances.add(instance);
        return instance;
    }

    private static List<String> titles(List<Models.ModSearchHit> hits) { return hits.stream().map(Models.ModSearchHit::title).toList(); }

    /**
     * Sorted so the assertions do not depend on the order the folder is listed in.
     */
    private static List<String> names(List<Path> files) { return files.stream().map(p -> p.getFileName().toString()).sorted().toList(); }
}
