/*
 * Reports failed game launches and non-zero exits back to the UI. attach registers a display
 * callback per LaunchService. watch hooks a process's exit, and failure handles a start error;
 * both lead to analyse. analyse builds a report on one background daemon thread, from the
 * instance's latest log or from a plain diagnosis when no log can be read, and hands it to the
 * callback on the event thread. Nothing is analysed unless a target is attached for that service
 * and the "diagnostics.enabled" setting parses as true.
 */
package ralnerex;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;

public final class AutoDiagnostics {
    private record Target(AppContext app,
            BiConsumer<Models.Instance, CrashSupport.Report> display) {}

    /**
     * Weak keys let a registration go away with its LaunchService. The map is synchronized because
     * process-exit callbacks read it from other threads.
     */
    private static final Map<LaunchService, Target> targets =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One thread runs analyses one after another. Being a daemon thread, it does not keep the JVM
     * alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "astra-local-diagnostics");
        thread.setDaemon(true);
        return thread;
    });

    private AutoDiagnostics() {}

    public static void attach(AppContext app,
            BiConsumer<Models.Instance, CrashSupport.Report> display) {
        // Keyed by app.launcher, so a second attach for the same launcher replaces the first
        // callback.
        targets.put(app.launcher, new Target(app, display));
    }

    public static void watch(LaunchService service, Models.Instance instance, Process process) {
        if (process == null) return;
        // Runs on whatever thread completes onExit. LauncherRefinements.closed is called on every
        // exit, including clean ones, before the exit code is checked. Runtime failures are
        // swallowed, so one bad callback cannot break the exit chain.
        process.onExit().thenRun(() -> {
            try {
                LauncherRefinements.closed(service);
                Target target = targets.get(service);
                // The setting defaults to "true", and any value other than a case-insensitive
                // "true" disables diagnostics. Exit code 0 never triggers analysis.
                if (process.exitValue() != 0 && target != null
                        && Boolean.parseBoolean(LibraryState.get("diagnostics.enabled", "true")))
                    analyse(service, instance,
                            "Minecraft stopped with exit code " + process.exitValue() + '.');
            } catch (RuntimeException ignored) {
            }
        });
    }

    public static void failure(LaunchService service, Models.Instance instance,
            Throwable failure) {
        // The failure message is passed through CrashSupport.redact before it appears in the
        // report.
        analyse(service, instance, "Minecraft could not start.\n"
                + CrashSupport.redact(LibraryUi.message(failure)));
    }

    private static void analyse(LaunchService service, Models.Instance instance, String message) {
        Target target = targets.get(service);
        if (target == null || !Boolean.parseBoolean(LibraryState.get("diagnostics.enabled", "true")))
            return;
        worker.submit(() -> {
            CrashSupport.Report report;
            try {
                // If reading the latest log throws for any reason, the catch below builds a report
                // from the message alone, with a null source.
                CrashSupport.Report latest = CrashSupport.read(target.app(), instance);
                report = new CrashSupport.Report(latest.summary(),
                        message + "\n\n" + latest.text(), latest.source());
            } catch (Exception ignored) {
                String summary = CrashSupport.diagnose(message);
                report = new CrashSupport.Report(summary,
                        message + "\n\n" + summary
                                + "\n\nNo local Minecraft log is available yet.",
                        null);
            }
            // Copied into an effectively final local so the event-thread lambda can capture it.
            CrashSupport.Report result = report;
            SwingUtilities.invokeLater(() -> target.display().accept(instance, result));
        });
    }
}
