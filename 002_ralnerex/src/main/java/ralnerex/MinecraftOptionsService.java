/*
 * Keeps the game's per-instance options.txt files and the application's shared "minecraft.*"
 * config keys in step, in both directions. Pushing reads an instance's existing options file into
 * an ordered map and overwrites the keys it manages with clamped config values. Key binds and
 * language codes are converted to the form older versions expect, and the file goes back to disk
 * through a temporary file; other keys stay in place. Pulling stores one instance's recognised
 * values in config, saves it, then pushes to the other listed instances. A running-instance
 * supplier lets pushes skip the open game, and a data-version cache is shared under the object's
 * lock.
 */
package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mutable state is limited to the data-version cache and the running-instance supplier.
 * syncFromGame and dataVersion lock on the object, while apply and the file helpers take no lock
 * of their own.
 */
public final class MinecraftOptionsService {
    private final ConfigStore config;
    private final InstanceStore instances;
    private final AppPaths paths;
    /**
     * Maps a trimmed minecraftVersion string to the world_version read from its jar. Only positive
     * results are stored, so a version whose jar is missing or unreadable is looked up again on
     * each later call. It is a plain HashMap, touched only inside the synchronized dataVersion.
     */
    private final java.util.Map<String, Integer> dataVersions = new java.util.HashMap<>();
    /**
     * Returns the id of the instance whose game is currently open, or null for none. It starts as
     * a supplier of null, and volatile makes a supplier set on one thread visible to the threads
     * that call the push methods.
     */
    private volatile java.util.function.Supplier<String> runningInstance = () -> null;

    public MinecraftOptionsService(ConfigStore config, InstanceStore instances) {
        // Without AppPaths, dataVersion returns -1 for every instance, so no "version" line is
        // written into options files.
        this(config, instances, null);
    }

    public MinecraftOptionsService(ConfigStore config, InstanceStore instances, AppPaths paths) {
        this.config = config;
        this.instances = instances;
        this.paths = paths;
    }

    public int applyAll() {
        // Skips whichever instance the supplier names at this moment; with the default supplier
        // nothing is skipped. The result is the number of instances written without an exception.
        return applyAllExcept(runningInstance.get());
    }

    public void setRunningInstanceSupplier(java.util.function.Supplier<String> supplier) {
        // A null supplier is replaced by one returning null, so runningInstance.get() needs no
        // null check at its call sites.
        this.runningInstance = supplier == null ? () -> null : supplier;
    }

    public int applyAllExcept(String runningInstanceId) {
        int applied = 0;
        for (Models.Instance instance : instances.list()) {
            // A null id skips nothing, and an instance whose own id is null is never skipped,
            // since equals(null) is false.
            if (runningInstanceId != null && runningInstanceId.equals(instance.id)) continue;
            // One instance's failure, such as an I/O error on its folder, is printed to standard
            // error and the loop moves on. The count therefore covers only successful writes, and
            // the message falls back to the id when no name is set.
            try {
                apply(instance);
                applied++;
            } catch (Exception e) {
                System.err.println("Could not apply Minecraft settings to " + (instance.name == null ? instance.id : instance.name) + ": " + e.getMessage());
            }
        }
        return applied;
    }

