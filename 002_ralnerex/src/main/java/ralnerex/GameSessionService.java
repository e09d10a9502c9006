/*
 * Keeps one shared record of the game being started or running, stored as game-session.json under
 * the app root so other windows and processes can see it. beginLaunch takes an OS file lock, reads
 * the file again and writes a "starting" session for the launcher's own pid. register then
 * replaces it with a "running" session for the game process and hooks finish to its exit, while
 * abortLaunch drops a starting session. Liveness checks the pid together with the process start
 * time, so a reused pid does not count. finish imports game options, then clears the record only
 * if it still matches.
 */
package ralnerex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Shared, process-validated Minecraft lock for every Astra window and launch surface. */
public final class GameSessionService {
    private static final String STATE_STARTING = "starting";
    private static final String STATE_RUNNING = "running";
    /**
     * Static and shared by every instance in this JVM; isAlive asks these Process objects directly
     * before falling back to ProcessHandle.
     */
    private static final Map<Long, Process> LIVE_PROCESSES = new ConcurrentHashMap<>();
    /**
     * A starting session older than three minutes counts as dead.
     */
    private static final long STARTING_SESSION_TIMEOUT_MS = 3 * 60_000L;
    /**
     * The recorded and actual start times may differ by up to five seconds.
     */
    private static final long PROCESS_START_TOLERANCE_MS = 5_000L;
    private final Path stateFile;
    private final Path lockFile;
    private final InstanceStore instances;
    private final MinecraftOptionsService minecraftOptions;
    /**
     * In-memory copy of the state file, read and replaced under this object's lock.
     */
    private Session current;
    private Process liveProcess;

    public GameSessionService(AppPaths paths, InstanceStore instances,
            MinecraftOptionsService minecraftOptions) {
        this.stateFile = paths.root().resolve("game-session.json");
        this.lockFile = paths.root().resolve("game-session.lock");
        this.instances = instances;
        this.minecraftOptions = minecraftOptions;
        // Reading first and then recovering means a dead running session from an earlier run still
        // gets its options synced, while a dead starting one is simply cleared.
        this.current = read();
        recoverOrWatch();
    }

