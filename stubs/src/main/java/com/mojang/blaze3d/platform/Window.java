// Stand-in for Blaze3D's Window: a native handle, a GUI size and a title.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int guiScaledWidth, guiScaledHeight;
    private String title = "";

    public Window(long handle, int guiScaledWidth, int guiScaledHeight) {
        this.handle = handle;
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long handle() { return handle; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }
}
