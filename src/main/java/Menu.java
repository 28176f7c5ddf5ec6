/*
 * Holds parallel per-row arrays that setup sizes, so setup must run before any item is set. A
 * row's height comes from wrapping its text at the inner width minus its side art. paint,
 * scrolling, reveal and the preferred sizes all add up these heights. The selection only rests on
 * rows that are selectable: not text, not disabled and with text. Fonts are resolved lazily, and
 * styles 4 and 5 use dark text on a white box.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The menu and text page widget: a title, then rows (selectable items, wrapped text, on/off
 * switches and option rows) that scroll inside the bounds. Keys are queued by handleKey and
 * acted on by tick, which returns {row, command} once when a row or soft key is chosen.
 * Option rows keep their current option in switchStates.
 */
public final class Menu {
    /**
     * Inner padding on all four sides; GAP is the space under the title.
     */
    private static final int MARGIN = 4;
    private static final int GAP = 4;
    private static final int TYPE_OPTION = 3;
    // Black text for dialogs, white on the screens' dark background.
    private static TextFont defaultTitle;
    private static TextFont defaultItems;
    private static TextFont lightTitle;
    private static TextFont lightItems;
    private static TextFont greyFont;
    private static TextFont highlightFont;

    /**
     * Left and right soft-key commands. reset shows them, and tick treats the left one as the
     * select command.
     */
    public int[] commands = {-1, -1};
    public int[] flags = new int[0];
    public String[] labels = new String[0];
    public int[] switchStates = new int[0];
    public int selectedIndex;
    public int style;
    public boolean hasLayers;
    public Layer titleLayer;
    public int[] disabled = new int[0];
    public Layer[] itemLayers = new Layer[0];
    public Layer[] valueLayers = new Layer[0];
    public int[] itemHeights = new int[0];
    /**
     * Per-row alternating on and off durations; null, or a null entry, means the row does not
     * blink.
     */
    public int[][] blinkTimes;
    public TextFont[] itemFonts;
    public int itemCount;

    private int[] types = new int[0];
    private int[] aligns = new int[0];
    private String[] texts = new String[0];
    private Image[] images = new Image[0];
    private String[][] options = new String[0][];
    private String title;
    private Image titleImage;
    private int titleAlign;
    private TextFont titleFont;
    private TextFont itemFont;
    private TextFont textFont;
    private int x;
    private int y;
    private int width = 176;
    private int height = 204;
    private int scroll;
    // Queued key events as (code, origin) pairs.
    private final int[] queue = new int[16];
    /**
     * Count of queued pairs; the queue holds at most 8.
     */
    private int queued;

    /**
     * Reallocates every per-row array for rows entries, which drops earlier items, per-row fonts
     * and blink times, and clears the selection, scroll and queued keys.
     */
    public void setup(int type, int rows, int cols) {
        itemCount = rows;
        flags = new int[rows];
        labels = new String[rows];
        switchStates = new int[rows];
        disabled = new int[rows];
        itemLayers = new Layer[rows];
        valueLayers = new Layer[rows];
        itemHeights = new int[rows];
        blinkTimes = null;
        itemFonts = null;
        types = new int[rows];
        aligns = new int[rows];
        texts = new String[rows];
        images = new Image[rows];
        options = new String[rows][];
        selectedIndex = -1;
        scroll = 0;
        queued = 0;
    }

    public void setItem(int index, int type, String text, Image[] images, int align) {
        types[index] = type;
        texts[index] = text;
        aligns[index] = align;
        this.images[index] = images != null && images.length > 0 ? images[0] : null;
        // The first selectable row that is set becomes the selection, until reset works it out
        // again.
        if (selectedIndex < 0 && selectable(index)) {
            selectedIndex = index;
        }
    }

    public void setOptionItem(int index, String text, Image[] images, String[] options, Image[] valueImages, int align) {
        this.options[index] = options;
        setItem(index, TYPE_OPTION, text, images, align);
    }

    public void setTitle(String text, Image image, int align) {
        title = text;
        titleImage = image;
        titleAlign = align;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Clamps scroll to the new maximum, since a smaller view can end below the rows.
        scroll = Math.min(scroll, maxScroll());
    }

