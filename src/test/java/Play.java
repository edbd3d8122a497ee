import java.awt.image.BufferedImage;
import java.io.BufferedReader;

/** Starts a race on the bundled track with no window and runs its frames. */
final class Play {
    static BufferedImage image;

    static void start(int mode, int track) throws Exception {
        start(mode, track, World.resource("/track.txt"));
    }

    static void start(int mode, int track, BufferedReader trackFile) throws Exception {
        // The fixed seed makes rivals, shake and spawns repeat from run to run.
        GameUtil.random.setSeed(7);
        // Drawing goes to a 240x320 image, which rgb reads back.
        image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        World.screen = image.getGraphics();
        World.start(mode, track, trackFile);
    }

    /** A race with no rivals. */
    static void alone() throws Exception {
        start(0, 0);
        World.rivalCount = 0;
    }

    /**
     * The keys are held across all frames and released afterwards, so the next run starts with
     * them up.
     */
    static void run(int frames, int... keys) throws Exception {
        for (int k : keys) {
            World.held[k] = true;
        }
        for (int i = 0; i < frames; i++) {
            World.frame();
        }
        for (int k : keys) {
            World.held[k] = false;
        }
    }

    /** Puts a racer at the start of a segment, x across the road, moving at speed. */
    static void place(Racer r, int lap, int segment, int x, int speed) {
        r.reset(lap, segment, 0, 0);
        r.x = x;
        r.speed = speed;
    }

    /** Puts a racer level with the player, dx across from it, at the player's speed. */
    static void beside(Racer r, int dx) {
        Racer p = World.player;
        r.lap = p.lap;
        r.segment = p.segment;
        r.segOffset = p.segOffset;
        r.x = p.x + dx;
        r.speed = p.speed;
        // The prev fields match the new place so the frame sees no travel from the racer's old
        // position.
        r.prevLap = r.lap;
        r.prevSegment = r.segment;
        r.prevSegOffset = r.segOffset;
        r.prevX = r.x;
    }

    static int rgb(int x, int y) {
        // Alpha is masked off so pixels compare with 0xRRGGBB constants.
        return image.getRGB(x, y) & 0xffffff;
    }
}
