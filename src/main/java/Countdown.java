/*
 * The trial's play clock: MidletHost adds each frame's duration to elapsed while running, and sets
 * result once elapsed passes limit.
 */
public final class Countdown {
    public boolean running;
    public int limit;
    public int elapsed;
    public int result;
}
