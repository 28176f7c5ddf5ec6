import javax.microedition.lcdui.Graphics;

/*
 * The match world: two players as small particle figures on the ground (0 the user, 1 the
 * opponent), the level's units that chase, hold and carry them, the view that follows player 0
 * and the match clock through StageController. A carry that rises to the zone's upper band or
 * lasts too long ends in the unit's state 9, which scores for the carried player.
 */
public final class World {
    public static Particles particles = new Particles();
    public static Player[] players = {new Player(0), new Player(1)};
    public static int playerCount = 2;
    public static Viewport camera = new Viewport();
    public static int viewX;
    public static int viewY;
    public static int marginX = 88;
    public static int marginY = 150;
    public static Ground ground = new Ground();
    // The carry zone around the ground line; a carried player above its top eighth has arrived.
    public static int zoneTop = 102;
    public static int zoneBottom = 182;

    // World width and walking speed in pixels (per second), longest carry and a unit's rest in ms.
    private static final int WIDTH = 480;
    private static final int WALK = 60;
    private static final int CARRY = 2500;
    private static final int REST = 3000;
    // The figure's links as node pairs: feet-head, head-hands, hands-feet.
    private static final int[] FIGURE = {0, 1, 1, 2, 1, 3, 2, 0, 3, 0};

    private Unit[] units = new Unit[0];
    private int[] unitTime;
    private int[] carrier = new int[2];
    private int input;
    private boolean over;
    private int[] targetsX = new int[2];
    private int[] targetsY = new int[2];
    private int[] anchorsX = new int[2];
    private int[] anchorsY = new int[2];
    private boolean[] takeable = new boolean[2];
    private boolean[] alive = new boolean[2];
    private boolean[] shielded = new boolean[2];
    private boolean[] landed = new boolean[2];

    public static final class Ground {
        public int top = 160;
    }

    /**
     * States: 0 free, 2 carried, 4 scored (set by the unit; free again after a moment). bodies
     * are the figure's nodes: feet, head and two hands.
     */
    public static final class Player {
        public int x;
        public int y;
        public boolean held;
        public int sizeClass;
        public int lockId = -1;
        public Layer anim = new Layer(LayerLoader.load(-1), true);
        public int reaction;
        public int[] bodies;
        public boolean mirrored;
        public int state;
        int time;

        Player(int index) {
            bodies = new int[]{4 * index, 4 * index + 1, 4 * index + 2, 4 * index + 3};
        }

        public void setState(int state) {
            this.state = state;
            time = 0;
        }
    }

    public static int travelTime(int distance) {
        return distance * 1000 / WALK + 1;
    }

    /**
     * The camera's track: the view jumps onto player 0 at once instead of catching up.
     */
    public static void clearTrack() {
        viewX = FixedMath.toInt(particles.x[players[0].bodies[0]]) - marginX;
        viewY = FixedMath.toInt(particles.y[players[0].bodies[0]]) - marginY;
    }

    public void begin() {
        int level = StageController.stageIndex;
        StageController.reset();
        Unit.releaseSprites();
        particles = new Particles();
        for (int i = 0; i < 2; i++) {
            Player pl = players[i];
            int n = pl.bodies[0];
            int px = WIDTH / 2 - 20 + 40 * i;
            int gy = ground.top;
            node(n, px, gy, 65536, 80, 78643);
            node(n + 1, px, gy - 14, 262144, -24, 13107);
            node(n + 2, px - 5, gy - 7, 262144, 0, 5243);
            node(n + 3, px + 5, gy - 7, 262144, 0, 5243);
            for (int l = 0; l < 5; l++) {
                link(5 * i + l, n + FIGURE[2 * l], n + FIGURE[2 * l + 1]);
            }
            pl.setState(0);
            pl.x = px;
            pl.y = gy;
            pl.held = false;
            pl.reaction = 0;
            alive[i] = true;
        }
        units = new Unit[3 + level];
        unitTime = new int[units.length];
        for (int k = 0; k < units.length; k++) {
            units[k] = new Unit();
            units[k].setLevel(level);
            spawn(k);
        }
        input = 0;
        over = false;
        clearTrack();
        Stats.startMs = System.currentTimeMillis();
        Stats.sessionTime = 0;
        Stats.frozen = false;
    }

