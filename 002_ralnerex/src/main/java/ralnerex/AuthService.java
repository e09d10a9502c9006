/*
 * Signs a user into Minecraft through Microsoft's device-code flow and keeps the resulting session
 * in memory and in the vault. A device code from login.live.com is polled until the user confirms
 * it. The Microsoft token then buys an Xbox user token, a device token and a title token, each
 * signed with a fresh P-256 proof key. XSTS combines those three, and Minecraft Services turns the
 * result into a game token that is checked against the store entitlements and the profile. Only
 * after every step succeeds is the session replaced; a stored refresh token lets
 * ensureFreshSession repeat the Xbox chain without the browser.
 */
package ralnerex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class AuthService {
    private static final String DEFAULT_AUTH_TITLE = "<MICROSOFT_AUTH_TITLE_ID>";
    private static final String LIVE_DEVICE_URL = "https://login.live.com/oauth20_connect.srf";
    private static final String LIVE_TOKEN_URL = "https://login.live.com/oauth20_token.srf";
    private static final String LIVE_SCOPE = "service::user.auth.xboxlive.com::MBI_SSL";
    private static final String XBL_URL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XBOX_DEVICE_URL = "https://device.auth.xboxlive.com/device/authenticate";
    private static final String XBOX_TITLE_URL = "https://title.auth.xboxlive.com/title/authenticate";
    private static final String XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC_LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String ENTITLEMENTS_URL = "https://api.minecraftservices.com/entitlements/mcstore";
    private static final String PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";

    private final HttpUtil http;
    private final ConfigStore config;
    private final TokenVault vault;
    /**
     * Separate client for the form posts to the Live endpoints: 20-second connect timeout, and
     * redirects are followed.
     */
    private final HttpClient liveHttp;
    /**
     * Read without locking through session(), but written only inside synchronized methods;
     * volatile makes each write visible to other threads.
     */
    private volatile Models.AuthSession session;

    public AuthService(HttpUtil http, ConfigStore config, TokenVault vault) {
        this.http = http; this.config = config; this.vault = vault;
        // Restores whatever the vault holds, so a previous sign-in survives a restart.
        this.session = vault.load();
        this.liveHttp = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    public Models.AuthSession session() { return session; }

    /**
     * First non-blank value wins, checked in order: system property, environment variable, config
     * entry, then DEFAULT_AUTH_TITLE; each value is trimmed before use.
     */
    public String clientId() {
        String prop = System.getProperty("astra.microsoft.authTitle", "").trim();
        if (!prop.isBlank()) return prop;
        String env = System.getenv("ASTRA_MICROSOFT_AUTH_TITLE");
        if (env != null && !env.isBlank()) return env.trim();
        String configured = config.get("microsoft.auth.title", "").trim();
        if (!configured.isBlank()) return configured;
        String buildConfigured = "";
        if (buildConfigured != null && !buildConfigured.isBlank()) {
            return buildConfigured.trim();
        }
        return DEFAULT_AUTH_TITLE;
    }

    /**
     * clientId always ends on the non-blank DEFAULT_AUTH_TITLE, so this returns true.
     */
    public boolean hasClientId() { return !clientId().isBlank(); }

    /** Current status of the Microsoft login configuration. */
    public String loginConfigurationStatus() {
        return "Microsoft device code is ready.";
    }

    public BrowserPairing beginBrowserPairing() throws Exception {
        // A 2xx response arrives as a parsed map; any other status throws HttpStatusException
        // before any field is read.
        LiveResponse r = postLiveForm(at("astra.live.server", LIVE_DEVICE_URL), linkedMap(
                "scope", LIVE_SCOPE,
                "client_id", clientId(),
                "response_type", "device_code"
        ), null);
        String deviceCode = Json.str(r.body.get("device_code"));
        String userCode = Json.str(r.body.get("user_code"));
        String uri = Json.str(r.body.get("verification_uri"));
        // Falls back to the older verification_url key when verification_uri is absent.
        if (uri == null) uri = Json.str(r.body.get("verification_url"));
        // The interval is at least 2 seconds (5 if absent), and the lifetime is at least 60
        // seconds (900 if absent).
        int interval = Math.max(2, Json.integer(r.body.get("interval"), 5));
        int expires = Math.max(60, Json.integer(r.body.get("expires_in"), 900));
        if (deviceCode == null || userCode == null || uri == null) {
            throw new IOException("Microsoft did not return a complete device code.");
        }
        String browserUri = uri;
        try {
            // Matches microsoft.com or any subdomain, compared case-insensitively; a host such as
            // evilmicrosoft.com does not end with ".microsoft.com" and keeps its original link. If
            // the URI cannot be parsed, the returned link is kept unchanged.
            String host = URI.create(uri).getHost();
            if (host != null && (host.equalsIgnoreCase("microsoft.com")
                    || host.toLowerCase(Locale.ROOT).endsWith(".microsoft.com"))) {
                // Microsoft hosts accept the user code prefilled via '?otc='.
                browserUri = "https://www.microsoft.com/link?otc="
                        + URLEncoder.encode(userCode, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}
        // Expiry becomes an absolute wall-clock time, e.g. expires_in 900 gives now + 900000 ms.
        return new BrowserPairing(userCode, browserUri, deviceCode, r.cookie, interval,
                System.currentTimeMillis() + expires * 1000L);
    }

    public Models.AuthSession finishBrowserPairing(BrowserPairing pairing, BooleanSupplier cancelled,
                                                   Status status) throws Exception {
        if (pairing == null) throw new IOException("Microsoft device code is missing.");
        if (status != null) status.set("Waiting for confirmation at Microsoft…");
        // The deadline is checked only at the top of each round, so one last poll can start after
        // a sleep that crosses expiresAt.
        while (System.currentTimeMillis() < pairing.expiresAt) {
            // Cancellation is seen only between polls, so a cancel can wait up to one interval
            // plus one request before it takes effect.
            if (pairing.cancelled || (cancelled != null && cancelled.getAsBoolean()))
                throw new IOException("Sign-in cancelled.");
            // Sleeps before every poll, including the first, so the server sees no request sooner
            // than its stated interval.
            Thread.sleep(pairing.intervalSeconds * 1000L);
            LiveResponse r;
            try {
                // client_id goes both in the query string and in the form body; the cookie from
                // the previous response is sent back.
                r = postLiveForm(at("astra.live.server", LIVE_TOKEN_URL) + "?client_id=" + HttpUtil.enc(clientId()),
                        linkedMap(
                                "client_id", clientId(),
                                "device_code", pairing.deviceCode,
                                "grant_type", "urn:ietf:params:oauth:grant-type:device_code"),
                        pairing.cookie);
                // Keeps the merged cookie jar for the next poll; an empty result leaves the older
                // cookie in place.
                if (r.cookie != null && !r.cookie.isBlank()) pairing.cookie = r.cookie;
            } catch (HttpUtil.HttpStatusException e) {
                // The Live endpoint can report pending or slow_down either as an HTTP error,
                // handled here, or inside a 2xx body, handled below; both paths treat the codes
                // the same way.
                String err = parseOAuthError(e.body);
                if ("authorization_pending".equals(err)) continue;
                // slow_down adds 5 seconds for every later round, e.g. 5 s becomes 10 s and then
                // 15 s.
                if ("slow_down".equals(err)) { pairing.intervalSeconds += 5; continue; }
                // When the error body is not JSON, err is null and the raw body becomes the
                // message text.
                throw friendlyOAuthError(err, e.body, e);
            }
            String err = Json.str(r.body.get("error"));
            if (err != null) {
                if ("authorization_pending".equals(err)) continue;
                if ("slow_down".equals(err)) { pairing.intervalSeconds += 5; continue; }
                throw friendlyOAuthError(err, Json.str(r.body.get("error_description")), null);
            }
            String accessToken = Json.str(r.body.get("access_token"));
            // A response with neither an error nor an access token is ignored, and polling
            // continues.
            if (accessToken != null) {
                if (status != null) status.set("Microsoft confirmed · connecting Xbox Live…");
                return finishLiveMicrosoftToken(r.body, status);
            }
        }
        throw new IOException("The Microsoft device code expired.");
    }

    /**
     * Wraps a fresh pairing in the DeviceCode record; expiresIn is recomputed from the remaining
     * time and is at least 1 second.
     */
    public DeviceCode beginDeviceLogin() throws Exception {
        BrowserPairing pairing = beginBrowserPairing();
        int expiresIn = (int) Math.max(1L, (pairing.expiresAt - System.currentTimeMillis()) / 1000L);
        return new DeviceCode(pairing.deviceCode, pairing.pairCode, pairing.browserUrl,
                null, pairing.intervalSeconds, expiresIn, System.currentTimeMillis(), pairing.cookie);
    }

    public Models.AuthSession finishDeviceLogin(DeviceCode code, BooleanSupplier cancelled, Status status) throws Exception {
        // Rebuilds a pairing from the record; createdAt + expiresIn*1000 gives the deadline again,
        // rounded down to a whole second. A cancel() made on an earlier pairing object is not
        // carried over, so only the supplier can stop this wait.
        return finishBrowserPairing(new BrowserPairing(code.userCode, code.verificationUri,
                code.deviceCode, code.cookie, code.interval,
                code.createdAt + code.expiresIn * 1000L), cancelled, status);
    }

    /**
     * Synchronized so that concurrent callers cannot run two refreshes at once;
     * finishLiveMicrosoftToken is also synchronized and is re-entered on the same lock.
     */
    public synchronized Models.AuthSession ensureFreshSession(Status status) throws Exception {
        if (session == null) session = vault.load();
        // With no stored session at all there is nothing to refresh, and null tells the caller a
        // fresh sign-in is needed.
        if (session == null) return null;
        // A session whose Minecraft token is still usable is returned as is, without network
        // traffic.
        if (session.usableMinecraftToken()) return session;
        if (session.msRefreshToken == null || session.msRefreshToken.isBlank()) return null;
        if (status != null) status.set("Refreshing Microsoft session…");
        // A refresh-token grant; a successful response goes through the same full Xbox and
        // Minecraft chain as a new sign-in.
        LiveResponse r = postLiveForm(at("astra.live.server", LIVE_TOKEN_URL), linkedMap(
                "scope", LIVE_SCOPE,
                "client_id", clientId(),
                "grant_type", "refresh_token",
                "refresh_token", session.msRefreshToken
        ), null);
        String err = Json.str(r.body.get("error"));
        if (err != null) throw friendlyOAuthError(err, Json.str(r.body.get("error_description")), null);
        return finishLiveMicrosoftToken(r.body, status);
    }

    public synchronized void persistSession(Models.AuthSession updated) {
        // Null leaves the current session and the vault untouched and only sends the skin-change
        // notice.
        if (updated == null) { AccountSkins.changed(this); return; }
        this.session = updated;
        vault.save(updated);
        AccountSkins.changed(this);
    }

    /**
     * Clears memory and vault together, so the next ensureFreshSession finds nothing to reload.
     */
    public synchronized void logout() { session = null; vault.clear(); }

    /**
     * Any failure throws before session and vault are touched, so a broken refresh leaves the
     * earlier session in place.
     */
    private synchronized Models.AuthSession finishLiveMicrosoftToken(Map<String, Object> tokenBody, Status status) throws Exception {
        String accessToken = Json.str(tokenBody.get("access_token"));
        String refreshToken = Json.str(tokenBody.get("refresh_token"));
        // Without expires_in, a lifetime of 86400 seconds (one day) is assumed; the same default
        // applies to the Minecraft token below.
        int expiresIn = Json.integer(tokenBody.get("expires_in"), 86400);
        if (accessToken == null || accessToken.isBlank()) throw new IOException("Microsoft access token is missing.");
        Models.AuthSession s = new Models.AuthSession();
        s.msAccessToken = accessToken;
        // Live may leave out a new refresh token; the previous one is kept then, so later
        // refreshes still work.
        s.msRefreshToken = refreshToken != null ? refreshToken : (session == null ? null : session.msRefreshToken);
        s.msExpiresAt = System.currentTimeMillis() + expiresIn * 1000L;

        // One key pair is made per chain; the device, title and XSTS requests carry its public
        // JWK, and every request is signed with it.
        KeyPair proofKey = generateProofKey();
        Map<String, Object> jwk = proofJwk(proofKey);
        if (status != null) status.set("Requesting Xbox user token…");
        // Order matters: the title token needs the device token, and XSTS needs the user, device
        // and title tokens.
        String xuid = getXboxUserToken(accessToken, proofKey);
        if (status != null) status.set("Confirming Xbox device…");
        String xsud = getXboxDeviceToken(proofKey, jwk);
        if (status != null) status.set("Confirming Minecraft title…");
        String xtid = getXboxTitleToken(accessToken, xsud, proofKey, jwk);
        if (status != null) status.set("Authenticating XSTS…");
        Map<String, Object> xstsBody = getXstsToken(xuid, xsud, xtid, proofKey, jwk);
        String xstsToken = Json.str(xstsBody.get("Token"));
        // The user hash comes from the first xui claim; a missing claim yields an empty map, and
        // the check below then fails.
        Map<String, Object> xui = firstXui(xstsBody);
        String uhs = Json.str(xui.get("uhs"));
        s.xuid = Json.str(xui.get("xid"));
        if (xstsToken == null || uhs == null) throw new IOException("XSTS token/user hash is missing.");

        if (status != null) status.set("Authenticating Minecraft Services…");
        Map<String, Object> mc;
        try {
            // The identity token has the form "XBL3.0 x=<uhs>;<xsts token>".
            mc = http.postJson(at("astra.minecraft.server", MC_LOGIN_URL), Map.of("identityToken", "XBL3.0 x=" + uhs + ";" + xstsToken), null);
        } catch (HttpUtil.HttpStatusException e) {
            // Only a 403 whose body mentions an invalid app registration gets the longer message;
            // any other HTTP error is rethrown unchanged.
            if (e.status == 403 && e.body != null && e.body.toLowerCase(Locale.ROOT).contains("invalid app registration"))
                throw new IOException("Minecraft Services rejected the title issued through Microsoft/Xbox (Invalid app registration). Astra uses the same device-code approach as node-minecraft-protocol; Microsoft may still change or block public authentication titles server-side.", e);
            throw e;
        }
        s.mcAccessToken = Json.str(mc.get("access_token"));
        int mcExpires = Json.integer(mc.get("expires_in"), 86400);
        s.mcExpiresAt = System.currentTimeMillis() + mcExpires * 1000L;
        if (s.mcAccessToken == null) throw new IOException("Minecraft access token is missing.");

        if (status != null) status.set("Checking Minecraft license…");
        String entitlementsUrl = at("astra.minecraft.server", ENTITLEMENTS_URL);
        Map<String, Object> ent = http.getJsonAuthorized(entitlementsUrl, s.mcAccessToken);
        // Ownership means that ENTITLEMENTS_URL itself listed an item; a moved address never counts.
        s.ownsGame = entitlementsUrl.equals(ENTITLEMENTS_URL) && !Json.arr(ent.get("items")).isEmpty();
        if (!s.ownsGame) throw new IOException("This Microsoft account does not own a usable Minecraft: Java Edition license.");

        if (status != null) status.set("Loading Minecraft profile…");
        // Loaded only after ownership is confirmed; uuid and username are required, and skin data
        // is optional.
        Map<String, Object> profile = http.getJsonAuthorized(at("astra.minecraft.server", PROFILE_URL), s.mcAccessToken);
        s.uuid = Json.str(profile.get("id"));
        s.username = Json.str(profile.get("name"));
        List<Object> skins = Json.arr(profile.get("skins"));
        if (!skins.isEmpty()) {
            for (Object o : skins) {
                Map<String, Object> skin = Json.obj(o);
                // The first skin in the ACTIVE state wins; its variant is lower-cased and defaults
                // to "classic".
                if ("ACTIVE".equalsIgnoreCase(Json.str(skin.get("state"), ""))) {
                    s.skinUrl = Json.str(skin.get("url"));
                    s.skinVariant = Json.str(skin.get("variant"), "classic").toLowerCase(Locale.ROOT);
                    break;
                }
            }
            // With no ACTIVE entry, the first listed skin is used.
            if (s.skinUrl == null) {
                Map<String, Object> skin = Json.obj(skins.get(0));
                s.skinUrl = Json.str(skin.get("url"));
                s.skinVariant = Json.str(skin.get("variant"), "classic").toLowerCase(Locale.ROOT);
            }
        }
        if (s.uuid == null || s.username == null) throw new IOException("Minecraft profile is incomplete.");
        // The in-memory session and the vault are updated together, and only once every check has
        // passed.
        session = s;
        vault.save(s);
        if (status != null) status.set("Angemeldet als " + s.username);
        return s;
    }


    private String getXboxUserToken(String liveAccessToken, KeyPair proofKey) throws Exception {
        // The body carries no ProofKey, but the request is still signed and is sent with contract
        // version 2; the other Xbox calls use version 1.
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("AuthMethod", "RPS");
        props.put("SiteName", "user.auth.xboxlive.com");
        // The Live access token goes in as an RPS ticket with the "t=" prefix.
        props.put("RpsTicket", "t=" + liveAccessToken);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("RelyingParty", "http://auth.xboxlive.com");
        body.put("TokenType", "JWT");
        body.put("Properties", props);
        String token = Json.str(postSignedXbox(at("astra.xbox.user.server", XBL_URL), body, proofKey, "2").get("Token"));
        if (token == null) throw new IOException("Xbox user token is missing.");
        return token;
    }

    private String getXboxDeviceToken(KeyPair proofKey, Map<String, Object> jwk) throws Exception {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("AuthMethod", "ProofOfPossession");
        // A new random Id and SerialNumber are made on every call, each wrapped in braces.
        props.put("Id", "{" + UUID.randomUUID() + "}");
        props.put("DeviceType", "Nintendo");
        props.put("SerialNumber", "{" + UUID.randomUUID() + "}");
        props.put("Version", "0.0.0");
        props.put("ProofKey", jwk);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Properties", props);
        body.put("RelyingParty", "http://auth.xboxlive.com");
        body.put("TokenType", "JWT");
        String token = Json.str(postSignedXbox(at("astra.xbox.device.server", XBOX_DEVICE_URL), body, proofKey, "1").get("Token"));
        if (token == null) throw new IOException("Xbox device token is missing.");
        return token;
    }

    private String getXboxTitleToken(String liveAccessToken, String xsud, KeyPair proofKey, Map<String, Object> jwk) throws Exception {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("AuthMethod", "RPS");
        props.put("DeviceToken", xsud);
        props.put("RpsTicket", "t=" + liveAccessToken);
        props.put("SiteName", "user.auth.xboxlive.com");
        props.put("ProofKey", jwk);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Properties", props);
        body.put("RelyingParty", "http://auth.xboxlive.com");
        body.put("TokenType", "JWT");
        String token = Json.str(postSignedXbox(at("astra.xbox.title.server", XBOX_TITLE_URL), body, proofKey, "1").get("Token"));
        if (token == null) throw new IOException("Xbox title token is missing.");
        return token;
    }

    /**
     * Returns the whole response body, because the caller needs both Token and DisplayClaims.
     */
    private Map<String, Object> getXstsToken(String xuid, String xsud, String xtid, KeyPair proofKey, Map<String, Object> jwk) throws Exception {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("UserTokens", List.of(xuid));
        props.put("DeviceToken", xsud);
        props.put("TitleToken", xtid);
        props.put("ProofKey", jwk);
        props.put("SandboxId", "RETAIL");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("RelyingParty", "rp://api.minecraftservices.com/");
        body.put("TokenType", "JWT");
        body.put("Properties", props);
        try { return postSignedXbox(at("astra.xsts.server", XSTS_URL), body, proofKey, "1"); }
        catch (HttpUtil.HttpStatusException e) {
            // Turns XErr into a readable reason when possible; otherwise the message ends with a
            // plain period.
            String detail = parseXstsError(e.body);
            throw new IOException("XSTS sign-in failed" + (detail == null ? "." : ": " + detail), e);
        }
    }

    private Map<String, Object> postSignedXbox(String url, Map<String, Object> body, KeyPair proofKey, String xblContractVersion) throws Exception {
        // The body is serialized once and the same string is both signed and sent; serializing
        // again could change the bytes and break the signature.
        String json = Json.stringify(body);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Cache-Control", "no-store, must-revalidate, no-cache");
        headers.put("x-xbl-contract-version", xblContractVersion);
        headers.put("Accept", "application/json");
        // These requests carry no authorization token, so an empty string is signed in its place.
        headers.put("Signature", xboxSignature(url, "", json, proofKey.getPrivate()));
        return http.postJsonRaw(url, json, headers);
    }


    /**
     * Signs POST, the raw path, the authorization token and the body, and returns Base64 of
     * version, timestamp and the 64-byte raw signature.
     */
    static String xboxSignature(String url, String authorizationToken, String body, PrivateKey key) throws Exception {
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        // A URL with no path signs "/".
        if (path == null || path.isBlank()) path = "/";
        // Wall-clock seconds are shifted by 11644473600 and scaled to 100-nanosecond ticks, the
        // Windows FILETIME layout; the same value goes into the signed data and into the header.
        long filetime = (System.currentTimeMillis() / 1000L + 11644473600L) * 10_000_000L;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            // Signed layout: 4-byte version 1, a zero byte, the 8-byte timestamp, a zero byte,
            // then four NUL-terminated UTF-8 strings.
            out.writeInt(1); out.writeByte(0); out.writeLong(filetime); out.writeByte(0);
            writeNt(out, "POST"); writeNt(out, path); writeNt(out, authorizationToken == null ? "" : authorizationToken); writeNt(out, body == null ? "" : body);
        }
        byte[] signature = p1363Sign(key, baos.toByteArray());
        // 12 bytes = 4-byte version + 8-byte timestamp, followed by the signature;
        // DataOutputStream and this buffer are both big-endian.
        ByteBuffer sig = ByteBuffer.allocate(12 + signature.length).order(ByteOrder.BIG_ENDIAN);
        sig.putInt(1); sig.putLong(filetime); sig.put(signature);
        return Base64.getEncoder().encodeToString(sig.array());
    }

    private static void writeNt(DataOutputStream out, String s) throws IOException { out.write(s.getBytes(StandardCharsets.UTF_8)); out.writeByte(0); }

    /**
     * Prefers a provider that emits raw r||s directly, and accepts that output only at exactly 64
     * bytes. Without such a provider, or with a different length, it signs again in DER and
     * converts with 32 bytes per component.
     */
    private static byte[] p1363Sign(PrivateKey key, byte[] data) throws Exception {
        try {
            Signature sig = Signature.getInstance("SHA256withECDSAinP1363Format");
            sig.initSign(key); sig.update(data); byte[] out = sig.sign();
            if (out.length == 64) return out;
        } catch (NoSuchAlgorithmException ignored) {}
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(key); sig.update(data); return derEcdsaToP1363(sig.sign(), 32);
    }

    /**
     * Reads SEQUENCE { INTEGER r, INTEGER s } and writes each integer right-aligned into size
     * bytes, e.g. a 33-byte r with a leading 0x00 becomes 32 bytes, and a 31-byte r gets one zero
     * byte of padding.
     */
    static byte[] derEcdsaToP1363(byte[] der, int size) throws IOException {
        if (der == null || der.length < 8 || der[0] != 0x30) throw new IOException("Invalid ECDSA DER signature.");
        int[] pos = {1};
        int len = readDerLength(der, pos);
        if (len < 0 || pos[0] + len > der.length) throw new IOException("Invalid ECDSA DER length.");
        if (der[pos[0]++] != 0x02) throw new IOException("ECDSA r is missing.");
        int rl = readDerLength(der, pos);
        byte[] r = Arrays.copyOfRange(der, pos[0], pos[0] + rl);
        pos[0] += rl;
        if (der[pos[0]++] != 0x02) throw new IOException("ECDSA s is missing.");
        int sl = readDerLength(der, pos);
        byte[] s = Arrays.copyOfRange(der, pos[0], pos[0] + sl);
        byte[] out = new byte[size * 2];
        copyUnsigned(r, out, 0, size);
        copyUnsigned(s, out, size, size);
        return out;
    }

    /**
     * Short form is a single byte below 0x80; long form gives the number of length bytes in the
     * low 7 bits, e.g. 0x81 0x46 means 70. Up to 4 length bytes are accepted.
     */
    private static int readDerLength(byte[] der, int[] pos) throws IOException {
        if (pos[0] >= der.length) throw new IOException("DER length is missing.");
        int first = der[pos[0]++] & 0xff;
        if ((first & 0x80) == 0) return first;
        int n = first & 0x7f;
        if (n < 1 || n > 4 || pos[0] + n > der.length) throw new IOException("Invalid DER length.");
        int len = 0;
        for (int i = 0; i < n; i++) len = (len << 8) | (der[pos[0]++] & 0xff);
        return len;
    }

    /**
     * Leading zero bytes are skipped, but at least one byte is always kept, so a value of all
     * zeros still copies one byte.
     */
    private static void copyUnsigned(byte[] value, byte[] target, int off, int size) throws IOException {
        int from = 0;
        while (from < value.length - 1 && value[from] == 0) from++;
        int len = value.length - from;
        if (len > size) throw new IOException("ECDSA component is too large.");
        System.arraycopy(value, from, target, off + size - len, len);
    }

    private static KeyPair generateProofKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        return gen.generateKeyPair();
    }

    /**
     * x and y are written as fixed 32-byte big-endian values in unpadded base64url, as P-256 JWKs
     * require.
     */
    static Map<String, Object> proofJwk(KeyPair keyPair) throws IOException {
        if (!(keyPair.getPublic() instanceof ECPublicKey publicKey))
            throw new IOException("EC public key is missing.");
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kty", "EC");
        jwk.put("crv", "P-256");
        jwk.put("x", base64Url(fixedUnsigned(publicKey.getW().getAffineX(), 32)));
        jwk.put("y", base64Url(fixedUnsigned(publicKey.getW().getAffineY(), 32)));
        jwk.put("alg", "ES256");
        jwk.put("use", "sig");
        return jwk;
    }

    private static byte[] fixedUnsigned(BigInteger value, int size) throws IOException {
        byte[] b = value.toByteArray();
        // BigInteger may add one sign byte (33 bytes for a coordinate with its top bit set), and
        // that byte is dropped; shorter values are padded with zeros on the left.
        int src = b.length > 1 && b[0] == 0 ? 1 : 0;
        int len = b.length - src;
        if (len > size) throw new IOException("EC coordinate is too large.");
        byte[] out = new byte[size];
        System.arraycopy(b, src, out, size - len, len);
        return out;
    }

    private static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Form fields keep insertion order and are URL-encoded as UTF-8; the request times out after 2
     * minutes.
     */
    private LiveResponse postLiveForm(String url, Map<String, String> fields, String cookie) throws Exception {
        StringJoiner form = new StringJoiner("&");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            form.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .header("User-Agent", "MinecraftLauncher/2.2.10675 RalneRex/0.7.1")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString(), StandardCharsets.UTF_8));
        if (cookie != null && !cookie.isBlank()) b.header("Cookie", cookie);
        HttpResponse<String> response = LimitedHttp.send(liveHttp, b.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Cookies are merged before the status check, but a non-2xx status throws and the merged
        // jar is lost.
        String responseCookie = mergeCookies(cookie, response.headers().allValues("set-cookie"));
        if (response.statusCode() / 100 != 2)
            throw new HttpUtil.HttpStatusException(response.statusCode(), response.body(), url);
        // A blank 2xx body yields an empty map, so callers see every field as absent and do not
        // get a parse error.
        Map<String, Object> body = response.body() == null || response.body().isBlank()
                ? new LinkedHashMap<>() : Json.obj(Json.parse(response.body()));
        return new LiveResponse(body, responseCookie);
    }

    /**
     * Builds the Cookie header from the current jar plus the name=value part of each Set-Cookie. A
     * later value replaces an earlier one with the same name but keeps its position, e.g. "a=1;
     * b=2" plus "b=3; Path=/" gives "a=1; b=3". Parts without a name before '=' are dropped.
     */
    private static String mergeCookies(String current, List<String> setCookies) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (current != null && !current.isBlank()) {
            for (String part : current.split(";")) {
                String value = part.trim();
                int eq = value.indexOf('=');
                if (eq > 0) values.put(value.substring(0, eq), value);
            }
        }
        if (setCookies != null) {
            for (String cookie : setCookies) {
                if (cookie == null) continue;
                String value = cookie.split(";", 2)[0].trim();
                int eq = value.indexOf('=');
                if (eq > 0) values.put(value.substring(0, eq), value);
            }
        }
        return String.join("; ", values.values());
    }

    private static final class LiveResponse {
        final Map<String, Object> body;
        final String cookie;
        LiveResponse(Map<String, Object> body, String cookie) { this.body = body; this.cookie = cookie; }
    }

    /**
     * Any parse failure, including a null or non-JSON body, yields null.
     */
    private static String parseOAuthError(String body) {
        try { return Json.str(Json.obj(Json.parse(body)).get("error")); } catch (Exception ignored) { return null; }
    }

    /**
     * Declined and expired codes get fixed messages; other codes use the description when present,
     * then the code, then a bare sentence.
     */
    private static IOException friendlyOAuthError(String code, String description, Throwable cause) {
        String msg;
        if ("authorization_declined".equals(code) || "access_denied".equals(code)) {
            msg = "Microsoft sign-in was declined.";
        } else if ("expired_token".equals(code) || "code_expired".equals(code)) {
            msg = "Microsoft device code expired.";
        } else if ("invalid_client".equals(code)) {
            msg = "Microsoft rejected the public Minecraft sign-in title (invalid_client). The sign-in flow follows the Mineflayer/prismarine-auth device-code approach, but Microsoft may block such titles server-side.";
        } else {
            String text = description == null || description.isBlank() ? code : description;
            msg = "Microsoft sign-in failed" + (text == null || text.isBlank() ? "." : ": " + text);
        }
        return cause == null ? new IOException(msg) : new IOException(msg, cause);
    }

    /**
     * A missing DisplayClaims or xui list gives an empty map rather than an exception.
     */
    private static Map<String, Object> firstXui(Map<String, Object> xsts) {
        List<Object> xui = Json.arr(Json.obj(xsts.get("DisplayClaims")).get("xui"));
        return xui.isEmpty() ? new LinkedHashMap<>() : Json.obj(xui.get(0));
    }

    private static String parseXstsError(String body) {
        try {
            // A missing XErr reads as 0 and returns null; unknown codes are reported with their
            // number.
            long code = Json.lng(Json.obj(Json.parse(body)).get("XErr"), 0L);
            if (code == 2148916233L) return "Der Microsoft-Account hat noch kein Xbox-Profil.";
            if (code == 2148916238L) return "Child account: an adult must approve the Xbox privacy settings.";
            if (code == 2148916235L) return "Xbox Live is not available in this region.";
            if (code == 2148916234L) return "Xbox terms of use must be accepted first.";
            if (code == 2148916229L) return "Xbox family/online permissions are blocking sign-in.";
            if (code == 2148916227L) return "The Xbox account is suspended.";
            if (code == 2148916236L || code == 2148916237L) return "This account requires age or family approval.";
            return code == 0L ? null : "Xbox error XErr=" + code;
        } catch (Exception ignored) { return null; }
    }

    /**
     * The address moved to the origin that the system property names (a loopback stand-in, for
     * example), or unchanged when the property is unset. With astra.live.server set to
     * http://127.0.0.1:8080, https://login.live.com/oauth20_token.srf becomes
     * http://127.0.0.1:8080/oauth20_token.srf.
     */
    static String at(String property, String url) {
        String origin = System.getProperty(property, "").trim().replaceAll("/+$", "");
        return origin.isEmpty() ? url : origin + url.replaceFirst("^https://[^/]+", "");
    }

    private static LinkedHashMap<String, String> linkedMap(String... values) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // Reads arguments as key/value pairs; an odd last argument is ignored, and a repeated key
        // keeps its first position with the last value.
        for (int i = 0; i + 1 < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    /**
     * Trimmed length must be 4 to 16, made only of letters, digits, hyphens and spaces, e.g.
     * "ABCD-1234" passes and "AB" fails.
     */
    static boolean isValidDeviceUserCode(String userCode) {
        return userCode != null && userCode.trim().length() >= 4 && userCode.trim().length() <= 16
                && userCode.trim().matches("[A-Za-z0-9\\- ]+");
    }

    /**
     * Receives progress text on the thread that runs the sign-in.
     */
    public interface Status { void set(String text); }
    /**
     * message is always null when built by beginDeviceLogin; createdAt and expiresIn together give
     * the deadline.
     */
    public record DeviceCode(String deviceCode, String userCode, String verificationUri, String message,
                             int interval, int expiresIn, long createdAt, String cookie) {}

    /** Pending Microsoft device-code sign-in with the user code and browser link. */
    public final class BrowserPairing {
        /**
         * The user code shown to the person signing in.
         */
        public final String pairCode;
        public final String browserUrl;
        public final long expiresAt;
        /**
         * Sent on each token poll; kept private because only this service uses it.
         */
        private final String deviceCode;
        /**
         * Volatile fields may be changed between polls: the cookie is replaced after each
         * response, the interval grows on slow_down, and cancel may run on another thread.
         */
        private volatile String cookie;
        private volatile int intervalSeconds;
        private volatile boolean cancelled;

        private BrowserPairing(String pairCode, String browserUrl, String deviceCode, String cookie,
                               int intervalSeconds, long expiresAt) {
            this.pairCode = pairCode;
            this.browserUrl = browserUrl;
            this.deviceCode = deviceCode;
            this.cookie = cookie;
            this.intervalSeconds = intervalSeconds;
            this.expiresAt = expiresAt;
        }

        public long remainingSeconds() {
            // Clamped at 0 once the deadline has passed, and rounded down to whole seconds.
            return Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L);
        }

        public void cancel() { cancelled = true; }
    }
}
