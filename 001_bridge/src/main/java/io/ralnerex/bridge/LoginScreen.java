package io.ralnerex.bridge;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tells where Microsoft sign-in happens. The launcher reads no sign-in from the game and hands it no
 * tokens, so accounts are added in the launcher and reach this list through its account snapshot.
 */
public final class LoginScreen extends Screen implements AstraOverlay {
    private static final int BACKGROUND = 0xB80B0D0F, SURFACE = 0xFA181B1E, BORDER = 0xFF31373C, GREEN = 0xFF4C8B3C, TEXT = 0xFFE2E5E8, MUTED = 0xFF9DA3A8;
    private final Screen parent;

    public LoginScreen(Screen parent) { super(Component.literal("Login with Microsoft")); this.parent = parent; }
    @Override protected void init() {
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        addRenderableWidget(AstraButton.create(Component.literal("Back"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, BACKGROUND);
        int width = Math.min(560, this.width - 32), x = (this.width - width) / 2, height = Math.min(300, this.height - 24), y = (this.height - height) / 2;
        graphics.fill(x, y, x + width, y + height, SURFACE); graphics.fill(x, y, x + 3, y + height, GREEN); graphics.fill(x, y, x + width, y + 1, BORDER); graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.text(font, "LOGIN WITH MICROSOFT", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Sign-in happens in the Astra launcher", x + 20, y + 38, GREEN, false);
        graphics.text(font, "In the launcher, open Accounts, choose Add account", x + 20, y + 58, MUTED, false);
        graphics.text(font, "and sign in with your Microsoft account.", x + 20, y + 72, MUTED, false);
        graphics.text(font, "The account then appears in this list", x + 20, y + 92, MUTED, false);
        graphics.text(font, "from the next start of this instance.", x + 20, y + 106, MUTED, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    @Override public void onClose() { AstraScreen.open(minecraft, parent); }
    @Override public Screen astraParent() { return parent; }
}
