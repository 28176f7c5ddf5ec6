/*
 * Wraps MIDP services for the game behind static methods that share class-level state. Input flows
 * from the Screen canvas callbacks into a queue of {kind, a, b} triples. pollInput drains that
 * queue in one go and dispatches each event to the attached host, and soft keys are turned into
 * their bound command numbers on the way in. render lets the host draw and then paints the
 * soft-key bar from the prompts table, and flushGraphics shows and paces the frame. attach must
 * run before render, pollInput or getAppProperty, which call the host, and init must create the
 * canvas that render and toGameKey use.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/*
 * The MIDP layer: the full-screen canvas and its input queue, soft keys, the string table,
 * application properties, record stores, resources and sound.
 */
public final class Platform {
    /**
     * When true, render draws the soft-key bar, and pointer taps inside the bar's height go to the
     * soft keys instead of the queue.
     */
    public static boolean softkeysShown;
    /**
     * Null until init; render returns early while it is null, and setActive(true) restores it only
     * once it exists.
     */
    static Screen canvas;
    static Player player;
    private static MidletHost host;
    private static TrialManager trial;
    /**
     * One shared play clock: saveLaunch re-arms it, and getCountdown hands out this same instance.
     */
    private static final Countdown countdown = new Countdown();
    /**
     * Filled from the canvas callbacks and drained by pollInput; each element is an int[3] of
     * kind, first value and second value.
     */
    private static final Vector events = new Vector();
    /**
     * Command bound to the left (index 0) and right (index 1) soft key; -1 means unbound, and
     * pressing an unbound key queues nothing.
     */
    private static final int[] softKeys = {-1, -1};
    /**
     * Maps a command number, boxed as an Integer, to the label render draws for it.
     */
    private static final Hashtable prompts = new Hashtable();
    private static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Null until the first getString call loads the table.
     */
    private static Hashtable strings;
    private static final Hashtable images = new Hashtable();
    /**
     * At 0, playSound returns without creating a player.
     */
    private static int soundLevel = 3;
    private static long lastFlush;

    // Property numbers and their JAD names.
    private static final int[] propertyIds = {2, 5, 10, 11, 12, 16, 23, 25};
    /**
     * Parallel to propertyIds: getProperty finds the id's index and reads the name at that same
     * index, so both arrays must keep the same length and order.
     */
    private static final String[] propertyNames = {"DCHOC-CARRIER", "DCHOC-GMG", "DCHOC-TRIAL-LINK",
            "DCHOC-TRIAL-SECONDS", "DCHOC-TRIAL-LAUNCHES", "DCHOC-CHEATS", "DCHOC-EXTRA-LINK", "DCHOC-DROP-LINK"};

    public static void attach(MidletHost midlet) {
        host = midlet;
    }

    /**
     * Must run before render; the new canvas is made current at once.
     */
    public static void init() {
        canvas = new Screen();
        MidletHost.setDisplayable(canvas);
    }

    /*
     * The game's canvas: queues key presses and releases, soft keys as their commands and taps.
     */
    static final class Screen extends GameCanvas {
        final Graphics graphics;

        Screen() {
            // false leaves key events delivered to keyPressed and keyReleased instead of
            // suppressing them.
            super(false);
            setFullScreenMode(true);
            // One Graphics on the off-screen buffer, kept so render can draw into it every frame.
            graphics = getGraphics();
        }

        protected void keyPressed(int code) {
            // Codes -6 and -7 select soft key 0 and 1; they are never queued as key events, and
            // keyReleased drops their releases too.
            if (code == -6 || code == -7) {
                softKey(code == -6 ? 0 : 1);
            } else {
                // Kind 0 is a press; pollInput passes the kind on to onKey as the origin.
                queue(0, code, 0);
            }
        }

        protected void keyReleased(int code) {
            if (code != -6 && code != -7) {
                queue(1, code, 0);
            }
        }

        protected void pointerPressed(int x, int y) {
            // The bar area runs from 204 minus the bar height down to the bottom, and x below 88
            // is the left half; with a bar 16 pixels high, a tap at (100, 190) picks the right
            // soft key.
            if (softkeysShown && y >= 204 - getSoftkeyHeight()) {
                softKey(x < 88 ? 0 : 1);
            } else {
                // Kind 4 carries the tap's x and y.
                queue(4, x, y);
            }
        }
    }

    private static void softKey(int side) {
        // A bound key is queued as kind 3 with its command number in place of a key code.
        if (softKeys[side] != -1) {
            queue(3, softKeys[side], 0);
        }
    }

    private static void queue(int kind, int a, int b) {
        events.addElement(new int[]{kind, a, b});
    }

