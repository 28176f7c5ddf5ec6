import javax.microedition.lcdui.Graphics;

/*
 * SHELL: the match world.
 */
public final class World {
    public static Particles particles = new Particles();
    public static Player[] players = new Player[0];
    public static int playerCount;
    public static Viewport camera = new Viewport();
    public static int viewX;
    public static int viewY;
    public static int marginX;
    public static int marginY;
    public static Ground ground = new Ground();
    public static int zoneTop;
    public static int zoneBottom;

    public static final class Ground {
        public int top;
    }

    public static final class Player {
        public int x;
        public int y;
        public boolean held;
        public int sizeClass;
        public int lockId = -1;
        public Layer anim;
        public int reaction;
        public int[] bodies;
        public boolean mirrored;
        public int state;

        public void setState(int state) {
            this.state = state;
        }
    }

    public static int travelTime(int distance) {
        return 1;
    }

    public static void clearTrack() {
    }

    public void begin() {
    }

    public int advance(int ms, boolean render) {
        return 0;
    }

    public void draw(Graphics g) {
    }

    public void handleKey(int cmd) {
    }

    public void release() {
    }
}