    /**
     * Pulls settings from one instance's options.txt into the shared config, then pushes that
     * config to every other listed instance. The lock keeps two pulls from interleaving their
     * config writes. The result counts config keys whose stored text changed, not keys read.
     */
    public synchronized int syncFromGame(Models.Instance instance) throws IOException {
        if (instance == null) return 0;
        instances.ensureInstanceFolders(instance);
        var values = read(instances.gameDir(instance).resolve("options.txt"));
        // A missing or empty file stops here with 0, before any config key is set, saved or
        // pushed.
        if (values.isEmpty()) return 0;
        int changed = 0;
        // Language is normalised to lower case with underscores, so "en-US " from the file is
        // stored as "en_us". languageForVersion converts it back to the form each target version
        // expects.
        changed += setString(values, "lang", "minecraft.language", value -> value.trim().replace('-', '_').toLowerCase(Locale.ROOT));
        // setInt parses as a double and rounds before clamping: a file value of "12.6" stores
        // "13", and "100" is clamped to "64". Unparsable text leaves the config key untouched.
        changed += setInt(values, "renderDistance", "minecraft.renderDistance", 2, 64);
        changed += setInt(values, "simulationDistance", "minecraft.simulationDistance", 2, 32);
        changed += setInt(values, "maxFps", "minecraft.maxFps", 10, 260);
        changed += setBool(values, "enableVsync", "minecraft.vsync");
        changed += setInt(values, "guiScale", "minecraft.guiScale", 0, 8);
        changed += setBool(values, "fullscreen", "minecraft.fullscreen");
        // fov stays in the file's own -1.0 to 1.0 scale. Doubles are stored through formatDouble,
        // so 0.5 becomes "0.5" and 1 becomes "1.0".
        changed += setDouble(values, "fov", "minecraft.fov", -1.0, 1.0);
        changed += setDouble(values, "gamma", "minecraft.brightness", 0.0, 1.0);
        changed += setDouble(values, "mouseSensitivity", "minecraft.sensitivity", 0.0, 1.0);
        changed += setBool(values, "autoJump", "minecraft.autoJump");
        changed += setBool(values, "bobView", "minecraft.viewBobbing");
        changed += setBool(values, "entityShadows", "minecraft.entityShadows");
        changed += setBool(values, "showSubtitles", "minecraft.subtitles");
        changed += setBool(values, "forceUnicodeFont", "minecraft.forceUnicode");
        changed += setBool(values, "pauseOnLostFocus", "minecraft.pauseOnLostFocus");
        changed += setBool(values, "rawMouseInput", "minecraft.rawMouseInput");
        changed += setBool(values, "invertYMouse", "minecraft.invertMouse");
        changed += setBool(values, "discrete_mouse_scroll", "minecraft.discreteScroll");
        changed += setBool(values, "directionalAudio", "minecraft.directionalAudio");
        changed += setInt(values, "mipmapLevels", "minecraft.mipmapLevels", 0, 4);
        changed += setDouble(values, "entityDistanceScaling", "minecraft.entityDistanceScaling", 0.5, 5.0);
        changed += setDouble(values, "chatOpacity", "minecraft.chatOpacity", 0.0, 1.0);
        changed += setDouble(values, "chatScale", "minecraft.chatScale", 0.0, 1.0);
        changed += setDouble(values, "chatWidth", "minecraft.chatWidth", 0.0, 1.0);
        changed += setDouble(values, "chatHeightFocused", "minecraft.chatHeightFocused", 0.0, 1.0);
        changed += setDouble(values, "chatHeightUnfocused", "minecraft.chatHeightUnfocused", 0.0, 1.0);
        changed += setDouble(values, "chatLineSpacing", "minecraft.chatLineSpacing", 0.0, 1.0);
        changed += setDouble(values, "chatDelay", "minecraft.chatDelay", 0.0, 6.0);
        changed += setBool(values, "chatColors", "minecraft.chatColors");
        changed += setBool(values, "chatLinks", "minecraft.chatLinks");
        changed += setBool(values, "chatLinksPrompt", "minecraft.chatLinksPrompt");
        changed += setBool(values, "reducedDebugInfo", "minecraft.reducedDebugInfo");
        changed += setBool(values, "showAutosaveIndicator", "minecraft.showAutosaveIndicator");
        changed += setBool(values, "skipMultiplayerWarning", "minecraft.skipMultiplayerWarning");
        changed += setBool(values, "hideMatchedNames", "minecraft.hideMatchedNames");
        changed += setBool(values, "joinedFirstServer", "minecraft.joinedFirstServer");
        changed += setBool(values, "syncChunkWrites", "minecraft.syncChunkWrites");
        changed += setBool(values, "darkMojangStudiosBackground", "minecraft.darkMojangStudiosBackground");
        changed += setBool(values, "hideLightningFlashes", "minecraft.hideLightningFlashes");
        changed += setBool(values, "hideSplashTexts", "minecraft.hideSplashTexts");
        changed += setDouble(values, "panoramaScrollSpeed", "minecraft.panoramaScrollSpeed", 0.0, 5.0);
        changed += setBool(values, "telemetryOptInExtra", "minecraft.telemetryOptInExtra");
        changed += setString(values, "mainHand", "minecraft.mainHand", value -> value.toLowerCase(Locale.ROOT));
        changed += setInt(values, "narrator", "minecraft.narrator", 0, 3);
        changed += setBool(values, "realmsNotifications", "minecraft.realmsNotifications");
        changed += setBool(values, "allowServerListing", "minecraft.allowServerListing");
        changed += setBool(values, "onlyShowSecureChat", "minecraft.onlyShowSecureChat");
        changed += setBool(values, "operatorItemsTab", "minecraft.operatorItemsTab");
        changed += setBool(values, "touchscreen", "minecraft.touchscreen");
        changed += setDouble(values, "mouseWheelSensitivity", "minecraft.mouseWheelSensitivity", 0.01, 10.0);
        // The graphics setting is looked for under three keys in turn: the text preset, then the
        // numeric mode, then the boolean fancyGraphics, which is turned into "fancy" or "fast".
        // apply writes all three, so any one of them found here is enough.
        String graphics = values.get("graphicsPreset");
        if (graphics == null) graphics = values.get("graphicsMode");
        if (graphics == null && values.containsKey("fancyGraphics")) graphics = parseBoolean(values.get("fancyGraphics")) ? "fancy" : "fast";
        if (graphics != null) {
            // Only "0"/"fast" and "2"/"fabulous" are recognised; anything else, including "1",
            // "fancy" or an unknown word, is stored as "fancy".
            String mode = switch (graphics.trim().toLowerCase(Locale.ROOT)) {
                case "0", "fast" -> "fast";
                case "2", "fabulous" -> "fabulous";
                default -> "fancy";
            };
            changed += setConfig("minecraft.graphicsMode", mode);
        }
        String particles = values.get("particles");
        if (particles != null) {
            // Numeric and named forms both map: "1" or "decreased" gives decreased, "2" or
            // "minimal" gives minimal. Every other value, "0" included, gives all.
            String mode = switch (particles.trim().toLowerCase(Locale.ROOT)) {
                case "1", "decreased" -> "decreased";
                case "2", "minimal" -> "minimal";
                default -> "all";
            };
            changed += setConfig("minecraft.particles", mode);
        }
        String clouds = values.get("clouds");
        // The clouds key is preferred; renderClouds is read only when clouds is absent.
        if (clouds == null) clouds = values.get("renderClouds");
        if (clouds != null) {
            // Only "fast" and "off"/"false" are told apart; "true", "fancy" and unknown text all
            // store "fancy".
            String mode = switch (clouds.trim().toLowerCase(Locale.ROOT)) {
                case "fast" -> "fast";
                case "off", "false" -> "off";
                default -> "fancy";
            };
            changed += setConfig("minecraft.clouds", mode);
        }
        String attack = values.get("attackIndicator");
        if (attack != null) {
            // Unrecognised values, including "1", fall to "crosshair", the same mapping apply
            // writes back as "1".
            String mode = switch (attack.trim().toLowerCase(Locale.ROOT)) {
                case "0", "off" -> "off";
                case "2", "hotbar" -> "hotbar";
                default -> "crosshair";
            };
            changed += setConfig("minecraft.attackIndicator", mode);
        }
        // Master and music volumes fall back to the older single keys "sound" and "music" when the
        // soundCategory_ key is missing. The other categories have no fallback.
        changed += setVolume(values, "soundCategory_master", "sound", "minecraft.volume.master");
        changed += setVolume(values, "soundCategory_music", "music", "minecraft.volume.music");
        changed += setVolume(values, "soundCategory_record", null, "minecraft.volume.jukebox");
        changed += setVolume(values, "soundCategory_weather", null, "minecraft.volume.weather");
        changed += setVolume(values, "soundCategory_block", null, "minecraft.volume.blocks");
        changed += setVolume(values, "soundCategory_hostile", null, "minecraft.volume.hostile");
        changed += setVolume(values, "soundCategory_neutral", null, "minecraft.volume.neutral");
        changed += setVolume(values, "soundCategory_player", null, "minecraft.volume.players");
        changed += setVolume(values, "soundCategory_ambient", null, "minecraft.volume.ambient");
        changed += setVolume(values, "soundCategory_voice", null, "minecraft.volume.voice");
        // Each skin part flag is stored on its own; apply packs them into a bit mask and unpacks
        // it again when writing.
        changed += setBool(values, "modelPart_cape", "minecraft.skin.cape");
        changed += setBool(values, "modelPart_jacket", "minecraft.skin.jacket");
        changed += setBool(values, "modelPart_left_sleeve", "minecraft.skin.leftSleeve");
        changed += setBool(values, "modelPart_right_sleeve", "minecraft.skin.rightSleeve");
        changed += setBool(values, "modelPart_left_pants_leg", "minecraft.skin.leftPants");
        changed += setBool(values, "modelPart_right_pants_leg", "minecraft.skin.rightPants");
        changed += setBool(values, "modelPart_hat", "minecraft.skin.hat");
        // Whether the file holds numeric key codes is decided from the instance's version. Binds
        // from such files are turned into names before they reach config, e.g. "17" becomes
        // "key.keyboard.w".
        boolean legacyKeys = usesLegacyKeyCodes(instance.minecraftVersion);
        changed += setBind(values, "key_key.forward", "forward", legacyKeys);
        changed += setBind(values, "key_key.left", "left", legacyKeys);
        changed += setBind(values, "key_key.back", "back", legacyKeys);
        changed += setBind(values, "key_key.right", "right", legacyKeys);
        changed += setBind(values, "key_key.jump", "jump", legacyKeys);
        changed += setBind(values, "key_key.sneak", "sneak", legacyKeys);
        changed += setBind(values, "key_key.sprint", "sprint", legacyKeys);
        changed += setBind(values, "key_key.attack", "attack", legacyKeys);
        changed += setBind(values, "key_key.use", "use", legacyKeys);
        changed += setBind(values, "key_key.drop", "drop", legacyKeys);
        changed += setBind(values, "key_key.inventory", "inventory", legacyKeys);
        changed += setBind(values, "key_key.chat", "chat", legacyKeys);
        changed += setBind(values, "key_key.playerlist", "playerlist", legacyKeys);
        changed += setBind(values, "key_key.pickItem", "pickItem", legacyKeys);
        changed += setBind(values, "key_key.command", "command", legacyKeys);
        changed += setBind(values, "key_key.socialInteractions", "socialInteractions", legacyKeys);
        changed += setBind(values, "key_key.screenshot", "screenshot", legacyKeys);
        changed += setBind(values, "key_key.togglePerspective", "togglePerspective", legacyKeys);
        changed += setBind(values, "key_key.fullscreen", "fullscreen", legacyKeys);
        changed += setBind(values, "key_key.advancements", "advancements", legacyKeys);
        changed += setBind(values, "key_key.swapOffhand", "swapOffhand", legacyKeys);
        changed += setBind(values, "key_key.saveToolbarActivator", "saveToolbarActivator", legacyKeys);
        changed += setBind(values, "key_key.loadToolbarActivator", "loadToolbarActivator", legacyKeys);
        // Hotbar slots 1 to 9 map to config keys "minecraft.bind.hotbar.1" through
        // "minecraft.bind.hotbar.9".
        for (int i = 1; i <= 9; i++) changed += setBind(values, "key_key.hotbar." + i, "hotbar." + i, legacyKeys);
        // The source id and the time in milliseconds are recorded on every pull that read a
        // non-empty file, even when no setting changed. A null id is stored as an empty string.
        config.set("minecraft.sync.source", instance.id == null ? "" : instance.id);
        config.set("minecraft.sync.time", Long.toString(System.currentTimeMillis()));
        // Config is saved before the push, so the pulled values are persisted even if writing to
        // other instances then fails. Those failures are only logged by applyAllExcept, and its
        // count is not used here.
        config.save();
        // The source instance is excluded so its own file is not rewritten from the values just
        // read from it.
        applyAllExcept(instance.id);
        return changed;
    }

