/*
 * Tests boost and jumps through Racer's static boost, flame and trail state. Holding key 1 raises
 * the gear and then crashes the bike, boosting from segment 100 launches a jump that lands with a
 * trail, and a trick held into the landing crashes. sparks is also used by ModeTest to check that
 * no type 1 trail is live.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StuntTest {
    /**
     * Scans the 15 trail slots for a live entry of type 1.
     */
    static boolean sparks() {
        for (int i = 0; i < 15; i++) {
            if (Racer.trailLife[i] > 0 && Racer.trailType[i] == 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void heldBoostHeatsRaisesTheGearAndOverheatsIntoACrash() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 0, 0, 150000);
        Play.run(10, 1);
        assertEquals(2, World.player.gear);
        assertTrue(Racer.boostCharge > 0 && Racer.boosting);
        assertFalse(sparks());
        int speed = World.player.speed;
        int levels = 1;
        // Boost is held until gear 4 and sparks both appear, with each flameLevel seen recorded as
        // a bit. Since levels starts with bit 0 set, the final 15 means levels 0 to 3 were all
        // reached.
        while (World.player.gear < 4 || !sparks()) {
            Play.run(1, 1);
            levels |= 1 << Racer.flameLevel;
        }
        // Gear 4 with sparks appears only once boostCharge is above 34406.
        assertTrue(Racer.boostCharge > 34406 && World.player.gear == 4);
        for (int f = 0; f < 10; f++) {
            Play.run(1, 1);
            levels |= 1 << Racer.flameLevel;
        }
        assertTrue(World.player.speed > speed + 50000);
        assertEquals(15, levels);
        // Holding the boost after that ends in a crash of type 0 that empties the charge.
        while (!World.player.crashed) {
            Play.run(1, 1);
        }
        assertEquals(0, World.player.crashType);
        assertEquals(0, Racer.boostCharge);

        // In a fresh race, charge built up over 20 frames falls by exactly DT per frame once key 1
        // is released, while the gear stays at 1.
        Play.alone();
        Play.run(20, 1);
        int charge = Racer.boostCharge;
        Play.run(5);
        assertEquals(charge - 5 * World.DT, Racer.boostCharge);
        assertEquals(1, World.player.gear);
    }

    @Test
    public void boostingOntoTheLipIsABigJumpAndTheLandingThrowsDust() throws Exception {
        Play.start(0, 0);
        World.rivalCount = 1;
        Racer r = World.rivals[0];
        Play.place(World.player, 1, 100, 0, 150000);
        Play.place(r, 1, 101, 300, 140000);
        r.engaged = true;
        // After 35 boosted frames from segment 100, boost is held until the height leaves 0, which
        // must show flying and text 155.
        Play.run(35, 1);
        while (World.player.height == 0) {
            Play.run(1, 1);
        }
        assertTrue(World.player.flying);
        assertEquals(World.texts[155], World.message);
        while (World.player.height > 0) {
            Play.run(1);
        }
        // The landing must follow a peak above 300, without a crash, and start trail slot 0.
        assertTrue(World.player.peakHeight > 300);
        assertTrue(World.player.landed && !World.player.crashed);
        assertTrue(Racer.trailLife[0] > 0);
        boolean rivalTrick = false;
        // Within 80 frames the engaged rival, placed one segment ahead, must be seen flying with a
        // trick set.
        for (int f = 0; f < 80; f++) {
            Play.run(1);
            rivalTrick |= r.flying && r.trickId != -1;
        }
        assertTrue(rivalTrick);
    }

    @Test
    public void aTrickHeldIntoTheLandingIsACrash() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 100, 0, 150000);
        while (World.player.height < 300) {
            Play.run(1, 1);
        }
        Play.run(1);
        // After one free frame at height 300, key 4 starts trick 3. Holding it down to height 0
        // leaves an animation running and crashes with type 0.
        Play.run(1, 4);
        assertEquals(3, World.player.trickId);
        assertEquals(World.texts[153], World.message);
        while (World.player.height > 0) {
            Play.run(1, 4);
        }
        assertNotEquals(-1, World.player.anim);
        assertTrue(World.player.crashed);
        assertEquals(0, World.player.crashType);
    }
}
