/*
 * Decides whether a library, native or argument entry applies on the running machine. allowed
 * combines the entry's rule list, checked with no features set, with a check on LWJGL native
 * classifiers. allowedRules walks the rules in order; a rule matches when its os block and its
 * feature flags all hold. currentOs and currentArch turn system properties into the tokens that
 * both checks compare against.
 */
package ralnerex;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Rule evaluation for libraries, natives, and arguments. */
public final class Rules {
    private Rules() {}

    /**
     * Passes an empty feature map, so a rule that needs a feature set to true never matches here,
     * while one that needs it false does.
     */
    public static boolean allowed(Map<String, Object> value) {
        return allowedRules(Json.arr(value.get("rules")), Collections.emptyMap())
                && nativeArtifactMatches(value);
    }

    /**
     * LWJGL publishes one Maven artifact per platform and CPU, identified by its
     * classifier. Only the artifact for the current OS and architecture is kept;
     * a classifier without an architecture suffix is treated as x86_64.
     */
    private static boolean nativeArtifactMatches(Map<String, Object> value) {
        // A missing name becomes the empty string, which fails the prefix test, so the entry is
        // kept.
        String name = Json.str(value.get("name"), "");
        if (!name.startsWith("org.lwjgl:")) return true;
        String classifier = Maven.parse(name).classifier();
        if (classifier == null || !classifier.startsWith("natives-")) return true;

        final String os;
        final String architecture;
        // The equals-or-dash test keeps a classifier such as natives-windowsfoo out of this
        // branch; inside it the suffix is either empty or starts with a dash.
        if (classifier.equals("natives-windows") || classifier.startsWith("natives-windows-")) {
            os = "windows";
            String suffix = classifier.substring("natives-windows".length());
            // Drops the leading dash, e.g. natives-windows-arm64 gives suffix -arm64, then arm64;
            // plain natives-windows gives x86_64.
            architecture = suffix.isEmpty() ? "x86_64" : normalizeArch(suffix.substring(1));
        } else if (classifier.equals("natives-macos") || classifier.startsWith("natives-macos-")) {
            os = "osx";
            String suffix = classifier.substring("natives-macos".length());
            architecture = suffix.isEmpty() ? "x86_64" : normalizeArch(suffix.substring(1));
        } else if (classifier.equals("natives-linux") || classifier.startsWith("natives-linux-")) {
            os = "linux";
            String suffix = classifier.substring("natives-linux".length());
            architecture = suffix.isEmpty() ? "x86_64" : normalizeArch(suffix.substring(1));
        } else {
            // Unknown native families are left alone.
            return true;
        }
        // Both sides are normalized tokens, so natives-linux-aarch64 matches a JVM reporting
        // aarch64 as well as arm64.
        return os.equals(currentOs()) && architecture.equals(currentArch());
    }

    public static boolean allowedRules(List<Object> rules, Map<String, Boolean> features) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        // The last matching rule decides; a non-empty list where nothing matches disallows.
        // Example: an allow rule followed by a disallow rule for osx gives false on macOS.
        boolean result = false;
        for (Object it : rules) {
            Map<String, Object> rule = Json.obj(it);
            if (matches(rule, features)) {
                // A missing action counts as allow, the case is ignored, and any other value
                // disallows.
                result = "allow".equalsIgnoreCase(Json.str(rule.get("action"), "allow"));
            }
        }
        return result;
    }

    private static boolean matches(Map<String, Object> rule, Map<String, Boolean> features) {
        Map<String, Object> os = Json.obj(rule.get("os"));
        if (!os.isEmpty()) {
            String name = Json.str(os.get("name"));
            // The name is compared exactly against the tokens osx, windows and linux.
            if (name != null && !name.equals(currentOs())) {
                return false;
            }
            String arch = Json.str(os.get("arch"));
            if (arch != null && !arch.isBlank()) {
                // The arch is a regex found anywhere in the normalized or the raw os.arch, and
                // either hit is enough; x86 therefore also finds a match in x86_64.
                Pattern pattern = Pattern.compile(arch);
                if (!pattern.matcher(currentArch()).find()
                        && !pattern.matcher(System.getProperty("os.arch", "")).find()) {
                    return false;
                }
            }
            String version = Json.str(os.get("version"));
            if (version != null && !version.isBlank()
                    && !Pattern.compile(version).matcher(System.getProperty("os.version", "")).find()) {
                return false;
            }
        }
        // Each listed feature must equal the supplied flag, and an absent flag counts as false.
        for (Map.Entry<String, Object> feature : Json.obj(rule.get("features")).entrySet()) {
            if (Json.bool(feature.getValue(), false) != features.getOrDefault(feature.getKey(), false)) {
                return false;
            }
        }
        return true;
    }

    public static String currentOs() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The mac check runs first because darwin contains win.
        if (name.contains("mac") || name.contains("darwin")) {
            return "osx";
        }
        if (name.contains("win")) {
            return "windows";
        }
        return "linux";
    }

    public static String currentArch() {
        return normalizeArch(System.getProperty("os.arch", ""));
    }

    private static String normalizeArch(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64", "x64" -> "x86_64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            case "arm64", "aarch64" -> "arm64";
            case "arm", "armv7", "armv7l", "arm32" -> "arm32";
            // Unknown values pass through lowercased.
            default -> value.toLowerCase(Locale.ROOT);
        };
    }

    public static String nativeArchToken() {
        // Any normalized arch containing 64 gives 64, e.g. x86_64 or arm64; x86 and arm32 give 32.
        return currentArch().contains("64") ? "64" : "32";
    }
}
