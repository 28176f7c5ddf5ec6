/*
 * Clock-based timer: once armed, getTime runs from 0 to offset over the duration, or from offset
 * down to 0 when not rising. An unarmed timer counts as done; the mode is the caller's tag.
 */
public final class HoldTimer {
    public boolean active;
    public int offset;
    private int duration;
    private boolean rising;
    private long startMs;

    public void arm(int duration, int offset, boolean rising, int mode) {
        this.duration = duration;
        this.offset = offset;
        this.rising = rising;
        startMs = System.currentTimeMillis();
        active = true;
    }

    public boolean isDone() {
        return !active || System.currentTimeMillis() - startMs >= duration;
    }

    public void cancel() {
        active = false;
    }

    public int getTime() {
        long elapsed = Math.min(System.currentTimeMillis() - startMs, duration);
        int value = duration == 0 ? offset : (int) (offset * elapsed / duration);
        return rising ? value : offset - value;
    }
}
