// Stand-in for Minecraft's Component: plain text; translation keys map to the English menu labels.
package net.minecraft.network.chat;

import java.util.Map;

public final class Component {
    private static final Map<String, String> ENGLISH = Map.of("menu.singleplayer", "Singleplayer",
        "menu.multiplayer", "Multiplayer", "menu.options", "Options...", "menu.quit", "Quit Game");
    private final String text;

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }

    /** An unknown key renders as the key itself. */
    public static Component translatable(String key) { return new Component(ENGLISH.getOrDefault(key, key)); }

    public String getString() { return text; }
}
