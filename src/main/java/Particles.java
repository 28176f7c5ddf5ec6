/*
 * SHELL: the Verlet particle store of the match (100 nodes, 100 links).
 */
public final class Particles {
    public boolean[] active = new boolean[100];
    public int[] mass = new int[100];
    public int[] x = new int[100];
    public int[] y = new int[100];
    public int[] prevX = new int[100];
    public int[] prevY = new int[100];
    public int[] targetX = new int[100];
    public int[] targetY = new int[100];
    public int[] accX = new int[100];
    public int[] accY = new int[100];
    public boolean[] linked = new boolean[100];
    public int[] linkA = new int[100];
    public int[] linkB = new int[100];
    public int[] restLen = new int[100];
    public int[] stiffness = new int[100];

    public void place(int node, int px, int py) {
    }

    public static int length(int dx, int dy) {
        return 0;
    }

    public void applyImpulse(int node, int ix, int iy) {
    }
}
