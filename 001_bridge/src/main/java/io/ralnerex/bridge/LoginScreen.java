package io.ralnerex.bridge;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tells where Microsoft sign-in happens. The launcher reads no sign-in from the game and hands it no
 * tokens, so accounts are added in the launcher and reach this list through its account snapshot.
 */
public final class LoginScreen extends AstraPanel {

    public LoginScreen(Screen parent) { super(Component.literal("Login with Microsoft"), parent); }
    @Override protected void init() {
        int width = panelWidth(), x = panelX(), height = panelHeight(), y = panelY();
        addRenderableWidget(AstraButton.create(Component.literal("Back"), button -> onClose()).bounds(x + 20, y + height - 32, width - 40, 24).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawPanel(graphics);
        int x = panelX(), y = panelY();
        graphics.text(font, "LOGIN WITH MICROSOFT", x + 20, y + 20, TEXT, false);
        graphics.text(font, "Sign-in happens in the Astra launcher", x + 20, y + 38, GREEN, false);
        graphics.text(font, "In the launcher, open Accounts, choose Add account", x + 20, y + 58, MUTED, false);
        graphics.text(font, "and sign in with your Microsoft account.", x + 20, y + 72, MUTED, false);
        graphics.text(font, "The account then appears in this list", x + 20, y + 92, MUTED, false);
        graphics.text(font, "from the next start of this instance.", x + 20, y + 106, MUTED, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
