/**
 * attackDelays holds three entries, so World.level must stay from 0 to 2.
 */
final class Tables {
    // rising lean thresholds on the gap between accel and its smoothed value
    static final int[] steps = {3, 8, 14, 21, 29, 38, 48};
    // rival attack delay in ms, by World.level
    static final int[] attackDelays = {1500, 1100, 800};
}
