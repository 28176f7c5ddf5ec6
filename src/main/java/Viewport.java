/*
 * The match camera: scales world lengths to the screen and moves World's view toward the node it
 * follows.
 */
public final class Viewport {
    public static int percent = 100;

    public static int scaleToPercent(int value) {
        return value * percent / 100;
    }

    public void follow(int dx, int dy) {
        World.viewX += dx / 4;
        World.viewY += dy / 4;
    }
}
