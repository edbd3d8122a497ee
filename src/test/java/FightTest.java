/*
 * Tests fight and bump rules by driving World through Play. face restarts the race with
 * Play.start, keeps only the first rival and places it dx across from the player. Each test then
 * runs frames with Play.run and checks stun, crash, crashType, speed and knock-down counts. face
 * stores dx in the shared side field that strike reuses, so face must come before strike.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class FightTest {
    static Racer rival;
    static int side;

    /** The player on the straight with one rival level with it, dx across. */
    static void face(int dx) throws Exception {
        Play.start(0, 0);
        World.rivalCount = 1;
        rival = World.rivals[0];
        Play.place(World.player, 1, 62, 0, 140000);
        side = dx;
        Play.beside(rival, dx);
    }

    /** Strikes with an attack key, then lets the attack run out. */
    static void strike(int key) throws Exception {
        // The rival is put back beside the player before each blow, since the last run may have
        // moved it.
        Play.beside(rival, side);
        Play.run(1, key);
        Play.run(9);
    }

    @Test
    public void theAttackKeysStunThenKnockDownARivalBeside() throws Exception {
        face(-150);
        strike(9);
        assertTrue(rival.stunTimer > 0);
        assertFalse(rival.crashed);
        strike(9);
        assertTrue(rival.crashed);
        assertEquals(1, World.turns);
        face(150);
        strike(10);
        assertTrue(rival.stunTimer > 0);
        // A fresh face clears the earlier stun; the space key is then tried on a rival already
        // marked engaged.
        face(150);
        rival.engaged = true;
        Play.run(1);
        strike(5);
        assertTrue(rival.stunTimer > 0);
    }

    @Test
    public void aTapOfTheAttackKeyBetweenTwoFramesStillAttacks() throws Exception {
        face(-150);
        // The press and release both land before the frame, yet pressed keeps the tap, so keys[5]
        // reads 1. The next frame, with no key, reads -1.
        Game.press(KeyEvent.VK_SPACE, true);
        Game.press(KeyEvent.VK_SPACE, false);
        World.frame();
        assertEquals(1, World.keys[5]);
        assertTrue(World.player.attack != 0);
        World.frame();
        assertEquals(-1, World.keys[5]);
    }

    @Test
    public void aWeaponKnocksDownAtOneBlowAndUsesACharge() throws Exception {
        face(-150);
        // At level 2 the first blow crashes the rival, spending one of two charges and leaving the
        // level as it was.
        World.player.weaponLevel = 2;
        World.player.weaponCharges = 2;
        strike(9);
        assertTrue(rival.crashed);
        assertEquals(1, World.player.weaponCharges);
        assertEquals(2, World.player.weaponLevel);
    }

    @Test
    public void aRivalBlowStunsThePlayerAndASecondWhileStunnedCrashesIt() throws Exception {
        face(-150);
        // The rival's blow comes from its attack field set to 8. The second such blow, after the
        // further runs, crashes the player.
        rival.attack = 8;
        Play.run(1);
        assertTrue(World.player.stunTimer > 0);
        assertFalse(World.player.crashed);
        Play.run(9);
        Play.beside(rival, -150);
        rival.attack = 8;
        Play.run(1);
        assertTrue(World.player.crashed);
    }

    @Test
    public void aShieldCancelsTheStun() throws Exception {
        face(-150);
        // 40960 is ten seconds at 4096 per second.
        World.player.shieldTimer = 40960;
        rival.attack = 8;
        Play.run(2);
        assertEquals(0, World.player.stunTimer);
        assertFalse(World.player.crashed);
    }

    @Test
    public void rivalsStrikeEachOther() throws Exception {
        face(-150);
        World.rivalCount = 2;
        Racer other = World.rivals[1];
        Play.beside(other, -300);
        other.attack = 8;
        Play.run(1);
        assertTrue(rival.crashed);
        // A rival knocking down another rival leaves turns at 0.
        assertEquals(0, World.turns);
    }

    @Test
    public void bumpsPushBothRacersSideOnAndEndOn() throws Exception {
        // At dx -100 the bump is side-on: the rival gets crashType 2, the player 1, and the rival
        // is pushed further left.
        face(-100);
        Play.run(1);
        assertTrue(rival.hit && World.player.hit);
        assertEquals(2, rival.crashType);
        assertEquals(1, World.player.crashType);
        assertTrue(rival.x < -100);
        face(0);
        rival.engaged = true;
        // Same line, rival moved back 200 and faster: the end-on hit gives 8 and 3, and speed
        // passes forward to the player.
        rival.moveBy(-200);
        rival.speed = 200000;
        Play.run(1);
        assertEquals(8, rival.crashType);
        assertEquals(3, World.player.crashType);
        assertTrue(World.player.speed > 150000 && rival.speed < 190000);
    }
}
