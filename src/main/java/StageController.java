/*
 * Tracks match state for up to four score slots and draws the heads-up display for it. The state
 * covers scores, each slot's best single gain, a ranking order, and a countdown or lap counter.
 * The stage mode is LevelData.params[stageIndex][0]: modes 0 and 1 count laps, any other mode
 * counts timeLeft down, and only mode 3 records points. initialize must run before reset, because
 * reset plays currentLayer. tick advances the timers each frame, addScore feeds in points and
 * re-sorts the ranking, paint reads the same static state, and release drops the loaded layers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageController {
    public static TextFont font;

    public static int[] scores;
    private static int[] bestScores;
    private static int[] rankOrder;

    public static int stageIndex;
    public static int bonusCount;
    public static int timeLeft;

    private static Layer currentLayer;
    private static String[] labels;
    private static boolean warned;
    private static int lapCount;
    public static boolean lapPending;
    private static int offsetY;
    private static int slowTime;
    private static int lastScore;
    private static int rankDelay = 0;

    private static Vector layers;

    private static int holdTime = 0;
    private static HoldTimer timer = new HoldTimer();

    public static void initialize() {
        // The array has 22 slots, but only some are filled here; the rest stay null.
        labels = new String[22];
        labels[0] = Platform.getString(2);
        labels[1] = Platform.getString(3);
        labels[2] = Platform.getString(4);
        labels[3] = Platform.getString(5);
        labels[9] = Platform.getString(7);
        labels[13] = Platform.getString(131);
        labels[14] = Platform.getString(132);
        labels[15] = Platform.getString(133);
        labels[16] = Platform.getString(134);
        labels[20] = Platform.getString(-2);
        labels[21] = Platform.getString(-2);

        int[] layerIds = new int[]{327713};
        LayerData[] defs = LayerLoader.load(layerIds);
        Layer layer = new Layer(defs, true);
        // The vector is created only once and kept, so each call to initialize appends another
        // layer until release clears it.
        if (layers == null) {
            layers = new Vector();
        }

        layers.addElement(layer);
        currentLayer = layer;
    }

    public static void reset() {
        currentLayer.play(0, 1, true);
        lapCount = 0;
        lapPending = false;

        // The arrays are allocated on the first reset and reused after that.
        if (scores == null) {
            scores = new int[4];
            bestScores = new int[4];
            rankOrder = new int[4];
        }

        rankDelay = 0;
        scores[0] = 0;
        bestScores[0] = 0;
        scores[1] = 0;
        bestScores[1] = 0;
        scores[2] = 0;
        bestScores[2] = 0;
        scores[3] = 0;
        bestScores[3] = 0;

        // The ranking starts reversed as 3,2,1,0. With every score at zero, sortRanking swaps
        // nothing because it needs a strictly greater score, so ties keep this order.
        for (int i = 0; i < 4; ++i) {
            rankOrder[i] = 4 - i - 1;
        }

        sortRanking();
        timeLeft = 0;
        warned = false;
        Overlay.reset();
    }

    public static int tick(int deltaTime, boolean paused) {
        int result = -1;
        // slowTime only shrinks while it is positive, so it can end slightly below zero; readers
        // test it with > 0.
        if (slowTime > 0) {
            slowTime -= deltaTime;
        }

        if (!paused) {
            if (LevelData.params[stageIndex][0] != 0 && LevelData.params[stageIndex][0] != 1) {
                timeLeft -= deltaTime;
                if (timeLeft < 0) {
                    timeLeft = 0;
                } else if (timeLeft < 15000 && !warned) {
                    warned = true;
                }
            }
        }

        // rankDelay is clamped at zero; sortRanking raises it to 600 whenever the order changes.
        rankDelay -= deltaTime;
        if (rankDelay < 0) {
            rankDelay = 0;
        }

        if (LevelData.params[stageIndex][0] != 0 && LevelData.params[stageIndex][0] != 1) {
            if (timeLeft == 0) {
                result = 1;
            }
        } else if (lapPending) {
            lapPending = false;
            lapCount++;
            --timeLeft;
            if (lapCount > LevelData.params[stageIndex][1] - 1) {
                result = 1;
                --lapCount;
            }
        }

        Overlay.update(deltaTime);
        return result;
    }

    public static void paint(Graphics g, int playerSlot) {
        // The layout is derived from the font height, and the second row sits 10 pixels below the
        // first. The right-hand labels are mirrored against an x of 176.
        int row1 = font.getHeight() / 2;
        int left = font.getHeight() / 2;
        int row2 = row1 + 10;
        int leftAnchor = left;
        String label1 = Platform.getString(GameScreen2.teamNameIds[GameScreen2.teams[GameScreen2.pairings[0]]]);
        String label2 = Platform.getString(GameScreen2.teamNameIds[GameScreen2.teams[GameScreen2.pairings[1]]]);
        font.drawText(g, label1, leftAnchor, row2 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        font.drawText(g, label2, 176 - leftAnchor, row2 + font.getHeight(), Graphics.TOP | Graphics.RIGHT);

        int displayTime;
        switch (LevelData.params[stageIndex][0]) {
            case 0:
                break;
            case 1:
                break;
            case 3:
                displayTime = scores[0];
                if (slowTime > 0) {
                    displayTime -= lastScore * slowTime / 0;
                }

                font.drawText(g, GameScreen2.formatPoints(displayTime) + " " + labels[9], leftAnchor, row2, Graphics.TOP | Graphics.LEFT);
            default:
                break;
        }

        int x;
        int barWidth;
        if (LevelData.params[stageIndex][0] != 0 && LevelData.params[stageIndex][0] != 1) {
            // remaining-time bar
            barWidth = LevelData.params[stageIndex][1] / 1000;
            x = timeLeft / 1000;
            displayTime = (100 - x * 100 / barWidth) * 51 / 100;
            g.setColor(0, 0, 0);
            g.drawRect(61, 5, 52, 8);
            g.setColor(255, 0, 0);
            g.fillRect(62, 6, 51, 7);
            g.setColor(255, 255, 255);
            g.fillRect(62, 6, displayTime, 7);
        } else {
            // In lap modes the lap counter is drawn right-aligned at x 62, shifted down by
            // offsetY.
            displayTime = offsetY + (font.getHeight() >> 1);
            font.drawText(g, lapCount + 1 + "/" + LevelData.params[stageIndex][1], 62, displayTime, Graphics.TOP | Graphics.RIGHT);
        }

        displayTime = 176 - left;
        barWidth = row1;
        x = displayTime + font.getHeight() / 2;
        switch (LevelData.params[stageIndex][0]) {
            case 3:
                font.drawText(g, GameScreen2.formatPoints(scores[1]) + " " + labels[9], x, barWidth + 10, Graphics.TOP | Graphics.RIGHT);
                break;
            default:
                break;
        }

        Overlay.paint(g, 0, 0);
    }

    public static void setFont(TextFont textFont) {
        font = textFont;
    }

    /**
     * Makes one bubble pass over the four slots, then recurses until a pass makes no swap, so the
     * highest score ends first. Equal scores keep their current order.
     */
    private static void sortRanking() {
        int swapped = 0;

        for (int i = 1; i < 4; ++i) {
            if (scores[rankOrder[i]] > scores[rankOrder[i - 1]]) {
                int index = rankOrder[i];
                rankOrder[i] = rankOrder[i - 1];
                rankOrder[i - 1] = index;
                swapped = 1;
            }
        }

        if (swapped != 0) {
            rankDelay = 600;
            sortRanking();
        }

    }

    public static void addScore(int slot, int delta) {
        // For slot 0 the global Stats are updated in every mode, and slowTime is cleared.
        if (slot == 0) {
            if (delta > Stats.bestPoints) {
                Stats.bestPoints = delta;
            }

            Stats.totalPoints += delta;
            ++Stats.matches;
            slowTime = 0;
        }

        switch (LevelData.params[stageIndex][0]) {
            case 0:
            case 1:
                break;
            case 3:
                // Only mode 3 stores points, tracking the largest single gain and the running
                // total.
                if (delta > bestScores[slot]) {
                    bestScores[slot] = delta;
                }

                scores[slot] += delta;
                lastScore = delta;
                break;
            case 2:
            default:
                break;
        }

        sortRanking();
    }

    public static void release() {
        currentLayer = null;
        // Each layer is released before the vector is dropped. Because currentLayer is nulled too,
        // reset cannot run again until initialize does.
        if (layers != null) {
            for (int i = 0; i < layers.size(); ++i) {
                ((Layer) layers.elementAt(i)).release();
            }

            layers = null;
        }

        Overlay.reset();
    }

    public static void updateHold(int delta) {
        // holdTime accumulates and is clamped at 3000.
        holdTime += delta;
        if (holdTime > 3000) {
            holdTime = 3000;
        }

        if (timer.isDone()) {
            resetTime();
            return;
        }

        // Scales the stage time by holdTime / 3000. For example, params[1] of 60000 with holdTime
        // 1500 gives 30000.
        timeLeft = LevelData.params[stageIndex][1] * holdTime / 3000;
        offsetY = timer.getTime();
    }

    public static void resetTime() {
        // Restores the full stage value from params[1] and clears the vertical offset.
        timeLeft = LevelData.params[stageIndex][1];
        offsetY = 0;
    }

}
