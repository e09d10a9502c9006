// Stand-in for Fabric Loader's Knot class loader: defines the game's and the mods' classes itself, through Mixin.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class KnotClassLoader extends URLClassLoader {
    /** Set once the mixin configs are added; classes loaded before are left as they are. */
    IMixinTransformer transformer;

    /** mods are the mod jars; the game's classes come from the parent's class path, as the client jar is on it. */
    KnotClassLoader(URL[] mods, ClassLoader parent) { super("knot", mods, parent); }

    /** Classes of Minecraft and of the mods are defined here, so Mixin sees them; the rest (Mixin, the loader, the JDK) come from the parent. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                String path = name.replace('.', '/') + ".class";
                boolean game = name.startsWith("net.minecraft.") || name.startsWith("com.mojang.");
                byte[] bytes = game || findResource(path) != null ? bytes(path) : null;
                if (bytes == null) return super.loadClass(name, resolve);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The mods' resources first, then the class path's, JDK classes included. */
    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    /** The bytes of a class or resource file, or null if there is none. */
    byte[] bytes(String path) {
        try (InputStream in = getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
