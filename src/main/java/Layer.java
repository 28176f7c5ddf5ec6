/*
 * Keeps playback state for one sprite (animation, frame, time into the frame, loops left) over
 * LayerData arrays, advances it in update and draws the current animation's box in paint. The
 * static rotation only changes the outline colour. After release the data array is empty, so
 * update and paint do nothing, width and height are 0, and getFrameCount returns 1.
 */
import javax.microedition.lcdui.Graphics;

/*
 * An animated sprite: one LayerData per animation. play picks the animation and how many times
 * it runs (-1 for ever); a looping layer starts playing animation 0 for ever, any other plays it
 * once. The rotation set by setRotation applies to everything drawn until it is put back to 0.
 */
public final class Layer {
    private static int rotation;
    private LayerData[] data;
    private int anim;
    private int frame;
    private int frameTime;
    private int loopsLeft;
    private boolean playing;

    public Layer(LayerData[] data, boolean looping) {
        this.data = data;
        play(0, looping ? -1 : 1, true);
    }

    public static void setRotation(int angle) {
        rotation = angle;
    }

    /**
     * The frame and its clock reset only on restart or a change of animation. The requested anim
     * is clamped to the last animation. A loop count of 0 or below never reaches the stop in
     * update.
     */
    public void play(int anim, int loops, boolean restart) {
        if (restart || anim != this.anim) {
            frame = 0;
            frameTime = 0;
        }
        this.anim = Math.min(anim, data.length - 1);
        loopsLeft = loops;
        playing = true;
    }

    /**
     * Restarts with the loops that are left now, not with the count first given.
     */
    public void reset() {
        play(anim, loopsLeft, true);
    }

    public void stop() {
        playing = false;
    }

    public void update(int dt) {
        if (!playing || data.length == 0) {
            return;
        }
        LayerData d = data[anim];
        // Leftover time carries over: with a frameTime of 1000 and dt 2500, two frames pass and
        // 500 ms remain. When the last loop ends, the layer holds its final frame and stops.
        for (frameTime += dt; frameTime >= d.frameTime; frameTime -= d.frameTime) {
            if (++frame >= d.frameCount) {
                frame = 0;
                if (loopsLeft > 0 && --loopsLeft == 0) {
                    frame = d.frameCount - 1;
                    playing = false;
                    return;
                }
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (data.length == 0 || getWidth() == 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        g.setColor(rotation == 0 ? 0x808080 : 0xa0a0a0);
        g.drawRect(x - w / 2, y - getAnchorY(), w - 1, h - 1);
    }

    public boolean isFinished() {
        return !playing;
    }

    public int getLoopsLeft() {
        return loopsLeft;
    }

    public int getFrameCount() {
        return data.length == 0 ? 1 : data[anim].frameCount;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getWidth() {
        return data.length == 0 ? 0 : data[anim].width;
    }

    public int getHeight() {
        return data.length == 0 ? 0 : data[anim].height;
    }

    public int getAnchorY() {
        return getHeight() / 2;
    }

    public int getExtent() {
        return Math.max(getWidth(), getHeight());
    }

    public void release() {
        playing = false;
        data = new LayerData[0];
    }
}
