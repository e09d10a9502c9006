/*
 * Turns library entries from version metadata into Maven repository paths, download URLs and
 * checksums. parse splits a group:artifact:version[:classifier][@extension] string into a
 * Coordinate, and path() lays that out in the standard repository layout. The lookup methods
 * prefer the explicit url, path or sha1 under downloads.artifact, or under downloads.classifiers
 * for a given classifier. When those are absent, they fall back to values derived from the library
 * name.
 */
package ralnerex;

import java.util.List;
import java.util.Map;

public final class Maven {
    private Maven() {}

    public record Coordinate(String group, String artifact, String version, String classifier, String extension) {
        /**
         * Example: org.ow2.asm:asm:9.6 gives org/ow2/asm/asm/9.6/asm-9.6.jar, and with classifier
         * natives-linux and extension zip it ends in asm-9.6-natives-linux.zip. A null or blank
         * classifier is left out, and a null or blank extension becomes jar.
         */
        public String path() {
            String classifierPart = classifier == null || classifier.isBlank() ? "" : "-" + classifier;
            String ext = extension == null || extension.isBlank() ? "jar" : extension;
            return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifierPart + "." + ext;
        }

        /**
         * Identifies a library regardless of version: the group, the artifact and any non-null
         * classifier, joined by colons.
         */
        public String key() {
            return group + ":" + artifact + (classifier == null ? "" : ":" + classifier);
        }
    }

    public static Coordinate parse(String name) {
        if (name == null) throw new IllegalArgumentException("Missing Maven coordinate");
        String extension = "jar";
        // The extension is taken from after the first '@' and removed before splitting; for
        // example, a:b:1.0@zip gives extension zip.
        int at = name.indexOf('@');
        if (at >= 0) {
            extension = name.substring(at + 1);
            name = name.substring(0, at);
        }
        String[] parts = name.split(":");
        if (parts.length < 3) throw new IllegalArgumentException("Bad Maven coordinate: " + name);
        // Fewer than three parts is an error; a fourth part is the classifier, and any further
        // parts are ignored.
        String classifier = parts.length >= 4 ? parts[3] : null;
        return new Coordinate(parts[0], parts[1], parts[2], classifier, extension);
    }

    public static String artifactUrl(Map<String, Object> library, String classifier) {
        Map<String, Object> downloads = Json.obj(library.get("downloads"));
        Map<String, Object> artifact = classifier == null ? Json.obj(downloads.get("artifact")) : Json.obj(Json.obj(downloads.get("classifiers")).get(classifier));
        String direct = Json.str(artifact.get("url"));
        if (direct != null && !direct.isBlank()) return direct;
        Coordinate coordinate = parse(Json.str(library.get("name")));
        // An explicit classifier replaces any classifier from the name before the path is built.
        if (classifier != null) {
            coordinate = new Coordinate(coordinate.group(), coordinate.artifact(), coordinate.version(), classifier, coordinate.extension());
        }
        // Without a url field the default libraries host is used, and a slash is appended when
        // missing so the path joins correctly.
        String base = Json.str(library.get("url"), "https://libraries.minecraft.net/");
        if (!base.endsWith("/")) base += "/";
        return base + coordinate.path();
    }

    public static String artifactPath(Map<String, Object> library, String classifier) {
        Map<String, Object> downloads = Json.obj(library.get("downloads"));
        Map<String, Object> artifact = classifier == null ? Json.obj(downloads.get("artifact")) : Json.obj(Json.obj(downloads.get("classifiers")).get(classifier));
        String direct = Json.str(artifact.get("path"));
        if (direct != null && !direct.isBlank()) return direct;
        Coordinate coordinate = parse(Json.str(library.get("name")));
        if (classifier != null) {
            coordinate = new Coordinate(coordinate.group(), coordinate.artifact(), coordinate.version(), classifier, coordinate.extension());
        }
        return coordinate.path();
    }

    public static String sha1(Map<String, Object> library, String classifier) {
        Map<String, Object> downloads = Json.obj(library.get("downloads"));
        Map<String, Object> artifact = classifier == null ? Json.obj(downloads.get("artifact")) : Json.obj(Json.obj(downloads.get("classifiers")).get(classifier));
        String sha = Json.str(artifact.get("sha1"));
        // Only a null sha1 falls back, unlike the blank checks for url and path; the fallback is
        // the first entry of the library's checksums array, or null when that array is empty.
        if (sha != null) return sha;
        List<Object> checksums = Json.arr(library.get("checksums"));
        return checksums.isEmpty() ? null : Json.str(checksums.get(0));
    }

    public static String nativeClassifier(Map<String, Object> library) {
        // The natives map is keyed by the current OS name, and its value may contain ${arch},
        // which is replaced by the native architecture token; no entry for this OS means null.
        String raw = Json.str(Json.obj(library.get("natives")).get(Rules.currentOs()));
        if (raw == null) return null;
        return raw.replace("${arch}", Rules.nativeArchToken());
    }
}
