package io.ralnerex.bridge;

/** Keeps the native window identity clean without changing gameplay state. */
public final class WindowTitle {
    public static final String BRAND = "Astra Client Minecraft";

    private WindowTitle() { }

    /**
     * Examples: "Minecraft 1.21" becomes "Astra Client Minecraft 1.21", "Other" becomes "Astra
     * Client Minecraft · Other", and blank input gives BRAND.
     */
    public static String format(String vanillaTitle) {
        if (vanillaTitle == null || vanillaTitle.isBlank()) return BRAND;
        final String title = vanillaTitle.strip();
        // Already-branded titles come back unchanged, so repeated calls never stack the prefix.
        if (title.equals(BRAND) || title.startsWith(BRAND + " ")
            || title.startsWith(BRAND + "*")) {
            return title;
        }
        // Replace the leading "Minecraft" with the brand while keeping the
        // rest of the original title.
        if (title.equals("Minecraft")) return BRAND;
        if (title.startsWith("Minecraft ") || title.startsWith("Minecraft*")) {
            return BRAND + title.substring("Minecraft".length());
        }
        return BRAND + " · " + title;
    }
}