    /**
     * Writes the shared config into one instance's options.txt. This method does not consult the
     * running-instance supplier; applyUnlessRunning and applyAllExcept do that check before
     * calling it. A null instance does nothing.
     */
    public void apply(Models.Instance instance) throws IOException {
        if (instance == null) return;
        instances.ensureInstanceFolders(instance);
        Path file = instances.gameDir(instance).resolve("options.txt");
        // Starting from the current file keeps lines this method does not manage. LinkedHashMap
        // keeps each existing key at its first position, and new keys are appended at the end.
        LinkedHashMap<String, String> values = read(file);
        int worldVersion = dataVersion(instance);
        // The version line is written only when a positive data version was found; otherwise
        // whatever version the file already had is kept.
        if (worldVersion > 0) put(values, "version", Integer.toString(worldVersion));
        boolean legacyKeys = usesLegacyKeyCodes(instance.minecraftVersion);
        // languageForVersion reshapes the stored lower-case code for the target version. For a
        // snapshot id such as "16w20a", which counts as legacy, "en_us" is written as "en_US".
        put(values, "lang", languageForVersion(config.get("minecraft.language", "en_us"), instance.minecraftVersion));
        // Each numeric value is clamped into the same range syncFromGame uses, so a config value
        // of 100 is written as 64. Clamping on both sides keeps a pull followed by a push stable.
        put(values, "renderDistance", Integer.toString(clamp(config.getInt("minecraft.renderDistance", 12), 2, 64)));
        put(values, "simulationDistance", Integer.toString(clamp(config.getInt("minecraft.simulationDistance", 8), 2, 32)));
        put(values, "maxFps", Integer.toString(clamp(config.getInt("minecraft.maxFps", 120), 10, 260)));
        put(values, "enableVsync", Boolean.toString(config.getBool("minecraft.vsync", true)));
        put(values, "guiScale", Integer.toString(clamp(config.getInt("minecraft.guiScale", 0), 0, 8)));
        put(values, "fullscreen", Boolean.toString(config.getBool("minecraft.fullscreen", false)));
        put(values, "fov", formatDouble(clamp(config.getDouble("minecraft.fov", 0.0), -1.0, 1.0)));
        put(values, "gamma", formatDouble(clamp(config.getDouble("minecraft.brightness", 0.5), 0.0, 1.0)));
        // The older "sensitivity" key is dropped so only mouseSensitivity carries the value. It is
        // the one key apply removes rather than sets.
        values.remove("sensitivity");
        put(values, "mouseSensitivity", formatDouble(clamp(config.getDouble("minecraft.sensitivity", 0.5), 0.0, 1.0)));
        put(values, "autoJump", Boolean.toString(config.getBool("minecraft.autoJump", false)));
        put(values, "bobView", Boolean.toString(config.getBool("minecraft.viewBobbing", true)));
        put(values, "entityShadows", Boolean.toString(config.getBool("minecraft.entityShadows", true)));
        put(values, "showSubtitles", Boolean.toString(config.getBool("minecraft.subtitles", false)));
        put(values, "forceUnicodeFont", Boolean.toString(config.getBool("minecraft.forceUnicode", false)));
        put(values, "pauseOnLostFocus", Boolean.toString(config.getBool("minecraft.pauseOnLostFocus", true)));
        put(values, "rawMouseInput", Boolean.toString(config.getBool("minecraft.rawMouseInput", true)));
        put(values, "invertYMouse", Boolean.toString(config.getBool("minecraft.invertMouse", false)));
        put(values, "discrete_mouse_scroll", Boolean.toString(config.getBool("minecraft.discreteScroll", false)));
        put(values, "directionalAudio", Boolean.toString(config.getBool("minecraft.directionalAudio", false)));
        put(values, "mipmapLevels", Integer.toString(clamp(config.getInt("minecraft.mipmapLevels", 4), 0, 4)));
        put(values, "entityDistanceScaling", formatDouble(clamp(config.getDouble("minecraft.entityDistanceScaling", 1.0), 0.5, 5.0)));
        put(values, "chatOpacity", formatDouble(clamp(config.getDouble("minecraft.chatOpacity", 1.0), 0.0, 1.0)));
        put(values, "chatScale", formatDouble(clamp(config.getDouble("minecraft.chatScale", 1.0), 0.0, 1.0)));
        put(values, "chatWidth", formatDouble(clamp(config.getDouble("minecraft.chatWidth", 1.0), 0.0, 1.0)));
        put(values, "chatHeightFocused", formatDouble(clamp(config.getDouble("minecraft.chatHeightFocused", 1.0), 0.0, 1.0)));
        // This default goes through formatDouble and is written as "0.443662", rounded to six
        // decimal places.
        put(values, "chatHeightUnfocused", formatDouble(clamp(config.getDouble("minecraft.chatHeightUnfocused", 0.44366196), 0.0, 1.0)));
        put(values, "chatLineSpacing", formatDouble(clamp(config.getDouble("minecraft.chatLineSpacing", 0.0), 0.0, 1.0)));
        put(values, "chatDelay", formatDouble(clamp(config.getDouble("minecraft.chatDelay", 0.0), 0.0, 6.0)));
        put(values, "chatColors", Boolean.toString(config.getBool("minecraft.chatColors", true)));
        put(values, "chatLinks", Boolean.toString(config.getBool("minecraft.chatLinks", true)));
        put(values, "chatLinksPrompt", Boolean.toString(config.getBool("minecraft.chatLinksPrompt", true)));
        put(values, "reducedDebugInfo", Boolean.toString(config.getBool("minecraft.reducedDebugInfo", false)));
        put(values, "showAutosaveIndicator", Boolean.toString(config.getBool("minecraft.showAutosaveIndicator", true)));
        put(values, "skipMultiplayerWarning", Boolean.toString(config.getBool("minecraft.skipMultiplayerWarning", false)));
        put(values, "hideMatchedNames", Boolean.toString(config.getBool("minecraft.hideMatchedNames", true)));
        put(values, "joinedFirstServer", Boolean.toString(config.getBool("minecraft.joinedFirstServer", false)));
        put(values, "syncChunkWrites", Boolean.toString(config.getBool("minecraft.syncChunkWrites", true)));
        put(values, "darkMojangStudiosBackground", Boolean.toString(config.getBool("minecraft.darkMojangStudiosBackground", true)));
        put(values, "hideLightningFlashes", Boolean.toString(config.getBool("minecraft.hideLightningFlashes", false)));
        put(values, "hideSplashTexts", Boolean.toString(config.getBool("minecraft.hideSplashTexts", false)));
        put(values, "panoramaScrollSpeed", formatDouble(clamp(config.getDouble("minecraft.panoramaScrollSpeed", 1.0), 0.0, 5.0)));
        put(values, "telemetryOptInExtra", Boolean.toString(config.getBool("minecraft.telemetryOptInExtra", false)));
        // mainHand is copied as stored, without clamping or case change. put skips it if the
        // config value is blank, leaving the file's current entry.
        put(values, "mainHand", config.get("minecraft.mainHand", "right"));
        put(values, "narrator", Integer.toString(clamp(config.getInt("minecraft.narrator", 0), 0, 3)));
        put(values, "realmsNotifications", Boolean.toString(config.getBool("minecraft.realmsNotifications", true)));
        put(values, "allowServerListing", Boolean.toString(config.getBool("minecraft.allowServerListing", true)));
        put(values, "onlyShowSecureChat", Boolean.toString(config.getBool("minecraft.onlyShowSecureChat", false)));
        put(values, "operatorItemsTab", Boolean.toString(config.getBool("minecraft.operatorItemsTab", false)));
        put(values, "touchscreen", Boolean.toString(config.getBool("minecraft.touchscreen", false)));
        put(values, "mouseWheelSensitivity", formatDouble(clamp(config.getDouble("minecraft.mouseWheelSensitivity", 1.0), 0.01, 10.0)));
        // The seven skin flags are packed into a bit mask and read back bit by bit, so each
        // modelPart_ line ends up equal to its own flag. With only the cape off, parts is 126 and
        // only modelPart_cape is written false.
        int parts = 0;
        if (config.getBool("minecraft.skin.cape", true)) parts |= 1;
        if (config.getBool("minecraft.skin.jacket", true)) parts |= 2;
        if (config.getBool("minecraft.skin.leftSleeve", true)) parts |= 4;
        if (config.getBool("minecraft.skin.rightSleeve", true)) parts |= 8;
        if (config.getBool("minecraft.skin.leftPants", true)) parts |= 16;
        if (config.getBool("minecraft.skin.rightPants", true)) parts |= 32;
        if (config.getBool("minecraft.skin.hat", true)) parts |= 64;
        put(values, "modelPart_cape", Boolean.toString((parts & 1) != 0));
        put(values, "modelPart_jacket", Boolean.toString((parts & 2) != 0));
        put(values, "modelPart_left_sleeve", Boolean.toString((parts & 4) != 0));
        put(values, "modelPart_right_sleeve", Boolean.toString((parts & 8) != 0));
        put(values, "modelPart_left_pants_leg", Boolean.toString((parts & 16) != 0));
        put(values, "modelPart_right_pants_leg", Boolean.toString((parts & 32) != 0));
        put(values, "modelPart_hat", Boolean.toString((parts & 64) != 0));
        // One choice is written in three shapes. "fabulous" gives graphicsPreset "fabulous",
        // graphicsMode "2" and fancyGraphics "true". Any unknown value is treated as fancy, mode
        // 1.
        int graphics = switch (config.get("minecraft.graphicsMode", "fancy").toLowerCase(Locale.ROOT)) {
            case "fast" -> 0;
            case "fabulous" -> 2;
            default -> 1;
        };
        put(values, "graphicsPreset", switch (graphics) { case 0 -> "fast"; case 2 -> "fabulous"; default -> "fancy"; });
        put(values, "graphicsMode", Integer.toString(graphics));
        put(values, "fancyGraphics", Boolean.toString(graphics != 0));
        // Unknown particle settings become 0, the same as "all".
        int particles = switch (config.get("minecraft.particles", "all").toLowerCase(Locale.ROOT)) {
            case "decreased" -> 1;
            case "minimal" -> 2;
            default -> 0;
        };
        put(values, "particles", Integer.toString(particles));
        // Clouds are written twice: renderClouds is true unless the mode is "off", and clouds is
        // "false", "fast" or "true". So "fancy" is written as "true" there, which syncFromGame
        // reads back as fancy.
        String clouds = config.get("minecraft.clouds", "fancy").toLowerCase(Locale.ROOT);
        put(values, "renderClouds", Boolean.toString(!"off".equals(clouds)));
        put(values, "clouds", switch (clouds) { case "off" -> "false"; case "fast" -> "fast"; default -> "true"; });
        // Attack indicator is written as a number: off is 0, hotbar is 2, anything else is 1.
        put(values, "attackIndicator", switch (config.get("minecraft.attackIndicator", "crosshair").toLowerCase(Locale.ROOT)) {
            case "off" -> "0"; case "hotbar" -> "2"; default -> "1";
        });
        put(values, "soundCategory_master", formatDouble(clamp(config.getDouble("minecraft.volume.master", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_music", formatDouble(clamp(config.getDouble("minecraft.volume.music", .35), 0.0, 1.0)));
        put(values, "soundCategory_record", formatDouble(clamp(config.getDouble("minecraft.volume.jukebox", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_weather", formatDouble(clamp(config.getDouble("minecraft.volume.weather", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_block", formatDouble(clamp(config.getDouble("minecraft.volume.blocks", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_hostile", formatDouble(clamp(config.getDouble("minecraft.volume.hostile", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_neutral", formatDouble(clamp(config.getDouble("minecraft.volume.neutral", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_player", formatDouble(clamp(config.getDouble("minecraft.volume.players", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_ambient", formatDouble(clamp(config.getDouble("minecraft.volume.ambient", 1.0), 0.0, 1.0)));
        put(values, "soundCategory_voice", formatDouble(clamp(config.getDouble("minecraft.volume.voice", 1.0), 0.0, 1.0)));
        // The older "music" and "sound" keys mirror the music and master volumes, matching the
        // fallbacks syncFromGame reads.
        put(values, "music", formatDouble(clamp(config.getDouble("minecraft.volume.music", .35), 0.0, 1.0)));
        put(values, "sound", formatDouble(clamp(config.getDouble("minecraft.volume.master", 1.0), 0.0, 1.0)));
        // Each bind goes through keyForVersion. For a version with legacy key codes
        // "key.keyboard.w" is written as "17"; otherwise the name is written trimmed. A blank
        // config value leaves the file's existing bind.
        putBind(values, "key_key.forward", config.get("minecraft.bind.forward", "key.keyboard.w"), legacyKeys);
        putBind(values, "key_key.left", config.get("minecraft.bind.left", "key.keyboard.a"), legacyKeys);
        putBind(values, "key_key.back", config.get("minecraft.bind.back", "key.keyboard.s"), legacyKeys);
        putBind(values, "key_key.right", config.get("minecraft.bind.right", "key.keyboard.d"), legacyKeys);
        putBind(values, "key_key.jump", config.get("minecraft.bind.jump", "key.keyboard.space"), legacyKeys);
        putBind(values, "key_key.sneak", config.get("minecraft.bind.sneak", "key.keyboard.left.shift"), legacyKeys);
        putBind(values, "key_key.sprint", config.get("minecraft.bind.sprint", "key.keyboard.left.control"), legacyKeys);
        putBind(values, "key_key.attack", config.get("minecraft.bind.attack", "key.mouse.left"), legacyKeys);
        putBind(values, "key_key.use", config.get("minecraft.bind.use", "key.mouse.right"), legacyKeys);
        putBind(values, "key_key.drop", config.get("minecraft.bind.drop", "key.keyboard.q"), legacyKeys);
        putBind(values, "key_key.inventory", config.get("minecraft.bind.inventory", "key.keyboard.e"), legacyKeys);
        putBind(values, "key_key.chat", config.get("minecraft.bind.chat", "key.keyboard.t"), legacyKeys);
        putBind(values, "key_key.playerlist", config.get("minecraft.bind.playerlist", "key.keyboard.tab"), legacyKeys);
        putBind(values, "key_key.pickItem", config.get("minecraft.bind.pickItem", "key.mouse.middle"), legacyKeys);
        putBind(values, "key_key.command", config.get("minecraft.bind.command", "key.keyboard.slash"), legacyKeys);
        putBind(values, "key_key.socialInteractions", config.get("minecraft.bind.socialInteractions", "key.keyboard.p"), legacyKeys);
        putBind(values, "key_key.screenshot", config.get("minecraft.bind.screenshot", "key.keyboard.f2"), legacyKeys);
        putBind(values, "key_key.togglePerspective", config.get("minecraft.bind.togglePerspective", "key.keyboard.f5"), legacyKeys);
        putBind(values, "key_key.fullscreen", config.get("minecraft.bind.fullscreen", "key.keyboard.f11"), legacyKeys);
        putBind(values, "key_key.advancements", config.get("minecraft.bind.advancements", "key.keyboard.l"), legacyKeys);
        putBind(values, "key_key.swapOffhand", config.get("minecraft.bind.swapOffhand", "key.keyboard.f"), legacyKeys);
        putBind(values, "key_key.saveToolbarActivator", config.get("minecraft.bind.saveToolbarActivator", "key.keyboard.c"), legacyKeys);
        putBind(values, "key_key.loadToolbarActivator", config.get("minecraft.bind.loadToolbarActivator", "key.keyboard.x"), legacyKeys);
        // Hotbar defaults are "key.keyboard.1" to "key.keyboard.9", which become codes 2 to 10 for
        // legacy versions.
        for (int i = 1; i <= 9; i++) putBind(values, "key_key.hotbar." + i, config.get("minecraft.bind.hotbar." + i, "key.keyboard." + i), legacyKeys);
        // Nothing reaches disk until every key is set; write then replaces the file in one move.
        write(file, values);
    }

    /**
     * Skips the write when the supplier reports this instance's id as running. A null instance
     * falls through to apply, which returns at once.
     */
    public void applyUnlessRunning(Models.Instance instance) throws IOException {
        String running = runningInstance.get();
        if (instance != null && running != null && running.equals(instance.id)) return;
        apply(instance);
    }

    /**
     * Finds the world data version for an instance: first from the cache, then from the jar named
     * by minecraftVersion, then from the jar named by launchVersionId. A hit from either jar is
     * cached under the minecraftVersion key, so the fallback jar is not opened again. Returns -1
     * when paths is absent, the version is blank or neither jar gives a positive number.
     */
    private synchronized int dataVersion(Models.Instance instance) {
        if (paths == null || instance == null) return -1;
        String version = instance.minecraftVersion == null ? "" : instance.minecraftVersion.trim();
        if (version.isEmpty()) return -1;
        Integer cached = dataVersions.get(version);
        if (cached != null && cached > 0) return cached;
        int parsed = readDataVersion(version);
        // The launch id is tried only when the plain version gave nothing, the launch id is not
        // blank and it is a different string.
        if (parsed <= 0 && instance.launchVersionId != null && !instance.launchVersionId.isBlank() && !version.equals(instance.launchVersionId)) {
            parsed = readDataVersion(instance.launchVersionId.trim());
        }
        if (parsed > 0) dataVersions.put(version, parsed);
        return parsed;
    }

    /**
     * Reads world_version from version.json inside versions/<id>/<id>.jar under the game
     * directory.
     */
    private int readDataVersion(String version) {
        // Names with a slash or backslash are refused. The startsWith check after normalising
        // refuses any name that still resolves outside the versions folder, such as "..".
        if (version == null || version.isBlank() || version.contains("/") || version.contains("\\")) return -1;
        Path versions = paths.game().resolve("versions").toAbsolutePath().normalize();
        Path jar = versions.resolve(version).resolve(version + ".jar").toAbsolutePath().normalize();
        if (!jar.startsWith(versions) || !Files.isRegularFile(jar)) return -1;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            var entry = zip.getEntry("version.json");
            if (entry == null) return -1;
            // Any failure here ends as -1 through the catch below, such as an unreadable zip or
            // malformed JSON. Json.integer is given -1 for a missing
            // world_version.
            return Json.integer(Json.obj(Json.parse(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8))).get("world_version"), -1);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Returns the raw key/value pairs of the instance's options file, with values untrimmed. A
     * null instance gives a new empty map, and a missing file gives an empty map after
     * ensureInstanceFolders runs.
     */
    public LinkedHashMap<String, String> readForInstance(Models.Instance instance) throws IOException {
        if (instance == null) return new LinkedHashMap<>();
        instances.ensureInstanceFolders(instance);
        return read(instances.gameDir(instance).resolve("options.txt"));
    }

    /**
     * Merges caller-supplied raw entries over the instance's current options file and writes it
     * back. Unlike apply, values are not clamped or mapped; only key_ entries are changed, through
     * keyForVersion. A null argument or a running instance makes it return without writing or
     * signalling the caller.
     */
    public void writeForInstance(Models.Instance instance, java.util.Map<String, String> values) throws IOException {
        if (instance == null || values == null) return;
        String running = runningInstance.get();
        // The running check comes before any file access, so a running game's options file is not
        // even read.
        if (running != null && running.equals(instance.id)) return;
        instances.ensureInstanceFolders(instance);
        Path file = instances.gameDir(instance).resolve("options.txt");
        LinkedHashMap<String, String> merged = read(file);
        int parsedDataVersion = dataVersion(instance);
        // The version line is refreshed before caller entries are merged, so a caller-supplied
        // "version" entry wins.
        if (parsedDataVersion > 0) put(merged, "version", Integer.toString(parsedDataVersion));
        boolean legacyKeys = usesLegacyKeyCodes(instance.minecraftVersion);
        for (var entry : values.entrySet()) {
            // Entries with a null or blank key or a null value are skipped. An empty value is kept
            // and written as "key:".
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) continue;
            String finalValue = entry.getValue();
            // Key binds become numeric codes for legacy versions, e.g. "key.mouse.left" becomes
            // "-100"; every other key is written as given.
            if (entry.getKey().startsWith("key_")) finalValue = keyForVersion(finalValue, legacyKeys);
            merged.put(entry.getKey(), finalValue);
        }
        write(file, merged);
    }

    /**
     * Parses options.txt as one key:value pair per line; a missing file gives an empty map.
     */
    static LinkedHashMap<String, String> read(Path file) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (!Files.exists(file)) return values;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // A byte-order mark at the start of a line is dropped so the first key is not read
            // with it attached.
            if (!line.isEmpty() && line.charAt(0) == '\uFEFF') line = line.substring(1);
            // The split is at the first colon, so values may contain colons: "a:b:c" gives key "a"
            // and value "b:c". Lines without a colon, or starting with one, are skipped. A
            // repeated key keeps its first position but takes the last value.
            int split = line.indexOf(':');
            if (split <= 0) continue;
            values.put(line.substring(0, split), line.substring(split + 1));
        }
        return values;
    }

    /**
     * Writes each entry as key, colon, value and '\n' in map order. The text goes to a temporary
     * file that is then moved over the target, so the target is replaced by one move rather than
     * rewritten in place.
     */
    static void write(Path file, LinkedHashMap<String, String> values) throws IOException {
        Files.createDirectories(file.getParent());
        StringBuilder text = new StringBuilder();
        for (var entry : values.entrySet()) text.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
        // Creating the temp file in the target's own folder keeps the later move on one file
        // system, which an atomic move needs.
        Path temporary = Files.createTempFile(file.getParent(), "options-", ".tmp");
        try {
            Files.writeString(temporary, text.toString(), StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                // When the file system cannot move atomically, a plain replacing move is tried
                // instead.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing. After
            // a failure it removes the leftover, and its own error is swallowed so the original
            // exception propagates.
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * Missing or blank values are ignored. The normalizer sees the untrimmed raw text, so any
     * trimming is its own job.
     */
    private int setString(java.util.Map<String, String> values, String key, String configKey, java.util.function.Function<String, String> normalizer) {
        String raw = values.get(key);
        if (raw == null || raw.isBlank()) return 0;
        return setConfig(configKey, normalizer.apply(raw));
    }
    /**
     * Parses through double so "8.0" is accepted, then rounds with Math.round, so "2.5" gives 3
     * before clamping. A bad number returns 0 and leaves config untouched.
     */
    private int setInt(java.util.Map<String, String> values, String key, String configKey, int min, int max) {
        String raw = values.get(key);
        if (raw == null) return 0;
        try { return setConfig(configKey, Integer.toString(clamp((int) Math.round(Double.parseDouble(raw.trim())), min, max))); }
        catch (NumberFormatException ignored) { return 0; }
    }
    /**
     * Same flow as setInt without rounding. The stored text comes from formatDouble, so "0.500"
     * from the file is stored as "0.5".
     */
    private int setDouble(java.util.Map<String, String> values, String key, String configKey, double min, double max) {
        String raw = values.get(key);
        if (raw == null) return 0;
        try { return setConfig(configKey, formatDouble(clamp(Double.parseDouble(raw.trim()), min, max))); }
        catch (NumberFormatException ignored) { return 0; }
    }
    /**
     * Any present value counts. Text parseBoolean does not accept, such as "maybe", is stored as
     * "false".
     */
    private int setBool(java.util.Map<String, String> values, String key, String configKey) {
        String raw = values.get(key);
        return raw == null ? 0 : setConfig(configKey, Boolean.toString(parseBoolean(raw)));
    }
    /**
     * The fallback key is consulted only when the primary key is absent, not when it fails to
     * parse. The result is clamped to 0.0 to 1.0.
     */
    private int setVolume(java.util.Map<String, String> values, String key, String fallback, String configKey) {
        String raw = values.get(key);
        if (raw == null && fallback != null) raw = values.get(fallback);
        if (raw == null) return 0;
        try { return setConfig(configKey, formatDouble(clamp(Double.parseDouble(raw.trim()), 0.0, 1.0))); }
        catch (NumberFormatException ignored) { return 0; }
    }
    /**
     * For legacy versions, modernKeyForLegacy turns numeric codes into names; for newer versions
     * the value is only trimmed.
     */
    private int setBind(java.util.Map<String, String> values, String key, String name, boolean legacyKeys) {
        String raw = values.get(key);
        if (raw == null || raw.isBlank()) return 0;
        return setConfig("minecraft.bind." + name, legacyKeys ? modernKeyForLegacy(raw) : raw.trim());
    }
    /**
     * Stores the value whether or not it changed, and reports 1 only when the text differs. A key
     * not yet in config compares against "", so it counts as a change unless the new value is
     * empty.
     */
    private int setConfig(String key, String value) {
        if (value == null) return 0;
        String before = config.get(key, "");
        config.set(key, value);
        return before.equals(value) ? 0 : 1;
    }
    /**
     * Accepts "true", "1", "on" and "yes" in any case after trimming; null and all other text give
     * false.
     */
    private static boolean parseBoolean(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return value.equals("true") || value.equals("1") || value.equals("on") || value.equals("yes");
    }

    /**
     * Maps a legacy numeric key code back to a key name, the reverse direction of keyForVersion.
     * Text that is not a whole number is returned trimmed but unchanged. So is a number too large
     * for an int, and a code with no case here, e.g. "69" stays "69".
     */
    private static String modernKeyForLegacy(String value) {
        String raw = value == null ? "" : value.trim();
        if (!raw.matches("-?\\d+")) return raw;
        int code;
        try {
            code = Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return raw;
        }
        return switch (code) {
            case -100 -> "key.mouse.left";
            case -99 -> "key.mouse.right";
            case -98 -> "key.mouse.middle";
            case -97 -> "key.mouse.4";
            case -96 -> "key.mouse.5";
            case 1 -> "key.keyboard.escape";
            case 2 -> "key.keyboard.1";
            case 3 -> "key.keyboard.2";
            case 4 -> "key.keyboard.3";
            case 5 -> "key.keyboard.4";
            case 6 -> "key.keyboard.5";
            case 7 -> "key.keyboard.6";
            case 8 -> "key.keyboard.7";
            case 9 -> "key.keyboard.8";
            case 10 -> "key.keyboard.9";
            case 11 -> "key.keyboard.0";
            case 12 -> "key.keyboard.minus";
            case 13 -> "key.keyboard.equal";
            case 14 -> "key.keyboard.backspace";
            case 15 -> "key.keyboard.tab";
            case 16 -> "key.keyboard.q";
            case 17 -> "key.keyboard.w";
            case 18 -> "key.keyboard.e";
            case 19 -> "key.keyboard.r";
            case 20 -> "key.keyboard.t";
            case 21 -> "key.keyboard.y";
            case 22 -> "key.keyboard.u";
            case 23 -> "key.keyboard.i";
            case 24 -> "key.keyboard.o";
            case 25 -> "key.keyboard.p";
            case 26 -> "key.keyboard.left.bracket";
            case 27 -> "key.keyboard.right.bracket";
            case 28 -> "key.keyboard.enter";
            case 29 -> "key.keyboard.left.control";
            case 30 -> "key.keyboard.a";
            case 31 -> "key.keyboard.s";
            case 32 -> "key.keyboard.d";
            case 33 -> "key.keyboard.f";
            case 34 -> "key.keyboard.g";
            case 35 -> "key.keyboard.h";
            case 36 -> "key.keyboard.j";
            case 37 -> "key.keyboard.k";
            case 38 -> "key.keyboard.l";
            case 39 -> "key.keyboard.semicolon";
            case 40 -> "key.keyboard.apostrophe";
            case 41 -> "key.keyboard.grave.accent";
            case 42 -> "key.keyboard.left.shift";
            case 43 -> "key.keyboard.backslash";
            case 44 -> "key.keyboard.z";
            case 45 -> "key.keyboard.x";
            case 46 -> "key.keyboard.c";
            case 47 -> "key.keyboard.v";
            case 48 -> "key.keyboard.b";
            case 49 -> "key.keyboard.n";
            case 50 -> "key.keyboard.m";
            case 51 -> "key.keyboard.comma";
            case 52 -> "key.keyboard.period";
            case 53 -> "key.keyboard.slash";
            case 54 -> "key.keyboard.right.shift";
            case 55 -> "key.keyboard.keypad.multiply";
            case 56 -> "key.keyboard.left.alt";
            case 57 -> "key.keyboard.space";
            case 58 -> "key.keyboard.caps.lock";
            case 59 -> "key.keyboard.f1";
            case 60 -> "key.keyboard.f2";
            case 61 -> "key.keyboard.f3";
            case 62 -> "key.keyboard.f4";
            case 63 -> "key.keyboard.f5";
            case 64 -> "key.keyboard.f6";
            case 65 -> "key.keyboard.f7";
            case 66 -> "key.keyboard.f8";
            case 67 -> "key.keyboard.f9";
            case 68 -> "key.keyboard.f10";
            case 87 -> "key.keyboard.f11";
            case 88 -> "key.keyboard.f12";
            case 156 -> "key.keyboard.keypad.enter";
            case 157 -> "key.keyboard.right.control";
            case 181 -> "key.keyboard.keypad.divide";
            case 183 -> "key.keyboard.print.screen";
            case 184 -> "key.keyboard.right.alt";
            case 197 -> "key.keyboard.pause";
            case 199 -> "key.keyboard.home";
            case 200 -> "key.keyboard.up";
            case 201 -> "key.keyboard.page.up";
            case 203 -> "key.keyboard.left";
            case 205 -> "key.keyboard.right";
            case 207 -> "key.keyboard.end";
            case 208 -> "key.keyboard.down";
            case 209 -> "key.keyboard.page.down";
            case 210 -> "key.keyboard.insert";
            case 211 -> "key.keyboard.delete";
            default -> raw;
        };
    }
    /**
     * Skips null or blank values, so an unset config entry leaves the file's current value in
     * place; the value is stored untrimmed.
     */
    private static void put(java.util.Map<String, String> values, String key, String value) { if (value != null && !value.isBlank()) values.put(key, value); }
    /**
     * Same rule as put, but the stored bind is trimmed.
     */
    private static void putBind(java.util.Map<String, String> values, String key, String value) { if (value != null && !value.isBlank()) values.put(key, value.trim()); }
    /**
     * Converts the bind to a legacy code first when legacyKeys is set. A name for a newer version
     * passes through keyForVersion unchanged and is then trimmed.
     */
    private static void putBind(java.util.Map<String, String> values, String key, String value, boolean legacyKeys) { putBind(values, key, keyForVersion(value, legacyKeys)); }

    /**
     * A blank setting falls back to "en_us". Versions with modern codes get it lower-cased; legacy
     * ones get the region upper-cased, so "EN_us" becomes "en_US". A legacy value with no
     * underscore, or one only at either end, is returned trimmed with its case untouched.
     */
    private static String languageForVersion(String configured, String minecraftVersion) {
        String language = configured == null || configured.isBlank() ? "en_us" : configured.trim();
        if (!usesLegacyLanguageCode(minecraftVersion)) return language.toLowerCase(Locale.ROOT);
        int separator = language.indexOf('_');
        if (separator > 0 && separator < language.length() - 1) {
            return language.substring(0, separator).toLowerCase(Locale.ROOT) + "_" + language.substring(separator + 1).toUpperCase(Locale.ROOT);
        }
        return language;
    }

    private static boolean usesLegacyLanguageCode(String raw) {
        // Lower-cases the version, then tests the classic and development prefixes, then the
        // snapshot form, then release order against 1.11. A version that matches none of these
        // gives false.
        String version = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (isClassicOrDevelopmentVersion(version)) return true;
        // The pattern is anchored at the start: "16w20a" yields groups 16 and 20, while a snapshot
        // id later in the string is not seen.
        Matcher snapshot = Pattern.compile("^(\\d{2})w(\\d{2})").matcher(version);
        if (snapshot.find()) {
            int year = Integer.parseInt(snapshot.group(1));
            int week = Integer.parseInt(snapshot.group(2));
            // Snapshots before 16w32a use the legacy upper-case country suffix (en_US).
            return year < 16 || (year == 16 && week < 32);
        }
        // Reached only for ids that are not snapshots. A release that releaseParts can split is
        // compared with 1.11; anything else counts as modern.
        int[] release = MinecraftVersions.releaseParts(version);
        return release.length > 0 && MinecraftVersions.compareRelease(version, "1.11") < 0;
    }

    /**
     * Same structure as usesLegacyLanguageCode with later cut-offs. Snapshots before 18w16 and
     * releases before 1.13 count as legacy: "17w50a" gives true and "18w16a" gives false.
     */
    private static boolean usesLegacyKeyCodes(String raw) {
        String version = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (isClassicOrDevelopmentVersion(version)) return true;
        Matcher snapshot = Pattern.compile("^(\\d{2})w(\\d{2})").matcher(version);
        if (snapshot.find()) {
            int year = Integer.parseInt(snapshot.group(1));
            int week = Integer.parseInt(snapshot.group(2));
            // && binds tighter than ||, so this reads as year below 18, or year 18 with week below
            // 16.
            return year < 18 || year == 18 && week < 16;
        }
        int[] release = MinecraftVersions.releaseParts(version);
        return release.length > 0 && MinecraftVersions.compareRelease(version, "1.13") < 0;
    }

    private static boolean usesCloudPresetEnum(String raw) {
        int[] release = MinecraftVersions.releaseParts(raw == null ? "" : raw.toLowerCase(Locale.ROOT));
        return release.length > 0 && release[0] >= 26;
    }
    /**
     * Expects lower-cased input, which both callers provide. The test is by prefix only.
     */
    private static boolean isClassicOrDevelopmentVersion(String version) {
        return version.startsWith("a")
                || version.startsWith("b")
                || version.startsWith("c0.")
                || version.startsWith("rd-")
                || version.startsWith("inf-")
                || version.startsWith("indev")
                || version.startsWith("classic");
    }
    // Converts modern key names to the numeric codes used by older versions.
    private static String keyForVersion(String key, boolean legacyKeys) {
        // Returns the input untouched and untrimmed when it is null, blank, or the version uses
        // named keys.
        if (key == null || key.isBlank() || !legacyKeys) return key;
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        // Numeric values pass through, so converting twice has no further effect: "17" stays "17".
        if (normalized.matches("-?\\d+")) return normalized;
        // Mouse buttons map to negative codes, from left at -100 to button 5 at -96; other mouse
        // names are returned lower-cased.
        if (normalized.startsWith("key.mouse.")) {
            return switch (normalized.substring("key.mouse.".length())) {
                case "left" -> "-100";
                case "right" -> "-99";
                case "middle" -> "-98";
                case "4" -> "-97";
                case "5" -> "-96";
                default -> normalized;
            };
        }
        // A value outside both key.mouse. and key.keyboard. is returned lower-cased rather than
        // dropped.
        if (!normalized.startsWith("key.keyboard.")) return normalized;
        String name = normalized.substring("key.keyboard.".length());
        // Integer.MIN_VALUE marks a name with no code, because 0 is a real result for "unknown".
        // For example, "key.keyboard.left.shift" gives "42", while a name with no case comes back
        // lower-cased.
        int code = switch (name) {
            case "num.lock" -> 69;
            case "scroll.lock" -> 70;
            case "keypad.0" -> 82;
            case "keypad.1" -> 79;
            case "keypad.2" -> 80;
            case "keypad.3" -> 81;
            case "keypad.4" -> 75;
            case "keypad.5" -> 76;
            case "keypad.6" -> 77;
            case "keypad.7" -> 71;
            case "keypad.8" -> 72;
            case "keypad.9" -> 73;
            case "keypad.decimal" -> 83;
            case "keypad.enter" -> 156;
            case "keypad.divide" -> 181;
            case "keypad.multiply" -> 55;
            case "keypad.subtract" -> 74;
            case "keypad.add" -> 78;
            case "a" -> 30;
            case "b" -> 48;
            case "c" -> 46;
            case "d" -> 32;
            case "e" -> 18;
            case "f" -> 33;
            case "g" -> 34;
            case "h" -> 35;
            case "i" -> 23;
            case "j" -> 36;
            case "k" -> 37;
            case "l" -> 38;
            case "m" -> 50;
            case "n" -> 49;
            case "o" -> 24;
            case "p" -> 25;
            case "q" -> 16;
            case "r" -> 19;
            case "s" -> 31;
            case "t" -> 20;
            case "u" -> 22;
            case "v" -> 47;
            case "w" -> 17;
            case "x" -> 45;
            case "y" -> 21;
            case "z" -> 44;
            case "0" -> 11;
            case "1" -> 2;
            case "2" -> 3;
            case "3" -> 4;
            case "4" -> 5;
            case "5" -> 6;
            case "6" -> 7;
            case "7" -> 8;
            case "8" -> 9;
            case "9" -> 10;
            case "f1" -> 59;
            case "f2" -> 60;
            case "f3" -> 61;
            case "f4" -> 62;
            case "f5" -> 63;
            case "f6" -> 64;
            case "f7" -> 65;
            case "f8" -> 66;
            case "f9" -> 67;
            case "f10" -> 68;
            case "f11" -> 87;
            case "f12" -> 88;
            case "f13" -> 100;
            case "f14" -> 101;
            case "f15" -> 102;
            case "grave.accent" -> 41;
            case "minus" -> 12;
            case "equal" -> 13;
            case "left.bracket" -> 26;
            case "right.bracket" -> 27;
            case "backslash" -> 43;
            case "semicolon" -> 39;
            case "apostrophe" -> 40;
            case "comma" -> 51;
            case "period" -> 52;
            case "slash" -> 53;
            case "space" -> 57;
            case "escape" -> 1;
            case "enter" -> 28;
            case "tab" -> 15;
            case "backspace" -> 14;
            case "insert" -> 210;
            case "delete" -> 211;
            case "right" -> 205;
            case "left" -> 203;
            case "down" -> 208;
            case "up" -> 200;
            case "page.up" -> 201;
            case "page.down" -> 209;
            case "home" -> 199;
            case "end" -> 207;
            case "caps.lock" -> 58;
            case "print.screen" -> 183;
            case "pause" -> 197;
            case "left.shift" -> 42;
            case "left.control" -> 29;
            case "left.alt" -> 56;
            case "left.super" -> 219;
            case "right.shift" -> 54;
            case "right.control" -> 157;
            case "right.alt" -> 184;
            case "right.super" -> 220;
            case "unknown" -> 0;
            default -> Integer.MIN_VALUE;
        };
        return code == Integer.MIN_VALUE ? normalized : Integer.toString(code);
    }
    /**
     * Caps at max first, then raises to min: with 2 and 64, the value 70 gives 64 and 1 gives 2.
     * If min exceeds max, the result is min.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Uses six decimals in the root locale, so the separator is '.', then strips trailing zeros
     * and gives a bare trailing point one zero back. For example, 0.35 becomes "0.35", 1.0 becomes
     * "1.0" and 0.44366196 becomes "0.443662".
     */
    private static String formatDouble(double value) { return String.format(Locale.ROOT, "%.6f", value).replaceAll("0+$", "").replaceAll("\\.$", ".0"); }
}
