import java.util.Random;

final class GameUtil {
    // entry i is 4096 cos(2 pi i / 2048)
    static final int[] sinTable = new int[2048];
    static final Random random = new Random();

    static {
        // Values run from -4096 to 4096. Index 512 is a quarter turn, so reading entry 512 - a
        // gives the sine of a instead of the cosine.
        for (int i = 0; i < 2048; i++) {
            sinTable[i] = (int) Math.round(4096 * Math.cos(2 * Math.PI * i / 2048));
        }
    }

    static int randRange(int min, int max) {
        // an empty range, as randRange(0, 0) for a racer that is not leaning, gives min
        return max > min ? min + random.nextInt(max - min) : min;
    }

    // No sound data ships: playSfx here, and World's playSound, setMood and fadeMusic, are silent.
    static void playSfx(int id, int a, int b) {
    }
}
