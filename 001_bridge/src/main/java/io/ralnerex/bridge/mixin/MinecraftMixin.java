/*
 * Rebrands the window title and, at the end of each client tick, runs the one-time icon setup and
 * the spectator flight boost. The boost fields persist between ticks, recording which Abilities
 * object was sped up, its speed before boosting and the boosted value. That speed is restored when
 * sprint is released, the player leaves spectator, the feature is turned off or the Abilities
 * object changes.
 */
package io.ralnerex.bridge.mixin;

import io.ralnerex.bridge.FeatureSettings;
import io.ralnerex.bridge.WindowIcon;
import io.ralnerex.bridge.WindowTitle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Abilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MinecraftMixin {
    private Abilities astra$boostedAbilities;
    private float astra$normalSpeed;
    private float astra$boostSpeed;
    /**
     * Set before the first attempt, so a failing icon load is not retried every tick.
     */
    private boolean astra$iconTried;

    /** Brands every title updateTitle sets on the window. */
    @ModifyArg(method = "updateTitle", at = @At(value = "INVOKE",
        target = "Lcom/mojang/blaze3d/platform/Window;setTitle(Ljava/lang/String;)V"), remap = false)
    private String astra$brandTitle(String title) {
        return WindowTitle.format(title);
    }

    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void astra$features(CallbackInfo callback) {
        final Minecraft minecraft = (Minecraft) (Object) this;
        if (!astra$iconTried) {
            // Apply the branded title and the window icon once, on the first tick.
            astra$iconTried = true;
            minecraft.updateTitle();
            WindowIcon.apply(minecraft.getWindow().handle());
        }
        final Abilities abilities = minecraft.player == null ? null
            : minecraft.player.getAbilities();
        final boolean activeSpectatorBoost = abilities != null
            && minecraft.player.isSpectator()
            && minecraft.options.keySprint.isDown()
            && FeatureSettings.enabled("spectator_boost", true);
        if (astra$boostedAbilities != null && (!activeSpectatorBoost
            || abilities != astra$boostedAbilities)) {
            // Restores the speed only if it still equals the boost; a value changed elsewhere in
            // the meantime is left in place.
            if (Math.abs(astra$boostedAbilities.getFlyingSpeed()
                - astra$boostSpeed) < 0.00001F) {
                astra$boostedAbilities.setFlyingSpeed(astra$normalSpeed);
            }
            astra$boostedAbilities = null;
        }
        if (activeSpectatorBoost) {
            final float speed = abilities.getFlyingSpeed();
            // Recaptures the base speed for a new Abilities object or after an outside change;
            // otherwise the boosted value would be taken as the base and multiplied again each
            // tick.
            if (astra$boostedAbilities != abilities
                || Math.abs(speed - astra$boostSpeed) > 0.00001F) {
                astra$normalSpeed = speed;
            }
            astra$boostedAbilities = abilities;
            // For example, base 0.1 gives 0.36 and base 0.05 gives 0.18; the result is kept
            // between 0.18 and 1.0.
            astra$boostSpeed = Math.min(1.0F, Math.max(0.18F, astra$normalSpeed * 3.6F));
            abilities.setFlyingSpeed(astra$boostSpeed);
        }
    }
}
