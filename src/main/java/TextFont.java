/*
 * Draws strings in a fixed font and colour, then redraws a caption substring in another colour
 * over its first occurrence. drawText works out the string's left and top edges from the anchor,
 * so the caption can be drawn left-top at its offset inside the full string. setCaption applies to
 * every later drawText call, and a null or empty caption turns the highlight off.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A system font with a colour (-1 draws white). A caption set with setCaption is drawn
 * highlighted wherever it occurs in a text.
 */
public final class TextFont {
    private final Font font;
    private final int colour;
    private String caption;

    /**
     * style is not read; a null font is refused with an IOException.
     */
    public TextFont(Font font, int style, int colour) throws IOException {
        if (font == null) {
            throw new IOException("no font");
        }
        this.font = font;
        this.colour = colour == -1 ? 0xffffff : colour;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public void preload(String s) {
        // Only measures s; the width is discarded.
        font.stringWidth(s);
    }

    public void setCaption(String s) {
        caption = s;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
        int at;
        // Only the first occurrence is highlighted.
        if (caption != null && caption.length() > 0 && (at = s.indexOf(caption)) >= 0) {
            int width = font.stringWidth(s);
            int left = x;
            // Example: a 60-pixel string centred at x 88 starts at 58.
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= width;
            }
            int top = y;
            if ((anchor & Graphics.BASELINE) != 0) {
                // A baseline anchor moves up by the baseline offset to reach the text's top edge.
                top -= font.getBaselinePosition();
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top -= font.getHeight();
            } else if ((anchor & Graphics.VCENTER) != 0) {
                top -= font.getHeight() / 2;
            }
            g.setColor(0xcc0000);
            g.drawString(caption, left + font.substringWidth(s, 0, at), top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
