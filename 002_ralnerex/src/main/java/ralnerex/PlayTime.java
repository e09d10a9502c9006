/*
 * Tracks how long game processes run for each instance and keeps the totals in milliseconds in
 * playtime.properties. Processes enter the shared active map, keyed by process id, through track
 * or observe, and leave it when their exit callback calls finish. checkpoint credits each session
 * with the time since its last tick and moves the tick forward. It runs every 30 seconds on a
 * daemon timer, at shutdown, on each process exit and before the enabled switch changes. Every
 * method that touches active is synchronized on the class.
 */
package ralnerex;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/// Play-time accounting for game processes that were launched or observed through the game
/// session. Time is saved periodically and on shutdown, and accounting can be switched off.
public final class PlayTime {
    /**
     * tick is the System.nanoTime of the last moment already credited, and id is the instance id
     * used in the property keys.
     */
    private static final class Session { final String id; long tick = System.nanoTime(); Session(String id) { this.id = id; } }
    /**
     * Keyed by process id, so a process added by track or observe is not added again by the other.
     */
    private static final Map<Long, Session> active = new HashMap<>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "astra-playtime"); t.setDaemon(true); return t; });
    static {
        timer.scheduleWithFixedDelay(PlayTime::checkpoint, 30, 30, TimeUnit.SECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(PlayTime::checkpoint, "astra-playtime-save"));
    }
    private PlayTime() {}
    private static Path file() { return new AppPaths().root().resolve("playtime.properties"); }
    public static boolean enabled() { return Boolean.parseBoolean(LibraryState.get("playtime.enabled", "true")); }
    /**
     * The checkpoint credits time up to now under the old setting. Resetting every tick afterwards
     * keeps the moments in between from being credited under the new setting.
     */
    public static synchronized void enabled(boolean value) throws IOException { checkpoint(); LibraryState.set("playtime.enabled", Boolean.toString(value)); for (var s : active.values()) s.tick = System.nanoTime(); }
    public static synchronized void track(Models.Instance instance, Process process) {
        // A null process or one already tracked is ignored.
        if (process == null || active.containsKey(process.pid())) return;
        active.put(process.pid(), new Session(instance.id));
        // On exit, finish saves before removing the session, so the last stretch is counted.
        process.onExit().thenRun(() -> finish(process.pid()));
    }
    public static synchronized void observe(AppContext context) {
        long pid = context.gameSession.pid(); String id = context.gameSession.runningInstanceId();
        // Needs a positive pid and a running instance id. ProcessHandle.of is empty for an unknown
        // pid and isAlive filters out dead processes, so only a live process is added.
        if (pid < 1 || id == null || active.containsKey(pid)) return;
        try { ProcessHandle.of(pid).filter(ProcessHandle::isAlive).ifPresent(handle -> { active.put(pid, new Session(id)); handle.onExit().thenRun(() -> finish(pid)); }); }
        catch (RuntimeException ignored) {}
    }
    private static synchronized void finish(long pid) { checkpoint(); active.remove(pid); }
    public static synchronized void checkpoint() {
        // Reads the saved totals, adds the elapsed time of each session and writes the file back
        // only if some value changed.
        try { Properties properties = VersionModProfiles.read(file()); boolean changed = false; long now = System.nanoTime();
            // Elapsed nanoseconds become whole milliseconds, clamped at 0. The tick moves to now
            // even while accounting is off, so time spent disabled is dropped rather than credited
            // later. For example, a tick 90 s old and a stored 3,600,000 give 3,690,000.
            for (var session : active.values()) { long elapsed = Math.max(0, (now - session.tick) / 1_000_000L); session.tick = now; if (enabled() && elapsed > 0) {
                var key = "ms." + session.id; long previous = Long.parseLong(properties.getProperty(key, "0"));
                // Math.addExact throws on overflow, and that error, like any read or write
                // failure, ends in the catch that prints only the exception type. The last key
                // gets the wall-clock time of this save.
                properties.setProperty(key, Long.toString(Math.addExact(previous, elapsed))); properties.setProperty("last." + session.id, Long.toString(System.currentTimeMillis())); changed = true; } }
            if (changed) { var text = new StringWriter(); properties.store(text, "Astra observed game time"); InGameAccounts.writeText(file(), text.toString()); }
        } catch (Exception exception) { System.err.println("Could not save play time: " + exception.getClass().getSimpleName()); }
    }
    public static synchronized long millis(Models.Instance instance) {
        // The total is the saved value plus, when accounting is on, the unsaved time of every live
        // session of the instance. Any failure reads as 0.
        try { long total = Long.parseLong(VersionModProfiles.read(file()).getProperty("ms." + instance.id, "0"));
            if (enabled()) for (var session : active.values()) if (session.id.equals(instance.id)) total += Math.max(0, (System.nanoTime() - session.tick) / 1_000_000L);
            return total;
        } catch (Exception exception) { return 0; }
    }
    /**
     * Only whole minutes are shown, split into hours and minutes: 7,530,000 ms is 125 minutes and
     * prints as 2 h 5 min.
     */
    public static String format(long millis) { long minutes = millis / 60_000; return minutes / 60 + " h " + (minutes % 60) + " min"; }
}
