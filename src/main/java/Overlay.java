import javax.microedition.lcdui.Graphics;

/*
 * The match HUD's transient message: text shown until its time runs out.
 */
public final class Overlay {
    public static String text;
    public static int time;

    public static void reset() {
        text = null;
        time = 0;
    }

    public static void update(int dt) {
        if (time > 0 && (time -= dt) <= 0) {
            reset();
        }
    }

    public static void paint(Graphics g, int x, int y) {
        if (text != null) {
            StageController.font.drawText(g, text, x + 88, y + 102, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