    /** Atomically rejects concurrent launches while a launch is being prepared. */
    public synchronized void beginLaunch(Models.Instance instance) throws IOException {
        // The file lock excludes other processes and synchronized excludes other threads; only
        // together do they make the check-then-write below atomic.
        Files.createDirectories(lockFile.getParent());
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock ignored = channel.lock()) {
            // Read again because another process may have written the file since this object was
            // built.
            current = read();
            refreshDeadSession();
            if (current != null && isAlive(current)) throw new IOException(alreadyRunningMessage(current));
            // The starting session records the launcher's own pid, so it stays alive until the
            // timeout, register or abortLaunch.
            long pid = ProcessHandle.current().pid();
            current = new Session(STATE_STARTING, pid, processStart(pid), instance.id,
                    instance.name, null, System.currentTimeMillis());
            write(current);
        }
    }

    /**
     * Takes no file lock and overwrites the starting session. finish runs when the process exits,
     * and it can run right away if the process has already ended.
     */
    public synchronized void register(Process process, Models.Instance instance,
            Models.AuthSession session) throws IOException {
        if (process == null) throw new IOException("Minecraft process was not created.");
        String username = session == null ? null : session.username;
        Session running = new Session(STATE_RUNNING, process.pid(),
                processStart(process.pid()), instance.id, instance.name, username,
                System.currentTimeMillis());
        current = running;
        liveProcess = process;
        LIVE_PROCESSES.put(process.pid(), process);
        write(running);
        process.onExit().thenRun(() -> finish(running));
    }

    /**
     * Only a starting session is cleared. A null instance clears any starting session, and a
     * different instance id leaves it alone.
     */
    public synchronized void abortLaunch(Models.Instance instance) {
        if (current == null || !STATE_STARTING.equals(current.state)) return;
        if (instance != null && current.instanceId != null
                && !Objects.equals(instance.id, current.instanceId)) return;
        clear();
    }

    public synchronized boolean isGameRunning() {
        refreshDeadSession();
        return current != null && isAlive(current);
    }

    public synchronized boolean isMinecraftProcessRunning() {
        refreshDeadSession();
        return current != null && STATE_RUNNING.equals(current.state) && isAlive(current);
    }

    /**
     * Returns -1 while nothing runs or the game is still starting.
     */
    public synchronized long pid() {
        return isGameRunning() && STATE_RUNNING.equals(current.state) ? current.pid : -1L;
    }

    public synchronized String runningInstanceId() {
        return isGameRunning() ? current.instanceId : null;
    }

    public synchronized String statusText() {
        if (!isGameRunning()) return "";
        String name = current.instanceName == null || current.instanceName.isBlank()
                ? "Minecraft" : current.instanceName;
        if (STATE_STARTING.equals(current.state)) return "Starting " + name + "…";
        var value = new StringBuilder("Minecraft is running · ").append(name);
        if (current.username != null && !current.username.isBlank())
            value.append(" · ").append(current.username);
        return value.append(" · PID ").append(current.pid).toString();
    }

    /**
     * Runs outside the lock apart from the snapshot; a running session owned by another process is
     * watched through its ProcessHandle.
     */
    private void recoverOrWatch() {
        Session session;
        synchronized (this) { session = current; }
        if (session == null) return;
        if (!isAlive(session)) {
            if (STATE_RUNNING.equals(session.state)) finish(session);
            else synchronized (this) { clear(); }
            return;
        }
        if (STATE_RUNNING.equals(session.state)) {
            ProcessHandle.of(session.pid).filter(ProcessHandle::isAlive)
                    .ifPresent(handle -> handle.onExit().thenRun(() -> finish(session)));
        }
    }

    /**
     * Called from synchronized methods, so finish and clear here run under this object's lock.
     */
    private void refreshDeadSession() {
        Session session = current;
        if (session != null && !isAlive(session)) {
            if (STATE_RUNNING.equals(session.state)) finish(session);
            else clear();
        }
    }

    /**
     * The pid and instance check stops a late exit callback for an old session from clearing a
     * newer one. An options-sync failure is only logged, and the map entry is removed either way.
     */
    private void finish(Session session) {
        synchronized (this) {
            if (current == null || current.pid != session.pid
                    || !Objects.equals(current.instanceId, session.instanceId)) return;
        }
        try {
            var instance = instances.get(session.instanceId);
            if (instance != null && minecraftOptions != null)
                minecraftOptions.syncFromGame(instance);
        }
        catch (Exception exception) { System.err.println(
                "Could not import Minecraft settings after exit: " + exception.getMessage()); }
        finally {
            LIVE_PROCESSES.remove(session.pid);
            synchronized (this) {
                if (current != null && current.pid == session.pid
                        && Objects.equals(current.instanceId, session.instanceId)) {
                    liveProcess = null;
                    clear();
                }
            }
        }
    }

    /**
     * Order matters: bad pid, then the starting timeout, then a held Process object, then the OS
     * handle. On non-Windows systems, a present /proc/<pid> directory counts as alive even when
     * the handle is missing or reports dead. Otherwise the start times must both be known and
     * close: stored 1_000_000 and actual 1_004_000 are 4000 apart, so alive; 1_006_000 is not.
     */
    private boolean isAlive(Session session) {
        if (session == null || session.pid <= 0) return false;
        if (STATE_STARTING.equals(session.state) && session.launchedAt > 0
                && System.currentTimeMillis() - session.launchedAt > STARTING_SESSION_TIMEOUT_MS) return false;
        Process retained = liveProcess;
        if (retained == null) retained = LIVE_PROCESSES.get(session.pid);
        if (retained != null && retained.pid() == session.pid) return retained.isAlive();
        Optional<ProcessHandle> handle = ProcessHandle.of(session.pid);
        if (handle.isEmpty() || !handle.get().isAlive()) {
            if (!isWindows() && Files.isDirectory(Path.of("/proc", Long.toString(session.pid)))) return true;
            return false;
        }
        long actualStart = handle.get().info().startInstant().map(instant -> instant.toEpochMilli()).orElse(0L);
        return session.processStartedAt > 0 && actualStart > 0
                && Math.abs(actualStart - session.processStartedAt) <= PROCESS_START_TOLERANCE_MS;
    }

    /**
     * Falls back to the current time when the OS gives no start instant.
     */
    private static long processStart(long pid) {
        return ProcessHandle.of(pid).flatMap(handle -> handle.info().startInstant())
                .map(Instant::toEpochMilli).orElse(System.currentTimeMillis());
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static String alreadyRunningMessage(Session session) {
        String name = session.instanceName == null || session.instanceName.isBlank()
                ? "Minecraft" : session.instanceName;
        if (STATE_STARTING.equals(session.state)) return name + " is already being started by Astra.";
        return name + " is already running (PID " + session.pid + "). Close it before starting Minecraft again.";
    }

    /**
     * A missing file gives null; an unreadable one is deleted and gives null. A missing state
     * defaults to running, and a missing pid becomes -1, which isAlive rejects.
     */
    private Session read() {
        if (!Files.exists(stateFile)) return null;
        try {
            var object = Json.obj(Json.parse(Files.readString(stateFile, StandardCharsets.UTF_8)));
            return new Session(Json.str(object.get("state"), STATE_RUNNING),
                    Json.lng(object.get("pid"), -1L), Json.lng(object.get("processStartedAt"), 0L),
                    Json.str(object.get("instanceId")), Json.str(object.get("instanceName")),
                    Json.str(object.get("username")), Json.lng(object.get("launchedAt"), 0L));
        } catch (Exception exception) {
            try { Files.deleteIfExists(stateFile); } catch (IOException ignored) {}
            return null;
        }
    }

    /**
     * The temporary file sits in the same directory so the move can be atomic; the finally step
     * removes it only if the move failed. "format" is written but read ignores it.
     */
    private void write(Session session) throws IOException {
        Files.createDirectories(stateFile.getParent());
        var object = new LinkedHashMap<String, Object>();
        object.put("format", 1);
        object.put("state", session.state);
        object.put("pid", session.pid);
        object.put("processStartedAt", session.processStartedAt);
        object.put("instanceId", session.instanceId);
        object.put("instanceName", session.instanceName);
        object.put("username", session.username);
        object.put("launchedAt", session.launchedAt);
        Path temporary = Files.createTempFile(stateFile.getParent(), "game-session-", ".tmp");
        try {
            Files.writeString(temporary, Json.stringify(object), StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING);
            try { Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(temporary); }
    }

    /**
     * A failure to delete the file is only logged, so a stale file may remain until read or
     * isAlive discards it.
     */
    private void clear() {
        current = null;
        liveProcess = null;
        try { Files.deleteIfExists(stateFile); }
        catch (IOException exception) { System.err.println(
                "Could not clear the Astra game-session file: " + exception.getMessage()); }
    }

    /**
     * Immutable snapshot; username is null for starting sessions, and launchedAt and
     * processStartedAt are epoch millis.
     */
    private static final class Session {
        final String state; final long pid; final long processStartedAt;
        final String instanceId; final String instanceName; final String username; final long launchedAt;
        Session(String state, long pid, long processStartedAt, String instanceId, String instanceName,
                String username, long launchedAt) {
            this.state = state; this.pid = pid; this.processStartedAt = processStartedAt;
            this.instanceId = instanceId; this.instanceName = instanceName;
            this.username = username; this.launchedAt = launchedAt;
        }
    }
}