    public static void render(int mode) {
        if (canvas == null) {
            return;
        }
        Graphics graphics = canvas.graphics;
        // The host draws first, so the bar painted afterwards stays on top.
        host.render(graphics);
        if (softkeysShown) {
            int h = getSoftkeyHeight();
            // Undoes any translation the host left and resets the clip, so the bar is placed in
            // screen coordinates across the full 176x204 area.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0);
            graphics.fillRect(0, 204 - h, 176, h);
            graphics.setColor(0xffffff);
            graphics.setFont(barFont);
            graphics.drawString(label(softKeys[0]), 3, 206 - h, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(label(softKeys[1]), 173, 206 - h, Graphics.RIGHT | Graphics.TOP);
        }
    }

    private static String label(int command) {
        // A command without a prompt shows an empty label.
        String s = (String) prompts.get(Integer.valueOf(command));
        return s == null ? "" : s;
    }

    /*
     * Shows the frame, then waits out the rest of 25 ms so that frames have a duration.
     */
    public static void flushGraphics() {
        canvas.flushGraphics();
        // What remains of the 25 ms budget: if the frame took 18 ms it sleeps 7 ms, and if it took
        // 30 ms the wait is negative and it does not sleep.
        long wait = lastFlush + 25 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // Taken after the sleep, so the next frame's budget starts when this one was shown.
        lastFlush = System.currentTimeMillis();
    }

    /*
     * Hands the queued events to the MIDlet: keys as origin 0/1, soft keys as origin 3.
     */
    public static void pollInput() {
        Object[] list;
        // Copying and clearing under the lock means events queued while the handlers run wait for
        // the next call.
        synchronized (events) {
            list = new Object[events.size()];
            events.copyInto(list);
            events.removeAllElements();
        }
        for (int i = 0; i < list.length; i++) {
            int[] e = (int[]) list[i];
            // Kind 4 is a tap; the other kinds pass the key code, or the command for kind 3, with
            // the kind itself as origin: 0 press, 1 release, 3 soft key.
            if (e[0] == 4) {
                host.onPointer(e[1], e[2]);
            } else {
                ((DCHook) host).onKey(e[1], e[0]);
            }
        }
    }

    public static void flushInput() {
        events.removeAllElements();
    }

    public static int toGameKey(int code) {
        // Digit codes pass through unchanged; other codes go through the canvas's game action.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return code;
        }
        int action = 0;
        try {
            // If getGameAction throws, action stays 0 and the method returns 0.
            action = canvas.getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            // Directions and fire map onto the digit keys 2, 8, 4, 6 and 5, so callers handle a
            // single key set.
            case Canvas.UP: return Canvas.KEY_NUM2;
            case Canvas.DOWN: return Canvas.KEY_NUM8;
            case Canvas.LEFT: return Canvas.KEY_NUM4;
            case Canvas.RIGHT: return Canvas.KEY_NUM6;
            case Canvas.FIRE: return Canvas.KEY_NUM5;
            default: return 0;
        }
    }

    public static int hitTest(int command) {
        // -1 is the unbound marker, so it must not match an unbound soft key.
        if (command == -1) {
            return -1;
        }
        // When both sides hold the command, the left side wins.
        return softKeys[0] == command ? 0 : softKeys[1] == command ? 1 : -1;
    }

    public static void setSoftKey(int command, int side) {
        softKeys[side] = command;
    }

    public static int getSoftkeyHeight() {
        // Font height plus 4 pixels of padding; render and pointerPressed both use it, so the
        // drawn bar and its touch area match.
        return barFont.getHeight() + 4;
    }

    public static void showPrompt(int command, int stringId, String text, int flags) {
        // Explicit text wins, and stringId is looked up only when text is null; flags is not read.
        prompts.put(Integer.valueOf(command), text != null ? text : getString(stringId));
    }

