// Stand-in services: starts the loopback stand-ins of this module.
package io.ralnerex.stubs.services;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in services, not the real ones: starts the loopback stand-ins (AccountServer, NewsServer,
 * UpdateServer) on the chosen ports and prints their addresses with the launcher's system
 * properties.
 * <p>Usage: {@code StandInServices [accountPort] [newsPort] [updatePort] [--tampered-update]}
 * (0 or missing picks a free port).</p>
 */
public final class StandInServices {
    private StandInServices() {}

    public static void main(String[] args) throws Exception {
        int[] ports = new int[3];
        boolean tampered = false;
        for (int i = 0, n = 0; i < args.length; i++) {
            if (args[i].equals("--tampered-update")) tampered = true;
            else if (n < 3) ports[n++] = Integer.parseInt(args[i]);
        }
        AccountServer accounts = AccountServer.start(ports[0]);
        NewsServer news = NewsServer.start(ports[1]);
        UpdateServer updates = UpdateServer.start(ports[2], tampered);
        // The launcher JVM trusts the update server's certificate through this copy of its keystore.
        Path trust = Files.createTempFile("astra-update-tls-", ".p12");
        try (InputStream input = UpdateServer.class.getResourceAsStream("update-tls.p12")) { Files.copy(input, trust, StandardCopyOption.REPLACE_EXISTING); }
        String a = accounts.origin();
        System.out.println("Sign-in, Xbox, Minecraft services, skin textures, Community skins: " + a);
        System.out.println("  stand-in profile " + AccountServer.PROFILE_NAME + " / " + AccountServer.PROFILE_ID + " (entitlements are always empty)");
        System.out.println("Minecraft news: " + news.origin() + "/v2/news.json");
        System.out.println("Launcher updates: " + updates.origin() + "/api/v1/releases/stable (release " + UpdateServer.VERSION + ", sequence "
                + UpdateServer.SEQUENCE + (tampered ? ", TAMPERED signature" : "") + ")");
        System.out.println("Launcher JVM options:");
        System.out.println("-Dastra.live.server=" + a + " -Dastra.xbox.user.server=" + a + " -Dastra.xbox.device.server=" + a
                + " -Dastra.xbox.title.server=" + a + " -Dastra.xsts.server=" + a + " -Dastra.minecraft.server=" + a
                + " -Dastra.textures.server=" + a + " -Dastra.community.server=" + a + " -Dastra.news.server=" + news.origin()
                + " -Dastra.update.server=" + updates.origin() + " -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + UpdateServer.PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("Press Ctrl+C to stop.");
    }
}
