/*
 * Each frame, update does one of three things: it advances a pending load by one step, ticks an
 * open prompt, or runs GameScreen2's update for the current state and acts on the menu's choice or
 * the state's result code. go resolves branch and action rows into a state that can be shown, and
 * starts a load when the group changes. enter then builds that state's menu or prompt. The fields
 * state, row, menu and dialog are shared by these methods and by choose, render and onKey. Keys
 * are ignored while screen is null or a load is running, and go only to the prompt while one is
 * open.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The MIDlet the emulator starts: creates GameScreen2 and runs its states from the table below.
 * A state is entered after its load group is loaded; menus are built through GameScreen2's hooks
 * and each frame runs update (and the menu's tick), paint and the keys.
 */
public final class DCHook extends MidletHost {
    // Row kinds.
    private static final int MENU = 0;
    private static final int TEXT = 1;
    private static final int DIALOG = 2;
    private static final int SCREEN = 3;
    private static final int PROMPT = 4;
    private static final int ACTION = 5;
    private static final int BRANCH = 6;

    // Commands of the start's own soft keys.
    private static final int SELECT = 40;
    private static final int BACK = 41;
    private static final int YES = 42;
    private static final int NO = 43;
    private static final int OK = 44;
    private static final int EXIT = 45;

    // Item targets: stay in the state, or go back to the match that was paused.
    private static final int STAY = -1;
    /**
     * go replaces GAME with gameState, the last match screen entered (42 or 50), so the pause
     * menu's items return to whichever match was running.
     */
    private static final int GAME = -4;

    /*
     * One row per state: state, kind, load group (-1 keeps what is loaded), title or text id,
     * next (BRANCH: when the condition holds), back (BRANCH: otherwise), a (BRANCH: condition;
     * ACTION: command; DIALOG and PROMPT: choice on yes, -1 none), b (DIALOG: command on yes;
     * PROMPT: choice on no, -1 none). A dialog with neither has only OK and back. Rows numbered
     * from 100 below 65536 are the start's own and are not handed to GameScreen2.
     */
    private static final int[][] ROWS = {
        {34, SCREEN, 4, 0, 35, -1, 0, 0},
        {35, SCREEN, 4, 0, 100, -1, 0, 0},
        {100, BRANCH, -1, 0, 39, 0, 53, 0},
        {39, SCREEN, 3, 0, 0, 0, 0, 0},
        {0, MENU, 0, 19, 0, 49, 0, 0},
        {101, BRANCH, -1, 0, 19, 21, 73, 0},
        {19, TEXT, 0, 45, 65536, 65536, 0, 0},
        {65536, ACTION, -1, 0, 21, 21, 0, 0},
        {21, MENU, 0, 21, 0, 0, 0, 0},
        {102, BRANCH, -1, 0, 65539, 15, 66, 0},
        {103, BRANCH, -1, 0, 50, 104, 66, 0},
        {104, ACTION, -1, 0, 50, 50, 22, 0},
        {15, MENU, 0, 32, 0, 21, 0, 0},
        {16, MENU, 0, 33, 0, 15, 0, 0},
        {105, BRANCH, -1, 0, 22, 106, 61, 0},
        {22, DIALOG, 0, 0, 16, 16, -1, 0},
        {106, ACTION, -1, 0, 65539, 65539, 22, 0},
        {65539, ACTION, -1, 0, 25, 25, 0, 0},
        {25, MENU, 0, 0, 42, 21, 0, 0},
        {42, SCREEN, 2, 0, 0, 0, 0, 0},
        {50, SCREEN, 2, 0, 0, 0, 0, 0},
        {1, MENU, -1, 40, GAME, GAME, 0, 0},
        {9, MENU, -1, 22, 1, 1, 0, 0},
        {48, DIALOG, -1, 43, 0, 1, 0, 0},
        {8, TEXT, 8, 49, 27, 27, 0, 0},
        {27, MENU, 0, 0, 107, 107, 0, 0},
        {107, BRANCH, -1, 0, 26, 108, 64, 0},
        {108, BRANCH, -1, 0, 28, 65539, 63, 0},
        {26, MENU, 0, 31, 65541, 65541, 0, 0},
        {65541, ACTION, -1, 0, 108, 108, 0, 0},
        {28, MENU, 0, 0, 109, 109, 0, 0},
        {109, BRANCH, -1, 0, 31, 110, 68, 0},
        {31, DIALOG, 0, 0, 110, 110, -1, 0},
        {110, BRANCH, -1, 0, 20, 0, 75, 0},
        {20, TEXT, 0, 46, 65544, 65544, 0, 0},
        {65544, ACTION, -1, 0, 0, 0, 0, 0},
        {3, MENU, 0, 22, 0, 0, 0, 0},
        {17, DIALOG, 0, 44, 3, 3, -1, 11},
        {6, TEXT, 0, 26, 0, 0, 0, 0},
        {7, TEXT, 0, 70, 0, 0, 0, 0},
        {32, MENU, 0, 0, 21, 21, 0, 0},
        {33, MENU, 0, 31, 21, 21, 0, 0},
        {38, PROMPT, 0, 47, STAY, 0, 1, 2},
        {41, PROMPT, 3, 48, STAY, 0, 1, -1},
        {44, SCREEN, 3, 0, 0, 0, 0, 0},
        {49, SCREEN, -1, 0, 49, 49, 0, 0},
    };

