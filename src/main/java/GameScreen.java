/*
 * Runs one match screen: a state machine in gameState and nextState, key input gathered into bit
 * masks and a pending command, and a fixed-step particle simulation. A branch of tick only sets
 * nextState; the next tick applies it, runs the entry work (scores, stats, music, soft-key hints)
 * and returns without advancing time. onKeyStateChanged fills the masks and pendingKey, and tick
 * consumes them once per frame. Much of the state is static and shared with StageController,
 * GameScreen2, World and Stats. The constructor and start must run before tick or paint, because
 * they create the engine and the labels that paint reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    private static TextFont titleFont;
    private static TextFont bodyFont;
    private static TextFont labelFont;
    /**
     * Holds three strings that start fills and dispose clears; the results panel in paint reads
     * all three, so start must run first.
     */
    private static String[] labels;

    /**
     * Set during the entry to state 5, and only when the player's score is strictly above the
     * opponent's.
     */
    public static boolean lastRoundWon;
    /**
     * Drives the white overlay that paint draws while it is active; tick clears active once the
     * timer reports done.
     */
    private HoldTimer blinker;

    /**
     * Captured when play ends, after both scores are rounded down to tens; paint uses it to choose
     * the result name.
     */
    private static boolean playerAhead;
    public static int speedLevel;
    public static int tempo;
    public static int volume;
    public static World engine;

    private GameScreen2 renderer;

    /**
     * Set by requestStart and consumed by start, which then begins the engine and queues state 1.
     */
    private static boolean pendingStart;
    public static boolean musicOn;
    public static boolean restartRequested;
    /**
     * keysDown holds the bits of keys held now; keysPressed latches a press until tick reads it,
     * so a tap released between two ticks still acts once.
     */
    private int keysDown;
    private int keysPressed;
    /**
     * A command queued by key events, or -1 for none; tick handles it once and then clears all
     * input.
     */
    private int pendingKey = -1;
    /**
     * The command that the KEY_NUM5 key queues; updateHints sets it for each state and clearKeys
     * resets it to -1.
     */
    private int defaultKey = -1;
    /**
     * -1 means the screen has been left, and no branch of tick or updateHints matches it.
     */
    public static int gameState;
    private int nextState;
    /**
     * Milliseconds banked until at least 16 have built up, so one frame of work covers them.
     */
    private int frameAccum;
    private boolean cheatKeys;
    private boolean needsReset;

    /**
     * Simulation clock: elapsedMs counts all time passed in, and lastStep trails it in whole 60 ms
     * steps.
     */
    private static int elapsedMs = 0;
    private static int lastStep = 0;
    private static int stepMs = 60;
    private static HoldTimer shotTimer = new HoldTimer();
    private static HoldTimer reloadTimer = new HoldTimer();
    private int phase;
    public static boolean freshStart = false;
    private int overlayMode;
    private int overlayTimer;
    private HoldTimer flashTimer = new HoldTimer();
    /**
     * Starts at 0, and soft command 12 sets it to 12; paint uses it as the inner padding of every
     * panel.
     */
    private int panelMargin;
    private static String[] resultNames;
    /**
     * Layers made by createEffect, kept so dispose can release them.
     */
    private static Vector effects;

    /**
     * Each construction replaces the shared static fonts and engine, so the last GameScreen built
     * owns them.
     */
    public GameScreen(GameScreen2 screen, TextFont titleFont, TextFont labelFont, TextFont bodyFont) {
        blinker = new HoldTimer();
        renderer = screen;
        GameScreen.titleFont = titleFont;
        GameScreen.bodyFont = bodyFont;
        GameScreen.labelFont = labelFont;
        StageController.setFont(bodyFont);
        engine = new World();
    }

    public final void onSoftKey(int cmd) {
        // Commands below 8 go straight to the engine; the rest select by cmd - 8, so command 12
        // sets the margin and command 13 leaves the screen.
        if (cmd < 8) {
            engine.handleKey(cmd);
        } else {
            switch (cmd - 8) {
                case 0 -> {
                    createEffect(327720, false);
                    createEffect(327718, false);
                }
                case 1 -> {
                    createEffect(327726, false);
                    createEffect(327725, false);
                }
                case 3 -> Platform.getString(105);
                case 4 -> panelMargin = 12;
                // Setting nextState to -1 as well stops tick from applying a queued transition
                // afterwards.
                case 5 -> gameState = nextState = -1;
            }
        }
    }

    public final void dispose() {
        // Each layer is released before the vector is dropped, so the next createEffect starts a
        // fresh list.
        if (effects != null) {
            for (int idx = 0; idx < effects.size(); idx++) {
                ((Layer)effects.elementAt(idx)).release();
            }

            effects = null;
        }

        Resources.clear();
        labels = null;
        engine.release();
    }

    public final void start() {
        // Runs only after requestStart. It queues state 1 rather than entering it, so the next
        // tick does the entry work.
        if (pendingStart) {
            pendingStart = false;
            engine.begin();
            nextState = 1;
            freshStart = true;
            setOverlay(0);
        }

        labels = new String[3];
        labels[0] = Platform.getString(112);
        labels[1] = Platform.getString(113);
        labels[2] = Platform.getString(7);
        // clearKeys wipes defaultKey, so updateHints has to follow it to restore the soft keys for
        // the current state.
        clearKeys();
        updateHints();
    }

    public final int tick(int ms) {
        // A queued transition uses the whole tick: it does the entry work for the new state, then
        // returns 0 without stepping the simulation.
        if (nextState != -1) {
            setOverlay(0);

            switch (nextState) {
                case 4 -> {
                    setOverlay(3);
                }
                case 5 -> {
                    lastRoundWon = false;
                    int outcome;
                    // outcome 0 means the player is ahead, 1 the opponent is ahead, and 2 a tie. A
                    // tie adds to neither win count but still adds a draw.
                    if (StageController.scores[0] > StageController.scores[1]) {
                        outcome = 0;
                        lastRoundWon = true;
                    } else if (StageController.scores[0] == StageController.scores[1]) {
                        outcome = 2;
                    } else {
                        outcome = 1;
                    }

                    switch (outcome) {
                        case 0 -> {
                            GameScreen2.wins[0]++;
                        }
                        case 1 -> {
                            GameScreen2.wins[GameScreen2.opponentIndex]++;
                        }
                    }
                    // Both sides' round scores are added to their running totals, the opponent's
                    // at GameScreen2.opponentIndex.
                    GameScreen2.points[0] += StageController.scores[0];
                    GameScreen2.points[GameScreen2.opponentIndex] += StageController.scores[1];
                    // sessionTime is whole-second truncated, so 2999 ms adds 2 to the total.
                    Stats.playTime += Stats.sessionTime / 1000;
                    switch (outcome) {
                        case 0 -> {
                            Stats.wins++;
                        }
                        case 1 -> {
                            Stats.losses++;
                        }
                        case 2 -> {
                            Stats.draws++;
                        }
                    }
                    setOverlay(4);
                }
                case 6 -> {
                    setOverlay(6);
                }
                case 7 -> {
                    setOverlay(4);
                }
            }

            gameState = nextState;
            nextState = -1;
            // Forcing currentMusic to -1 makes the sound check below always fire once after a
            // restart.
            if (restartRequested && gameState == 1) {
                restartRequested = false;
                GameScreen2.currentMusic = -1;
            }

            // The same track is never restarted: a sound plays only when matchMusic differs from
            // currentMusic. State 1 and state 5 pass different second arguments to playSound.
            switch (gameState) {
                case 1 -> {
                    final int music = matchMusic();
                    if (GameScreen2.currentMusic != music) {
                        GameScreen2.currentMusic = music;
                        Platform.playSound(music, -1);
                    }
                }
                case 5 -> {
                    final int music = matchMusic();
                    if (GameScreen2.currentMusic != music) {
                        GameScreen2.currentMusic = music;
                        Platform.playSound(music, 1);
                    }
                }
            }
            // Input is cleared on each transition, so presses made under the old state do not act
            // in the new one.
            clearKeys();
            updateHints();
            return 0;
        }

        // Set by restart and requestStart, so the soft-key hints are refreshed on the first tick
        // after them.
        if (needsReset) {
            updateHints();
            needsReset = false;
        }

        if (pendingKey != -1) {
            int key = pendingKey;
            // Clearing before the checks means a queued command is handled at most once, and held
            // keys are dropped as well.
            clearKeys();
            if (key == 9) {
                return 1;
            }

            if (gameState == 4 && key == 14) {
                // An overlayTimer of 1 expires on the next tickOverlayTimer call, because every
                // step is at least 16 ms, so the remaining wait of state 4 is skipped.
                overlayTimer = 1;
            }

            if (gameState == 6 && key == 15) {
                gameState = nextState = -1;
                return 2;
            }

            if ((gameState == 5 || gameState == 7) && key == 15) {
                gameState = nextState = -1;
                return 2;
            }

            // Phase 3 persists, so state 5 later finishes at once and moves to state 7.
            if (gameState == 1 && key == 14) {
                phase = 3;
            }
            if (gameState == 2 && key == 14) {
                overlayTimer = 1;
            }
        }

        frameAccum += ms;
        if (frameAccum < 16) {
            return 0;
        }

        int step = frameAccum;
        // The step is capped so that a long stall, for example 1000 ms, is handled as 333 ms.
        if (step > 333) {
            step = 333;
        }

        frameAccum = 0;
        // The NUM2 bit (0x4) wins over the NUM8 bit (0x8), and below, 0x1 wins over 0x2. A held
        // key reaches the engine on every frame, while a latched tap is cleared after one frame.
        if ((keysDown & 0x4) != 0 || (keysPressed & 0x4) != 0) {
            keysPressed &= ~0x4;
            engine.handleKey(4);
        } else if ((keysDown & 0x8) != 0 || (keysPressed & 0x8) != 0) {
            keysPressed &= ~0x8;
            engine.handleKey(8);
        }

        if ((keysDown & 0x1) != 0 || (keysPressed & 0x1) != 0) {
            keysPressed &= ~0x1;
            engine.handleKey(1);
        } else if ((keysDown & 0x2) != 0 || (keysPressed & 0x2) != 0) {
            keysPressed &= ~0x2;
            engine.handleKey(2);
        }

        // The 0x10 bit mirrors player 0 only while it is held or latched.
        if ((keysDown & 0x10) != 0 || (keysPressed & 0x10) != 0) {
            World.players[0].mirrored = true;
            keysPressed &= ~0x10;
        } else {
            World.players[0].mirrored = false;
        }

        switch (gameState) {
            // State 0 only queues state 1. State 1 runs one drawing simulation call, restarts
            // session timing and queues state 3.
            case 0 -> nextState = 1;
            case 1 -> {
                StageController.updateHold(step);
                stepSimulation(step, true);
                Stats.sessionTime = 0;
                Stats.startMs = System.currentTimeMillis();
                Stats.frozen = false;
                freshStart = false;
                StageController.resetTime();
                nextState = 3;
            }
            case 3 -> {
                // Play ends when the simulation reports 1. Scores are then cut down to a multiple
                // of ten, so 1237 becomes 1230, before the leader is decided.
                switch (stepSimulation(step, false)) {
                    case 1 -> {
                        GameScreen2.savedFlag = true;
                        StageController.scores[0] = StageController.scores[0] - StageController.scores[0] % 10;
                        StageController.scores[1] = StageController.scores[1] - StageController.scores[1] % 10;
                        playerAhead = StageController.scores[0] > StageController.scores[1];
                        nextState = 4;
                    }
                }
            }
            case 4 -> {
                // Keeps simulating and drawing until the 2000 ms overlay timer from setOverlay(3)
                // runs out, then queues state 5.
                stepSimulation(step, true);
                if (tickOverlayTimer(step)) {
                    nextState = 5;
                }
            }
            case 5 -> {
                stepSimulation(step, true);
                tickOverlayTimer(step);
                boolean done = false;
                // Phase 0 waits until reloadTimer is done. If shotTimer is done too, it arms
                // blinker once; otherwise it cancels reloadTimer. When that blinker completes, it
                // is re-armed with a fourth argument of 2 and the state ends. Phase 1 clears the
                // track, arms shotTimer for 15000 and moves to phase 2. Phase 2 ends once both
                // timers are done and blinker is inactive.
                switch (phase) {
                    case 0 -> {
                        if (reloadTimer.isDone()) {
                            if (shotTimer.isDone()) {
                                if (!blinker.active) {
                                    blinker.arm(1000, 500, true, 1);
                                }
                            } else {
                                reloadTimer.cancel();
                            }
                        }

                        if (blinker.active && blinker.isDone()) {
                            blinker.arm(1000, 500, false, 2);
                            done = true;
                        }
                    }
                    case 1 -> {
                        if (blinker.isDone()) {
                            World.clearTrack();
                            shotTimer.arm(1760, 15000, true, 1);
                            phase = 2;
                            blinker.arm(1000, 500, false, 2);
                        }
                    }
                    case 2 -> {
                        if (reloadTimer.isDone()) {
                            if (shotTimer.isDone()) {
                                if (!blinker.active) {
                                    done = true;
                                }
                            } else {
                                reloadTimer.cancel();
                            }
                        }
                    }
                    case 3 -> done = true;
                }

                if (done) {
                    nextState = 7;
                }
            }
            case 6 -> {
                stepSimulation(step, true);
                tickOverlayTimer(step);
            }
            case 7 -> {
                stepSimulation(step, true);
                tickOverlayTimer(step);
            }
        }

        // This runs after the state switch, so phase 0 can see an active, finished blinker before
        // it is switched off here and paint stops drawing it.
        if (blinker.active && blinker.isDone()) {
            blinker.active = false;
        }
        return 0;
    }

    /**
     * At most one 60 ms step runs per call, and lastStep advances only 60, so the backlog drains
     * one step per call. For example, with 200 ms passed, steps is 3, clamped to 1, and lastStep
     * becomes 60; a later 16 ms call gives (216-60)/60 = 2, and again one step runs. It returns 0
     * unless a step ran.
     */
    private static int stepSimulation(int ms, boolean render) {
        int result = 0;
        int steps;
        if ((steps = ((elapsedMs += ms) - lastStep) / stepMs) != 0) {
            if (steps > 1) {
                steps = 1;
            }

            for (; steps > 0; --steps) {
                lastStep += stepMs;
                Particles particles = World.particles;
                int timeFactor = FixedMath.square(78643);

                // Verlet integration of every active, movable node
                for (int node = 0; node < 100; ++node) {
                    // Nodes with mass 0 are skipped, so they stay pinned. The new position adds
                    // the last displacement (x - prevX) plus the scaled acceleration, with damping
                    // set against that displacement.
                    if (particles.active[node] && particles.mass[node] != 0) {
                        int oldX = particles.x[node];
                        int oldY = particles.y[node];
                        int dampX = -FixedMath.mul(particles.x[node] - particles.prevX[node],
                                FixedMath.div(particles.dampingX[node], particles.mass[node]));
                        int dampY = -FixedMath.mul(particles.y[node] - particles.prevY[node],
                                FixedMath.div(particles.dampingY[node], particles.mass[node]));
                        int forceX = particles.accX[node] + FixedMath.div(dampX, timeFactor);
                        int forceY = particles.accY[node] + FixedMath.div(dampY, timeFactor);
                        int accelX = FixedMath.mul(forceX, particles.mass[node]);
                        int accelY = FixedMath.mul(forceY, particles.mass[node]);
                        particles.x[node] += particles.x[node] - particles.prevX[node] + FixedMath.mul(accelX, timeFactor);
                        particles.y[node] += particles.y[node] - particles.prevY[node] + FixedMath.mul(accelY, timeFactor);
                        particles.prevX[node] = oldX;
                        particles.prevY[node] = oldY;
                    }
                }

                // steps is still 1 here, so advance always receives 60 ms.
                result = engine.advance(stepMs / steps, render);
                Particles links = World.particles;

                // Relax the links, alternating the walking direction on each pass
                for (int pass = 0; pass < 5; ++pass) {
                    int first = 0;
                    int end = 100;
                    int direction = 1;
                    if (pass % 2 == 0) {
                        first = 99;
                        end = -1;
                        direction = -1;
                    }

                    for (int link = first; link != end; link += direction) {
                        if (links.linked[link]) {
                            int nodeA = links.linkA[link];
                            int nodeB = links.linkB[link];
                            // A link is solved only when both ends are active and at least one end
                            // has a non-zero mass. A zero distance gives a zero direction.
                            if (links.active[nodeA] && links.active[nodeB] && (links.mass[nodeA] != 0 || links.mass[nodeB] != 0)) {
                                int dx = links.x[nodeB] - links.x[nodeA];
                                int dy = links.y[nodeB] - links.y[nodeA];
                                int distance;
                                int dirX;
                                int dirY;
                                if ((distance = Particles.length(dx, dy)) == 0) {
                                    dirX = 0;
                                    dirY = 0;
                                } else {
                                    dirX = FixedMath.div(dx, distance);
                                    dirY = FixedMath.div(dy, distance);
                                }

                                // With one end pinned, the free end is placed exactly restLen from
                                // it along the current direction.
                                if (links.mass[nodeA] == 0) {
                                    links.place(nodeB, links.x[nodeA] + FixedMath.mul(dirX, links.restLen[link]),
                                            links.y[nodeA] + FixedMath.mul(dirY, links.restLen[link]));
                                } else if (links.mass[nodeB] == 0) {
                                    links.place(nodeA, links.x[nodeB] - FixedMath.mul(dirX, links.restLen[link]),
                                            links.y[nodeB] - FixedMath.mul(dirY, links.restLen[link]));
                                } else {
                                    // With both ends free, half the stretch, scaled by stiffness,
                                    // is split between them by shareA and shareB, which together
                                    // make up the 262144 total.
                                    int stretch = (distance - links.restLen[link]) / 2;
                                    int pushX = FixedMath.mul(FixedMath.mul(dirX, stretch), links.stiffness[link]);
                                    int pushY = FixedMath.mul(FixedMath.mul(dirY, stretch), links.stiffness[link]);
                                    int shareA = FixedMath.div(links.mass[nodeA], links.mass[nodeA] + links.mass[nodeB]);
                                    int shareB = 262144 - shareA;
                                    links.place(nodeA, links.x[nodeA] + FixedMath.mul(pushX, shareA), links.y[nodeA] + FixedMath.mul(pushY, shareA));
                                    links.place(nodeB, links.x[nodeB] - FixedMath.mul(pushX, shareB), links.y[nodeB] - FixedMath.mul(pushY, shareB));
                                }
                            }
                        }
                    }
                }
            }

            // The camera follows the first body of player 0, except while that player is in
            // state 3.
            int trackX = FixedMath.toInt(World.particles.x[World.players[0].bodies[0]]);
            int trackY = FixedMath.toInt(World.particles.y[World.players[0].bodies[0]]);
            if (World.players[0].state != 3) {
                World.camera.follow(trackX - World.viewX - World.marginX, trackY - World.viewY - World.marginY);
            }
        }
        return result;
    }

    public final void paint(Graphics g) {
        // The world is drawn first, then the panel for overlayMode, then the blinker overlay on
        // top.
        engine.draw(g);

        switch (overlayMode) {
            case 3: {
                int margin = panelMargin;
                // The panel is 160 wide at x 8 and centred vertically in the 204-pixel screen.
                // panelMargin serves as the inner margin on both sides.
                String[] lines = Menu.wrapText(Platform.getString(6), bodyFont, 160 - (margin << 1));
                int height = bodyFont.getHeight() * lines.length + (margin << 1);
                // The subtraction binds tighter than the shift, so top is (204 - height) / 2. For
                // example, three 14-pixel lines with margin 12 give height 66 and top 69.
                int top = 204 - height >> 1;
                Panel.drawBox(g, 8, top, 160, height);
                TextRenderer.drawLines(g, lines, bodyFont, 88, top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                break;
            }

            case 4: {
                // The results panel appears only in state 7, or in state 5 once phase 2 is
                // reached, and it whitens the whole 176 by 204 screen first.
                if (gameState == 7 || gameState == 5 && phase == 2) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 204);
                    // won indexes resultNames: 0 if the player led, 1 otherwise, and it is forced to
                    // 2 on a tie. Any nonzero value adds one extra body line to the height.
                    int won = playerAhead ? 0 : 1;
                    int margin = panelMargin;
                    int headerHeight = bodyFont.getHeight() + (titleFont.getHeight() >> 1);
                    int height = (bodyFont.getHeight() << 1) + headerHeight + (bodyFont.getHeight() << 1)
                            + (margin << 1) - Platform.getSpacing();
                    if (won != 0) {
                        height += bodyFont.getHeight();
                    }

                    int top = 204 - height >> 1;
                    Panel.drawBox(g, 8, top, 160, height);
                    int y = top + margin / 2;
                    TextRenderer.drawText(g, Platform.getString(106), titleFont, 88, y);
                    y += titleFont.getHeight();
                    TextFont font = titleFont;
                    if (StageController.scores[0] == StageController.scores[1]) {
                        won = 2;
                    }

                    TextRenderer.drawWrapped(g, Platform.getString(
                                GameScreen2.teamNameIds[GameScreen2.teams[GameScreen2.pairings[0]]]) +
                            " " + resultNames[won],
                            font, margin + 8, y, 160 - (margin << 1), font.getHeight(), true);

                    y += bodyFont.getHeight();
                    if (won != 0) {
                        TextRenderer.drawText(g, Platform.getString(111), bodyFont, 88, y);
                        y += bodyFont.getHeight();
                    }

                    // The caption is set on titleFont, because font refers to it here, before the
                    // score line is drawn with it.
                    font.setCaption(
                            GameScreen2.formatPoints(StageController.scores[0])
                                    + " " + labels[2] + "  ");
                    TextRenderer.drawWrapped(g, Platform.getString(110) + "  " +
                            GameScreen2.formatPoints(StageController.scores[0]) + " " +
                            labels[2], font, margin + 8, y, 160 - (margin << 1), titleFont.getHeight(), true);

                    y += font.getHeight();
                    TextRenderer.drawWrapped(g, labels[0] + " " + GameScreen2.formatPoints(GameScreen2.points[0]) + " " + labels[2] + "  ", labelFont, margin + 8, y, 160 - (margin << 1), titleFont.getHeight(), true);
                    TextRenderer.drawWrapped(g, labels[1] + "  " + GameScreen2.wins[0] + " ", labelFont, margin + 8, y + labelFont.getHeight(), 160 - (margin << 1), titleFont.getHeight(), true);
                }
                break;
            }

            case 6: {
                int margin = panelMargin;
                String[] lines = Menu.wrapText(null, bodyFont, 160 - (margin << 1));
                int height = bodyFont.getHeight() * lines.length + (margin << 1);
                int top = 204 - height >> 1;
                Panel.drawBox(g, 8, top, 160, height);
                TextRenderer.drawLines(g, lines, bodyFont, 88, top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }

        if (blinker.active) {
            renderer.paintOverlay(0xffffff, blinker.getTime(), blinker.offset, g);
        }
    }

    public final void onKeyStateChanged(int key, int action) {
        // Action 0 sets bits in both masks. Action 1 clears only keysDown, so a latched tap
        // survives until tick reads it. Unmapped keys give mask 0 and change nothing.
        if (action == 0 || action == 1) {
            int mask = 0;
            switch (Platform.toGameKey(key)) {
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;
                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;
                case Canvas.KEY_NUM5:
                    mask = 16;
                    break;
                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;
                case Canvas.KEY_NUM8:
                    mask = 8;
            }

            if (action == 0) {
                keysDown |= mask;
                keysPressed |= mask;
            } else {
                keysDown &= ~mask;
            }

            // The key mapped to KEY_NUM5 fires whichever default command updateHints last set. When
            // there is none, it queues -1, which is ignored.
            if (action == 0 && Platform.toGameKey(key) == Canvas.KEY_NUM5) {
                pendingKey = defaultKey;
            }

            // Only once applyCheat has run, raw key KEY_NUM0 ends the round at once with the player ahead
            // by 1000.
            if (cheatKeys && action == 0 && key == Canvas.KEY_NUM0) {
                StageController.timeLeft = 0;
                StageController.scores[0] = StageController.scores[1] + 1000;
            }
        } else if (action == 3) {
            // Action 3 passes the key code straight through as a command, such as 9, 14 or 15, for
            // tick to handle.
            pendingKey = key;
        }
    }

    /**
     * The match's load steps: 0 the HUD, 1 the level of the cup round.
     */
    public final void load(int step) {
        switch (step) {
            case 0 -> StageController.initialize();
            // The round count wraps around the number of levels, so round 7 with 5 levels picks
            // stage 2.
            case 1 -> StageController.stageIndex = GameScreen2.round % LevelData.params.length;
        }
    }

    /**
     * A single fixed id, so the music check in tick fires only when currentMusic has been changed.
     */
    public static int matchMusic() {
        return 131072;
    }

    public final void applyCheat() {
        // Besides enabling the KEY_NUM0 handling in onKeyStateChanged, it sets the three levels to
        // 5 and the upgrade points to 15.
        cheatKeys = true;
        speedLevel = 5;
        volume = 5;
        tempo = 5;
        GameScreen2.upgradePoints = 15;
    }

    public final void restart() {
        clearKeys();
        needsReset = true;
        // needsReset makes the next tick refresh the hints before it handles input; host timing is
        // reset here too.
        MidletHost.getInstance().resetTiming();
    }

    public final void requestStart() {
        needsReset = true;
        pendingStart = true;
    }

    private void clearKeys() {
        pendingKey = defaultKey = -1;
        keysDown = keysPressed = 0;
    }

    private void updateHints() {
        // Each call drops buffered input and sets the default command anew. State 3 shows command
        // 9 without making it the default, and states 0 to 2 show nothing.
        defaultKey = -1;
        Platform.flushInput();
        switch (gameState) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                Platform.setSoftKey(9, 0);
                break;
            case 4:
                defaultKey = 14;
                Platform.setSoftKey(defaultKey, 0);
                break;
            case 5:
            case 7:
                defaultKey = 15;
                Platform.setSoftKey(defaultKey, 1);
                break;
            case 6:
                defaultKey = 15;
                Platform.setSoftKey(defaultKey, 0);
        }
    }

    /**
     * Modes 2 and 3 start overlayTimer, which tickOverlayTimer counts down. resultNames are loaded
     * lazily the first time mode 4 is used and then kept.
     */
    private void setOverlay(int mode) {
        overlayMode = mode;
        if (overlayMode == 1) {
            // Mode 1 only arms flashTimer. Mode 3 also mutes musicOn, so a later mode 6 plays its
            // sound only if something has turned music back on.
            flashTimer.arm(176, 500, false, 2);
        } else {
            if (overlayMode == 3) {
                overlayTimer = 2000;
                musicOn = false;
            } else if (overlayMode == 4) {
                if (resultNames == null) {
                    resultNames = new String[3];
                    resultNames[0] = Platform.getString(107);
                    resultNames[1] = Platform.getString(108);
                    resultNames[2] = Platform.getString(109);
                }
            } else if (overlayMode == 2) {
                overlayTimer = 1649;
            } else if (overlayMode == 6 && musicOn) {
                Platform.playSound(131072, 1);
            }
        }
    }

    private boolean tickOverlayTimer(int ms) {
        // Returns true only on the call where the timer crosses zero, and it hides the overlay at
        // that point. For example, 2000 ms with 333 ms steps expires on the seventh call.
        if (overlayTimer > 0) {
            overlayTimer -= ms;
            if (overlayTimer <= 0) {
                overlayTimer = 0;
                overlayMode = 0;
                return true;
            }
        }

        return false;
    }

    private static Layer createEffect(int packagedId, boolean enabled) {
        // The single id is wrapped in an array for the loader, and the layer is kept in effects so
        // dispose can release it.
        int[] ids = {packagedId};
        LayerData[] data = LayerLoader.load(ids);
        Layer layer = new Layer(data, false);
        if (effects == null) {
            effects = new Vector();
        }

        effects.addElement(layer);
        return layer;
    }
}
