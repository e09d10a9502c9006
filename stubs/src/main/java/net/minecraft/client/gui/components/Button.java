// Stand-in for Minecraft's Button: a widget that runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public abstract class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
                     CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override protected void onClick() { onPress.onPress(this); }

    public interface OnPress { void onPress(Button button); }

    /** Narration is not modelled; the stand-in never asks for it. */
    public interface CreateNarration { Component createNarrationMessage(Supplier<Component> message); }
}
