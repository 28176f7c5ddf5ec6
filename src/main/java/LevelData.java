/*
 * One row per level: 0 type (0 and 1 laps, 2 time, 3 time with scores), 1 limit (laps, or ms),
 * 7 and 8 hold time and its spread, 9..18 reach percent per player size class, 19..28 carry frame
 * durations. The round of the cup picks the row.
 */
public final class LevelData {
    public static final int[][] params = {
        {3, 60000, 0, 0, 0, 0, 0, 1500, 400, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
            120, 120, 120, 120, 120, 120, 120, 120, 120, 120},
        {3, 50000, 0, 0, 0, 0, 0, 1200, 400, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210,
            100, 100, 100, 100, 100, 100, 100, 100, 100, 100},
        {3, 40000, 0, 0, 0, 0, 0, 1000, 300, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230,
            90, 90, 90, 90, 90, 90, 90, 90, 90, 90}};
}
