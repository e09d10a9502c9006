// Stand-in for the Astra launcher-update server; not the real service.
package io.ralnerex.stubs.services;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in, not the real update server: HTTPS on loopback with its own certificate
 * (update-tls.p12, SAN localhost and 127.0.0.1), publishing one newer stable release of
 * RalneRex.exe for DesktopUpdates. The release is signed with update-signing-key.pk8 (RSASSA-PSS,
 * SHA-256, MGF1 SHA-256, 32-byte salt), whose public half the launcher ships as
 * /astra/update-key.der. With tampered set, the signed payload is altered after signing.
 */
public final class UpdateServer implements AutoCloseable {
    public static final String VERSION = "0.9.4";
    public static final long SEQUENCE = 29;
    static final String PASSWORD = "standin";

    private final HttpsServer server;
    private final String origin;

    private UpdateServer(int port, boolean tampered) throws Exception {
        // The stand-in executable: "MZ" as a Windows program starts, padded to 4 KiB.
        byte[] exe = Arrays.copyOf(("MZ Astra Client " + VERSION + " stand-in release, not a Windows program\n").getBytes(StandardCharsets.US_ASCII), 4096);
        String sha = Exchanges.sha256(exe);
        long now = Instant.now().getEpochSecond();
        byte[] payload = Exchanges.write(Exchanges.map("app_id", "Astra.Client", "protocol", 1, "channel", "stable", "version", VERSION, "sequence", SEQUENCE,
                "issued", now - 60, "expires", now + 7 * 86_400, "size", exe.length, "sha256", sha,
                "artifact_path", "/downloads/" + sha + "/RalneRex.exe", "notes", "Signed stand-in release.")).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("RSASSA-PSS");
        signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        try (InputStream key = UpdateServer.class.getResourceAsStream("update-signing-key.pk8")) {
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.readAllBytes())));
        }
        signer.update(payload);
        byte[] signature = signer.sign();
        if (tampered) payload = new String(payload, StandardCharsets.UTF_8).replace("Signed stand-in", "Altered stand-in").getBytes(StandardCharsets.UTF_8);
        Object envelope = Exchanges.map("payload", Base64.getEncoder().encodeToString(payload), "signature", Base64.getEncoder().encodeToString(signature));

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        origin = "https://localhost:" + server.getAddress().getPort();
        server.createContext("/api/v1/releases/stable", exchange -> Exchanges.json(exchange, 200, envelope));
        server.createContext("/downloads/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/downloads/" + sha + "/RalneRex.exe")) Exchanges.send(exchange, 200, "application/octet-stream", exe);
            else Exchanges.json(exchange, 404, Exchanges.map("error", "NOT_FOUND"));
        });
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static UpdateServer start(int port, boolean tampered) throws Exception { return new UpdateServer(port, tampered); }

    /** https://localhost:PORT (the certificate also names 127.0.0.1). */
    public String origin() { return origin; }

    /** TLS with the stand-in certificate as key and as the only trusted certificate, for the server and its clients. */
    public static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = UpdateServer.class.getResourceAsStream("update-tls.p12")) { store.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Override public void close() { server.stop(0); }
}
