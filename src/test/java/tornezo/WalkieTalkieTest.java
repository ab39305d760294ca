/*
 * Drives a walkie-talkie from tuning to talking. The player sneak-uses the walkie to open its
 * screen, which shows VHF 145.0 MHz, and one ">" click moves the held stack to 145.5 MHz. Holding
 * use then starts a transmission: the start sound plays at the player and at Bob, whose walkie is
 * on 145.5, but not at Carol, who stays on 145.0. Only Bob's private channel gets the spoken
 * frames. After release, Bob hears the end sound, the HUD loses its TX line and further speech is
 * not sent.
 */
package tornezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import tornezo.init.ModItems;
import tornezo.init.ModSounds;
import tornezo.item.WalkieTalkieItem;

class WalkieTalkieTest extends VoiceGameTest {
    /**
     * Renders the in-game overlay once and joins every string it drew with "|", so a test can look
     * for text anywhere on it.
     */
    String hud() {
        GuiGraphics g = new GuiGraphics(427);
        mc.gui.render(g, DeltaTracker.ONE);
        return String.join("|", g.strings());
    }

    @Test
    void tuneThenHoldToTalkReachesWalkiesOnTheFrequency() {
        ServerPlayer bob = withWalkie(join("Bob", 100.5, 64, 0.5), 145.5f);
        ServerPlayer carol = withWalkie(join("Carol", 50.5, 64, 0.5), 145.0f);
        hold(ModItems.WALKIE_TALKIE.get());
        sneak(true);
        useItem();
        sneak(false);
        assertTrue(screenText().contains("VHF 145.0 MHz"));
        click(">");
        assertEquals(145.5f, WalkieTalkieItem.getFrequency(player.getMainHandItem()));
        mc.screen.onClose();
        tick(1);

        useItem();
        assertTrue(played(ModSounds.WALKIE_PTT_START.get(), player.blockPosition()));
        assertTrue(played(ModSounds.WALKIE_PTT_START.get(), bob.blockPosition()));
        assertFalse(played(ModSounds.WALKIE_PTT_START.get(), carol.blockPosition()));
        assertTrue(hud().contains("TX 145.5 MHz"));
        speak(player);
        speak(player);
        // Two frames spoken give two frames on Bob's private channel, and none for Carol, who is
        // 0.5 MHz off.
        assertEquals(2, heardBy(bob));
        assertEquals(0, heardBy(carol));

        mc.player.releaseUsingItem();
        assertTrue(played(ModSounds.WALKIE_PTT_END.get(), bob.blockPosition()));
        assertFalse(hud().contains("TX"));
        speak(player);
        // Still 2, so the frame spoken after release reached no one.
        assertEquals(2, heardBy(bob));
    }
}
