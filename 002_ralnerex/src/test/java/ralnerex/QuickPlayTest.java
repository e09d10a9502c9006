package ralnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickPlayTest {
    @TempDir Path data;

    @Test void onlyTheJoinLaunchAddsTheServer() throws Exception {
        System.setProperty("astra.data.dir", data.toString());
        Models.AuthSession session = new Models.AuthSession();
        session.mcAccessToken = "token"; session.uuid = "0f0e0d0c0b0a09080706050403020100"; session.username = "Steve";
        session.mcExpiresAt = System.currentTimeMillis() + 3_600_000L; session.ownsGame = true;
        new TokenVault(new AppPaths()).save(session);
        AppContext app = new AppContext();
        Models.Instance instance = new Models.Instance("join-1", "Join", "1.21.1", "vanilla", 2048);
        List<String> command = List.of("java", "net.minecraft.client.main.Main");
        List<List<String>> seen = new ArrayList<>();

        // The first launch status comes before any download; the launch is stopped there.
        Exception stop = assertThrows(Exception.class, () -> QuickPlay.launch(app, instance, QuickPlay.address(" Play.Example.org:25565 "),
                event -> { seen.add(QuickPlay.arguments(command)); throw new IllegalStateException("stop"); }));
        assertEquals("stop", stop.getMessage());
        assertEquals(List.of("java", "net.minecraft.client.main.Main", "--quickPlayMultiplayer", "play.example.org"), seen.get(0));
        assertSame(command, QuickPlay.arguments(command));
    }
}
