/*
 * Covers the basic ride and race flow on the bundled track: pulling away, steering, braking,
 * curves, off-road slowing, rival ranking, drawing racers and the line marker, finishing, and
 * crash recovery for both player and rival. Key indices passed to Play.run set World.held; here
 * key 3 moves x negative and key 2 brings the bike to a stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void bikePullsAwayInGearOneAndCrossingTheLineCountsALap() throws Exception {
        Play.alone();
        // Sixty frames from the start reach gear 1, a speed above 100000 and lap 1, with x still
        // at 0.
        Play.run(60);
        Racer p = World.player;
        assertEquals(1, p.gear);
        assertTrue(p.speed > 100000);
        assertEquals(1, p.lap);
        assertEquals(0, p.x);
    }

    @Test
    public void steeringLeansTheBikeAndHardSteerLeansItFurther() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 60, 0, 140000);
        // Five frames on key 3 set lean -5; after 30 free frames, five frames on key 8 set lean 7.
        Play.run(5, 3);
        assertTrue(World.player.x < 0);
        assertEquals(-5, World.player.lean);
        Play.run(30);
        Play.run(5, 8);
        assertEquals(7, World.player.lean);
    }

    @Test
    public void brakeStopsTheBike() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 60, 0, 140000);
        // Thirty frames holding key 2 take the bike from 140000 to speed 0 and gear 0.
        Play.run(30, 2);
        assertEquals(0, World.player.gear);
        assertEquals(0, World.player.speed);
    }

    @Test
    public void curvesPushTheBikeSidewaysAndOffTheRoadItSlows() throws Exception {
        Play.alone();
        Play.place(World.player, 1, 30, 0, 140000);
        // Fifty frames from segment 30 without steering drift x past 100. At x 680 a single frame
        // drops targetSpeed below 120000.
        Play.run(50);
        assertTrue(World.player.x > 100);
        Play.place(World.player, 1, 62, 680, 140000);
        Play.run(1);
        assertTrue(World.player.targetSpeed < 120000);
    }

    @Test
    public void rivalsRaceAndPassWithRankIconsNearThePlayer() throws Exception {
        Play.start(0, 0);
        int lowest = 9;
        int highest = -1;
        boolean icons = false;
        // Over 600 frames playerRank must take at least two different values, and rank icons must
        // show as 0xff00ff pixels in at least one frame.
        for (int f = 0; f < 600; f++) {
            Play.run(1);
            lowest = Math.min(lowest, World.playerRank);
            highest = Math.max(highest, World.playerRank);
            icons |= Play.image.getRGB(120, 120) != 0 && count(0xff00ff) > 0;
        }
        assertTrue(highest > lowest);
        assertTrue(icons);
        for (int i = 0; i < World.rivalCount; i++) {
            // Every rival must be past segment 20 on lap 1 or later.
            assertTrue(World.rivals[i].lap >= 1 && World.rivals[i].segment > 20);
        }
    }

    @Test
    public void aRivalIntoTheNextSegmentHasPassedAndOneBackInTheLastHasFallenBehind() throws Exception {
        Play.start(0, 0);
        World.rivalCount = 1;
        Racer rival = World.rivals[0];
        // A rival at segment 63 offset 10 is ahead of a player at 62 offset 100, giving rank 1. At
        // 61 offset 200 it is behind, giving rank 0, so the segment counts before the offset.
        World.player.reset(1, 62, 100, 0);
        rival.reset(1, 63, 10, 0);
        rival.x = 300;
        Play.run(1);
        assertEquals(1, World.playerRank);
        rival.reset(1, 61, 200, 0);
        rival.x = 300;
        Play.run(1);
        assertEquals(0, World.playerRank);
    }

    /**
     * Counts the pixels of one 24-bit colour over the whole 240 by 320 image.
     */
    static int count(int rgb) {
        int n = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                n += Play.rgb(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void racersStandSmallerFurtherAwayWithShadowsAndTheMarkerAtTheLine() throws Exception {
        Play.start(0, 0);
        World.rivalCount = 1;
        // Both racers are stopped, so the single draw call is what sets their screen fields.
        Play.place(World.player, 0, 297, 0, 0);
        Play.place(World.rivals[0], 0, 299, 200, 0);
        World.draw();
        Racer p = World.player;
        Racer r = World.rivals[0];
        // The player, nearest the view, draws at scale 4096. The rival two segments ahead draws
        // smaller, higher and to the right.
        assertEquals(4096, p.screenScale);
        assertTrue(r.screenScale < p.screenScale && r.screenY < p.screenY && r.screenX > p.screenX);
        // The blue channel just below the rival's ground point is lower at its centre than 25
        // pixels to the right, which is how the shadow is detected.
        assertTrue((Play.rgb(r.screenX, r.screenZ + 1) & 0xff) < (Play.rgb(r.screenX + 25, r.screenZ + 1) & 0xff));
        assertEquals(4, World.marker.viewSlot);
        assertEquals(0xffffff, Play.rgb(World.marker.screenX, World.marker.screenY - 40));
    }

    @Test
    public void aRivalLevelWithThePlayerJustBehindItsSegmentStartIsDrawn() throws Exception {
        Play.start(0, 0);
        World.rivalCount = 1;
        Racer r = World.rivals[0];
        Play.place(World.player, 1, 65, 0, 0);
        // The rival at segment 64 offset 240 is level with the player at 65 offset 10 but in the
        // earlier segment. It must still get viewSlot 0, a larger scale than the player and its
        // colour 5 pixels above its point.
        World.player.segOffset = 10;
        Play.place(r, 1, 64, 200, 0);
        r.segOffset = 240;
        World.draw();
        assertEquals(0, r.viewSlot);
        assertTrue(r.screenScale > World.player.screenScale);
        assertEquals(World.RIVAL_COLORS[0], Play.rgb(r.screenX, r.screenY - 5));
    }

    @Test
    public void afterTheLastLapThePlayerStopsAndTheFinishListsTheRivalsAhead() throws Exception {
        Play.start(0, 0);
        World.rivalCount = 2;
        // Near the end of lap 3, rival 0 starts just ahead of the player and finishes first, while
        // rival 1 is about 90 segments behind.
        Play.place(World.player, 3, 293, 0, 150000);
        Play.place(World.rivals[0], 3, 294, 300, 150000);
        World.rivals[0].segOffset = 200;
        Play.place(World.rivals[1], 3, 200, -300, 150000);
        Play.run(60);
        assertTrue(World.gameOver);
        // Only rival 0 finishes, with a time between 0 and raceTime. One hundred frames later the
        // player and the unfinished rival 1 are both at speed 0.
        assertEquals(1, World.finishedCount);
        assertEquals(0, World.finishOrder[0]);
        assertTrue(World.finishTimes[0] > 0 && World.finishTimes[0] < World.raceTime);
        Play.run(100);
        assertEquals(0, World.player.speed);
        assertEquals(0, World.rivals[1].speed);
        assertFalse(World.rivals[1].finished);
    }

    @Test
    public void aCrashOpensTheCrashScreenAndPutsThePlayerBackToRideOn() throws Exception {
        Play.alone();
        // Holding key 3 at x -560 on segment 172 ends in a crash of type 5.
        Play.place(World.player, 1, 172, -560, 140000);
        Play.run(10, 3);
        assertTrue(World.player.crashed);
        assertEquals(5, World.player.crashType);
        int frames = 0;
        // The wait for screen 48 is capped at 200 frames, and the wait for it to close at 400
        // frames in all, so a screen that never opens or closes fails instead of hanging.
        while (World.screenId != 48 && frames++ < 200) {
            Play.run(1);
        }
        assertEquals(48, World.screenId);
        while (World.screenId == 48 && frames++ < 400) {
            Play.run(1);
        }
        assertFalse(World.player.crashed);
        // Recovery puts the player at Racer.slideSegment with x 0, and 20 frames later the speed
        // is above 50000.
        assertEquals(Racer.slideSegment, World.player.segment);
        assertEquals(0, World.player.x);
        Play.run(20);
        assertTrue(World.player.speed > 50000);
    }

    @Test
    public void aCrashedRivalGetsUpAndRidesOn() throws Exception {
        Play.start(0, 0);
        World.rivalCount = 1;
        Play.place(World.player, 1, 118, 0, 0);
        Racer r = World.rivals[0];
        Play.place(r, 1, 119, 0, 150000);
        r.segOffset = 100;
        // The rival rides from segment 119 at 150000 and crashes within two frames, while the
        // player stands still at 118 holding key 2. It must get up within 300 frames, then change
        // segment and keep a positive speed.
        Play.run(2, 2);
        assertTrue(r.crashed);
        int frames = 0;
        while (r.crashed && frames++ < 300) {
            Play.run(1, 2);
        }
        assertFalse(r.crashed);
        int seg = r.segment;
        Play.run(40, 2);
        assertNotEquals(seg, r.segment);
        assertTrue(r.speed > 0);
    }
}
