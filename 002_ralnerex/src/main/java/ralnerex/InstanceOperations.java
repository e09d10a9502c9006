/*
 * Runs instance launch, repair, mod changes, deletion and edits one at a time behind one shared
 * lock. A second operation fails at once instead of waiting. Before launch, repair and mod
 * changes, `before` takes an automatic world backup. A thread-local set limits that backup to one
 * per instance for the outermost locked call, even when calls nest on the same thread. Most
 * wrappers then call the underlying method by reflection and rethrow the target's own exception.
 */
package ralnerex;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/** Serializes instance operations and takes at most one automatic world backup per instance within each operation. */
public final class InstanceOperations {
    /**
     * The lock is reentrant, so nested operations on the same thread succeed. tryLock() with no
     * timeout does not honor the fairness setting.
     */
    private static final ReentrantLock GATE = new ReentrantLock(true);
    private static final ThreadLocal<Set<String>> BACKED = new ThreadLocal<>();
    private InstanceOperations() { }

    private static void lock() throws IOException {
        if (!GATE.tryLock()) throw new IOException("An instance operation is in progress. Wait for it to finish.");
        // Only the outermost acquisition creates the backup set, so nested calls share it.
        if (GATE.getHoldCount() == 1) BACKED.set(new HashSet<>());
    }
    private static void unlock() {
        // The set is cleared on the outermost release, so the next operation backs up again.
        if (GATE.getHoldCount() == 1) BACKED.remove();
        GATE.unlock();
    }
    public static void before(InstanceStore instances, Models.Instance instance, String reason) throws Exception {
        var touched = BACKED.get();
        // Outside any lock the set is null and the backup always runs; inside, a repeat instance
        // id is skipped.
        if (touched != null && !touched.add(instance.id)) return;
        // Backup progress messages are discarded.
        new WorldBackups(instances).automatic(instance, reason, message -> { });
    }
    /** Runs an operation under the instance lock, refusing while the game is running. */
    public static <T> T edit(AppContext context, Callable<T> operation) throws Exception {
        lock();
        try {
            // Checked after locking, so no other locked operation can start between the check and
            // the call.
            if (context.gameSession.isGameRunning()) throw new IOException("Close Minecraft before changing or exporting an instance.");
            return operation.call();
        } finally { unlock(); }
    }
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try { return method.invoke(target, args); }
        catch (InvocationTargetException e) { if (e.getCause() instanceof Exception x) throw x; if (e.getCause() instanceof Error x) throw x; throw e; }
    }

    public static LaunchService.LaunchResult launch(LaunchService service, Models.Instance instance, LaunchService.Progress progress) throws Exception {
        lock();
        try {
            before((InstanceStore) LibraryUi.field(service, "instances"), instance, "Before start/update");
            LaunchService.LaunchResult result = (LaunchService.LaunchResult) invoke(LaunchService.class.getMethod("astraLaunchOriginal", Models.Instance.class, LaunchService.Progress.class), service, instance, progress);
            // Play-time tracking and diagnostics are attached only after a successful launch
            // returns its process.
            PlayTime.track(instance, result.process());
            AutoDiagnostics.watch(service, instance, result.process());
            LauncherRefinements.started(service);
            return result;
        } catch (Exception e) {
            // Reports the failure to diagnostics, then rethrows; the finally block still releases
            // the lock.
            AutoDiagnostics.failure(service, instance, e);
            throw e;
        }
        finally { unlock(); }
    }

    public static void repair(LaunchService service, Models.Instance instance, LaunchService.Progress progress) throws Exception {
        lock();
        try {
            var sessions = (GameSessionService) LibraryUi.field(service, "gameSession");
            if (sessions.isGameRunning()) throw new IOException("Close Minecraft before repairing an instance.");
            before((InstanceStore) LibraryUi.field(service, "instances"), instance, "Before repair");
            invoke(LaunchService.class.getMethod("astraRepairOriginal", Models.Instance.class, LaunchService.Progress.class), service, instance, progress);
        } finally { unlock(); }
    }

    public static Object modrinth(ModrinthService service, String operation, Object[] values) throws Exception {
        lock();
        try {
            // Only the first Instance argument is backed up.
            for (Object value : values) if (value instanceof Models.Instance instance) { before((InstanceStore) LibraryUi.field(service, "instances"), instance, "Before mod change"); break; }
            // Picks the first public method named with the fixed prefix plus operation, matching
            // by name only, not by parameter types.
            for (Method method : ModrinthService.class.getMethods()) if (method.getName().equals("astraOriginal_" + operation)) return invoke(method, service, values);
            throw new NoSuchMethodException(operation);
        } finally { unlock(); }
    }

    public static void delete(InstanceStore instances, Models.Instance instance, boolean deleteWorlds) throws Exception {
        lock();
        // Unlike edit and repair, this does not check whether the game is running and takes no
        // backup.
        try { invoke(InstanceStore.class.getMethod("astraDeleteOriginal", Models.Instance.class, boolean.class), instances, instance, deleteWorlds); }
        finally { unlock(); }
    }
}