    /**
     * One step: the players walk (player 0 by the keys handed in since the last step, player 1
     * toward the nearest free unit's path), carries move and end, units update and respawn, and
     * the clock runs unless render is set. Returns 1 once, when play ends.
     */
    public int advance(int ms, boolean render) {
        Particles p = particles;
        for (int i = 0; i < playerCount; i++) {
            Player pl = players[i];
            int b = pl.bodies[0];
            int dir = 0;
            pl.time += ms;
            if (pl.reaction > 0) {
                pl.reaction--;
            }
            if (pl.state == 0) {
                // The upgrades make player 0 walk faster, jump higher and recover sooner.
                dir = i == 1 ? aim(pl.x) : (input & 1) != 0 ? -1 : (input & 2) != 0 ? 1 : 0;
                int walk = i == 0 ? WALK + 8 * GameScreen.speedLevel : WALK;
                p.x[b] = p.prevX[b] + dir * FixedMath.toFixed(walk * ms) / 1000;
                if (i == 0 && (input & 4) != 0 && landed[0]) {
                    p.applyImpulse(b, 0, -FixedMath.toFixed(48 + 4 * GameScreen.volume));
                }
            } else if (pl.state == 2 && units[carrier[i]].state == 7) {
                pl.setState(4);
            } else if (pl.state == 4 && pl.time > (i == 0 ? 800 - 100 * GameScreen.tempo : 800)) {
                pl.setState(0);
                alive[i] = true;
            }
            for (int n = b; n < b + 4; n++) {
                p.place(n, Math.max(FixedMath.toFixed(8), Math.min(p.x[n], FixedMath.toFixed(WIDTH - 8))), p.y[n]);
            }
            pl.x = targetsX[i] = FixedMath.toInt(p.x[b]);
            pl.y = targetsY[i] = FixedMath.toInt(p.y[b]);
            anchorsX[i] = FixedMath.toInt(p.x[b + 1]);
            anchorsY[i] = FixedMath.toInt(p.y[b + 1]);
            landed[i] = pl.y >= ground.top - 2;
            takeable[i] = dir == 0;
            pl.held = false;
        }
        input = 0;
        shielded[0] = players[0].mirrored;
        int goal = zoneTop + (zoneBottom - zoneTop) / 8;
        for (int k = 0; k < units.length; k++) {
            Unit u = units[k];
            if (u.state == 4 || u.state == 6 || u.state == 10) {
                Player pl = players[u.targetIndex];
                int b = pl.bodies[0];
                if ((unitTime[k] += ms) > CARRY || pl.y < goal) {
                    u.setState(9);
                    Overlay.text = "+" + GameScreen2.formatPoints(u.points);
                    Overlay.time = 1000;
                    unitTime[k] = 0;
                } else if (u.state == 6) {
                    // Lifted at the unit's carry speed, toward the middle of the world.
                    int vx = (int) ((long) u.velocityX * ms / 1000);
                    p.x[b] = p.prevX[b] + (pl.x < WIDTH / 2 ? -vx : vx);
                    p.y[b] = p.prevY[b] + (int) ((long) u.velocityY * ms / 1000);
                }
            } else if (u.state == 7 && (unitTime[k] += ms) > REST) {
                spawn(k);
            }
            int taken = u.update(ms, targetsX, targetsY, takeable, alive, shielded, landed, anchorsX, anchorsY);
            if (taken >= 0) {
                players[taken].setState(2);
                carrier[taken] = k;
                unitTime[k] = 0;
            }
        }
        if (!Stats.frozen) {
            Stats.sessionTime = (int) (System.currentTimeMillis() - Stats.startMs);
        }
        if (render || over || StageController.tick(ms, false) != 1) {
            return 0;
        }
        over = true;
        Stats.frozen = true;
        return 1;
    }

