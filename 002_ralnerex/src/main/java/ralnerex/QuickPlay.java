package ralnerex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Starts an instance and lets Minecraft join a server straight away. */
public final class QuickPlay {
    private record Pending(String address, String minecraftVersion) {}

    /**
     * Set only while launch runs. LaunchService builds the command on the same thread, so a
     * normal Play never sees an address.
     */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    private QuickPlay() {}

    /** Trimmed and lower-cased, with the default port dropped: " Host.org:25565 " gives "host.org". */
    public static String address(String raw) {
        String value = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) throw new IllegalArgumentException("The server has no address.");
        return value.replaceFirst(":25565$", "");
    }

    /** A normal launch whose game joins address on start. */
    public static LaunchService.LaunchResult launch(AppContext app, Models.Instance instance, String address, Consumer<String> events) throws Exception {
        PENDING.set(new Pending(address, instance.minecraftVersion));
        try {
            return app.launcher.launch(instance, events::accept);
        } finally {
            PENDING.remove();
        }
    }

    /**
     * Appends the join to the game arguments of a quick-play launch; any other command is
     * returned unchanged. Releases before 1.20 know only --server and --port.
     */
    public static List<String> arguments(List<String> command) {
        Pending pending = PENDING.get();
        if (pending == null) return command;
        List<String> out = new ArrayList<>(command);
        int[] release = MinecraftVersions.releaseParts(pending.minecraftVersion());
        if (release.length > 1 && release[0] == 1 && release[1] < 20) {
            // The port is split off only from host:port; an IPv6 address is passed as it is.
            String host = pending.address(), port = "25565";
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) { port = host.substring(colon + 1); host = host.substring(0, colon); }
            out.addAll(List.of("--server", host, "--port", port));
        } else {
            out.addAll(List.of("--quickPlayMultiplayer", pending.address()));
        }
        return out;
    }
}
