// Stand-in for Minecraft's client main: a game driven by typed commands, one a line, in a blank GLFW window under a display.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;

/**
 * Unlike the game's launcher, which parses its full set of options and runs a rendering loop, this
 * stub drives the client from typed commands: a daemon thread queues lines from standard input,
 * and the loop waits on that queue until the next 50 ms tick is due. Each command runs at once,
 * then the open screen's title, texts and buttons, the window title and the player are printed.
 * Printed output is copied to logs/latest.log through the Tee stream.
 */
public final class Main {
    private static final String HELP = "Commands: key <GLFW code> [action], click <button label>, sprint on|off, "
        + "spectator on|off, tick [count], screen, quit";
    /** Put after the last line once standard input closes; compared by identity. */
    private static final String END = new String("end of input");

    private Main() {}

    /**
     * Of the launcher's arguments only --gameDir is used. Starts on the title screen and ticks 20
     * times a second until input closes, "quit" is typed or the game stops itself.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        // The game keeps earlier logs as archived files, but this stub simply overwrites
        // logs/latest.log on each start.
        Files.createDirectories(gameDir.resolve("logs"));
        PrintStream console = System.out, errors = System.err;
        try (OutputStream log = Files.newOutputStream(gameDir.resolve("logs").resolve("latest.log"))) {
            // As in the game, everything printed also goes to logs/latest.log.
            System.setOut(new PrintStream(new Tee(console, log), true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(new Tee(errors, log), true, StandardCharsets.UTF_8));
            run();
        } finally {
            System.setOut(console);
            System.setErr(errors);
        }
    }

    private static void run() throws InterruptedException {
        Minecraft minecraft = new Minecraft(new Window(854, 480));
        minecraft.updateTitle();
        minecraft.gui.setScreen(new TitleScreen());
        System.out.println(HELP);
        print(minecraft);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
            }
            input.add(END);
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (minecraft.isRunning()) {
            String line = input.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                minecraft.tick();
                nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            } else if (line == END) {
                break;
            } else if (!line.isBlank()) {
                System.out.println("> " + line.strip());
                // A key code or tick count that is not a number only shows the commands again.
                try { command(minecraft, line.strip()); } catch (NumberFormatException e) { System.out.println(HELP); }
                print(minecraft);
            }
        }
        System.out.println("Stopping!");
        minecraft.getWindow().close();
    }

    private static void command(Minecraft minecraft, String line) {
        String[] words = line.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "key" -> {
                // Without an action the key is pressed (1) and released (0).
                String[] parts = argument.split("\\s+");
                KeyEvent key = new KeyEvent(Integer.parseInt(parts[0]));
                long handle = minecraft.getWindow().handle();
                if (parts.length > 1) minecraft.keyboardHandler.keyPress(handle, Integer.parseInt(parts[1]), key);
                else {
                    minecraft.keyboardHandler.keyPress(handle, 1, key);
                    minecraft.keyboardHandler.keyPress(handle, 0, key);
                }
            }
            case "click" -> click(minecraft, argument);
            case "sprint" -> minecraft.options.keySprint.setDown(argument.equalsIgnoreCase("on"));
            case "spectator" -> {
                // The first player joins a world, which closes the open screen.
                boolean joining = minecraft.player == null;
                minecraft.player = new LocalPlayer(argument.equalsIgnoreCase("on"));
                if (joining) minecraft.gui.setScreen(null);
            }
            case "tick" -> {
                for (int i = argument.isEmpty() ? 1 : Integer.parseInt(argument); i > 0; i--) minecraft.tick();
            }
            case "screen" -> {}
            case "quit" -> minecraft.stop();
            default -> System.out.println(HELP);
        }
    }

    /**
     * Clicks the middle of the button whose label matches, ignoring case and runs of spaces, or else
     * of the first whose label starts with it ("Steve" for "Steve   [ACTIVE]").
     */
    private static void click(Minecraft minecraft, String label) {
        Screen screen = minecraft.gui.screen();
        List<AbstractWidget> widgets = screen == null || label.isBlank() ? List.of() : screen.children();
        AbstractWidget button = widgets.stream().filter(widget -> plain(widget.getMessage().getString()).equals(plain(label))).findFirst()
            .or(() -> widgets.stream().filter(widget -> plain(widget.getMessage().getString()).startsWith(plain(label))).findFirst())
            .orElse(null);
        if (button == null) System.out.println("No button \"" + label + "\" on this screen.");
        else if (!screen.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0)) {
            System.out.println("The button \"" + label + "\" is inactive.");
        }
    }

    private static String plain(String label) { return label.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }

    /** What the window shows: the screen's title, texts and buttons, the window title and the player. */
    private static void print(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        StringBuilder out = new StringBuilder();
        if (screen == null) out.append("Screen: none (in game)\n");
        else {
            out.append("Screen: ").append(screen.getTitle().getString()).append('\n');
            List<String> labels = screen.children().stream().map(widget -> widget.getMessage().getString()).toList();
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, -1, -1, 0F);
            for (GuiGraphicsExtractor.Drawn drawn : graphics.drawn()) {
                if (drawn.kind().equals("text") && !labels.contains(drawn.text())) out.append("  text: ").append(drawn.text()).append('\n');
            }
            for (AbstractWidget widget : screen.children()) {
                out.append("  button: [").append(widget.getMessage().getString()).append(widget.active ? "]\n" : "] (inactive)\n");
            }
        }
        out.append("Window: ").append(minecraft.getWindow().getTitle()).append('\n');
        if (minecraft.player != null) {
            out.append(String.format(Locale.ROOT, "Player: %s, sprint %s, flying speed %.2f%n",
                minecraft.player.isSpectator() ? "spectator" : "not spectating",
                minecraft.options.keySprint.isDown() ? "on" : "off", minecraft.player.getAbilities().getFlyingSpeed()));
        }
        System.out.print(out);
    }

    /** Writes to the console and the log file. */
    private static final class Tee extends OutputStream {
        private final OutputStream console, log;

        Tee(OutputStream console, OutputStream log) {
            this.console = console;
            this.log = log;
        }

        @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
            console.write(bytes, offset, length);
            synchronized (log) { log.write(bytes, offset, length); }
        }

        @Override public void flush() throws IOException {
            console.flush();
            synchronized (log) { log.flush(); }
        }
    }
}
