/*
 * Tests Menu on its own: keys are fed through handleKey and take effect on the next tick. Each
 * tick returns the chosen row paired with a command value, or null when nothing was chosen.
 * Emu.start runs first so that fonts and images have the emulator behind them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Emu.start();
    }

    /**
     * Builds a menu whose rows all share one item type. Commands 7 and 8 are the values that tick
     * reports beside the row.
     */
    private static Menu menu(int rows, int type) {
        Menu menu = new Menu();
        menu.setup(1, rows, 3);
        for (int i = 0; i < rows; i++) {
            menu.setItem(i, type, "row " + i, null, 0);
        }
        menu.commands[0] = 7;
        menu.commands[1] = 8;
        return menu;
    }

    @Test
    public void choosesRowAndSoftKey() {
        Menu menu = menu(3, 0);
        menu.reset();
        // 56 and 53 are the MIDP key codes of keys 8 and 5: one row down, then choose row 1 with
        // commands[0]. The choice is reported once, so the next tick returns null.
        menu.handleKey(56, 0);
        menu.handleKey(53, 0);
        assertArrayEquals(new int[]{1, 7}, menu.tick(40));
        assertNull(menu.tick(40));
        menu.handleKey(8, 3);
        assertArrayEquals(new int[]{1, 8}, menu.tick(40));
    }

    @Test
    public void wrapsAtSpacesAndBreaks() throws Exception {
        TextFont font = new TextFont(Font.getFont(0, 0, 8), 0, -1);
        // The width of "aa bb" forces a break after bb, and the two-character backslash-n sequence
        // also breaks. A word wider than the line stays whole on a line of its own.
        String[] lines = Menu.wrapText("aa bb cc\\ndd longlonglong ee", font, font.stringWidth("aa bb"));
        assertArrayEquals(new String[]{"aa bb", "cc", "dd", "longlonglong", "ee"}, lines);
        assertEquals(0, Menu.wrapText(null, font, 50).length);
    }

    @Test
    public void skipsDisabledRows() {
        Menu menu = menu(3, 0);
        // A nonzero disabled entry makes a single down press skip row 1 and land on row 2.
        menu.disabled[1] = 1;
        menu.reset();
        menu.handleKey(56, 0);
        menu.tick(40);
        assertEquals(2, menu.selectedIndex);
    }

    @Test
    public void fireFlipsSwitch() {
        Menu menu = menu(1, 2);
        menu.reset();
        menu.handleKey(53, 0);
        assertArrayEquals(new int[]{0, 7}, menu.tick(40));
        assertEquals(1, menu.switchStates[0]);
    }

    @Test
    public void textPageScrolls() {
        Menu menu = menu(20, 1);
        menu.setBounds(0, 0, 100, 60);
        int[] before = pixels(menu);
        // Twenty text rows overflow the 60-pixel height, so down scrolls and changes the image,
        // and key 50 (up) restores it exactly.
        menu.handleKey(56, 0);
        menu.tick(40);
        assertFalse(Arrays.equals(before, pixels(menu)));
        menu.handleKey(50, 0);
        menu.tick(40);
        assertArrayEquals(before, pixels(menu));
    }

    private static int[] pixels(Menu menu) {
        Image image = Image.createImage(100, 60);
        menu.paint(image.getGraphics());
        int[] rgb = new int[100 * 60];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 60);
        return rgb;
    }
}
