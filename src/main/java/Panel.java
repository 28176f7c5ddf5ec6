/*
 * Static helpers for panels: a divide with two fractional bits, even vertical spacing over a 204
 * pixel height, a bordered box drawn at x 8 with width 160, and a 48-bit linear congruential
 * random.
 */
import javax.microedition.lcdui.Graphics;

public final class Panel {
    private static long seed = System.currentTimeMillis();

    public static int divideFixed(int value, int divisor) {
        // Multiplies by 4 before dividing: (10, 8) gives 5.
        return (value << 2) / divisor;
    }

    /**
     * Spreads parts of the given sizes evenly over a height of 204 with equal
     * gaps between them and returns their offsets. totalSize is not used.
     */
    public static int[] distribute(int[] partSizes, int totalSize) {
        int[] result = new int[partSizes.length];
        int partCount = partSizes.length;
        int total = 0;
        for (int i = 0; i < partCount; i++) {
            total += partSizes[i];
        }
        // Sizes {40, 60} give pad (204-100)/3 = 34 and offsets 34 and 108; the pad turns negative
        // once the sizes add up to more than 204.
        int pad = (204 - total) / (partCount + 1);
        int offset = pad;
        for (int i = 0; i < partCount; i++) {
            result[i] += offset;
            offset += partSizes[i] + pad;
        }
        return result;
    }

    /**
     * Draws a box: blue fill with black border.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0, 128, 192);
        g.fillRect(8, y, 160, h);
        g.setColor(0, 0, 0);
        g.drawRect(8, y, 159, h - 1);
    }

    public static int nextRandom(int bound) {
        if (seed == 0) {
            seed = System.currentTimeMillis();
        }
        // Keeps 48 bits of state and returns bits 16..47 reduced modulo bound; bound must be
        // nonzero.
        seed = (25214903917L * seed + 11) & ((1L << 48) - 1);
        return Math.abs((int)(seed >>> 16)) % bound;
    }
}
