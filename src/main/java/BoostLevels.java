/**
 * Each value is a percentage of full charge, so it stays within 0 to 100.
 */
final class BoostLevels {
    // percent of full boost charge: [0] starts the boost pose, [2] the hot flame
    static final int[] thresholds = {20, 50, 70};
}
