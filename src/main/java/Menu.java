import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * SHELL: the menu and text page widget.
 */
public final class Menu {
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
    public int[][] blinkTimes;
    public TextFont[] itemFonts;
    public int itemCount;

    public void setup(int type, int rows, int cols) {
    }

    public void setItem(int index, int type, String text, Image[] images, int align) {
    }

    public void setOptionItem(int index, String text, Image[] images, String[] options, Image[] valueImages, int align) {
    }

    public void setTitle(String text, Image image, int align) {
    }

    public void setBounds(int x, int y, int width, int height) {
    }

    public void setType(int type) {
    }

    public void setFonts(TextFont title, TextFont items, TextFont text) {
    }

    public void focus(int index) {
    }

    public void reset() {
    }

    public int[] tick(int dt) {
        return null;
    }

    public void handleKey(int code, int origin) {
    }

    public void paint(Graphics g) {
    }

    public void paint(Graphics g, int x, int y) {
    }

    public void dispose() {
    }

    public int preferredWidth(int max) {
        return max;
    }

    public int preferredHeight(int width, int max) {
        return max;
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int steps) {
    }

    public static String[] wrapText(String text, TextFont font, int width) {
        return new String[0];
    }
}
