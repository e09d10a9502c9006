/*
 * Compares release-style version strings by their leading numbers, up to three, and pads missing
 * parts with zero, so 1.20 equals 1.20.0.
 */
package ralnerex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MinecraftVersions {
    private MinecraftVersions() {}

    public static int compareRelease(String a, String b) {
        int[] left = releaseParts(a), right = releaseParts(b);
        // If either string has no leading number, plain string order is used instead.
        if (left.length == 0 || right.length == 0) return a.compareTo(b);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? left[i] : 0, y = i < right.length ? right[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    public static int[] releaseParts(String version) {
        if (version == null) return new int[0];
        // Only the prefix counts: 1.20.1-pre2 gives [1, 20, 1] and 24w14a gives [24], while a
        // string that does not start with a digit gives an empty array.
        Matcher m = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(version);
        if (!m.find()) return new int[0];
        int count = m.group(3) != null ? 3 : m.group(2) != null ? 2 : 1;
        int[] out = new int[count];
        for (int i = 1; i <= count; i++) out[i - 1] = Integer.parseInt(m.group(i));
        return out;
    }

    public static boolean between(String version, String min, String max) {
        // Both bounds are inclusive, and a version without a leading number is never in range.
        return releaseParts(version).length > 0
                && compareRelease(version, min) >= 0
                && compareRelease(version, max) <= 0;
    }
}
