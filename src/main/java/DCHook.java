import javax.microedition.lcdui.Graphics;

/*
 * SHELL: the MIDlet the emulator starts.
 */
public final class DCHook extends MidletHost {
    public void update(int budget) {
    }

    public void render(Graphics g) {
    }

    public void onPointer(int x, int y) {
    }

    public void onStateChange(int lifecycle) {
    }

    public void onKey(int code, int origin) {
    }
}
