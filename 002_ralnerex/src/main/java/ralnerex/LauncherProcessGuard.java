package ralnerex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Keeps one launcher per data folder: an exclusive lock on root/launcher.lock, held until the
 * process ends.
 */
public final class LauncherProcessGuard {
    private static FileChannel channel;
    private static FileLock lock;

    private LauncherProcessGuard() {}

    /**
     * A second launcher prints a message and exits with 1. If the lock file cannot be created,
     * the launcher runs unguarded.
     */
    static synchronized void ensureSingleInstance() {
        if (lock != null) return;
        Path file = new AppPaths().root().resolve("launcher.lock");
        try {
            Files.createDirectories(file.getParent());
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = channel.tryLock();
        } catch (IOException e) {
            System.err.println("Astra Client could not lock " + file + ": " + e.getMessage());
            return;
        }
        if (lock == null) {
            System.err.println("Astra Client is already running. Close it before starting another launcher.");
            System.exit(1);
        }
    }

    /** Releases the lock and ends the process. */
    static synchronized void exitLauncher(int status) {
        try {
            if (channel != null) channel.close();
        } catch (IOException ignored) {
        } finally {
            System.exit(status);
        }
    }
}
