/*
 * Checks the race modes and special tracks picked by the two arguments of Play.start. Each test
 * starts a fresh seeded race, moves racers with Play.place or Play.beside, steps frames with
 * Play.run and then asserts on World and Racer fields. Since World and Racer keep static state,
 * every test calls Play.start first so earlier tests cannot leak into it. The knock-down test sets
 * FightTest.rival and FightTest.side before calling FightTest.strike, and other tests borrow
 * helpers from StuntTest and RaceTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModeTest {
    @Test
    public void aDuelKeepsItsRivalEngagedFastAtTheStartAndAttackingByLevel() throws Exception {
        Play.start(1, 0);
        assertEquals(1, World.rivalCount);
        Racer r = World.rivals[0];
        Play.run(1);
        assertTrue(r.engaged);
        // One frame is enough for the rival's target speed to be 140 percent of the player's in
        // integer arithmetic; a player target of 100000 gives 140000.
        assertEquals(World.player.targetSpeed * 140 / 100, r.targetSpeed);
        // With the rival 40 segments ahead of the player, the next frame must leave it in aiState
        // 2 and still engaged.
        Play.place(r, 1, 100, 0, 140000);
        Play.place(World.player, 1, 60, 0, 140000);
        Play.run(1);
        assertEquals(2, r.aiState);
        assertTrue(r.engaged);
        r.behavior = 1;
        // The rival is put 150 across from the player every frame so it stays level until it
        // attacks. The 200-frame cap makes a missing attack fail the assertions instead of looping
        // forever.
        for (int f = 0; f < 200 && r.attack == 0; f++) {
            Play.beside(r, 150);
            Play.run(1);
        }
        assertEquals(-7, r.attack);
        // The expected timer is the level's delay shifted left by 12 and divided by 1000; a delay
        // of 500 gives 2048000 / 1000 = 2048.
        assertEquals((Tables.attackDelays[World.level] << 12) / 1000, r.attackTimer);
    }

    @Test
    public void aDuelRunsCrashTimersAtDoubleRate() throws Exception {
        Play.start(1, 0);
        Play.place(World.player, 1, 119, 0, 40000);
        // Offset 230 starts the bike late in segment 119, so six frames carry it on into the
        // crash.
        World.player.segOffset = 230;
        Play.run(6);
        assertTrue(World.player.crashed);
        // Six frames taking 2 * DT each remove 12 * DT from the 12288 the hit timer started at.
        assertEquals(12288 - 12 * World.DT, World.player.hitTimer);
    }

    @Test
    public void knockedDownRivalsLeaveAndTheRaceEndsWhenNoneIsLeft() throws Exception {
        Play.start(2, 0);
        // Only two rivals count, so the end of the race depends on those two alone.
        World.rivalCount = 2;
        FightTest.rival = World.rivals[0];
        FightTest.side = -150;
        Play.place(World.player, 1, 62, 0, 140000);
        FightTest.strike(9);
        FightTest.strike(9);
        assertEquals(10, World.rivals[0].crashType);
        assertFalse(World.gameOver);
        // Up to 300 frames are stepped until the downed rival is deactivated, and the race must
        // stay open while a rival remains.
        for (int f = 0; f < 300 && World.rivals[0].active; f++) {
            Play.run(1);
        }
        assertFalse(World.rivals[0].active);
        assertFalse(World.gameOver);
        FightTest.rival = World.rivals[1];
        FightTest.strike(9);
        FightTest.strike(9);
        // Downing the last rival ends the race at once, before any further frame, with turns at 2.
        // The frame after that deactivates this rival too.
        assertTrue(World.gameOver);
        assertEquals(2, World.turns);
        Play.run(1);
        assertFalse(World.rivals[1].active);
    }

    @Test
    public void thePacerRestartsAtTheLineAndCrossesItWhenTheTargetTimeIsUp() throws Exception {
        Play.start(3, 0);
        Racer r = World.rivals[0];
        // The player starts at segment 299 of lap 0, so three frames take it onto lap 1. The rival
        // must also be on lap 1, engaged, within the first two segments.
        Play.place(World.player, 0, 299, 0, 140000);
        Play.run(3);
        assertEquals(1, World.player.lap);
        assertEquals(1, r.lap);
        assertTrue(r.engaged && r.segment < 2);
        // With the player stopped and key 2 held, only the rival's own pace decides when its lap
        // ends.
        World.player.speed = 0;
        while (r.lap == 1) {
            Play.run(1, 2);
        }
        // The rival's lap must end with startTime within 1000 of targetTime, and one frame later
        // it is no longer engaged.
        assertEquals(World.targetTime, World.startTime, 1000);
        Play.run(1, 2);
        assertFalse(r.engaged);
    }

    @Test
    public void thePacerRaceSpawnsOnlyTheCoolingPickup() throws Exception {
        Play.start(3, 0);
        // Riding from segment 19 past 20 spawns nothing, while passing 61 fills pool slot 0 with
        // pickupType 2.
        Play.place(World.player, 1, 19, 0, 140000);
        Play.run(8);
        assertTrue(World.player.segment > 20);
        assertFalse(World.pool[0].active);
        Play.place(World.player, 1, 61, 0, 140000);
        Play.run(5);
        assertTrue(World.pool[0].active);
        assertEquals(2, World.pool[0].pickupType);
    }

    @Test
    public void aFreeRunKeepsTheBoostFullWithNoSparksAndStopsAfterTheLastLap() throws Exception {
        Play.start(4, 0);
        assertEquals(0, World.rivalCount);
        // Twenty frames holding key 1 must leave boostCharge at exactly 49151 and gear 4, with no
        // trail entry of type 1.
        Play.run(20, 1);
        assertEquals(49151, Racer.boostCharge);
        assertEquals(4, World.player.gear);
        assertFalse(StuntTest.sparks());
        // Starting from segment 298 of lap 3 at 200000, within 100 frames the player must be on
        // lap 4 with speed 0.
        Play.place(World.player, 3, 298, 0, 200000);
        Play.run(100, 1);
        assertEquals(4, World.player.lap);
        assertEquals(0, World.player.speed);
    }

    @Test
    public void theSparringRivalOnTrack50StaysBesideThePlayerHealedAndAttacks() throws Exception {
        Play.start(1, 50);
        Racer r = World.rivals[0];
        Play.place(World.player, 1, 100, 0, 140000);
        Play.place(r, 1, 20, 0, 140000);
        // Health is lowered so that one frame can be seen to restore it to maxHealth, while the
        // rival is pulled to about ten segments behind the player.
        r.health = 10;
        Play.run(1);
        assertEquals(World.player.segment - 10, r.segment, 1);
        assertEquals(r.maxHealth, r.health);
        boolean attacked = false;
        // For 300 frames the rival must stay on the player's lap and within 12 segments, and it
        // must attack at least once.
        for (int f = 0; f < 300; f++) {
            Play.run(1);
            attacked |= r.attack != 0;
            assertEquals(World.player.lap, r.lap);
            assertTrue(Math.abs(World.player.segment - r.segment) <= 12);
        }
        assertTrue(attacked);
    }

    @Test
    public void track44ShakesFastRacersAndDrawsTheTrail() throws Exception {
        Play.start(0, 44);
        World.rivalCount = 0;
        Play.place(World.player, 1, 62, 0, 140000);
        // On track 44 the pixel 8 below the player's screen point is 0x00ffff after one frame.
        Play.run(1);
        int x = World.player.screenX;
        assertEquals(0x00ffff, Play.rgb(x, World.player.screenY + 8));
        boolean shaken = false;
        // projectTo(0) is called 20 times because one call may leave screenX unchanged; at least
        // one call must move it.
        for (int i = 0; i < 20; i++) {
            World.player.projectTo(0);
            shaken |= World.player.screenX != x;
        }
        assertTrue(shaken);
        // Redrawing with trackId 0 must remove the 0x00ffff pixel, which ties the trail to track
        // 44.
        World.trackId = 0;
        World.draw();
        assertNotEquals(0x00ffff, Play.rgb(World.player.screenX, World.player.screenY + 8));
    }

    @Test
    public void track47ShowsNoRankIcons() throws Exception {
        Play.start(0, 47);
        // The colour 0xff00ff, which RaceTest counts as rank icons, must be absent in every one of
        // 300 frames.
        for (int f = 0; f < 300; f++) {
            Play.run(1);
            assertEquals(0, RaceTest.count(0xff00ff));
        }
    }
}
