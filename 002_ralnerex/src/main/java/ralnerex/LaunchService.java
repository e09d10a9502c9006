/*
 * Prepares and starts a game client process for an instance, and re-runs loader installation when
 * an instance is repaired. The public launch and repair methods pass this service to
 * InstanceOperations. astraLaunchOriginal marks the instance as launching through gameSession and
 * then runs launchPrepared, which follows a fixed order: folders, sign-in check, loader install,
 * instance update, in-game bridge, version resolution, options and server list, legacy resources,
 * Java runtime, and finally a command line built from the resolved version's argument lists with
 * ${name} placeholders filled in. The started process writes to a timestamped log and is
 * registered with gameSession. Any exception thrown out of launchPrepared makes
 * astraLaunchOriginal call abortLaunch, and a null Progress is accepted at every step.
 */
package ralnerex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Fields hold only collaborators, each set once in the constructor; no launch or process state is
 * kept here.
 */
public final class LaunchService {
   private final AppPaths paths;
   private final InstanceStore instances;
   private final AuthService auth;
   private final LoaderService loaders;
   private final InstallerService installer;
   private final VersionResolver resolver;
   private final JavaRuntimeService runtimes;
   private final ConfigStore config;
   private final MinecraftOptionsService minecraftOptions;
   private final ServerListService servers;
   private final GameSessionService gameSession;

   /**
    * No argument is checked here. Of all the collaborators, launchPrepared tests only
    * minecraftOptions and servers for null and skips their step when they are missing; it uses
    * every other collaborator directly.
    */
   public LaunchService(
      AppPaths paths,
      InstanceStore instances,
      AuthService auth,
      LoaderService loaders,
      InstallerService installer,
      VersionResolver resolver,
      JavaRuntimeService runtimes,
      ConfigStore config,
      MinecraftOptionsService minecraftOptions,
      ServerListService servers,
      GameSessionService gameSession
   ) {
      this.paths = paths;
      this.instances = instances;
      this.auth = auth;
      this.loaders = loaders;
      this.installer = installer;
      this.resolver = resolver;
      this.runtimes = runtimes;
      this.config = config;
      this.minecraftOptions = minecraftOptions;
      this.servers = servers;
      this.gameSession = gameSession;
   }

   /**
    * The work is handed to InstanceOperations together with this service, so the returned result
    * comes from whatever that class runs.
    */
   public LaunchResult launch(Models.Instance instance, LaunchService.Progress progress) throws Exception {
      return InstanceOperations.launch(this, instance, progress);
   }

   /**
    * Holds the started process, the log file its output is appended to, the resolved version id
    * that was launched and the Java executable used.
    */
   public record LaunchResult(Process process, Path log, String versionId, Path javaPath) {
   }

   /**
    * Only status must be implemented; items and bytes default to doing nothing, so a listener that
    * only shows text needs one method.
    */
   public interface Progress {
      void status(String message);

      default void items(String phase, int done, int total) {
      }

      default void bytes(String label, long done, long total) {
      }
   }

   /**
    * beginLaunch runs before any preparation. Every exception from launchPrepared triggers
    * abortLaunch before it is rethrown unchanged, including one raised after the process was
    * already registered, such as a failure writing the log header.
    */
   public LaunchResult astraLaunchOriginal(Models.Instance instance, LaunchService.Progress progress) throws Exception {
      gameSession.beginLaunch(instance);
      try {
         return launchPrepared(instance, progress);
      } catch (Exception e) {
         gameSession.abortLaunch(instance);
         throw e;
      }
   }

