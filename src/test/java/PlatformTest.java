/*
 * Tests Platform and TrialManager in the running emulator. The tests rewrite the pc record of
 * launch counts, so it is saved before each test and written back after, with the sound level
 * reset to 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/*
 * The MIDP layer in the running emulator: the trial's launch record, sound off, the string table.
 */
public class PlatformTest {
    private byte[] saved;

    @Before
    public void start() {
        Emu.start();
        saved = Platform.loadRecord("pc");
    }

    @After
    public void restore() {
        Platform.saveRecord("pc", saved, 1);
        Platform.setSoundLevel(3);
    }

    @Test
    public void eachLaunchCountsAndStartsThePlayClock() {
        // Starting from 1, each construction adds one launch, so two constructions give 3. cmd
        // stays 0 below the limit, and command 2 starts a two-minute countdown.
        Platform.saveRecord("pc", new byte[]{1}, 1);
        new TrialManager();
        TrialManager trial = new TrialManager();
        assertEquals(3, Platform.loadRecord("pc")[0]);
        assertEquals(0, trial.cmd);
        trial.handleCommand(2);
        assertTrue(Platform.getCountdown().running);
        assertEquals(120000, Platform.getCountdown().limit);
    }

    @Test
    public void pastTheLimitOnlyBuyOrExitRemain() {
        // With 5 launches recorded, cmd is 1 and the screen offers only commands 24 and 6; command
        // 4 leaves that screen in place.
        Platform.saveRecord("pc", new byte[]{5}, 1);
        TrialManager trial = new TrialManager();
        assertEquals(1, trial.cmd);
        trial.advanceScreen(0);
        assertArrayEquals(new int[]{24, 6}, trial.currentScreen.commands);
        trial.handleCommand(4);
        trial.advanceScreen(0);
        assertArrayEquals(new int[]{24, 6}, trial.currentScreen.commands);
    }

    @Test
    public void soundOffStartsNoPlayer() {
        // The first call records whether this machine can make a player at all. At sound level 0
        // the same call makes none.
        Platform.playSound(196608, -1);
        boolean audio = Platform.player != null;
        Platform.setSoundLevel(0);
        Platform.playSound(196608, -1);
        assertNull(Platform.player);
        // Where the machine has no audio line, sound on makes no player either.
        Assume.assumeTrue(audio);
    }

    @Test
    public void textsLoadAndFormat() {
        assertEquals("vs", Platform.getString(105));
        // String 188 has one placeholder, which format fills from the array; a negative id gives
        // the empty string.
        assertEquals("3 launches left.", Platform.format(Platform.getString(188), new String[]{"3"}));
        assertEquals("", Platform.getString(-2));
    }
}