    /*
     * Items of the menus, per state: index, text id, type (0 row, 1 text, 2 switch), command
     * handed to onCommand when chosen, target.
     */
    private static final int[][] ITEMS = {
        {0, 0, 72, 0, 0, 41, 1, 20, 0, 2, 38, 2, 21, 0, 0, 101, 7, 22, 0, 0, 3, 8, 20, 0, 2, 38,
            10, 23, 0, 0, 6, 11, 24, 0, 0, 7, 12, 25, 0, 0, 49},
        {21, 0, 28, 0, 0, 102, 1, 29, 0, 18, 103, 2, 30, 0, 0, 15, 3, 89, 0, 0, 32, 4, 31, 0, 0, 33},
        {16, 0, 91, 0, 0, 105, 1, 92, 0, 0, 105, 2, 93, 0, 0, 105},
        {1, 0, 35, 0, 9, GAME, 1, 37, 0, 6, GAME, 2, 22, 0, 0, 9, 4, 38, 0, 0, 48},
        {9, 1, 41, 2, 10, STAY},
        {26, 0, 117, 0, 0, 65541, 1, 119, 0, 0, 65541, 2, 121, 0, 0, 65541},
        {33, 0, 117, 1, 0, STAY, 1, 119, 1, 0, STAY, 2, 121, 1, 0, STAY},
        {3, 0, 41, 2, 26, STAY, 5, 42, 0, 0, 17},
        {22, 0, -2, 1, 0, STAY},
        {31, 0, -2, 1, 0, STAY},
    };

    // Events that update returns in the match states, and their targets.
    private static final int[][] EVENTS = {{42, 7, 1, 8, 8}, {50, 16, 1, 15, 21, 7, 1}};

    // Load steps per group.
    private static final int[] GROUP_STEPS = {1, 0, 2, 6, 9, 0, 0, 0, 1};

    private GameScreen2 screen;
    /**
     * Starting at -1 means the first enterState call receives -1 as its previous state.
     */
    private int state = -1;
    private int[] row;
    private Menu menu;
    private Menu dialog;
    /**
     * Group whose resources are held; -1 means none. It is set together with loading, so a second
     * go to the same group while it loads does not start it again.
     */
    private int loaded = -1;
    /**
     * Group being loaded one step per frame, or -1 when idle; update, render and onKey all check
     * it first.
     */
    private int loading = -1;
    /**
     * State that enter receives once the load finishes.
     */
    private int pending;
    private int gameState = 42;
    /**
     * Key code of FIRE, used by onPointer to turn a touch into a fire key.
     */
    private int fireCode;

    /**
     * Lifecycle 0 suspends GameScreen2. Lifecycle 1 resumes it and invalidates the screen.
     * Lifecycle 2 runs start. Lifecycle 5 hands command 4 to the dialog manager and goes to state
     * 44, whose row loads group 3.
     */
    public void onStateChange(int lifecycle) {
        switch (lifecycle) {
            case 0 -> GameScreen2.suspend(true);
            case 1 -> {
                GameScreen2.suspend(false);
                screen.invalidate();
            }
            case 2 -> start();
            case 5 -> {
                Platform.getDialogManager().handleCommand(4);
                go(44);
            }
        }
    }

