/*
 * Starts Main as a child JVM on the same Java and class path, with this test's temporary folder as
 * astra.data.dir, and compares its exit status and output for --version and --doctor. It then
 * holds a file lock on launcher.lock from this JVM and checks that --doctor refuses with status 1.
 */
package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console flags, run as the launcher's own process over a temporary data folder. */
class MainTest {
    @TempDir Path data;

    @Test void versionAndDoctorPrintAndDoctorRefusesWhileTheLockIsHeld() throws Exception {
        assertEquals("0 Astra Client 0.7.1\n", run("--version"));
        String doctor = run("--doctor");
        assertTrue(doctor.startsWith("0 Astra Client 0.7.1\n") && doctor.contains("\nData: " + data + "\n"), doctor);

        // Opened with WRITE but not CREATE, so this throws unless one of the runs above already
        // created launcher.lock in the data folder.
        try (FileChannel held = FileChannel.open(data.resolve("launcher.lock"), StandardOpenOption.WRITE); var lock = held.lock()) {
            assertEquals("1 Astra Client is already running. Close it before starting another launcher.\n", run("--doctor"));
        }
    }

    /** Runs Main with flag; returns its exit status, a space and what it printed. */
    private String run(String flag) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dastra.data.dir=" + data, "-cp", System.getProperty("java.class.path"), "ralnerex.Main", flag)
                .redirectErrorStream(true).start();
        // Reads all output before waitFor so the child cannot stall on a full pipe; stderr is
        // merged in, so error text is compared too.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + " " + output;
    }
}
