/*
 * Loads the bundled icon PNG, rescales it to four square sizes and hands them to GLFW as the
 * window's icon set, reaching LWJGL only through reflection. One GLFWImage buffer is allocated
 * with a slot per size; each pass fills a direct RGBA byte buffer and stores it in the matching
 * slot before the single glfwSetWindowIcon call. Any failure is logged and swallowed, and the
 * allocated native buffer is closed on both paths.
 */
package io.ralnerex.bridge;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Sets the native window icon through reflective GLFW calls. */
public final class WindowIcon {
    public static void apply(long window) {
        Object buffer = null;
        try (InputStream stream = WindowIcon.class.getResourceAsStream("/assets/astra_bridge/icon.png")) {
            final BufferedImage source = ImageIO.read(stream);
            final Class<?> imageClass = Class.forName("org.lwjgl.glfw.GLFWImage");
            final Class<?> bufferClass = Class.forName("org.lwjgl.glfw.GLFWImage$Buffer");
            final int[] sizes = {16, 32, 48, 256};
            // The slot count comes from sizes.length, so adding a size needs no other change.
            buffer = imageClass.getMethod("malloc", int.class).invoke(null, sizes.length);
            final var retained = new ArrayList<ByteBuffer>();
            for (int index = 0; index < sizes.length; index++) {
                final int size = sizes[index];
                final BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                final Graphics2D graphics = scaled.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics.drawImage(source, 0, 0, size, size, null);
                graphics.dispose();
                // Four bytes per pixel, so 48 gives 9216 bytes; the buffer is direct so native
                // code can read it.
                final ByteBuffer pixels = ByteBuffer.allocateDirect(size * size * 4);
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        final int argb = scaled.getRGB(x, y);
                        // Repacks Java's ARGB int into R, G, B, A byte order; for example
                        // 0x80FF2010 becomes FF 20 10 80.
                        pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24));
                    }
                }
                // Resets the position to zero and sets the limit to the written length so the
                // whole image is passed.
                pixels.flip();
                retained.add(pixels);
                final Object image = bufferClass.getMethod("get", int.class).invoke(buffer, index);
                imageClass.getMethod("set", int.class, int.class, ByteBuffer.class).invoke(image, size, size, pixels);
            }
            Class.forName("org.lwjgl.glfw.GLFW")
                .getMethod("glfwSetWindowIcon", long.class, bufferClass)
                .invoke(null, window, buffer);
            // Pixel buffers must remain reachable while GLFW copies them.
            Reference.reachabilityFence(retained);
        } catch (Exception exception) {
            // Keep launching even if an API moves or image init fails.
            System.err.println("[Astra Bridge] Window icon unavailable: "
                + exception.getClass().getSimpleName());
        } finally {
            // buffer is non-null only once malloc succeeded, so closing here releases that native
            // allocation even after an exception.
            if (buffer instanceof AutoCloseable closeable) {
                try { closeable.close(); } catch (Exception ignored) { }
            }
        }
    }
}
