/*
 * The Verlet particle store of the match: 100 nodes and 100 links in 18-bit fixed point, stepped
 * by GameScreen. mass is the node's inverse weight (0 pins it), dampingX/dampingY the share of its
 * speed lost per step, accX/accY its acceleration. A node never goes below World.ground.top.
 */
public final class Particles {
    public boolean[] active = new boolean[100];
    public int[] mass = new int[100];
    public int[] x = new int[100];
    public int[] y = new int[100];
    public int[] prevX = new int[100];
    public int[] prevY = new int[100];
    public int[] dampingX = new int[100];
    public int[] dampingY = new int[100];
    public int[] accX = new int[100];
    public int[] accY = new int[100];
    public boolean[] linked = new boolean[100];
    public int[] linkA = new int[100];
    public int[] linkB = new int[100];
    public int[] restLen = new int[100];
    public int[] stiffness = new int[100];

    public void place(int node, int px, int py) {
        x[node] = px;
        y[node] = Math.min(py, FixedMath.toFixed(World.ground.top));
    }

    /**
     * sqrt(dx*dx + dy*dy), bit by bit on a long, so the result keeps the fixed point.
     */
    public static int length(int dx, int dy) {
        long n = (long) dx * dx + (long) dy * dy;
        long root = 0;
        for (long bit = 1L << 62; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    /**
     * The next step moves the node by the impulse times its mass more than it would have; a
     * pinned node does not move.
     */
    public void applyImpulse(int node, int ix, int iy) {
        prevX[node] -= FixedMath.mul(ix, mass[node]);
        prevY[node] -= FixedMath.mul(iy, mass[node]);
    }
}
