/*
 * Player statistics that are saved with the game, and the clock of the current match. Best ranks
 * are 1-based; 100 means none yet.
 */
public final class Stats {
    public static int matches;
    public static int wins;
    public static int losses;
    public static int draws;
    public static int totalPoints;
    public static int cups;
    public static int bestPoints;
    public static int playTime;
    public static int bestRankEasy;
    public static int bestRankNormal;
    public static int bestRankHard;
    public static int sessionTime;
    public static long startMs;
    public static boolean frozen;
    public static boolean interrupted;

    public static void reset() {
        // Clears the saved counts; sessionTime, startMs and the two flags keep their values.
        matches = wins = losses = draws = totalPoints = cups = bestPoints = playTime = 0;
        // 100 marks no rank yet, so recordCup replaces it with any place below 100.
        bestRankEasy = bestRankNormal = bestRankHard = 100;
    }

    public static void recordCup(int difficulty, int rank) {
        // rank is 0-based, and only rank 0 counts as a cup won.
        if (rank == 0) {
            cups++;
        }
        // Stored 1-based, so rank 2 becomes place 3, and each best keeps the smallest place seen;
        // any difficulty other than 0 or 1 updates the hard rank.
        int place = rank + 1;
        switch (difficulty) {
            case 0 -> bestRankEasy = Math.min(bestRankEasy, place);
            case 1 -> bestRankNormal = Math.min(bestRankNormal, place);
            default -> bestRankHard = Math.min(bestRankHard, place);
        }
    }
}
