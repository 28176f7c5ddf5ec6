/*
 * Simulated match scores per difficulty, in thousandths: a base and the range around it.
 */
public final class ScoreTable {
    public static final int[] baseScores = {6000, 8000, 10000};
    public static final int[] scoreRanges = {4000, 4000, 4000};
}
