import javax.microedition.lcdui.Graphics;

/*
 * Text layout on top of TextFont: centred lines, line blocks and word wrapping. time is the blink
 * phase in milliseconds.
 */
public final class TextRenderer {
    public static int time;

    public static void drawText(Graphics g, String s, TextFont font, int x, int y) {
        font.drawText(g, s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * An anchor with VCENTER centres the block on (x, y); otherwise y is its top.
     */
    public static void drawLines(Graphics g, String[] lines, TextFont font, int x, int y, int anchor) {
        int top = (anchor & Graphics.VCENTER) != 0 ? y - font.getHeight() * lines.length / 2 : y;
        for (int i = 0; i < lines.length; i++) {
            font.drawText(g, lines[i], x, top + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Wraps text into width from (x, y), left aligned, and returns the height used.
     */
    public static int drawWrapped(Graphics g, String text, TextFont font, int x, int y, int width, int lineHeight, boolean left) {
        String[] lines = Menu.wrapText(text, font, width);
        for (int i = 0; i < lines.length; i++) {
            font.drawText(g, lines[i], left ? x : x + width / 2, y + i * lineHeight, Graphics.TOP | (left ? Graphics.LEFT : Graphics.HCENTER));
        }
        return lines.length * lineHeight;
    }
}