   private LaunchResult launchPrepared(Models.Instance instance, LaunchService.Progress progress) throws Exception {
      instances.ensureInstanceFolders(instance);
      // The callback checks progress for null itself, because the caller may pass no listener.
      Models.AuthSession session = auth.ensureFreshSession(s -> {
         if (progress != null) {
            progress.status(s);
         }
      });
      // A missing session or an unusable token stops the launch before anything is installed;
      // ownership is checked only once a usable token exists.
      if (session == null || !session.usableMinecraftToken()) {
         throw new IOException("Sign in with your Microsoft/Minecraft account first.");
      } else if (!session.ownsGame) {
         throw new IOException("Minecraft: Java Edition ownership could not be verified for this account.");
      } else {
         if (progress != null) {
            progress.status("Installation is being checked…");
         }
         // The second argument is false here and true in astraRepairOriginal. The adapter forwards
         // all three kinds of progress and drops them when progress is null.
         loaders.installForInstance(instance, false, new InstallerService.Progress() {
            @Override
            public void status(String s) {
               if (progress != null) {
                  progress.status(s);
               }
            }
            @Override
            public void items(String phase, int done, int total) {
               if (progress != null) {
                  progress.items(phase, done, total);
               }
            }
            @Override
            public void bytes(String label, long done, long total) {
               if (progress != null) {
                  progress.bytes(label, done, total);
               }
            }
         });
         instances.update(instance);
         // The status line appears only for supported instances, but installFor is called either
         // way, so the bridge service decides what to do for the rest.
         if (InGameBridgeService.supports(instance) && progress != null) {
            progress.status("Updating Astra's in-game bridge…");
         }
         InGameBridgeService.installFor(instances, instance);
         VersionResolver.ResolvedVersion resolved = resolver.resolve(instance.launchVersionId);
         if (minecraftOptions != null) {
            if (progress != null) {
               progress.status("Applying Minecraft settings …");
            }
            minecraftOptions.apply(instance);
         }
         if (servers != null) {
            if (progress != null) {
               progress.status("Syncing server list …");
            }
            servers.apply(instance);
         }
         // Only status messages are forwarded from this step; item and byte counts are not passed
         // on.
         installer.materializeLegacyResources(resolved, instances.gameDir(instance), false, new InstallerService.Progress() {
            @Override
            public void status(String s) {
               if (progress != null) {
                  progress.status(s);
               }
            }
         });
         // A javaMajor of zero or less falls back to 8. For example, a version declaring 17
         // requests Java 17, and one declaring nothing requests Java 8.
         int java = resolved.javaMajor > 0 ? resolved.javaMajor : 8;
         if (progress != null) {
            progress.status("Java " + java + " is being checked…");
         }
         Path javaExe = runtimes.resolveOrDownload(java, new JavaRuntimeService.Progress() {
            @Override
            public void status(String s) {
               if (progress != null) {
                  progress.status(s);
               }
            }
            @Override
            public void bytes(long done, long total) {
               if (progress != null) {
                  progress.bytes("Java", done, total);
               }
            }
         });
         // Natives sit under the shared game directory, keyed by launchVersionId, and not inside
         // the instance's own game directory.
         Path nativesDir = paths.game().resolve("versions").resolve(instance.launchVersionId).resolve("natives");
         String classpath = buildClasspath(resolved);
         Map<String, String> vars = variables(instance, resolved, session, nativesDir, classpath);
         LinkedHashMap<String, Boolean> features = new LinkedHashMap<>();
         features.put("is_demo_user", false);
         // With the defaults of 1280 and 720 this is true. It is false only when a configured
         // width or height is zero or negative, even though the resolution variables are raised to
         // at least 640x480 anyway.
         features.put("has_custom_resolution", config.getInt("minecraft.width", 1280) > 0 && config.getInt("minecraft.height", 720) > 0);
         // The quick-play features stay false, so argument entries whose rules require them are
         // dropped and their placeholders stay empty.
         features.put("has_quick_plays_support", false);
         features.put("is_quick_play_singleplayer", false);
         features.put("is_quick_play_multiplayer", false);
         features.put("is_quick_play_realms", false);
         ArrayList<String> command = new ArrayList<>();
         command.add(javaExe.toString());
         // The maximum heap comes from clampMemory, while the initial heap is always 512M.
         command.add("-Xmx" + clampMemory(instance.memoryMb) + "M");
         command.add("-Xms512M");
         command.add("-Dastra.client.enabled=true");
         command.add("-Dastra.client.version=" + AppPaths.VERSION);
         command.add("-Dastra.instance.id=" + safe(instance.id));
         // The G1 tuning flags are added only when the profile is on and the runtime is Java 11 or
         // newer.
         if (instance.performanceProfile && java >= 11) {
            command.add("-XX:+UseG1GC");
            command.add("-XX:+ParallelRefProcEnabled");
            command.add("-XX:MaxGCPauseMillis=100");
         }
         // When the version supplies JVM arguments, they carry the library path and launcher
         // properties. The scan covers the whole command, and the built classpath is appended only
         // if neither -cp nor -classpath appeared.
         if (!resolved.jvmArguments.isEmpty()) {
            command.addAll(expandArguments(resolved.jvmArguments, features, vars));
            boolean hasClasspath = false;
            for (String arg : command) {
               if (arg.equals("-cp") || arg.equals("-classpath")) {
                  hasClasspath = true;
                  break;
               }
            }
            if (!hasClasspath) {
               command.add("-cp");
               command.add(classpath);
            }
         } else {
            // Versions without structured JVM arguments get the native library path, launcher
            // brand, version and classpath added directly.
            command.add("-Djava.library.path=" + nativesDir);
            command.add("-Dminecraft.launcher.brand=RalneRex");
            command.add("-Dminecraft.launcher.version=" + AppPaths.VERSION);
            command.add("-cp");
            command.add(classpath);
         }
         // The logging argument goes after the JVM arguments and before the main class.
         // addLog4jSecurity then adds a log4j property only if no argument with the same prefix is
         // already present, so an earlier one wins.
         addLoggingArgument(command, resolved, vars);
         addLog4jSecurity(command, resolved);
         // The main class is checked only after all JVM arguments are assembled, but still before
         // any file is written or any process is started.
         if (resolved.mainClass == null || resolved.mainClass.isBlank()) {
            throw new IOException("Main class is missing in " + resolved.id);
         }
         command.add(resolved.mainClass);
         // Game arguments come from the first available source: the structured list, then the
         // legacy string split and filled in, then a minimal set of flags built from the session
         // and paths.
         if (!resolved.gameArguments.isEmpty()) {
            command.addAll(expandArguments(resolved.gameArguments, features, vars));
         } else if (resolved.legacyGameArguments != null) {
            for (String arg : splitCommandLine(resolved.legacyGameArguments)) {
               command.add(replaceVars(arg, vars));
            }
         } else {
            command.addAll(List.of(
               "--username", session.username,
               "--version", resolved.id,
               "--gameDir", instances.gameDir(instance).toString(),
               "--assetsDir", paths.game().resolve("assets").toString(),
               "--uuid", session.uuid,
               "--accessToken", session.mcAccessToken
            ));
         }
         // The marker is rewritten in the instance game directory on every launch, since CREATE
         // with TRUNCATE_EXISTING replaces any earlier content.
         LinkedHashMap<String, Object> marker = new LinkedHashMap<>();
         marker.put("client", "Astra Client");
         marker.put("clientVersion", AppPaths.VERSION);
         marker.put("instanceId", instance.id);
         marker.put("instanceName", instance.name);
         marker.put("minecraftVersion", instance.minecraftVersion);
         marker.put("loader", instance.loader);
         marker.put("username", session.username);
         marker.put("connected", true);
         Files.writeString(instances.gameDir(instance).resolve(".astra-client.json"), Json.stringify(marker), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
         // The file name is stamped to the second. Two launches in the same second share one file,
         // and the append redirect keeps both outputs.
         Path log = createLogPath(instance);
         Files.createDirectories(log.getParent());
         if (progress != null) {
            progress.status("Starting Minecraft…");
         }
         // The assembled list passes through QuickPlay.arguments before being handed to the
         // process.
         ProcessBuilder pb = new ProcessBuilder(QuickPlay.arguments(command));
         pb.directory(instances.gameDir(instance).toFile());
         // Standard error is merged into standard output, and both are appended to the log file
         // rather than replacing it.
         pb.redirectErrorStream(true);
         pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
         Process process = pb.start();
         // If registration fails, the process is killed forcibly so it does not keep running
         // unregistered, and the error is rethrown to astraLaunchOriginal, which then calls
         // abortLaunch.
         try {
            gameSession.register(process, instance, session);
         } catch (Exception sessionError) {
            process.destroyForcibly();
            throw sessionError;
         }
         // The header is appended after the process has started. Since the game appends to the
         // same file, its first lines may come before this header.
         Files.writeString(log, "\n=== Astra Client launch " + Instant.now() + " ===\nInstance: " + instance.name + "\nVersion: " + resolved.id + "\nJava: " + javaExe + "\nPID: " + process.pid() + "\n\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
         if (progress != null) {
            progress.status("Minecraft is running (PID " + process.pid() + ")");
         }
         return new LaunchResult(process, log, resolved.id, javaExe);
      }
   }

   /**
    * These three status queries read gameSession directly and return its answer unchanged.
    */
   public boolean isGameRunning() {
      return gameSession.isGameRunning();
   }

   public boolean isMinecraftProcessRunning() {
      return gameSession.isMinecraftProcessRunning();
   }

   public String gameStatusText() {
      return gameSession.statusText();
   }

   /**
    * Like launch, the repair is handed to InstanceOperations together with this service.
    */
   public void repair(Models.Instance instance, LaunchService.Progress progress) throws Exception {
      InstanceOperations.repair(this, instance, progress);
   }

   /**
    * Unlike the launch path, this performs no sign-in check and makes no gameSession calls. It
    * passes true to installForInstance, saves the instance and reports completion.
    */
   public void astraRepairOriginal(Models.Instance instance, LaunchService.Progress progress) throws Exception {
      instances.ensureInstanceFolders(instance);
      loaders.installForInstance(instance, true, new InstallerService.Progress() {
         @Override
         public void status(String s) {
            if (progress != null) {
               progress.status(s);
            }
         }

         @Override
         public void items(String phase, int done, int total) {
            if (progress != null) {
               progress.items(phase, done, total);
            }
         }

         @Override
         public void bytes(String label, long done, long total) {
            if (progress != null) {
               progress.bytes(label, done, total);
            }
         }
      });
      instances.update(instance);
      if (progress != null) {
         progress.status("Repair complete.");
      }
   }

   /**
    * The LinkedHashSet keeps the first-seen order and drops duplicate paths. A library is skipped
    * without error if its rules reject it, its artifact path throws or its jar is not on disk. The
    * client jar is always added last.
    */
   private String buildClasspath(VersionResolver.ResolvedVersion resolved) throws IOException {
      LinkedHashSet<String> classpath = new LinkedHashSet<>();
      for (Map<String, Object> library : resolved.libraries) {
         if (Rules.allowed(library)) {
            try {
               String path = Maven.artifactPath(library, null);
               Path jar = paths.game().resolve("libraries").resolve(path.replace('/', File.separatorChar));
               if (Files.exists(jar)) {
                  classpath.add(jar.toString());
               }
            } catch (Exception ignored) {
            }
         }
      }
      // When clientJarId is null, minecraftVersion is used instead. If that jar is absent, the
      // plain minecraftVersion folder is tried. For example, a missing
      // versions/1.20.1-custom/1.20.1-custom.jar falls back to versions/1.20.1/1.20.1.jar.
      String clientJarId = resolved.clientJarId != null ? resolved.clientJarId : resolved.minecraftVersion;
      Path clientJar = paths.game().resolve("versions").resolve(clientJarId).resolve(clientJarId + ".jar");
      if (!Files.exists(clientJar)) {
         Path fallback = paths.game().resolve("versions").resolve(resolved.minecraftVersion).resolve(resolved.minecraftVersion + ".jar");
         if (Files.exists(fallback)) {
            clientJar = fallback;
         }
      }
      // If the jar is still missing after the fallback, the launch ends here, before any file is
      // written or any process is started.
      if (!Files.exists(clientJar)) {
         throw new IOException("Minecraft client JAR is missing: " + clientJar);
      }
      classpath.add(clientJar.toString());
      // Entries are joined with the platform path separator, which is ';' on Windows and ':'
      // elsewhere.
      return String.join(File.pathSeparator, classpath);
   }

   /**
    * Builds the values for the ${name} placeholders used by the version's arguments. Nullable
    * strings go through safe, so a missing field yields an empty string and never "null".
    */
   private Map<String, String> variables(Models.Instance instance, VersionResolver.ResolvedVersion resolved, Models.AuthSession session, Path nativesDir, String classpath) {
      LinkedHashMap<String, String> vars = new LinkedHashMap<>();
      // The asset index name is taken from assetIndex.id, or else from resolved.assets, or else
      // the literal "legacy".
      String assetIndex = Json.str(resolved.assetIndex.get("id"), resolved.assets == null ? "legacy" : resolved.assets);
      vars.put("auth_player_name", safe(session.username));
      vars.put("version_name", safe(resolved.id));
      vars.put("game_directory", instances.gameDir(instance).toString());
      vars.put("assets_root", paths.game().resolve("assets").toString());
      // game_assets points to assets/virtual/<assets> when assets is set, and otherwise to the
      // index name chosen above.
      vars.put("game_assets", paths.game().resolve("assets").resolve("virtual").resolve(resolved.assets == null ? assetIndex : resolved.assets).toString());
      vars.put("assets_index_name", safe(assetIndex));
      vars.put("auth_uuid", safe(session.uuid));
      vars.put("auth_access_token", safe(session.mcAccessToken));
      // auth_session receives the same token as auth_access_token.
      vars.put("auth_session", safe(session.mcAccessToken));
      vars.put("clientid", safe(auth.clientId()));
      vars.put("auth_xuid", safe(session.xuid));
      vars.put("user_type", "msa");
      vars.put("version_type", safe(resolved.type));
      vars.put("natives_directory", nativesDir.toString());
      vars.put("launcher_name", "RalneRex");
      vars.put("launcher_version", AppPaths.VERSION);
      vars.put("classpath", classpath);
      vars.put("classpath_separator", File.pathSeparator);
      vars.put("library_directory", paths.game().resolve("libraries").toString());
      vars.put("user_properties", "{}");
      // The resolution is raised to at least 640x480. For example, a configured width of 300
      // becomes 640, and the default 1280x720 passes through unchanged.
      vars.put("resolution_width", Integer.toString(Math.max(640, config.getInt("minecraft.width", 1280))));
      vars.put("resolution_height", Integer.toString(Math.max(480, config.getInt("minecraft.height", 720))));
      // The quick-play placeholders are set to empty strings, so any argument containing them
      // collapses to text without a value.
      vars.put("quickPlayPath", "");
      vars.put("quickPlaySingleplayer", "");
      vars.put("quickPlayMultiplayer", "");
      vars.put("quickPlayRealms", "");
      return vars;
   }

   /**
    * The log4j argument is chosen by the Minecraft version range. A version outside all three
    * ranges gets nothing, and addIfMissing leaves any existing argument with the same prefix in
    * place.
    */
   private void addLog4jSecurity(List<String> command, VersionResolver.ResolvedVersion resolved) {
      String version = resolved.minecraftVersion;
      if (MinecraftVersions.between(version, "1.7", "1.11.2")) {
         addIfMissing(command, "-Dlog4j.configurationFile=" + paths.game().resolve("security").resolve("log4j2_17-111.xml"), "-Dlog4j.configurationFile=");
      } else if (MinecraftVersions.between(version, "1.12", "1.16.5")) {
         addIfMissing(command, "-Dlog4j.configurationFile=" + paths.game().resolve("security").resolve("log4j2_112-116.xml"), "-Dlog4j.configurationFile=");
      } else if (MinecraftVersions.between(version, "1.17", "1.18")) {
         addIfMissing(command, "-Dlog4j2.formatMsgNoLookups=true", "-Dlog4j2.formatMsgNoLookups=");
      }
   }

   /**
    * The prefix is compared against every argument already in the command, so an earlier value for
    * the same property always wins over this one.
    */
   private static void addIfMissing(List<String> command, String value, String prefix) {
      for (String arg : command) {
         if (arg.startsWith(prefix)) {
            return;
         }
      }
      command.add(value);
   }

   /**
    * Reads logging.client.argument and file.id from the resolved version. If either is missing, or
    * any step throws, no argument is added; otherwise ${path} becomes assets/log_configs/<id>.
    */
   private void addLoggingArgument(List<String> command, VersionResolver.ResolvedVersion resolved, Map<String, String> vars) {
      try {
         Map<String, Object> logging = Json.obj(resolved.logging.get("client"));
         String argument = Json.str(logging.get("argument"));
         Map<String, Object> file = Json.obj(logging.get("file"));
         String id = Json.str(file.get("id"));
         if (argument == null || id == null) {
            return;
         }
         Path xml = paths.game().resolve("assets").resolve("log_configs").resolve(id);
         command.add(argument.replace("${path}", xml.toString()));
      } catch (Exception ignored) {
      }
   }

   /**
    * Plain strings are substituted directly. Object entries are dropped when they are empty or
    * when their rules reject the given features. A kept value is either a single string or an
    * array, and each array element is substituted, with null elements becoming "".
    */
   private static List<String> expandArguments(List<Object> raw, Map<String, Boolean> features, Map<String, String> vars) {
      ArrayList<String> result = new ArrayList<>();
      for (Object item : raw) {
         if (item instanceof String s) {
            result.add(replaceVars(s, vars));
            continue;
         }
         Map<String, Object> object = Json.obj(item);
         if (object.isEmpty()) {
            continue;
         }
         if (!Rules.allowedRules(Json.arr(object.get("rules")), features)) {
            continue;
         }
         Object value = object.get("value");
         if (value instanceof String s) {
            result.add(replaceVars(s, vars));
         } else {
            for (Object v : Json.arr(value)) {
               result.add(replaceVars(Json.str(v, ""), vars));
            }
         }
      }
      return result;
   }

   /**
    * Each map entry is replaced literally, not as a regex, in insertion order, and placeholders
    * with no entry are left as they are. For example, "--width ${resolution_width}" with the
    * defaults becomes "--width 1280". A value that itself contains ${key} for a later entry would
    * also be replaced.
    */
   static String replaceVars(String input, Map<String, String> vars) {
      if (input == null) {
         return "";
      } else {
         String result = input;
         for (Map.Entry<String, String> entry : vars.entrySet()) {
            result = result.replace("${" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
         }
         return result;
      }
   }

   // Splits on whitespace outside quotes; a backslash before a quote keeps it literal.
   static List<String> splitCommandLine(String input) {
      // A quote of the other kind inside a quoted span is kept as text. An unclosed quote runs to
      // the end of the input, and an empty quoted pair produces no token. For example, --a "b c" d
      // gives [--a, b c, d].
      ArrayList<String> result = new ArrayList<>();
      StringBuilder current = new StringBuilder();
      boolean quoted = false;
      char quote = 0;
      for (int i = 0; i < input.length(); i++) {
         char c = input.charAt(i);
         if ((c == '"' || c == '\'') && (i == 0 || input.charAt(i - 1) != '\\')) {
            if (!quoted) {
               quoted = true;
               quote = c;
            } else if (quote == c) {
               quoted = false;
            } else {
               current.append(c);
            }
         } else if (Character.isWhitespace(c) && !quoted) {
            if (current.length() > 0) {
               result.add(current.toString());
               current.setLength(0);
            }
         } else if (c == '\\' && i + 1 < input.length() && (input.charAt(i + 1) == '"' || input.charAt(i + 1) == '\'')) {
            // The pre-increment consumes the quote, so it is appended as text and never opens or
            // closes a span; the backslash itself is dropped.
            current.append(input.charAt(++i));
         } else {
            current.append(c);
         }
      }
      if (current.length() > 0) {
         result.add(current.toString());
      }
      return result;
   }

   /**
    * The stamp uses the system default time zone, at one-second resolution.
    */
   private Path createLogPath(Models.Instance instance) {
      String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault()).format(Instant.now());
      return instances.logDir(instance).resolve("game-" + stamp + ".log");
   }

   /**
    * Zero or negative means 4096, and the result is then held between 1024 and 32768. For example,
    * 512 becomes 1024, 0 becomes 4096, and 65536 becomes 32768.
    */
   private static int clampMemory(int mb) {
      return Math.max(1024, Math.min(32768, mb <= 0 ? 4096 : mb));
   }

   /**
    * Turns null into an empty string, so variables and -D properties never contain the text
    * "null".
    */
   private static String safe(String s) {
      return s == null ? "" : s;
   }
}
