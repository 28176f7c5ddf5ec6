import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * SHELL: the MIDP layer.
 */
public final class Platform {
    static Screen canvas;
    private static MidletHost host;
    private static TrialManager trial;
    private static final Countdown countdown = new Countdown();

    public static void attach(MidletHost midlet) {
        host = midlet;
    }

    public static void init() {
        canvas = new Screen();
        MidletHost.setDisplayable(canvas);
    }

    static final class Screen extends GameCanvas {
        Screen() {
            super(false);
            setFullScreenMode(true);
        }

        protected void keyPressed(int code) {
        }

        protected void keyReleased(int code) {
        }

        protected void pointerPressed(int x, int y) {
        }
    }

    public static void render(int mode) {
    }

    public static void flushGraphics() {
    }

    public static void pollInput() {
    }

    public static void flushInput() {
    }

    public static int toGameKey(int code) {
        return code;
    }

    public static int hitTest(int code) {
        return -1;
    }

    public static void setSoftKey(int command, int side) {
    }

    public static int getSoftkeyHeight() {
        return 0;
    }

    public static void showPrompt(int command, int stringId, String text, int flags) {
    }

    public static String getString(int id) {
        return "";
    }

    public static String format(String pattern, String[] args) {
        return pattern;
    }

    public static String getProperty(int n) {
        return null;
    }

    public static String getAppProperty(String name) {
        return null;
    }

    public static String getVersion() {
        return "";
    }

    public static byte[] loadRecord(String name) {
        return null;
    }

    public static void saveRecord(String name, byte[] data, int mode) {
    }

    public static void saveLaunch() {
    }

    public static Image loadImage(int id) {
        return null;
    }

    public static byte[] loadResource(int id) {
        return new byte[0];
    }

    public static void freeResources() {
    }

    public static void playSound(int id, int loops) {
    }

    public static void stopSound() {
    }

    public static void stopAudio() {
    }

    public static void setSoundLevel(int level) {
    }

    public static int getSoundLevel() {
        return 0;
    }

    public static int getSpacing() {
        return 0;
    }

    public static Countdown getCountdown() {
        return countdown;
    }

    public static TrialManager getDialogManager() {
        if (trial == null) {
            trial = new TrialManager();
        }
        return trial;
    }

    public static void setActive(boolean active) {
    }

    public static void suspend() {
    }

    public static void shutdown() {
    }
}
