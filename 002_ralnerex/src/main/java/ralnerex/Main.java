/*
 * Starts the launcher. The single-instance guard runs first. Then --version prints the version and
 * --doctor prints a diagnostic report, and each returns before any window work; --version is
 * checked first, so it wins when both are given. Otherwise a headless environment exits with
 * status 2. On a desktop, the look and feel, the dialog fonts and a default uncaught-exception
 * handler are set before the launcher window is opened.
 */
package ralnerex;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Main {
    public static void main(String[] args) {
        LauncherProcessGuard.ensureSingleInstance();
        List<String> initialArgs = Arrays.asList(args);
        if (initialArgs.contains("--version")) {
            System.out.println("Astra Client " + AppPaths.VERSION);
            return;
        }
        if (initialArgs.contains("--doctor")) {
            doctor();
            return;
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("Astra Client requires a graphical desktop environment.");
            System.exit(2);
            return;
        }
        // If the system look and feel cannot be set, the default one is kept and startup
        // continues.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        UIManager.put("ToolTip.font", new Font("Segoe UI", Font.PLAIN, 12));
        UIManager.put("OptionPane.messageFont", new Font("Segoe UI", Font.PLAIN, 12));
        UIManager.put("OptionPane.buttonFont", new Font("Segoe UI", Font.PLAIN, 12));
        // Any uncaught exception on any thread is printed and then shown in an error dialog queued
        // on the Swing event thread; a null message falls back to the exception's toString.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            exception.printStackTrace();
            SwingUtilities.invokeLater(() -> AstraDialogs.showMessageDialog(
                    null,
                    exception.getMessage() == null ? exception.toString() : exception.getMessage(),
                    "Astra Client \u2013 Error",
                    JOptionPane.ERROR_MESSAGE));
        });
        // createLauncher throws checked exceptions, so the callback rethrows them wrapped in a
        // RuntimeException.
        NativeDesktop.openLauncher(() -> { try { NativeDesktop.createLauncher(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    private static void doctor() {
        try {
            AppPaths paths = new AppPaths();
            paths.ensure();
            HttpUtil http = new HttpUtil();
            ConfigStore config = new ConfigStore(paths);
            JavaRuntimeService runtime = new JavaRuntimeService(paths, config, http);
            System.out.println("Astra Client " + AppPaths.VERSION);
            System.out.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
            System.out.println("Data: " + paths.root());
            System.out.println("Launcher Java: " + System.getProperty("java.version"));
            // Probes the installed runtimes for Java 8, 17, 21 and 25; a null result prints "not
            // found".
            for (int v : List.of(8, 17, 21, 25)) {
                Path java = runtime.resolveInstalled(v);
                System.out.println("Java " + v + ": " + (java == null ? "not found" : java));
            }
            // Constructing the authentication service is the only login check; the two lines after
            // it print whenever construction succeeds.
            new AuthService(http, config, new TokenVault(paths));
            System.out.println("Microsoft Login: device code ready");
            System.out.println("Login method: Microsoft Live Device Code (Mineflayer/prismarine-auth compatible)");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
