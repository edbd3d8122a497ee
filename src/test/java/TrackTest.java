/*
 * Checks how track content acts on the bike: a track text given to Play.start, hazard tiles,
 * items, shapes and road edges. Most cases go through rideInto, which restarts a race with no
 * rivals for each call. World.player still holds the result afterwards, so follow-up assertions
 * can read its x, speed or segment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

public class TrackTest {
    /** Rides the player from the end of the segment before seg into it; returns the hit's state, or -1. */
    static int rideInto(int seg, int x, int speed) throws Exception {
        Play.alone();
        Play.place(World.player, 1, seg - 1, x, speed);
        World.player.segOffset = 230;
        for (int f = 0; f < 10 && World.player.segment != seg; f++) {
            Play.run(1);
        }
        return World.player.hit ? World.player.crashType : -1;
    }

    @Test
    public void aTrackFileGivenToTheStartSlowsAndCrashesTheBike() throws Exception {
        // Segment lengths 20, 1 and 9 add up to the trackLen of 30. Reaching segment 10 drops the
        // speed below 40000, and the bike then crashes with type 0 at segment 20.
        String track = "laps 1\nhalfWidth 600\nlaneWidth 200\nlaneMargin 80\ntargetTime 9000\nkind 0 200 1 0 0\nitem 0 100 0\n"
                + "seg 20 0 0 0 0 0 0 0 0\nseg 1 0 0 320 0 0 0 0 0\nseg 9 0 0 0 0 0 0 0 0\nflag 10 0x1000\n";
        Play.start(0, 0, new BufferedReader(new StringReader(track)));
        assertEquals(30, World.trackLen);
        Play.place(World.player, 1, 8, 0, 140000);
        while (World.player.segment < 10) {
            Play.run(1);
        }
        assertTrue(World.player.speed < 40000);
        for (int f = 0; f < 100 && !World.player.crashed; f++) {
            Play.run(1);
        }
        assertEquals(20, World.player.segment);
        assertEquals(0, World.player.crashType);
    }

    @Test
    public void hazardTilesCrashEachByItsKind() throws Exception {
        // Entering 117 gives type 12 even at 20000, 118 also gives type 12, and 119 gives type 11.
        assertEquals(12, rideInto(117, 0, 20000));
        assertEquals(12, rideInto(118, 0, 40000));
        assertEquals(11, rideInto(119, 0, 40000));
        // the edge drop only where the body is past an edge with no wall
        assertEquals(-1, rideInto(162, -500, 40000));
        // At x -560 on segment 162 the drop gives type 12. On 182 it gives type 0 and leaves the
        // speed negative.
        assertEquals(12, rideInto(162, -560, 40000));
        assertEquals(-1, rideInto(182, 0, 40000));
        assertEquals(0, rideInto(182, -560, 40000));
        assertTrue(World.player.speed < 0);
    }

    @Test
    public void itemsPushCrashSlowSlideOrFlashByBehavior() throws Exception {
        // At segment 70 the result depends on x: -250 is pushed to -240 with state 1, while -400
        // crashes and is put back at offset 0 of segment 70.
        assertEquals(1, rideInto(70, -250, 140000));
        assertEquals(-240, World.player.x);
        assertEquals(0, rideInto(70, -400, 140000));
        assertEquals(70, World.player.segment);
        assertEquals(0, World.player.segOffset);
        // Segment 90 at x -300 gives no hit but slows the bike below 80000.
        assertEquals(-1, rideInto(90, -300, 140000));
        assertTrue(World.player.speed < 80000);
        Play.alone();
        // Entering segment 100 with key 4 held gives a positive lean and a lateralSpeed of 100
        // times the lean.
        Play.place(World.player, 1, 99, 300, 140000);
        World.player.segOffset = 230;
        Play.run(1, 4);
        assertTrue(World.player.lean > 0);
        assertEquals(100 * World.player.lean, World.player.lateralSpeed);
        // Segment 245 gives no hit but starts flashTimer with sheet 35.
        assertEquals(-1, rideInto(245, 0, 140000));
        assertTrue(Racer.flashTimer > 0);
        assertEquals(35, Racer.flashSheet);
    }

    @Test
    public void shapesBlockOrCrashMirroredAndFromPatterns() throws Exception {
        // The shape at 205 crashes at x 450 and is missed at -400. Segment 215 is its mirror,
        // crashing at -450 and pushing -250 to -240.
        assertEquals(0, rideInto(205, 450, 140000));
        assertTrue(World.player.crashed);
        assertEquals(-1, rideInto(205, -400, 140000));
        assertEquals(0, rideInto(215, -450, 140000));
        assertEquals(1, rideInto(215, -250, 140000));
        assertEquals(-240, World.player.x);
        // At 222 each side pushes in to ±460, with state 2 on the right and 1 on the left, while
        // 223 leaves x 540 untouched.
        assertEquals(2, rideInto(222, 540, 140000));
        assertEquals(460, World.player.x);
        assertEquals(1, rideInto(222, -540, 140000));
        assertEquals(-460, World.player.x);
        assertEquals(-1, rideInto(223, 540, 140000));
        assertEquals(540, World.player.x);
    }

    @Test
    public void theEdgesBounceTheBikeBackOrItFallsWhereThereIsNoWall() throws Exception {
        // On 145 at x 730 the edge bounces the bike to a lateralSpeed of -300 without a crash. On
        // 175 at -700 it falls with type 5.
        assertEquals(2, rideInto(145, 730, 140000));
        assertFalse(World.player.crashed);
        assertEquals(-300, World.player.lateralSpeed);
        assertEquals(5, rideInto(175, -700, 140000));
        assertTrue(World.player.crashed);
    }
}
