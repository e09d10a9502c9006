/*
 * Lets a screen that opens over another report which screen to return to.
 */
package io.ralnerex.bridge;

import net.minecraft.client.gui.screens.Screen;

public interface AstraOverlay {
    Screen astraParent();
}
