/*
 * Tangent table over a quarter circle (index i is i*90/64 degrees) and sine over a 256-step
 * circle, both times 1024.
 */
public final class Trig {
    public static final int[] tan = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            tan[i] = (int) Math.round(Math.tan(Math.toRadians(i * 90.0 / 64)) * 1024);
        }
    }

    public static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 255) * Math.PI / 128) * 1024);
    }
}
