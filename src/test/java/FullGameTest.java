/*
 * Checks the full build: after one round of a new cup, a fresh GameScreen2 reads the saved round
 * number and teams back from storage. Emu starts the host only once per JVM, so the edited
 * properties take effect only when this test is the first to start it.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/*
 * The full program: game.jad without the trial's properties.
 */
public class FullGameTest {
    @Test
    public void savedCupContinuesAfterARestart() throws IOException {
        String jad = "target/full.jad";
        // The copy keeps every line of game.jad except those that start with DCHOC-TRIAL. Without
        // them the host goes straight to the main menu (0) rather than to the trial page.
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : Files.readAllLines(Paths.get("game.jad"))) {
                if (!line.startsWith("DCHOC-TRIAL")) {
                    out.write(line + "\n");
                }
            }
        }
        Emu.start(jad);
        assertEquals(0, Emu.await(0));
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(19, Emu.await(19));
        Emu.action(Canvas.FIRE, 1);
        assertEquals(21, Emu.await(21));
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.FIRE, 3);
        assertEquals(25, Emu.await(25));
        assertEquals(27, Emu.playRound());
        // The old array is kept for comparison. An empty array takes its place, so the asserts can
        // pass only if the constructor loads the saved teams.
        int[] teams = GameScreen2.teams;
        // A restart reads the saved game into fresh tables: the next round is saved.
        GameScreen2.round = 0;
        GameScreen2.teams = new int[0];
        TextFont font = new TextFont(Font.getDefaultFont(), 0, 0);
        new GameScreen2(null, font, font, font);
        assertEquals(1, GameScreen2.round);
        assertEquals(teams[0], GameScreen2.teams[0]);
        assertEquals(teams.length, GameScreen2.teams.length);
    }
}
