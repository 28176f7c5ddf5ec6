/*
 * Walks one emulator session through the game by key presses and checks GameScreen2.currentState
 * after each step with Emu.await. The tests run in name order and share that session, so each one
 * starts where the one before it stopped: a_ and b_ end in the main menu (0), c_ on the schedule
 * (25), d_ in the match (42), e_ and f_ in the main menu again. Reordering, renaming or skipping a
 * test shifts where the next one begins. Rows are chosen by counting DOWN presses before FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Drives the trial build from its start through the menus and the cup, by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DCHookTest {
    /**
     * Emu.start launches the host only on its first call in the JVM and waits for the splash, so
     * later test classes run in this same session.
     */
    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Test
    public void a_startShowsTrialThenMainMenu() {
        // Emu.await gives up after about ten seconds and returns the state it reached, so a
        // failing assert shows where the game stopped instead of hanging.
        assertEquals(39, Emu.await(39));
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(0, Emu.await(0));
    }

    @Test
    public void b_helpAboutAndOptions() {
        // The help page (6) closes with the right soft key; the about page (7) closes with FIRE.
        Emu.action(Canvas.DOWN, 4);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(6, Emu.await(6));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(0, Emu.await(0));
        Emu.action(Canvas.DOWN, 5);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(7, Emu.await(7));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(0, Emu.await(0));
        // Options: the sound switch turns the sound off, reset asks first.
        Emu.action(Canvas.DOWN, 3);
        // The first FIRE opens the options (3) and the second acts inside them. The sound level
        // stays 0 for the rest of this session.
        Emu.action(Canvas.FIRE, 2);
        assertEquals(3, Emu.await(3));
        assertEquals(0, Platform.getSoundLevel());
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.FIRE, 1);
        // 17 is the question that reset asks first. The right soft key backs out one level each
        // time: to the options, then to the main menu.
        assertEquals(17, Emu.await(17));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(3, Emu.await(3));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(0, Emu.await(0));
    }

    @Test
    public void c_newCupRefusesLockedCupAndPlaysARound() {
        Emu.action(Canvas.DOWN, 2);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(19, Emu.await(19));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(21, Emu.await(21));
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(15, Emu.await(15));
        Emu.action(Canvas.DOWN, 3);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(16, Emu.await(16));
        // This row leads to 22, which the test name calls the refusal of a locked cup. FIRE there
        // returns to 16, and the next FIRE opens the schedule (25).
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(22, Emu.await(22));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(16, Emu.await(16));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(25, Emu.await(25));
        // After the choices above the cup holds four teams, with team 3 in slot 0, the slot whose
        // points track player 0's score.
        assertEquals(4, GameScreen2.teams.length);
        assertEquals(3, GameScreen2.teams[0]);
        assertEquals(27, Emu.playRound());
        Emu.action(Canvas.FIRE, 1);
        // State 26 does not follow every round. When it is absent, this await spends its full ten
        // seconds and the branch is skipped. When it comes, FIRE takes its offer, which raises
        // GameScreen.volume to 1, the level that World adds to player 0's jump impulse.
        if (Emu.await(26) == 26) {
            Emu.action(Canvas.FIRE, 1);
            assertEquals(1, GameScreen.volume);
        }
        assertEquals(25, Emu.await(25));
        assertEquals(1, GameScreen2.round);
        // A draw gives neither side a win, so after one round the two sides have at most one win
        // between them.
        int played = GameScreen2.wins[0] + GameScreen2.wins[GameScreen2.opponentIndex];
        assertTrue(played <= 1 && GameScreen2.points[0] == StageController.scores[0]);
    }

    @Test
    public void d_pauseMenuAndSystemPause() {
        // From the schedule the left soft key starts the match (42). After 20 frames of play it
        // opens the pause menu (1) instead.
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(42, Emu.await(42));
        Emu.frames(20);
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(1, Emu.await(1));
        // Page 9 closes with the right soft key, and FIRE in the pause menu then resumes the
        // match.
        Emu.action(Canvas.DOWN, 2);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(9, Emu.await(9));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(1, Emu.await(1));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(42, Emu.await(42));
        systemPauseReturnsToPauseMenu(42);
    }

    // A system pause during play stops the music and comes back in the pause menu.
    private static void systemPauseReturnsToPauseMenu(int match) {
        MidletHost host = MidletHost.getInstance();
        // callSerially queues pauseApp and startApp on the display's event thread and returns
        // before they run, which is why frames are waited afterwards.
        Display.getDisplay(host).callSerially(host::pauseApp);
        Emu.frames(5);
        assertEquals(-1, GameScreen2.currentMusic);
        // Resuming lands in the pause menu with music playing again, not in play; FIRE then
        // returns to the state the caller passed.
        Display.getDisplay(host).callSerially(host::startApp);
        assertEquals(1, Emu.await(1));
        assertTrue(GameScreen2.currentMusic >= 0);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(match, Emu.await(match));
    }

    @Test
    public void e_trialClockEndsInTheStartOffer() {
        Countdown clock = Platform.getCountdown();
        assertTrue(clock.running);
        // Pushing elapsed up to limit uses up the trial's play time without waiting. From the
        // match this leads to 44, and the right soft key there leaves for the main menu.
        clock.elapsed = clock.limit;
        assertEquals(44, Emu.await(44));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(0, Emu.await(0));
    }

    @Test
    public void f_lastRoundEndsTheCupAndOpensTheNextOne() {
        // Forcing round 2 makes the round played next the last one of the cup.
        GameScreen2.round = 2;
        // Here DOWN 2 and FIRE reach 21 without passing 19, unlike in c_.
        Emu.action(Canvas.DOWN, 2);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(21, Emu.await(21));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(25, Emu.await(25));
        // Ten extra wins keep the user first in the final standings whatever the match gives, so
        // the cup ends with rank 1.
        GameScreen2.wins[0] += 10;
        assertEquals(27, Emu.playRound());
        Emu.action(Canvas.FIRE, 1);
        if (Emu.await(26) == 26) {
            Emu.action(Canvas.FIRE, 1);
        }
        // The finished cup shows 28 and counts one cup. FIRE leads to 31, where difficulty 1 shows
        // the next cup opened, then through 20 back to the main menu.
        assertEquals(28, Emu.await(28));
        assertEquals(1, Stats.cups);
        assertEquals(1, Stats.bestRankEasy);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(31, Emu.await(31));
        assertEquals(1, GameScreen2.difficulty);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(20, Emu.await(20));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(0, Emu.await(0));
    }

    @Test
    public void g_practiceStatisticsAndUpgrades() {
        Emu.action(Canvas.DOWN, 2);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(21, Emu.await(21));
        Emu.action(Canvas.FIRE, 1);
        // FIRE at 21 starts practice (50), and a system pause must bring play back there too.
        assertEquals(50, Emu.await(50));
        Emu.frames(20);
        systemPauseReturnsToPauseMenu(50);
        // Zeroing timeLeft ends the practice clock; the right soft key afterwards returns to 21.
        StageController.timeLeft = 0;
        Emu.frames(100);
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(21, Emu.await(21));
        // From 21, DOWN 2 opens statistics (32) and UP 1 opens upgrades (33); each closes with the
        // right soft key.
        Emu.action(Canvas.DOWN, 2);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(32, Emu.await(32));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(21, Emu.await(21));
        Emu.action(Canvas.UP, 1);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(33, Emu.await(33));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(21, Emu.await(21));
    }
}
