// Stand-in for Blaze3D's Window: a GUI size, a title and, under a display, a real GLFW window without a client API (no OpenGL).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final long handle;
    private final int guiScaledWidth, guiScaledHeight;
    private String title = "";

    /** Opens the GLFW window; with no display, or when glfwInit fails, the handle stays 0. */
    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
        long window = 0;
        if (GLFW.glfwInit()) {
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            window = GLFW.glfwCreateWindow(guiScaledWidth, guiScaledHeight, title, 0, 0);
        }
        handle = window;
    }

    public long handle() { return handle; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public void setTitle(String title) {
        this.title = title;
        if (handle != 0) GLFW.glfwSetWindowTitle(handle, title);
    }

    public String getTitle() { return title; }

    /** Destroys the GLFW window when the game quits. */
    public void close() {
        if (handle != 0) GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
