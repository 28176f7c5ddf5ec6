/*
 * Tests the promotion pages, once built directly through setup and once reached from the main
 * menu. The second test needs the trial page 39 on screen, so it counts on starting a fresh
 * session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PromoScreenTest {
    @Test
    public void setupBuildsOnePagePerLink() {
        Emu.start();
        int[] ids = {200, 201, 202};
        // Only entries with a link get a page: the null one is dropped and text without a scheme
        // still counts, giving two pages. 34 becomes page 0's first command.
        PromoScreen.setup(ids, ids, ids, new int[3], new String[]{"http://localhost/a", "nolink", null}, 34, 5);
        assertEquals(2, PromoScreen.pageCount);
        assertEquals(2, PromoScreen.pages.length);
        assertEquals("nolink", PromoScreen.links[1]);
        assertEquals(34, PromoScreen.pages[0].commands[0]);
        assertNotNull(PromoScreen.leftArrow);
        assertNotNull(PromoScreen.rightArrow);
    }

    @Test
    public void moreGamesPagesCycleShowNoLinkAndOpenALink() {
        Emu.start();
        assertEquals(39, Emu.await(39));
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(0, Emu.await(0));
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(38, Emu.await(38));
        Emu.key(Emu.LEFT_SOFT);
        Emu.frames(5);
        // The game's own setup makes three pages. LEFT from the first page wraps to page 2, and
        // two RIGHT presses go 2, 0, 1.
        assertEquals(3, PromoScreen.pageCount);
        Emu.action(Canvas.LEFT, 1);
        assertEquals(2, PromoScreen.selected);
        Emu.action(Canvas.RIGHT, 2);
        assertEquals(1, PromoScreen.shown);
        // On this page FIRE shows the no-link notice (-2) and FIRE again returns. Opening a linked
        // page goes back to the main menu, stores the built address with its query and frees the
        // pages.
        Emu.action(Canvas.FIRE, 1);
        assertEquals(-2, PromoScreen.shown);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(1, PromoScreen.shown);
        Emu.action(Canvas.LEFT, 1);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(0, Emu.await(0));
        assertEquals("http://localhost:8080/games?id=1&aid=4&clk=0&car=local&lng=en", PromoScreen.url);
        assertNull(PromoScreen.pages);
    }
}
