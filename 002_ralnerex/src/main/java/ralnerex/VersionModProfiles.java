package ralnerex;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/** Per-instance automatic-mod choices and the launcher-wide templates per Minecraft version. */
public final class VersionModProfiles {
    private VersionModProfiles() {}

    /** Automatic mods exist only for Fabric instances; null is never supported. */
    public static boolean supports(Models.Instance instance) {
        return instance != null && "fabric".equalsIgnoreCase(instance.loader);
    }

    /** Each preset's stored choice, or the launcher-wide default when the file lacks it. */
    public static Map<String, Boolean> choices(LauncherModService mods, Models.Instance instance) throws IOException {
        Properties settings = read(mods.settingsFile(instance));
        Map<String, Boolean> values = new LinkedHashMap<>();
        for (LauncherModService.Preset preset : LauncherModService.presets())
            values.put(preset.id(), Boolean.parseBoolean(settings.getProperty(preset.id(), Boolean.toString(mods.globalEnabled(preset.id())))));
        return values;
    }

    /** Stores every preset's choice (absent = false) and keeps the file's other keys. */
    public static void saveInstance(LauncherModService mods, Models.Instance instance, Map<String, Boolean> values) throws IOException {
        Path file = mods.settingsFile(instance);
        Properties settings = read(file);
        settings.setProperty("schema", "2");
        for (LauncherModService.Preset preset : LauncherModService.presets())
            settings.setProperty(preset.id(), Boolean.toString(Boolean.TRUE.equals(values.get(preset.id()))));
        write(file, settings, "Astra Client per-instance features");
    }

    /** Stores the choices for all Fabric instances of the instance's Minecraft version. */
    public static void saveTemplate(Models.Instance instance, Map<String, Boolean> values) throws IOException {
        Properties template = new Properties();
        for (LauncherModService.Preset preset : LauncherModService.presets())
            template.setProperty(preset.id(), Boolean.toString(Boolean.TRUE.equals(values.get(preset.id()))));
        write(template(instance.minecraftVersion), template, "Astra automatic mods for Fabric " + instance.minecraftVersion);
    }

    /**
     * Copies the version template, if any, into the instance's settings file. It runs at every
     * sync, so the template wins over choices made for the instance alone.
     */
    public static void applyTo(LauncherModService mods, Models.Instance instance) throws IOException {
        if (!supports(instance)) return;
        Properties template = read(template(instance.minecraftVersion));
        if (template.isEmpty()) return;
        Path file = mods.settingsFile(instance);
        Properties settings = read(file);
        boolean changed = false;
        for (LauncherModService.Preset preset : LauncherModService.presets()) {
            String value = template.getProperty(preset.id());
            if (value != null && !value.equals(settings.getProperty(preset.id()))) { settings.setProperty(preset.id(), value); changed = true; }
        }
        if (changed) write(file, settings, "Astra Client per-instance features");
    }

    /** A missing file gives empty properties; the text is read as UTF-8. */
    public static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        if (!Files.exists(file)) return properties;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { properties.load(reader); }
        return properties;
    }

    /** One file per Minecraft version; characters unsafe in a file name become '_'. */
    private static Path template(String minecraftVersion) {
        String name = Objects.toString(minecraftVersion, "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new AppPaths().root().resolve("mod-profiles").resolve("fabric-" + name + ".properties");
    }

    private static void write(Path file, Properties values, String comment) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        StringWriter text = new StringWriter();
        values.store(text, comment);
        InGameAccounts.writeText(file, text.toString());
    }
}
