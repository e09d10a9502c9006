/*
 * Builds each launcher service once, in dependency order, sharing a single AppPaths, HttpUtil,
 * ConfigStore and TokenVault among them, and exposes them as public final fields. The order of
 * steps matters: directories are created first, instances is loaded before the version pruning and
 * log cleanup that use it, and gameSession exists before its running-instance supplier is given to
 * instances and minecraftOptions. Any exception other than a failed prune ends construction.
 */
package ralnerex;

/** Small composition root wiring the launcher's services together. */
public final class AppContext {
    public final AppPaths paths = new AppPaths();
    public final HttpUtil http;
    public final ConfigStore config;
    public final TokenVault vault;
    public final InstanceStore instances;
    public final VersionService versions;
    public final VersionResolver resolver;
    public final JavaRuntimeService runtimes;
    public final InstallerService installer;
    public final LoaderService loaders;
    public final AuthService auth;
    public final ModrinthService modrinth;
    public final LauncherModService launcherMods;
    public final SkinService skins;
    public final MinecraftOptionsService minecraftOptions;
    public final GameSessionService gameSession;
    public final ServerListService servers;
    public final ServerStatusService serverStatus;
    public final LaunchService launcher;
    public final UpdateService updater;

    public AppContext() throws Exception {
        paths.ensure();
        http = new HttpUtil();
        config = new ConfigStore(paths);
        vault = new TokenVault(paths);
        instances = new InstanceStore(paths);
        // A failed prune is only printed, so startup goes on with the old versions still present.
        try { instances.pruneUnusedVersions(); }
        catch (Exception exception) { System.err.println("Could not prune unused Minecraft versions: " + exception.getMessage()); }
        LogRetentionService.cleanup(paths, instances, config);
        versions = new VersionService(paths, http);
        resolver = new VersionResolver(paths);
        runtimes = new JavaRuntimeService(paths, config, http);
        installer = new InstallerService(paths, http, versions, resolver);
        loaders = new LoaderService(paths, http, installer, resolver, runtimes, versions);
        auth = new AuthService(http, config, vault);
        modrinth = new ModrinthService(http, instances);
        launcherMods = new LauncherModService(config, instances, modrinth);
        // The bridge is configured through a static call rather than held as a field here.
        InGameBridgeService.configure(launcherMods, vault);
        skins = new SkinService(http, auth, paths);
        minecraftOptions = new MinecraftOptionsService(config, instances, paths);
        gameSession = new GameSessionService(paths, instances, minecraftOptions);
        // The suppliers close the cycle between these services: gameSession is built from
        // instances and minecraftOptions, yet both need to ask it which instance is running.
        instances.setRunningInstanceSupplier(gameSession::runningInstanceId);
        minecraftOptions.setRunningInstanceSupplier(gameSession::runningInstanceId);
        // Runs only after the supplier is set, so applying the options can take the running
        // instance into account.
        minecraftOptions.applyAll();
        servers = new ServerListService(config, instances);
        serverStatus = new ServerStatusService();
        launcher = new LaunchService(paths, instances, auth, loaders, installer, resolver,
                runtimes, config, minecraftOptions, servers, gameSession);
        updater = new UpdateService(paths, config, http);
    }
}
