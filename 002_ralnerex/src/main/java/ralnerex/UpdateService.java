/*
 * Wraps the platform updater from NativeDesktop in a check, download and hand-off sequence. check
 * must run first: it stores the release it finds in checked. download then accepts only an
 * UpdateInfo whose SHA-256 matches that stored release and reports progress against the release
 * size. applyAndRestart passes the downloaded file to NativeDesktop.handoff with a finish-install
 * flag.
 */
package ralnerex;

import java.io.IOException;
import java.nio.file.Path;

public final class UpdateService {
    private DesktopUpdates.Release checked;
    public record UpdateInfo(String version, String url, String sha256) {}

    public UpdateService(AppPaths paths, ConfigStore config, HttpUtil http) {}

    public UpdateInfo check() throws Exception {
        DesktopUpdates updater = NativeDesktop.updater();
        // No updater or a blank server address is reported as null, the same as when no update is
        // found.
        if (updater == null || updater.server().isBlank()) return null;
        checked = updater.check();
        return checked == null ? null : new UpdateInfo(checked.version(), checked.artifactPath(), checked.sha256());
    }

    public Path download(UpdateInfo info, Progress progress) throws Exception {
        if (checked == null || !checked.sha256().equals(info.sha256())) throw new IOException("Check for launcher updates again.");
        if (progress != null) progress.status("Downloading Astra Client " + checked.version());
        return NativeDesktop.updater().download(checked, NativeDesktop.updateDirectory(),
            done -> { if (progress != null) progress.bytes(done, checked.size()); });
    }

    public boolean canSelfUpdate() {
        return NativeDesktop.updater() != null;
    }

    public void applyAndRestart(Path downloaded) throws Exception {
        NativeDesktop.handoff(downloaded, "--finish-install");
    }

    public interface Progress { void status(String message); default void bytes(long done, long total) {} }
}