    public static String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                // The table is built only once; if reading throws, it keeps whatever was parsed so
                // far, and missing ids return empty strings.
                String all = new String(Platform.class.getResourceAsStream("/strings.txt").readAllBytes(), "UTF-8");
                for (int pos = 0; pos < all.length(); ) {
                    int end = all.indexOf('\n', pos);
                    if (end == -1) {
                        end = all.length();
                    }
                    // Each line is id=text, trimmed; lines with no '=' after the first character
                    // are skipped, and a non-numeric id throws, which ends parsing.
                    String line = all.substring(pos, end).trim();
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        strings.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
                    }
                    pos = end + 1;
                }
            } catch (Exception e) {
            }
        }
        String s = (String) strings.get(Integer.valueOf(id));
        return s == null ? "" : s;
    }

    public static String format(String pattern, String[] args) {
        // Each {i} is replaced by args[i] at every occurrence, in order of i; "{0} of {1}" with
        // {"3", "5"} gives "3 of 5".
        StringBuffer out = new StringBuffer(pattern);
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at;
            while ((at = out.toString().indexOf(key)) != -1) {
                out.replace(at, at + key.length(), args[i]);
            }
        }
        return out.toString();
    }

    public static String getProperty(int n) {
        // Ids not in propertyIds return null.
        for (int i = 0; i < propertyIds.length; i++) {
            if (propertyIds[i] == n) {
                return getAppProperty(propertyNames[i]);
            }
        }
        return null;
    }

    public static String getAppProperty(String name) {
        String value = host.getAppProperty(name);
        // A missing value and a blank value both come back as null; any other value is returned
        // trimmed.
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    public static String getVersion() {
        return getAppProperty("MIDlet-Version");
    }

    public static byte[] loadRecord(String name) {
        try {
            // false means an absent store throws, and the method returns null instead of creating
            // one.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read, and an empty store gives null; the finally closes the
                // store on both paths.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * Writes data as record 1 of the store; null deletes the store.
     */
    public static void saveRecord(String name, byte[] data, int mode) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record 1 is added on the first save and overwritten afterwards, so the store holds a
            // single record; mode is not read.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /*
     * Starts the trial's play clock for this launch.
     */
    public static void saveLaunch() {
        TrialManager t = getDialogManager();
        // Copies the trial's limit into the shared clock and restarts it; the clock runs only when
        // the trial reports available.
        countdown.limit = t.launchPass;
        countdown.elapsed = 0;
        countdown.result = 0;
        countdown.running = t.available;
    }

    public static Image loadImage(int id) {
        Integer key = Integer.valueOf(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // Id n loads /res/n.png; a failed load becomes a 16x16 outlined placeholder, which
                // is cached too, so later calls do not retry.
                image = Image.createImage("/res/" + id + ".png");
            } catch (Exception e) {
                image = Image.createImage(16, 16);
                image.getGraphics().drawRect(0, 0, 15, 15);
            }
            images.put(key, image);
        }
        return image;
    }

    public static byte[] loadResource(int id) {
        try {
            InputStream in = Platform.class.getResourceAsStream("/res/" + id);
            // Returns null when the resource is absent or reading fails.
            return in == null ? null : in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    public static void freeResources() {
        // The next loadImage for each id loads it from resources again.
        images.clear();
    }

    /*
     * Plays /res/<id>.wav, or a short silence where it is missing; loops -1 is for ever.
     */
    public static void playSound(int id, int loops) {
        // Only one player exists at a time: the previous one is stopped and closed first, even
        // when the sound level is 0.
        stopAudio();
        if (soundLevel == 0) {
            return;
        }
        try {
            InputStream in = Platform.class.getResourceAsStream("/res/" + id + ".wav");
            // A missing file plays generated silence, so the player and its loop count behave the
            // same either way.
            player = Manager.createPlayer(in != null ? in : new ByteArrayInputStream(silence()), "audio/x-wav");
            // 1 keeps the default single play; any other value, including -1, goes to
            // setLoopCount.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    // A WAV of 0.1 s of silence: 8 kHz, 8-bit mono.
    private static byte[] silence() {
        // 44 header bytes plus 800 sample bytes.
        byte[] b = new byte[44 + 800];
        int[] header = {0x46464952, b.length - 8, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001,
                0x61746164, 800};
        for (int i = 0; i < header.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Each header int is stored low byte first across four bytes, so the eleven ints
                // fill the 44-byte header.
                b[i * 4 + j] = (byte) (header[i] >> (j * 8));
            }
        }
        for (int i = 44; i < b.length; i++) {
            // 128 is the midpoint of unsigned 8-bit samples, so every sample is silent.
            b[i] = (byte) 128;
        }
        return b;
    }

    public static void stopSound() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public static void stopAudio() {
        // Closes and drops the player after stopping it, so the next playSound starts fresh.
        stopSound();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
        // Level 0 also ends any sound that is already playing.
        if (level == 0) {
            stopAudio();
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static int getSpacing() {
        return 2;
    }

    public static Countdown getCountdown() {
        return countdown;
    }

    public static TrialManager getDialogManager() {
        // Created on first use and kept for all later calls.
        if (trial == null) {
            trial = new TrialManager();
        }
        return trial;
    }

    /*
     * false hands the display away (no current displayable), true puts the canvas back.
     */
    public static void setActive(boolean active) {
        if (!active) {
            MidletHost.setDisplayable(null);
        } else if (canvas != null) {
            MidletHost.setDisplayable(canvas);
        }
    }

    public static void suspend() {
        // Drops pending input, so keys pressed before the pause are not handled on return.
        flushInput();
    }

    public static void shutdown() {
        stopAudio();
        freeResources();
    }
}
