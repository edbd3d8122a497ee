/*
 * Checks pickups kept in World.pool: spawning ahead of the bike, collection and its rewards,
 * bobbing, and removal once left behind. Each test resets to a race with no rivals through
 * Play.alone. It then either rides the player past spawn points or uses dropAt to set a pickup
 * directly on the player and runs a frame to collect it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    @Test
    public void aSpawnerPutsAPickupAheadThatTheBikeCollects() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 283, 300, 140000);
        // Riding from segment 283 to 286 on lap 1 spawns slot 0 at segment 13 of lap 2, so the
        // spawn position wraps over the line. The pickup keeps the player's x of 300 and sits at
        // height 60.
        while (World.player.segment < 286) {
            Play.run(1);
        }
        Racer pickup = World.pool[0];
        assertTrue(pickup.active);
        assertEquals(13, pickup.segment);
        assertEquals(2, pickup.lap);
        assertEquals(300, pickup.x);
        assertEquals(60, pickup.height);
        for (int f = 0; f < 200 && !pickup.hit; f++) {
            Play.run(1);
        }
        // Collection sets shieldTimer to about 40960 minus one frame's DT, with a two-frame
        // tolerance for which frame the hit fell on.
        assertEquals(40960 - World.DT, World.player.shieldTimer, 2 * World.DT);
        Play.run(5);
        // After collection the pickup rises well above the bike, and it is deactivated within 25
        // more frames.
        assertTrue(pickup.height > World.player.height + 240);
        Play.run(25);
        assertFalse(pickup.active);
    }

    /**
     * Resets pool slot 1 onto the player's lap, segment and offset at x 0, so a single frame
     * collects it in the tests below.
     */
    static Racer dropAt(int type, int height) {
        Racer pickup = World.pool[1];
        pickup.reset(World.player.lap, World.player.segment, World.player.segOffset, 0);
        pickup.active = true;
        pickup.hit = false;
        pickup.pickupTimer = -1;
        pickup.pickupType = type;
        // Type 0 gives a lean of 111 and type 6 gives 117.
        pickup.lean = 106 + 5 + type;
        pickup.height = height;
        pickup.bobDir = 1;
        return pickup;
    }

    @Test
    public void eachPickupTypeGivesItsReward() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 2, 0, 0);
        dropAt(0, 0);
        Play.run(1);
        // Type 0 adds 1000 and type 1 adds 2500, making 3500; type 2 then empties a boostCharge of
        // 20000 to 0.
        assertEquals(1000, World.score);
        dropAt(1, 0);
        Play.run(1);
        assertEquals(3500, World.score);
        Racer.boostCharge = 20000;
        dropAt(2, 0);
        Play.run(1);
        assertEquals(0, Racer.boostCharge);
        // weaponCharges is zeroed before each drop, so the check sees only this pickup's grant:
        // weaponLevel type - 2 (1 to 3) with 2 charges.
        for (int type = 3; type <= 5; type++) {
            World.player.weaponCharges = 0;
            dropAt(type, 0);
            Play.run(1);
            assertEquals(type - 2, World.player.weaponLevel);
            assertEquals(2, World.player.weaponCharges);
        }
        dropAt(6, 0);
        Play.run(1);
        assertTrue(World.player.shieldTimer > 40000);
    }

    @Test
    public void aPickupBobsAndIsRemovedOnceLeftBehind() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 60, 0, 0);
        Racer pickup = dropAt(0, 0);
        // At x 500 the pickup is not collected, so it can bob for 40 frames.
        pickup.x = 500;
        int top = 0;
        for (int f = 0; f < 40; f++) {
            Play.run(1, 2);
            // The height must stay between 0 and 100 in steps of 10 and reach 100 at some point.
            assertTrue(pickup.height >= 0 && pickup.height <= 100 && pickup.height % 10 == 0);
            top = Math.max(top, pickup.height);
        }
        assertEquals(100, top);
        assertTrue(pickup.active);
        // Moving the player two segments ahead leaves the pickup behind, and the next frame
        // deactivates it.
        World.player.segment = 62;
        Play.run(1);
        assertFalse(pickup.active);
    }

    @Test
    public void noPickupSpawnsInTheLastSegmentsOfTheRaceOrIntoAFullPool() throws Exception {
        Play.alone();
        // The same stretch that spawns on lap 1 must spawn nothing on lap 3.
        Play.place(World.player, 3, 283, 300, 140000);
        Play.run(15);
        assertTrue(World.player.segment > 285);
        assertFalse(World.pool[0].active);
        Play.alone();
        // Every pool slot is made active at segment 295, x -500, so a spawn would have to
        // overwrite one; all slots must still be at 295 afterwards.
        for (Racer p : World.pool) {
            p.active = true;
            p.lap = 1;
            p.segment = 295;
            p.x = -500;
        }
        Play.place(World.player, 1, 283, 300, 140000);
        Play.run(15);
        for (Racer p : World.pool) {
            assertEquals(295, p.segment);
        }
    }
}
