package ralnerex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Small file helper shared by the launcher and the in-game bridge files. */
public final class InGameAccounts {
    private InGameAccounts() {}

    public static void attach(javax.swing.JFrame frame) {
        // Nothing to wire: InGameBridgeService writes the account snapshots and LauncherUiRuntime consumes in-game choices.
    }

    /** Replaces the whole file with UTF-8 text through a temp file in the same folder. */
    public static void writeText(Path file, String text) throws IOException {
        Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), ".astra-text-", ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            LibraryFiles.move(temp, file);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