    private void start() {
        // Holds (command, text id) pairs, and each pair is handed to Platform.showPrompt. Some
        // commands share a text id, for example 5 and 1 both use 17.
        int[] labels = {SELECT, 8, BACK, 9, YES, 10, NO, 11, OK, 12, 9, 13, 14, 14, 15, 15, 18, 16,
            5, 17, 1, 17, 6, 18, EXIT, 18};
        for (int i = 0; i < labels.length; i += 2) {
            Platform.showPrompt(labels[i], labels[i + 1], null, 0);
        }
        fireCode = Platform.canvas.getKeyCode(Canvas.FIRE);
        // If a font cannot be made, destroyed is set and screen stays null, so update, render and
        // onKey return at once.
        try {
            TextFont title = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, 0);
            TextFont menuFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0);
            TextFont text = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0);
            screen = new GameScreen2(this, title, menuFont, text);
        } catch (IOException e) {
            destroyed = true;
            return;
        }
        // Row 34 loads group 4, nine steps by GROUP_STEPS, before the first screen appears.
        go(34);
    }

    /**
     * Linear search that returns null when no row matches. Callers index the result directly, so
     * every state that can be reached needs a row.
     */
    private static int[] row(int state) {
        for (int[] r : ROWS) {
            if (r[0] == state) {
                return r;
            }
        }
        return null;
    }

    /**
     * An ITEMS row is the state followed by groups of five values. State 15 has no row of its own
     * and gets one generated item per team name (index i, that team's text id, type 0, command 0,
     * target 16). Any other state without a row gets {0}, which loops starting at 1 treat as no
     * items. A new array is built on every call.
     */
    private static int[] items(int state) {
        for (int[] r : ITEMS) {
            if (r[0] == state) {
                return r;
            }
        }
        if (state == 15) {
            int[] teams = new int[1 + 5 * GameScreen2.teamNameIds.length];
            teams[0] = 15;
            for (int i = 0; i < GameScreen2.teamNameIds.length; i++) {
                int[] item = {i, GameScreen2.teamNameIds[i], 0, 0, 16};
                System.arraycopy(item, 0, teams, 1 + 5 * i, 5);
            }
            return teams;
        }
        return new int[1];
    }

    /**
     * Passes through branches and actions, then loads the target's group when it differs from
     * the loaded one, except between a match and its pause menu.
     */
    private void go(int target) {
        if (target == GAME) {
            target = gameState;
        }
        int prev = state;
        int[] r;
        // A BRANCH row picks r[4] or r[5] by checkCondition(r[6]). For example, go(100) leads to
        // 39 when condition 0 holds and to 0 otherwise. An ACTION row hands a positive r[6] to
        // onCommand. Rows numbered 65536 and up are also entered as states without a menu, get
        // onEvent, and become prev. The loop then follows r[4]. Trace of go(102) when condition 66
        // holds: 65539 is entered and gets onEvent, then the loop stops at MENU 25.
        while ((r = row(target))[1] == BRANCH || r[1] == ACTION) {
            if (r[1] == BRANCH) {
                target = screen.checkCondition(r[6]) ? r[4] : r[5];
                continue;
            }
            if (r[6] > 0) {
                screen.onCommand(prev, r[6]);
            }
            if (target >= 65536) {
                screen.enterState(prev, target, null);
                screen.onEvent(target);
                prev = target;
            }
            target = r[4];
        }
        // While a load runs, state is the last state passed through, which may be an action row,
        // and row still belongs to the previous state.
        state = prev;
        dialog = null;
        // The old group is released before the new group's counters are set. From here update runs
        // loadStep(group, 0..total-1), one call per frame, and calls enter(pending) on the frame
        // after the last step. A group with 0 steps enters on the first frame.
        if (r[2] >= 0 && r[2] != loaded && !GameScreen2.isGameTransition(prev, target)) {
            if (loaded >= 0) {
                screen.release(loaded);
            }
            loaded = loading = r[2];
            Loader.done = 0;
            Loader.total = GROUP_STEPS[loading];
            pending = target;
            // Both soft keys are cleared and hidden while loading. enter and Menu.reset show them
            // again.
            Platform.softkeysShown = false;
            Platform.setSoftKey(-1, 0);
            Platform.setSoftKey(-1, 1);
            return;
        }
        enter(target);
    }

    /**
     * Sets row and clears menu before building, because build and prompt read row. state changes
     * only after the menu exists, so enterState receives both the previous state and the new one.
     * Screens and prompts pass a null menu.
     */
    private void enter(int target) {
        int prev = state;
        row = row(target);
        menu = null;
        Platform.softkeysShown = GameScreen2.showsSoftkeys(target);
        Platform.setSoftKey(-1, 0);
        Platform.setSoftKey(-1, 1);
        switch (row[1]) {
            case MENU, TEXT, DIALOG -> menu = build(target);
            case PROMPT -> dialog = prompt(target);
            case SCREEN -> {
                // Only the two match screens are remembered, so GAME leads back to them.
                if (target == 42 || target == 50) {
                    gameState = target;
                }
            }
        }
        state = target;
        screen.enterState(prev, target, menu);
    }

    /**
     * Returns a menu already reset, with its soft keys set.
     */
    private Menu build(int target) {
        Menu m = MidletHost.newGameView();
        int[] list = items(target);
        int count = 0;
        // count is the highest item index plus one, because indices can have gaps. State 0 uses 0
        // to 12 with gaps, so it gets 13 rows.
        for (int i = 1; i < list.length; i += 5) {
            count = Math.max(count, list[i] + 1);
        }
        if (row[1] != MENU) {
            count = Math.max(count, 1);
        }
        GameScreen2.setupMenu(m, 1, count, 3);
        String title = row[1] == MENU && row[3] != 0 ? screen.getText(target, row[3], -1) : null;
        screen.setMenuTitle(m, title, (Layer) null, 1);
        // TEXT and DIALOG rows show their text id as row 0 of type 1, the wrapped-text type,
        // instead of as a title.
        if (row[1] != MENU && row[3] != 0) {
            screen.addItem(target, m, 0, 1, screen.getText(target, row[3], 0), null, null, 0);
            screen.setItemFlag(m, 1, 0);
        }
        for (int i = 1; i < list.length; i += 5) {
            screen.addItem(target, m, list[i], list[i + 2], screen.getText(target, list[i + 1], list[i]), null, null, 0);
            if (target == 0) {
                screen.setItemFlag(m, 1, list[i]);
            }
        }
        for (int phase = 0; phase < 3; phase++) {
            screen.configureMenu(target, m, phase);
        }
        GameScreen2.setMenuType(m, row[1] == DIALOG ? 4 : GameScreen2.getMenuStyle(target));
        screen.layoutMenu(m);
        // A dialog asks yes or no only when it has a choice for yes (a at or above 0) or a command
        // for yes (b non-zero). Row 17 (a -1, b 11) gets YES and NO. Row 22 (a -1, b 0) gets OK
        // and back.
        boolean confirm = row[1] == DIALOG && (row[6] >= 0 || row[7] != 0);
        // State 27 has no items, so list is {0} and its left key is OK rather than SELECT.
        if (row[1] == MENU && list.length > 1) {
            m.commands[0] = SELECT;
        } else {
            m.commands[0] = target == 25 ? 18 : confirm ? YES : OK;
        }
        // The right key is NO for a confirm dialog, EXIT in state 0, BACK where GameScreen2 allows
        // it, and -1 (no key) otherwise.
        m.commands[1] = confirm ? NO : target == 0 ? EXIT : GameScreen2.allowsBack(target) ? BACK : -1;
        m.reset();
        return m;
    }

    /**
     * A yes/no prompt holding the row's text as a single text row. enter stores it in dialog, not
     * menu, so it is drawn over the current screen.
     */
    private Menu prompt(int target) {
        Menu m = MidletHost.newGameView();
        GameScreen2.setupMenu(m, 1, 1, 3);
        screen.addItem(target, m, 0, 1, screen.getText(target, row[3], 0), null, null, 0);
        GameScreen2.setMenuType(m, 4);
        screen.layoutMenu(m);
        m.commands[0] = YES;
        m.commands[1] = NO;
        m.reset();
        return m;
    }

    public void update(int delta) {
        if (screen == null) {
            return;
        }
        // Loading takes the whole frame. GameScreen2.update is not run until enter(pending) has
        // happened.
        if (loading >= 0) {
            if (Loader.done < Loader.total) {
                screen.loadStep(loading, Loader.done++);
            } else {
                loading = -1;
                enter(pending);
            }
            return;
        }
        // While a prompt is open, the screen's own update does not run.
        if (dialog != null) {
            int[] chosen = dialog.tick(delta);
            if (chosen != null) {
                choose(chosen[0], chosen[1]);
            }
            return;
        }
        int result = screen.update(state, delta);
        int[] chosen = menu == null ? null : menu.tick(delta);
        // A menu choice takes precedence over the screen's result for the same frame. Result -2
        // follows the row's next and -3 follows its back.
        if (chosen != null) {
            choose(chosen[0], chosen[1]);
        } else if (result == -2) {
            go(row[4]);
        } else if (result == -3) {
            go(row[5]);
        } else if (result > 0) {
            // EVENTS rows are the state followed by (result, target) pairs. For example, result 7
            // in state 42 goes to pause menu 1, and result 15 in state 50 goes to 21.
            for (int[] e : EVENTS) {
                for (int i = 1; e[0] == state && i < e.length; i += 2) {
                    if (e[i] == result) {
                        go(e[i + 1]);
                    }
                }
            }
        }
    }

    private void choose(int item, int command) {
        if (dialog != null) {
            dialog = null;
            // In a prompt, YES reports a and anything else reports b, when these are at or above
            // 0. Only a refusal leaves the prompt, through back. Row 38 reports 1 on yes and 2 on
            // no, then goes to 0.
            int choice = command == YES ? row[6] : row[7];
            if (choice >= 0) {
                screen.onDialogResult(state, choice);
            }
            if (command != YES) {
                go(row[5]);
            }
            return;
        }
        // Back-type keys do nothing in states where GameScreen2 does not allow back.
        if (command == BACK || command == NO || command == EXIT) {
            if (GameScreen2.allowsBack(state)) {
                go(row[5]);
            }
        } else if (command == SELECT) {
            // The command of the chosen item goes to onCommand even when it is 0. Example: in
            // state 0, item 1 sends command 2 and then opens prompt 38.
            int[] list = items(state);
            for (int i = 1; i < list.length; i += 5) {
                if (list[i] == item) {
                    screen.onCommand(state, list[i + 3]);
                    if (list[i + 4] != STAY) {
                        go(list[i + 4]);
                    }
                }
            }
        } else {
            // For OK, YES and other commands such as 18, YES first reports a choice for yes at or
            // above 0. onCommand then receives b for YES, or the command itself otherwise, and the
            // row's next follows. Example: YES in state 17 sends 11 and goes to 3.
            if (command == YES && row[6] >= 0) {
                screen.onDialogResult(state, row[6]);
            }
            screen.onCommand(state, command == YES ? row[7] : command);
            go(row[4]);
        }
    }

    public void render(Graphics g) {
        if (screen == null) {
            return;
        }
        // While loading, only the progress bar is drawn. Its percentage comes from GameScreen2 for
        // the pending state, or from Loader when GameScreen2 reports 0.
        if (loading >= 0) {
            int percent = GameScreen2.getLoadProgress(pending);
            screen.paintProgress(g, percent == 0 ? Loader.getProgress() : percent);
            return;
        }
        screen.paint(state, g);
        if (menu != null) {
            screen.paintMenu(0, g, menu);
        }
        // The prompt is painted on layer 1, over the screen and any menu.
        if (dialog != null) {
            screen.paintMenu(1, g, dialog);
        }
    }

    public void onKey(int code, int origin) {
        if (screen == null || loading >= 0) {
            return;
        }
        if (dialog != null) {
            dialog.handleKey(code, origin);
            return;
        }
        // Keys reach the menu's queue and still go to the screen's own key handling too.
        if (menu != null) {
            menu.handleKey(code, origin);
        }
        screen.keyEvent(state, code, origin);
    }

    /**
     * The touch position is ignored: each touch is sent as the FIRE key with origin 0 and then
     * with origin 1.
     */
    public void onPointer(int x, int y) {
        onKey(fireCode, 0);
        onKey(fireCode, 1);
    }
}
