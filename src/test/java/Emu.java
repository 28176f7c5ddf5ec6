import javax.microedition.lcdui.Canvas;

/*
 * Starts the game in MicroEmulator's headless host, in this JVM, and types keys on its canvas.
 */
final class Emu {
    private static boolean started;

    /**
     * Starts the program once per JVM and waits until it shows its first state.
     */
    static void start() {
        start("game.jad");
    }

    static synchronized void start(String jad) {
        if (!started) {
            started = true;
            try {
                Class.forName("org.microemu.app.Headless").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[]{"--appclassloader", "system", "--propertiesjad", jad, "DCHook"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The first state entered is the splash.
            for (int i = 0; i < 250 && GameScreen2.currentState == 0; i++) {
                frames(1);
            }
        }
    }

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Presses the key of a Canvas game action (UP, DOWN, FIRE...) the given number of times.
     */
    static void action(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(Platform.canvas.getKeyCode(gameAction));
        }
    }

    /**
     * Waits up to ten seconds for GameScreen2 to enter the state, then a few frames for its
     * screen to settle, and returns the state it is in.
     */
    static int await(int state) {
        for (int i = 0; i < 250 && GameScreen2.currentState != state; i++) {
            frames(1);
        }
        frames(5);
        return GameScreen2.currentState;
    }

    /**
     * From the schedule: plays the match, ends its clock, leaves the result and the match-over
     * page, and returns the state reached (the standings).
     */
    static int playRound() {
        key(LEFT_SOFT);
        await(42);
        frames(20);
        StageController.timeLeft = 0;
        frames(100);
        key(RIGHT_SOFT);
        await(8);
        action(Canvas.FIRE, 1);
        return await(27);
    }

    static void key(int code) {
        Platform.canvas.keyPressed(code);
        frames(2);
        Platform.canvas.keyReleased(code);
        frames(3);
    }

    static void frames(int n) {
        long end = System.currentTimeMillis() + 40L * n;
        for (long left = 40L * n; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // The host's start may interrupt the caller; the wait goes on.
            }
        }
    }
}
