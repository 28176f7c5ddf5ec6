/*
 * 18-bit fixed point: 262144 is 1.0. Products and quotients go through long.
 */
public final class FixedMath {
    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 18);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 18) / b);
    }

    public static int square(int a) {
        return mul(a, a);
    }

    public static int toFixed(int value) {
        return value << 18;
    }

    public static int toInt(int value) {
        return value >> 18;
    }
}
