/*
 * Base MIDlet that runs the game as a chain of Display.callSerially passes, one frame per run.
 * Each pass initialises once, handles a pending resume, measures frame time, advances the platform
 * Countdown, then polls input, calls update and renders. The lifecycle methods report to
 * onStateChange with codes 0 for pause, 1 for resume, 2 for first start, 3 for destroy and 5 when
 * the countdown expires. The scheduled flag, guarded by the instance lock, keeps startApp from
 * queuing a second pass while one chain is running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class MidletHost extends MIDlet implements Runnable {
    /**
     * Set by requestSkip so the countdown is not advanced for one frame.
     */
    private static boolean skipFrame;

    private static MidletHost instance;
    /**
     * Ring of the last eight frame durations in milliseconds.
     */
    private int[] frameTimes;
    private int sampleIndex;
    /**
     * Sum of the last eight durations, each capped at 500; divided by 8 it becomes the budget
     * passed to update.
     */
    private int frameBudget;
    private boolean initialized;
    protected boolean destroyed;
    private boolean paused;
    private boolean resumePending;
    private boolean started;
    private boolean scheduled;
    private boolean forced;
    private long lastTime;

    public static MidletHost getInstance() { return instance; }

    protected MidletHost() {
        instance = this;
        Platform.attach(this);
    }

    public abstract void update(int budget);

    public abstract void render(Graphics g);

    public abstract void onPointer(int x, int y);

    public abstract void onStateChange(int lifecycle);

    public static Menu newGameView() {
        return new Menu();
    }

    /**
     * Fills the history with 40 ms so the first averages read 40.
     */
    protected final void resetTiming() {
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++) frameTimes[i] = 40;
        frameBudget = 40 * 8;
    }

    public void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                resetTiming();
                Platform.init();
                onStateChange(2);
                initialized = true;
            }
            if (resumePending) {
                onStateChange(1);
                Platform.render(1);
                paused = false;
                resumePending = false;
                Platform.flushGraphics();
            }
            if (!paused && !destroyed) {
                long now = System.currentTimeMillis();
                int dt = (int) (now - lastTime);
                lastTime = now;
                // Swaps the oldest sample in the running sum for the new one: starting from 320, a
                // 100 ms frame replacing a 40 gives 380 and an adjusted budget of 47.
                frameBudget -= Math.min(frameTimes[sampleIndex], 500);
                frameBudget += Math.min(dt, 500);
                frameTimes[sampleIndex] = dt;
                sampleIndex = (sampleIndex + 1) & 7;
                int adjusted = frameBudget >> 3;
                if (!skipFrame) {
                    Countdown v = Platform.getCountdown();
                    // sampleIndex has already advanced, so prev is the slot just written and the
                    // countdown grows by this frame's duration.
                    int prev = sampleIndex - 1;
                    if (prev < 0) prev = 7;
                    int prevFrame = frameTimes[prev];
                    if (v.running && v.limit != 0) {
                        v.elapsed += prevFrame;
                        if (v.elapsed > v.limit) {
                            v.result = 1;
                            v.running = false;
                            instance.onStateChange(5);
                        }
                    }
                }
                skipFrame = false;
                Platform.pollInput();
                update(adjusted);
                Platform.render(2);
                Platform.flushGraphics();
            }
            Thread.yield();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // A paused or destroyed pass ends the chain and clears scheduled, so startApp can
            // queue a new one.
            if (!destroyed && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    scheduled = false;
                }
            }
        }
        // A non-forced destroy finishes shutting down here, after the last pass.
        if (destroyed && !forced) {
            Platform.stopAudio();
            Platform.shutdown();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // A forced destroy shuts down and reports at once; otherwise run does both after the last
        // pass and calls notifyDestroyed.
        this.forced = unconditional;
        this.destroyed = true;
        if (unconditional) {
            Platform.stopAudio();
            Platform.shutdown();
            onStateChange(3);
            return;
        }
    }

    protected void pauseApp() {
        if (!paused) {
            Platform.suspend();
            Platform.stopAudio();
            onStateChange(0);
            Platform.render(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Resetting lastTime keeps the pause out of the next frame's duration.
            lastTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        if (!started) {
            Platform.setActive(true);
            synchronized (this) {
                if (!scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public static void setDisplayable(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    public static boolean openUrl(String url) {
        boolean ok = true;
        try {
            Platform.setActive(false);
            setDisplayable(null);
            // platformRequest returning true means the MIDlet must exit before the request is
            // served, so a non-forced destroy starts; false is returned only if an exception is
            // thrown.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            ok = false;
        }
        Platform.setActive(true);
        return ok;
    }

    public static void requestSkip() {
        skipFrame = true;
    }
}
