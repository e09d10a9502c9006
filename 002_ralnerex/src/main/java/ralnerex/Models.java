/*
 * Holds the launcher's plain data types: version and mod-search records, plus two mutable classes
 * for a game instance and a sign-in session. Instance and AuthSession each turn themselves into an
 * ordered string-keyed map with toJson and rebuild from one with fromJson, using the Json helpers
 * and a default for each missing field.
 */
package ralnerex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Models {
    private Models() {
    }

    /**
     * toString returns only the id, so any text rendering of a version shows just that id.
     */
    public record VersionInfo(String id, String type, String url, String releaseTime, String sha1) {
        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Instance {
        /**
         * The two-argument-short constructor leaves loaderVersion, launchVersionId and storagePath
         * null; only fromJson or direct assignment sets them.
         */
        public String id, name, minecraftVersion, loader, loaderVersion, launchVersionId, storagePath;
        public int memoryMb;
        public boolean performanceProfile;
        public long createdAt;

        public Instance() {
        }

        /**
         * Turns the performance profile on and stamps createdAt with the current time, so a
         * freshly built instance differs from a no-argument one, which leaves both at false and 0.
         */
        public Instance(String id, String name, String minecraftVersion, String loader, int memoryMb) {
            this.id = id;
            this.name = name;
            this.minecraftVersion = minecraftVersion;
            this.loader = loader;
            this.memoryMb = memoryMb;
            this.performanceProfile = true;
            createdAt = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            // Falls back to the Minecraft version when the name is null or blank, so an unnamed
            // instance still shows a label.
            return name == null || name.isBlank() ? minecraftVersion : name;
        }

        public Map<String, Object> toJson() {
            // A LinkedHashMap keeps the keys in the order written here, giving stable serialized
            // output.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", id);
            out.put("name", name);
            out.put("minecraftVersion", minecraftVersion);
            out.put("loader", loader);
            out.put("loaderVersion", loaderVersion);
            out.put("launchVersionId", launchVersionId);
            out.put("memoryMb", memoryMb);
            out.put("performanceProfile", performanceProfile);
            out.put("storagePath", storagePath);
            out.put("createdAt", createdAt);
            return out;
        }

        /**
         * The second argument of each Json call is the default for that field: a fresh random UUID
         * for id, "Instance", an empty version, "vanilla", 4096 MB, the profile on, and the load
         * time for createdAt.
         */
        public static Instance fromJson(Object value) {
            Map<String, Object> map = Json.obj(value);
            Instance out = new Instance();
            out.id = Json.str(map.get("id"), UUID.randomUUID().toString());
            out.name = Json.str(map.get("name"), "Instance");
            out.minecraftVersion = Json.str(map.get("minecraftVersion"), "");
            out.loader = Json.str(map.get("loader"), "vanilla");
            out.loaderVersion = Json.str(map.get("loaderVersion"));
            out.launchVersionId = Json.str(map.get("launchVersionId"));
            out.memoryMb = Json.integer(map.get("memoryMb"), 4096);
            out.performanceProfile = Json.bool(map.get("performanceProfile"), true);
            out.storagePath = Json.str(map.get("storagePath"));
            out.createdAt = Json.lng(map.get("createdAt"), System.currentTimeMillis());
            return out;
        }
    }

    public static final class AuthSession {
        public String msRefreshToken, msAccessToken, mcAccessToken, uuid, username, xuid, skinUrl;
        public String skinVariant;
        public long msExpiresAt, mcExpiresAt;
        public boolean ownsGame;

        /**
         * The Minecraft token counts as usable only with the token, uuid and username all present
         * and more than a minute of life left; for example, an expiry 30 seconds from now returns
         * false.
         */
        public boolean usableMinecraftToken() {
            return mcAccessToken != null && uuid != null && username != null
                    && mcExpiresAt > System.currentTimeMillis() + 60_000L;
        }

        public Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("msRefreshToken", msRefreshToken);
            out.put("msAccessToken", msAccessToken);
            out.put("msExpiresAt", msExpiresAt);
            out.put("mcAccessToken", mcAccessToken);
            out.put("mcExpiresAt", mcExpiresAt);
            out.put("uuid", uuid);
            out.put("username", username);
            out.put("xuid", xuid);
            out.put("skinUrl", skinUrl);
            out.put("skinVariant", skinVariant);
            out.put("ownsGame", ownsGame);
            return out;
        }

        public static AuthSession fromJson(Object value) {
            Map<String, Object> map = Json.obj(value);
            AuthSession out = new AuthSession();
            out.msRefreshToken = Json.str(map.get("msRefreshToken"));
            out.msAccessToken = Json.str(map.get("msAccessToken"));
            // Both expiry times default to 0, which is always in the past, so a session loaded
            // without them reports no usable token.
            out.msExpiresAt = Json.lng(map.get("msExpiresAt"), 0L);
            out.mcAccessToken = Json.str(map.get("mcAccessToken"));
            out.mcExpiresAt = Json.lng(map.get("mcExpiresAt"), 0L);
            out.uuid = Json.str(map.get("uuid"));
            out.username = Json.str(map.get("username"));
            out.xuid = Json.str(map.get("xuid"));
            out.skinUrl = Json.str(map.get("skinUrl"));
            // The skin variant defaults to "classic", and game ownership defaults to false until
            // set.
            out.skinVariant = Json.str(map.get("skinVariant"), "classic");
            out.ownsGame = Json.bool(map.get("ownsGame"), false);
            return out;
        }
    }

    /**
     * toString returns the title, so text rendering of a search hit shows its display title.
     */
    public record ModSearchHit(String projectId, String slug, String title, String description, String iconUrl,
                        long downloads, String author) {
        @Override
        public String toString() {
            return title;
        }
    }
}
