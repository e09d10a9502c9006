// Stand-in for Minecraft's Identifier: a namespace and a path.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    @Override public String toString() { return namespace + ":" + path; }
}
