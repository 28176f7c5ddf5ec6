/*
 * Plays a whole match through GameScreen in 60 ms ticks, after filling GameScreen2's cup tables by
 * hand. It then checks the end screen, that the scores reached the cup tables, and that player 0's
 * figure kept its shape. The second test checks the ground clamp, length and impulses of
 * Particles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
    @Test
    public void matchPlaysToItsResult() throws Exception {
        Emu.start();
        GameScreen2.teams = new int[]{0, 1, 2, 3};
        GameScreen2.pairings = new int[]{0, 1, 2, 3};
        GameScreen2.wins = new int[4];
        GameScreen2.points = new int[4];
        GameScreen2.opponentIndex = 1;
        TextFont font = new TextFont(Font.getDefaultFont(), 0, 0);
        GameScreen screen = new GameScreen(new GameScreen2(null, font, font, font), font, font, font);
        screen.load(0);
        screen.load(1);
        screen.requestStart();
        screen.start();
        // The loop allows up to 5000 ticks, about five minutes of game time. One paint midway runs
        // the drawing code during play, and short sleeps let wall-clock time pass while in state
        // 5.
        for (int i = 0; i < 5000 && GameScreen.gameState != 7; i++) {
            screen.tick(60);
            if (i == 500) {
                screen.paint(Image.createImage(176, 204).getGraphics());
            }
            if (GameScreen.gameState == 5) {
                Thread.sleep(5);
            }
        }
        assertEquals(7, GameScreen.gameState);
        // The end's white flash has just begun to fade: it covers the result panel.
        Image shot = Image.createImage(176, 204);
        screen.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 88, 80, 1, 1);
        assertTrue((pixel[0] >> 16 & 0xff) > 0x80);
        int[] s = StageController.scores;
        assertTrue(s[0] + s[1] > 0);
        assertEquals(s[0], GameScreen2.points[0]);
        assertEquals(s[1], GameScreen2.points[1]);
        // A draw gives neither side a win.
        assertEquals(s[0] > s[1] ? 1 : 0, GameScreen2.wins[0]);
        assertEquals(s[1] > s[0] ? 1 : 0, GameScreen2.wins[1]);
        // The figure's links hold: the head stays about 14 px above the feet.
        Particles p = World.particles;
        int[] b = World.players[0].bodies;
        // World.begin puts the head 14 px above the feet; the range 12 to 16 leaves the link some
        // stretch.
        int d = FixedMath.toInt(Particles.length(p.x[b[1]] - p.x[b[0]], p.y[b[1]] - p.y[b[0]]));
        assertTrue(d >= 12 && d <= 16);
        assertTrue(p.y[b[1]] < p.y[b[0]]);
    }

    @Test
    public void particlesKeepTheGroundMeasureAndTakeImpulses() {
        Particles p = new Particles();
        // A node placed 10 px below the ground comes back on the ground line.
        p.place(0, 5, FixedMath.toFixed(World.ground.top + 10));
        assertEquals(FixedMath.toFixed(World.ground.top), p.y[0]);
        assertEquals(FixedMath.toFixed(5), Particles.length(FixedMath.toFixed(3), FixedMath.toFixed(-4)));
        p.mass[1] = 262144;
        // At mass 262144 the previous position moves opposite the impulse by its full size. Node
        // 2, given no mass here, keeps prevX 0.
        p.applyImpulse(1, 100, -200);
        p.applyImpulse(2, 100, -200);
        assertEquals(-100, p.prevX[1]);
        assertEquals(200, p.prevY[1]);
        assertEquals(0, p.prevX[2]);
    }
}