    public void draw(Graphics g) {
        g.setColor(0xa0d0ff);
        g.fillRect(0, 0, 176, 204);
        int gy = Viewport.scaleToPercent(ground.top - viewY);
        g.setColor(0x50a030);
        g.fillRect(0, gy, 176, 204 - gy);
        Particles p = particles;
        for (int i = 0; i < playerCount; i++) {
            Player pl = players[i];
            g.setColor(pl.reaction > 0 ? 0xffff00 : i == 0 ? 0x0000c0 : 0xc00000);
            for (int l = 5 * i; l < 5 * i + 5; l++) {
                int a = p.linkA[l];
                int b = p.linkB[l];
                g.drawLine(screenX(p.x[a]), screenY(p.y[a]), screenX(p.x[b]), screenY(p.y[b]));
            }
            int hx = screenX(p.x[pl.bodies[1]]);
            int hy = screenY(p.y[pl.bodies[1]]);
            g.fillArc(hx - 3, hy - 3, 6, 6, 0, 360);
            if (pl.mirrored) {
                g.drawArc(hx - 10, hy - 6, 20, 26, 0, 360);
            }
        }
        for (int k = 0; k < units.length; k++) {
            units[k].render(g, viewX, viewY, 176, 204);
        }
        StageController.paint(g, 0);
    }

    /**
     * 1 left, 2 right, 4 up (a jump), 8 down, gathered until the next step; 0 stops player 0.
     */
    public void handleKey(int cmd) {
        if (cmd == 0) {
            input = 0;
            particles.prevX[players[0].bodies[0]] = particles.x[players[0].bodies[0]];
        }
        input |= cmd;
    }

    public void release() {
        StageController.release();
        Unit.releaseSprites();
        units = new Unit[0];
    }

    // Unit k patrols the k-th part of the world, on the ground, and is (re)started there.
    private void spawn(int k) {
        int c = WIDTH * (2 * k + 1) / (2 * units.length);
        units[k].setPosition(c - 40, ground.top);
        units[k].setPath(c - 40, ground.top, c + 40, ground.top);
        units[k].start(k, 1000 + 500 * (k % 4), 400 + 400 * StageController.stageIndex);
        unitTime[k] = 0;
    }

    // Player 1's rule: walk to the middle of the nearest path whose unit is not carrying or
    // resting, and wait there.
    private int aim(int x) {
        int best = 0;
        for (int k = 0, far = WIDTH; k < units.length; k++) {
            int s = units[k].state;
            int d = WIDTH * (2 * k + 1) / (2 * units.length) - x;
            if ((s < 4 || s == 5 || s == 8) && Math.abs(d) < far) {
                far = Math.abs(best = d);
            }
        }
        return best > 2 ? 1 : best < -2 ? -1 : 0;
    }

    private static void node(int n, int x, int y, int mass, int acc, int damping) {
        Particles p = particles;
        p.active[n] = true;
        p.mass[n] = mass;
        p.x[n] = p.prevX[n] = FixedMath.toFixed(x);
        p.y[n] = p.prevY[n] = FixedMath.toFixed(y);
        p.accY[n] = FixedMath.toFixed(acc);
        p.dampingX[n] = damping;
        p.dampingY[n] = damping / 4;
    }

    private static void link(int l, int a, int b) {
        Particles p = particles;
        p.linked[l] = true;
        p.linkA[l] = a;
        p.linkB[l] = b;
        p.restLen[l] = Particles.length(p.x[b] - p.x[a], p.y[b] - p.y[a]);
        p.stiffness[l] = 262144;
    }

    private static int screenX(int fx) {
        return Viewport.scaleToPercent(FixedMath.toInt(fx) - viewX);
    }

    private static int screenY(int fy) {
        return Viewport.scaleToPercent(FixedMath.toInt(fy) - viewY);
    }
}