    public void setType(int type) {
        style = type;
    }

    public void setFonts(TextFont title, TextFont items, TextFont text) {
        titleFont = title != null ? title : titleFont;
        itemFont = items != null ? items : itemFont;
        textFont = text != null ? text : textFont;
    }

    public void focus(int index) {
        selectedIndex = index;
        reveal(index);
    }

    /**
     * Walks from the last row down, so the selection ends on the lowest selectable index, or -1
     * when none is selectable.
     */
    public void reset() {
        selectedIndex = -1;
        for (int i = itemCount - 1; i >= 0; i--) {
            if (selectable(i)) {
                selectedIndex = i;
            }
        }
        scroll = 0;
        queued = 0;
        Platform.setSoftKey(commands[0], 0);
        Platform.setSoftKey(commands[1], 1);
    }

    public int[] tick(int dt) {
        int[] result = null;
        // Queued events are handled in order until one yields a choice, and any that are left are
        // discarded. Origin 3 is a soft key whose code is the command, and it selects only when it
        // equals commands[0]. Origin 0 goes through toGameKey: 2 and 8 move, 4 and 6 cycle
        // options, 5 chooses commands[0]. Other origins are ignored.
        for (int k = 0; k < queued && result == null; k++) {
            int code = queue[k << 1];
            int origin = queue[(k << 1) + 1];
            if (origin == 3) {
                result = choose(code, code == commands[0]);
            } else if (origin == 0) {
                int key = Platform.toGameKey(code);
                if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
                    move(key == Canvas.KEY_NUM2 ? -1 : 1);
                } else if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                    cycle(key == Canvas.KEY_NUM4 ? -1 : 1);
                } else if (key == Canvas.KEY_NUM5) {
                    result = choose(commands[0], true);
                }
            }
        }
        queued = 0;
        return result;
    }

    public void handleKey(int code, int origin) {
        // Events beyond the eighth pending pair are dropped.
        if (queued < queue.length >> 1) {
            queue[queued << 1] = code;
            queue[(queued << 1) + 1] = origin;
            queued++;
        }
    }

    public void paint(Graphics g) {
        paint(g, 0, 0);
    }

    public void paint(Graphics g, int dx, int dy) {
        int left = x + dx;
        int top = y + dy;
        // Makes sure the default fonts exist before titleFont or font(i) is read.
        itemFont();
        if (style == 4 || style == 5) {
            g.setColor(0xffffff);
            g.fillRect(left, top, width, height);
            g.setColor(0);
            g.drawRect(left, top, width - 1, height - 1);
        }
        int w = width - 2 * MARGIN;
        int cx = left + MARGIN;
        int cy = top + MARGIN;
        // Title precedence is layer (only with hasLayers), then image, then wrapped text.
        if (hasLayers && titleLayer != null) {
            titleLayer.paint(g, left + width / 2, cy + titleLayer.getAnchorY());
        } else if (titleImage != null) {
            g.drawImage(titleImage, left + width / 2, cy, Graphics.TOP | Graphics.HCENTER);
        } else if (title != null) {
            TextRenderer.drawWrapped(g, title, titleFont(), cx, cy, w, titleFont().getHeight(), titleAlign != 1);
        }
        int viewTop = cy + titleHeight(w);
        int view = viewHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Rows are clipped to the view below the title, and the caller's clip is restored
        // afterwards. Only rows that overlap the view are painted.
        g.clipRect(left, viewTop, width, view);
        int rowY = viewTop - scroll;
        for (int i = 0; i < itemCount; i++) {
            int h = rowHeight(i, w);
            if (h > 0 && rowY + h > viewTop && rowY < viewTop + view) {
                paintRow(g, i, cx, rowY, w, h);
            }
            rowY += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Small arrows at the right edge tell that the rows go on above or below.
        g.setColor(0x808080);
        int ax = left + width - MARGIN;
        if (scroll > 0) {
            g.fillTriangle(ax - 3, viewTop, ax - 6, viewTop + 4, ax, viewTop + 4);
        }
        if (scroll < maxScroll()) {
            int by = viewTop + view;
            g.fillTriangle(ax - 3, by, ax - 6, by - 4, ax, by - 4);
        }
    }

    public void dispose() {
        setup(0, 0, 0);
        title = null;
        titleImage = null;
        titleLayer = null;
    }

    /**
     * Widest wrapped line of the title and of each row, with the row's side art added, plus both
     * margins, capped at max. With max 176, text wraps within 168.
     */
    public int preferredWidth(int max) {
        int inner = max - 2 * MARGIN;
        int widest = 0;
        if (title != null) {
            widest = widest(title, titleFont(), inner, 0);
        }
        for (int i = 0; i < itemCount; i++) {
            String s = rowText(i);
            if (s != null) {
                int pad = leftPad(i) + side(valueLayers[i], false);
                widest = Math.max(widest, widest(s, font(i), inner - pad, pad));
            }
        }
        return Math.min(max, widest + 2 * MARGIN);
    }

    /**
     * Margins plus title plus every row height, capped at max.
     */
    public int preferredHeight(int width, int max) {
        int w = width - 2 * MARGIN;
        int h = 2 * MARGIN + titleHeight(w);
        for (int i = 0; i < itemCount; i++) {
            h += rowHeight(i, w);
        }
        return Math.min(max, h);
    }

    /**
     * Blends each 8-bit channel linearly from top (band 0) to bottom (last band). With top 0 and
     * bottom 0xff, three bands get blue 0, 127 and 255. Band edges are taken from h*k/steps, so
     * the bands fill h exactly: h 10 with 3 steps gives heights 3, 3 and 4.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int steps) {
        steps = Math.max(1, steps);
        for (int k = 0; k < steps; k++) {
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = top >> shift & 255;
                int b = bottom >> shift & 255;
                colour |= (steps > 1 ? a + (b - a) * k / (steps - 1) : a) << shift;
            }
            int y0 = y + h * k / steps;
            g.setColor(colour);
            g.fillRect(x, y0, w, y + h * (k + 1) / steps - y0);
        }
    }

    /**
     * Breaks text into lines that fit width, at spaces, at '\n' and at the two characters
     * backslash-n. A word wider than width gets a line of its own.
     */
    public static String[] wrapText(String text, TextFont font, int width) {
        if (text == null) {
            return new String[0];
        }
        Vector lines = new Vector();
        String line = "";
        StringBuffer word = new StringBuffer();
        int n = text.length();
        // The loop runs one step past the end with a virtual '\n' so the last word and line are
        // flushed. Text ending in a break therefore gives a final empty line.
        for (int i = 0; i <= n; i++) {
            char c = i < n ? text.charAt(i) : '\n';
            // A backslash counts as a break only when followed by 'n', and that 'n' is skipped
            // below.
            boolean lineBreak = c == '\n' || c == '\\' && i + 1 < n && text.charAt(i + 1) == 'n';
            if (lineBreak || c == ' ') {
                if (word.length() > 0) {
                    String joined = line.length() == 0 ? word.toString() : line + " " + word;
                    // A word moves to a new line only when the line already has words, so a word
                    // that is too wide stays alone. Example: if "ab cd" fits but "ab cd ef" does
                    // not, the result is "ab cd" and "ef".
                    if (line.length() > 0 && font.stringWidth(joined) > width) {
                        lines.addElement(line);
                        line = word.toString();
                    } else {
                        line = joined;
                    }
                    word.setLength(0);
                }
                if (lineBreak) {
                    lines.addElement(line);
                    line = "";
                    if (c == '\\') {
                        i++;
                    }
                }
            } else {
                word.append(c);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the widest wrapped line plus pad.
     */
    private static int widest(String s, TextFont font, int width, int pad) {
        int widest = 0;
        String[] lines = wrapText(s, font, width);
        for (int k = 0; k < lines.length; k++) {
            widest = Math.max(widest, font.stringWidth(lines[k]) + pad);
        }
        return widest;
    }

    private void paintRow(Graphics g, int i, int left, int top, int w, int h) {
        // A row in the off phase of its blink is skipped entirely, highlight included.
        if (blinkTimes != null && blinkTimes[i] != null && blinkOff(blinkTimes[i])) {
            return;
        }
        if (i == selectedIndex) {
            g.setColor(style == 4 || style == 5 ? 0x99ccff : 0x0a3a78);
            g.fillRect(left - 2, top, w + 4, h);
        }
        int middle = top + h / 2;
        // Left side art is the image, then the item layer. The value layer is right-aligned, and
        // text fills the space between.
        int from = left + paintSide(g, images[i], left, middle) + paintSide(g, itemLayers[i], left + side(images[i], false), middle);
        int to = left + w - side(valueLayers[i], false);
        paintSide(g, valueLayers[i], to, middle);
        TextFont font = font(i);
        // A disabled row is grey; otherwise flag bit 32 uses the highlight font.
        if (disabled[i] != 0) {
            font = greyFont;
        } else if ((flags[i] & 32) != 0) {
            font = highlightFont;
        }
        String text = rowText(i);
        // Centres the whole wrapped block on the row's middle.
        int lineY = middle - wrapText(text, font, to - from).length * font.getHeight() / 2;
        TextRenderer.drawWrapped(g, text, font, from, lineY, to - from, font.getHeight(), (flags[i] & 1) == 0 && aligns[i] != 1);
    }

    /**
     * Draws an Image or Layer with its left edge at x, centred on middle, and returns the width
     * it takes.
     */
    private static int paintSide(Graphics g, Object o, int x, int middle) {
        if (o instanceof Image) {
            g.drawImage((Image) o, x, middle, Graphics.VCENTER | Graphics.LEFT);
        } else if (o instanceof Layer) {
            Layer layer = (Layer) o;
            layer.paint(g, x + layer.getWidth() / 2, middle - layer.getHeight() / 2 + layer.getAnchorY());
        }
        return side(o, false);
    }

    /**
     * Horizontal sizes include 2 pixels of spacing; vertical sizes are the plain height. null and
     * other objects give 0.
     */
    private static int side(Object o, boolean vertical) {
        if (o instanceof Image) {
            return vertical ? ((Image) o).getHeight() : ((Image) o).getWidth() + 2;
        }
        if (o instanceof Layer) {
            return vertical ? ((Layer) o).getHeight() : ((Layer) o).getWidth() + 2;
        }
        return 0;
    }

    /**
     * Phases alternate on and off, starting with on, through TextRenderer.time modulo their sum.
     * With {300, 200} and time 350, phase 1 is reached, so the row is hidden. A total of 0 or less
     * never hides it.
     */
    private static boolean blinkOff(int[] times) {
        int total = 0;
        for (int k = 0; k < times.length; k++) {
            total += times[k];
        }
        if (total <= 0) {
            return false;
        }
        int t = TextRenderer.time % total;
        int k = 0;
        while ((t -= times[k]) >= 0) {
            k++;
        }
        return (k & 1) != 0;
    }

    private int leftPad(int i) {
        return side(images[i], false) + side(itemLayers[i], false);
    }

    private String rowText(int i) {
        // A label overrides the item text. Switch rows add " [x]" or " [ ]", and option rows add
        // ": " and their current option when the index is in range.
        String s = labels[i] != null ? labels[i] : texts[i];
        if (s != null && types[i] == 2) {
            s += switchStates[i] != 0 ? " [x]" : " [ ]";
        } else if (s != null && types[i] == TYPE_OPTION && options[i] != null && switchStates[i] < options[i].length) {
            s += ": " + options[i][switchStates[i]];
        }
        return s;
    }

    private int rowHeight(int i, int w) {
        String s = rowText(i);
        // A row without text has height 0, so paint, scrolling and sizing skip it.
        if (s == null) {
            return 0;
        }
        TextFont font = font(i);
        // Rows other than text rows get 4 extra pixels. The height is at least the tallest side
        // art and at least itemHeights[i].
        int text = wrapText(s, font, w - leftPad(i) - side(valueLayers[i], false)).length
                * font.getHeight() + (types[i] == 1 ? 0 : 4);
        int art = Math.max(side(images[i], true), Math.max(side(itemLayers[i], true), side(valueLayers[i], true)));
        return Math.max(Math.max(text, art), itemHeights[i]);
    }

    private int titleHeight(int w) {
        if (hasLayers && titleLayer != null) {
            return titleLayer.getHeight() + GAP;
        }
        if (titleImage != null) {
            return titleImage.getHeight() + GAP;
        }
        return title == null ? 0 : wrapText(title, titleFont(), w).length * titleFont().getHeight() + GAP;
    }

    private int viewHeight() {
        return height - 2 * MARGIN - titleHeight(width - 2 * MARGIN);
    }

    /**
     * Example: rows totalling 300 in a 180 view give 120.
     */
    private int maxScroll() {
        int total = 0;
        for (int i = 0; i < itemCount; i++) {
            total += rowHeight(i, width - 2 * MARGIN);
        }
        return Math.max(0, total - viewHeight());
    }

    private boolean selectable(int i) {
        return i >= 0 && i < itemCount && types[i] != 1 && disabled[i] == 0 && (texts[i] != null || labels[i] != null);
    }

    /**
     * Moves the selection to the next selectable row in dir, wrapping round; with none, scrolls
     * the page by a line.
     */
    private void move(int dir) {
        for (int k = 1; k <= itemCount; k++) {
            // The double modulo keeps negative steps in range: with 5 rows, moving up from 0
            // reaches 4. A selection of -1 moving down starts at row 0.
            int i = ((selectedIndex + dir * k) % itemCount + itemCount) % itemCount;
            if (selectable(i)) {
                focus(i);
                return;
            }
        }
        // With no selectable row, the page scrolls by one text line instead, clamped to
        // 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + dir * (textFont != null ? textFont : itemFont()).getHeight()));
    }

    private void reveal(int index) {
        int top = 0;
        for (int i = 0; i < index && i < itemCount; i++) {
            top += rowHeight(i, width - 2 * MARGIN);
        }
        int bottom = index >= 0 && index < itemCount ? top + rowHeight(index, width - 2 * MARGIN) : top;
        // Scrolls up to the row's top, or down just enough to show its bottom, but never past its
        // top when the row is taller than the view.
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + viewHeight()) {
            scroll = Math.min(top, bottom - viewHeight());
        }
    }

    private void cycle(int dir) {
        int i = selectedIndex;
        if (selectable(i) && types[i] == TYPE_OPTION && options[i] != null && options[i].length > 0) {
            // Wraps both ways: with 3 options, option 0 stepping back becomes 2.
            switchStates[i] = (switchStates[i] + dir + options[i].length) % options[i].length;
        }
    }

    private int[] choose(int command, boolean select) {
        // Only select toggles a switch row. The returned row may be -1 when nothing is selectable.
        if (select && selectable(selectedIndex) && types[selectedIndex] == 2) {
            switchStates[selectedIndex] ^= 1;
        }
        return new int[]{selectedIndex, command};
    }

    private TextFont font(int i) {
        // A per-row font comes first, then textFont for text rows, then the items font.
        if (itemFonts != null && itemFonts[i] != null) {
            return itemFonts[i];
        }
        return types[i] == 1 && textFont != null ? textFont : itemFont();
    }

    private TextFont titleFont() {
        itemFont();
        return titleFont != null ? titleFont : style == 4 || style == 5 ? defaultTitle : lightTitle;
    }

    /** The items font; the first call also makes the default fonts. */
    private TextFont itemFont() {
        if (defaultItems == null) {
            defaultTitle = makeFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0);
            greyFont = makeFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x909090);
            highlightFont = makeFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xcc0000);
            defaultItems = makeFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0);
            lightTitle = makeFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xffffff);
            lightItems = makeFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xffffff);
        }
        return itemFont != null ? itemFont : style == 4 || style == 5 ? defaultItems : lightItems;
    }

    /**
     * Returns null when TextFont throws IOException.
     */
    private static TextFont makeFont(int style, int size, int colour) {
        try {
            return new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, style, size), 0, colour);
        } catch (IOException e) {
            return null;
        }
    }
}
