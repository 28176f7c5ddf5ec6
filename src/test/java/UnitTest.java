/*
 * Tests a Unit's cycle from chase to score, and the two ways StageController ends a level row.
 * Each test rebuilds the stage state for its row first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UnitTest {
    private static void level(int row) {
        StageController.initialize();
        StageController.stageIndex = row;
        StageController.reset();
        StageController.resetTime();
    }

    @Test
    public void unitChasesCarriesAndScores() {
        level(0);
        int[] x = {120, 400};
        int[] y = {160, 160};
        boolean[] yes = {true, true};
        boolean[] no = {false, false};
        boolean[] alive = {true, true};
        // Player 0 stands 20 px from the unit on the same ground line, and player 1 is far off.
        // The same arrays serve as targets and anchors, with everyone takeable, landed and
        // unshielded.
        World.players[0].x = 120;
        World.players[0].y = 160;
        Unit u = new Unit();
        u.setLevel(0);
        u.setPosition(100, 160);
        u.start(0, 1500, 400);
        for (int i = 0; i < 100 && u.state != 6; i++) {
            u.update(60, x, y, yes, alive, no, yes, x, y);
        }
        assertEquals(6, u.state);
        assertFalse(alive[0]);
        // Forcing state 9 scores for the carried player: 1500, the value passed to start, goes to
        // player 0, who moves to state 4.
        u.setState(9);
        for (int i = 0; i < 100 && u.state != 7; i++) {
            u.update(60, x, y, yes, alive, no, yes, x, y);
        }
        assertEquals(1500, StageController.scores[0]);
        assertEquals(4, World.players[0].state);
    }

    @Test
    public void timedRowEndsWhenTimeRunsOut() {
        level(0);
        // One ms short of the limit the clock runs on. The tick with true does not count its 5000
        // ms, so a single further ms reaches the limit.
        assertEquals(-1, StageController.tick(LevelData.params[0][1] - 1, false));
        assertEquals(-1, StageController.tick(5000, true));
        assertEquals(1, StageController.tick(1, false));
    }

    @Test
    public void lapRowEndsAfterTheLimit() {
        int[] row = LevelData.params[1];
        int type = row[0];
        int limit = row[1];
        try {
            // The shared row is changed before level reads it and is restored in finally. A tick
            // counts a lap only while lapPending is set, so the second lap ends the row at limit
            // 2.
            row[0] = 0;
            row[1] = 2;
            level(1);
            StageController.lapPending = true;
            assertEquals(-1, StageController.tick(60, false));
            assertEquals(-1, StageController.tick(60, false));
            StageController.lapPending = true;
            assertEquals(1, StageController.tick(60, false));
        } finally {
            row[0] = type;
            row[1] = limit;
        }
    }
}
