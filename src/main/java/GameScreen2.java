/*
 * Runs the front end and tournament logic of a sports game: it paints and advances the splash,
 * title, link-browsing, dialog, menu and match states, and keeps the league table between matches.
 * The host calls enterState when a state starts, then update and paint each frame, and keyEvent,
 * onCommand, checkCondition and onDialogResult as input arrives; the return codes and booleans
 * steer the next state. Tournament data lives in static arrays indexed by league slot, where slot
 * 0 is the player, and GameScreen reads several of these statics. saveGame and the constructor
 * write and read the "gamedata" record in one fixed field order, and readTournament and
 * writeTournament are called at the end of that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
    /**
     * Highest difficulty the player may pick; cups won at this level raise it by one, up to
     * levelCount - 1.
     */
    private static int unlockedLevel = 0;
    /**
     * Difficulty of the running tournament, an index into teamCounts, roundCounts, schedules and
     * cupTitleIds.
     */
    public static int difficulty = 0;
    /**
     * Zero-based round of the current tournament; it selects the row of schedules used by
     * setupRound.
     */
    public static int round = 0;
    /**
     * Team id chosen in state 15; it lands in league slot 0 when a tournament is created.
     */
    private static int playerTeam;
    public static int opponentTeam;
    /**
     * League slot of the player's current opponent, taken from the second entry of pairings.
     */
    public static int opponentIndex;
    private static int reservedValue;
    /**
     * One flag per difficulty, set when the player finishes first at the unlocked level; saved
     * with the game.
     */
    private static boolean[] cupsWon = new boolean[3];
    /**
     * Difficulty picked in state 16; condition 61 copies it into difficulty only if it is
     * unlocked.
     */
    private static int chosenDifficulty;
    /**
     * Set once the intro has been shown; condition 72 reports true only on its first call.
     */
    private boolean introSeen;
    private boolean endingSeen;
    public static boolean savedFlag;
    /**
     * True only when the last finished cup was a first win at that level; cleared at the start of
     * condition 68.
     */
    private boolean newCupWon;
    // Match schedule per difficulty and round: consecutive entries play each other.
    private static int[][][] schedules;
    /**
     * String ids shown as the tournament title, one per difficulty.
     */
    private static int[] cupTitleIds;
    /**
     * String ids naming each difficulty, used by the level-unlocked message.
     */
    private static int[] levelNameIds;
    /**
     * String ids of the 16 team names, indexed by team id as stored in teams.
     */
    public static final int[] teamNameIds;
    /**
     * Four layers created by load step 7 of state 4 and advanced at the end of update; null until
     * then.
     */
    private static Layer[] effectLayers;
    /**
     * Number of upgrades bought in state 26; condition 64 compares it with a per-difficulty cap.
     */
    public static int upgradePoints;
    private GameScreen match;
    private Layer splashLayer;
    private Image title;
    private Layer titleLayer;
    /**
     * Milliseconds the title screen (state 35) stays up before update moves on.
     */
    private int splashTime = 5000;
    /**
     * Set by a select press on the splash or title screen so update leaves that screen early.
     */
    private boolean skipRequested;
    private Menu curMenu;
    public static int currentState;
    /**
     * Set by invalidate; the next update re-checks the match and restarts the music.
     */
    private boolean stateChanged;
    /**
     * Track now playing, or -1; updateBackground compares against it so an unchanged track is not
     * restarted.
     */
    public static int currentMusic;
    /**
     * Set when the link browser closed after opening a link; updateBackground then leaves the
     * music alone around state 38.
     */
    private boolean leavingPromo;
    /**
     * Whether the link browser was entered; stored as byte 3 of the "settings" record and used to
     * choose main-menu items 1 or 8.
     */
    private boolean promoVisited;
    /**
     * State the last enterState came from, checked by updateBackground.
     */
    private int previousState;
    // Key sequence that unlocks all levels.
    private static final int[] cheatCode;
    /**
     * Set once the key sequence was entered; saveGame then writes nothing.
     */
    private boolean cheatActive;
    /**
     * Ring buffer of the last cheatCode.length key codes, allocated on the first key press in
     * state 0.
     */
    private int[] keyHistory;
    /**
     * Count of recorded keys; modulo the buffer length it gives the slot written next.
     */
    private int keyCount;
    private Menu popup;
    /**
     * Milliseconds left before update disposes of popup.
     */
    private int popupTime;
    private boolean hasExtraLink;
    private boolean hasPromoLinks;
    /**
     * True when the dialog manager reports link status 4; it swaps texts in getText and which
     * main-menu items blink.
     */
    private boolean restricted = false;
    private TrialManager dialogManager;
    /**
     * True while a match state is active; update skips MidletHost.requestSkip in that case.
     */
    private boolean inGame;
    private boolean canOpenDialog;
    /**
     * Set by requestReset; the next update clears it and returns 0 at once.
     */
    private boolean resetRequested;
    private TextFont smallFont;
    private TextFont highlightFont;
    private TextFont defaultFont;
    /**
     * Static, so the highlight font and gradient background are set up only once, in load step 0
     * of state 0.
     */
    private static boolean fontsReady;
    /**
     * Tile of identical ARGB pixels, allocated on the first paintOverlay call and reused after.
     */
    private int[] overlayPixels;
    private int overlayWidth;
    private int overlayHeight;
    /**
     * Number of difficulties; cupsWon and levelNameIds have this many entries.
     */
    private static int levelCount = 3;
    /**
     * League size per difficulty; each entry matches the row length in schedules.
     */
    private static int[] teamCounts = {4, 10, 16};
    /**
     * Rounds per difficulty, one fewer than the league size, so each team meets every other team
     * once.
     */
    public static final int[] roundCounts = {3, 9, 15};
    /**
     * League slot to team id; slot 0 is the player.
     */
    public static int[] teams;
    /**
     * Wins, summed points, standings order and this round's pairings, all indexed by league slot
     * and all of one length; they start empty until a tournament is created or loaded.
     */
    public static int[] wins;
    public static int[] points;
    private static int[] ranking;
    public static int[] pairings;

    static {
        // One block per difficulty with roundCounts[d] rows of teamCounts[d] slots; row r pairs
        // slot 0 with slot r + 1, so the player meets a different opponent each round. For
        // difficulty 0, round 1 gives the pairs 0–2 and 1–3.
        schedules = new int[][][]{{{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 1, 2}},
                {{0, 1, 2, 3, 4, 7, 5, 8, 6, 9}, {0, 2, 1, 3, 4, 8, 6, 7, 5, 9}, {0, 3, 1, 4, 2, 5, 7, 9, 6, 8},
                {0, 4, 1, 5, 2, 6, 3, 7, 8, 9}, {0, 5, 1, 6, 2, 7, 3, 8, 4, 9}, {0, 6, 1, 7, 2, 8, 3, 9, 4, 5},
                {0, 7, 1, 8, 2, 9, 3, 4, 5, 6}, {0, 8, 1, 9, 2, 4, 3, 6, 5, 7}, {0, 9, 1, 2, 3, 5, 4, 6, 7, 8}},
                {{0, 1, 2, 14, 3, 13, 4, 12, 5, 11, 6, 10, 7, 9, 8, 15},
                {0, 2, 1, 15, 3, 14, 4, 13, 5, 12, 7, 10, 8, 9, 6, 11},
                {0, 3, 1, 2, 4, 14, 5, 13, 6, 12, 7, 11, 8, 10, 9, 15},
                {0, 4, 1, 3, 2, 15, 5, 14, 6, 13, 7, 12, 8, 11, 9, 10},
                {0, 5, 1, 4, 2, 3, 6, 14, 7, 13, 8, 12, 9, 11, 10, 15},
                {0, 6, 1, 5, 2, 4, 3, 15, 7, 14, 8, 13, 9, 12, 10, 11},
                {0, 7, 1, 6, 2, 5, 3, 4, 8, 14, 9, 13, 10, 12, 11, 15},
                {0, 8, 1, 7, 2, 6, 3, 5, 4, 15, 9, 14, 10, 13, 11, 12},
                {0, 9, 1, 8, 2, 7, 3, 6, 4, 5, 10, 14, 11, 13, 12, 15},
                {0, 10, 1, 9, 2, 8, 3, 7, 4, 6, 5, 15, 11, 14, 12, 13},
                {0, 11, 1, 10, 2, 9, 3, 8, 4, 7, 5, 6, 12, 14, 13, 15},
                {0, 12, 1, 11, 2, 10, 3, 9, 4, 8, 5, 7, 6, 15, 13, 14},
                {0, 13, 1, 12, 2, 11, 3, 10, 4, 9, 5, 8, 6, 7, 14, 15},
                {0, 14, 1, 13, 2, 12, 3, 11, 4, 10, 5, 9, 6, 8, 7, 15},
                {0, 15, 1, 14, 2, 13, 3, 12, 4, 11, 5, 10, 6, 9, 7, 8}}};
        cupTitleIds = new int[]{100, 101, 102};
        levelNameIds = new int[]{91, 92, 93};
        teamNameIds = new int[]{162, 169, 172, 173, 165, 163, 170, 174, 168, 167, 175, 171, 161, 166, 164, 176};
        currentMusic = -1;
        cheatCode = new int[]{50, 54, 55, 56, 51, 55, 54, 54, 48};
        fontsReady = false;
        // Empty arrays let writeTournament store a count of zero before any tournament exists.
        teams = new int[0];
        wins = new int[0];
        points = new int[0];
        ranking = new int[0];
        pairings = new int[0];
    }

    /**
     * Builds the match screen, reads platform properties and dialog status, then restores saved
     * progress from the "gamedata" record and the link-visited flag from the "settings" record.
     */
    public GameScreen2(DCHook hook, TextFont titleFont, TextFont menuFont, TextFont defaultFont) {
        match = new GameScreen(this, titleFont, menuFont, defaultFont);
        this.defaultFont = defaultFont;
        // A property that is present means links are offered; the value is parsed later in
        // onDialogResult.
        hasPromoLinks = Platform.getProperty(5) != null;
        hasExtraLink = Platform.getProperty(23) != null;
        dialogManager = Platform.getDialogManager();
        // Link status 4 puts the screen in restricted mode, which also stops saveGame.
        restricted = dialogManager.getLinkStatus() == 4;
        canOpenDialog = dialogManager.handleCommand(2);
        try {
            // If the font cannot be built, smallFont stays null and configureMenu hands that null
            // to the menu.
            smallFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        defaultFont.preload("i");
        Stats.reset();
        byte[] data;
        // Fields are read in the exact order saveGame writes them; inserting or removing a field
        // in one method without the other would shift every later value.
        if ((data = Platform.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                introSeen = in.readBoolean();
                endingSeen = in.readBoolean();
                savedFlag = in.readBoolean();
                Stats.matches = in.readInt();
                Stats.wins = in.readInt();
                Stats.losses = in.readInt();
                Stats.totalPoints = in.readInt();
                Stats.cups = in.readInt();
                Stats.bestPoints = in.readInt();
                Stats.playTime = in.readInt();
                Stats.bestRankEasy = in.readInt();
                Stats.bestRankNormal = in.readInt();
                Stats.bestRankHard = in.readInt();
                reservedValue = in.readInt();
                cupsWon[0] = in.readBoolean();
                cupsWon[1] = in.readBoolean();
                cupsWon[2] = in.readBoolean();
                GameScreen.speedLevel = in.readInt();
                GameScreen.volume = in.readInt();
                GameScreen.tempo = in.readInt();
                upgradePoints = in.readInt();
                // Tournament arrays come last; a short or damaged record makes one of these reads
                // throw and falls back to resetGame.
                readTournament(in);
            } catch (Exception e) {
                resetGame();
            }
        }
        currentMusic = -1;
        byte[] settings;
        if ((settings = Platform.loadRecord("settings")) != null) {
            // Only byte 3 of the record is used, matching the four-byte array written by
            // saveSettings.
            promoVisited = settings[3] == 1;
        }
    }

    /**
     * Forces the next update to re-check the match, restart it and replay music, because -1 never
     * equals a real track.
     */
    public final void invalidate() {
        stateChanged = true;
        currentMusic = -1;
    }

    /**
     * Advances the given state by delta milliseconds. It returns -1 by default; -2 and -3 come
     * from the splash, link and dialog states, 0 follows a reset request, and 7, 8, 15, 16 and 17
     * come from the match states.
     */
    public final int update(int state, int delta) {
        if (!inGame) {
            MidletHost.requestSkip();
        }
        // The reset request is consumed here so that a single 0 is returned for it.
        if (resetRequested) {
            resetRequested = false;
            return 0;
        }
        // After invalidate, a match state whose gameState is 3 or below is marked interrupted and
        // left with code 7 before any music change or restart.
        if (stateChanged) {
            stateChanged = false;
            if ((state == 42 || state == 50) && GameScreen.gameState <= 3) {
                Stats.interrupted = true;
                return 7;
            }
            updateBackground(state);
            if (GameScreen.gameState == 5 || GameScreen.gameState == 7) {
                GameScreen.musicOn = true;
            }
            GameScreen.restartRequested = true;
        }
        // Text animation clock; enterState sets it back to 0 for each new state.
        TextRenderer.time += delta;
        switch (state) {
            // The splash runs until its layer finishes or a skip is pressed; clearing
            // skipRequested here keeps the press from also skipping the title screen.
            case 34:
                if (!skipRequested && !splashLayer.isFinished()) {
                    splashLayer.update(delta);
                    break;
                }
                skipRequested = false;
                return -2;
            case 35:
                if (skipRequested) {
                    return -2;
                }
                // The title stays while splashTime is at least 0; with 50 ms frames, 5000 reaches
                // 0 after 100 frames and goes below 0 on frame 101.
                splashTime -= delta;
                if (splashTime < 0) {
                    return -2;
                }
                break;
            case 36:
            case 37:
            case 38:
            case 43:
                {
                    MidletHost.requestSkip();
                    int result = 0;
                    // Link browser: selected picks the page wanted (0 and up a link page, -1 the
                    // error page, -2 the no-link page) and shown the page on screen; an empty link
                    // list ends the browser with outcome 2.
                    PromoScreen.elapsed += delta;
                    int outcome;
                    if (PromoScreen.links.length == 0) {
                        outcome = 2;
                    } else {
                        Menu target = null;
                        if (PromoScreen.selected >= 0) {
                            target = PromoScreen.pages[PromoScreen.selected];
                        } else if (PromoScreen.selected == -1) {
                            target = PromoScreen.errorMenu;
                        } else if (PromoScreen.selected == -2) {
                            target = PromoScreen.noLinkMenu;
                        }
                        // When the wanted page differs from the shown one, this frame only swaps
                        // and resets it, and the new page starts ticking on the next frame.
                        if (PromoScreen.current != null && PromoScreen.current == target) {
                            int[] action;
                            if ((action = PromoScreen.current.tick(delta)) != null) {
                                // On the no-link page the finished action returns to the page last
                                // viewed; on the error page it closes the browser.
                                if (PromoScreen.shown < 0) {
                                    if (PromoScreen.shown == -2) {
                                        PromoScreen.selected = PromoScreen.lastSelected;
                                    } else {
                                        result = 2;
                                    }
                                } else if (action[1] == PromoScreen.confirmAction) {
                                    // Confirming a link set to "nolink" shows the no-link page; a
                                    // link that opens ends with result 1, and one that fails to
                                    // open shows the error page.
                                    if ((PromoScreen.url = PromoScreen.links[PromoScreen.shown]).equals("nolink")) {
                                        PromoScreen.lastSelected = PromoScreen.shown;
                                        PromoScreen.selected = -2;
                                    } else if (MidletHost.openUrl(PromoScreen.url)) {
                                        result = 1;
                                    } else {
                                        PromoScreen.selected = -1;
                                    }
                                } else {
                                    result = 2;
                                }
                            }
                        } else {
                            PromoScreen.shown = PromoScreen.selected;
                            PromoScreen.current = target;
                            target.reset();
                        }
                        // On exit every shared page, menu and arrow is dropped and the indexes
                        // reset, so the next visit must set PromoScreen up again.
                        if (result != 0) {
                            PromoScreen.shown = 0;
                            PromoScreen.selected = 0;
                            Platform.freeResources();
                            PromoScreen.current = null;
                            PromoScreen.pages = null;
                            PromoScreen.errorMenu = null;
                            PromoScreen.noLinkMenu = null;
                            PromoScreen.leftArrow = null;
                            PromoScreen.rightArrow = null;
                        }
                        outcome = result;
                    }
                    if (outcome != 0) {
                        // Result 1 means a link was opened; that flag makes updateBackground and
                        // enterState leave the music alone.
                        leavingPromo = outcome == 1;
                        return -3;
                    }
                    break;
                }
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
                {
                    int status;
                    // A non-zero status means the dialog has finished; status 4 switches
                    // restricted mode on and any other value switches it off.
                    if ((status = dialogManager.advanceScreen(delta)) != 0) {
                        restricted = status == 4;
                        if (state == 41) {
                            return -3;
                        }
                        return -2;
                    }
                    break;
                }
            case 42:
                {
                    int status;
                    // Status 1 ends the match with code 7; status 2 means the player's round is
                    // over and the rest of the league is simulated here.
                    if ((status = match.tick(delta)) == 1) {
                        return 7;
                    }
                    if (status == 2) {
                        // Simulate the remaining matches of the round.
                        for (int p = 2; p < pairings.length; p += 2) {
                            int home = pairings[p];
                            int away = pairings[p + 1];
                            // Each score is the difficulty's base score plus nextRandom(range <<
                            // 1) minus range; with base 1000, range 200 and a draw of 150 it is
                            // 1000 + 150 - 200 = 950.
                            int homeScore = ScoreTable.baseScores[difficulty]
                                    + Panel.nextRandom(ScoreTable.scoreRanges[difficulty] << 1)
                                    - ScoreTable.scoreRanges[difficulty];
                            int awayScore = ScoreTable.baseScores[difficulty]
                                    + Panel.nextRandom(ScoreTable.scoreRanges[difficulty] << 1)
                                    - ScoreTable.scoreRanges[difficulty];
                            points[home] += homeScore;
                            points[away] += awayScore;
                            // Equal scores give no win to either side, but both scores still count
                            // toward points.
                            if (homeScore > awayScore) {
                                wins[home]++;
                            } else if (homeScore < awayScore) {
                                wins[away]++;
                            }
                        }
                        // Standings are rebuilt from scratch: slot order first, then a bubble sort
                        // on wins, high to low.
                        for (int n = 0; n < ranking.length; n++) {
                            ranking[n] = n;
                        }
                        boolean swapped;
                        do {
                            swapped = false;
                            for (int n = 0; n < ranking.length - 1; n++) {
                                int first = ranking[n];
                                int second = ranking[n + 1];
                                if (wins[first] < wins[second]) {
                                    int tmp = ranking[n];
                                    ranking[n] = ranking[n + 1];
                                    ranking[n + 1] = tmp;
                                    swapped = true;
                                }
                            }
                        } while (swapped);
                        boolean reordered;
                        // A second bubble sort swaps only neighbours with equal wins, ordering
                        // them by points without disturbing the win order. With wins {2,3,3,1} and
                        // points 50 for slot 1 and 70 for slot 2, the first pass gives [1,2,0,3]
                        // and this one gives [2,1,0,3].
                        do {
                            reordered = false;
                            for (int n = 0; n < ranking.length - 1; n++) {
                                int first = ranking[n];
                                int second = ranking[n + 1];
                                if (wins[first] == wins[second] && points[first] < points[second]) {
                                    int tmp = ranking[n];
                                    ranking[n] = ranking[n + 1];
                                    ranking[n + 1] = tmp;
                                    reordered = true;
                                }
                            }
                        } while (reordered);
                        return 8;
                    }
                    break;
                }
            // These states return -1 before the popup timer and effect layers below are advanced.
            case 46:
            case 47:
            case 48:
            case 65537:
                return -1;
            case 50:
                {
                    int status;
                    // Status 1 maps to 16, statuses 2 and 15 to 15, and 17 to 17; anything else
                    // keeps the state.
                    if ((status = match.tick(delta)) == 1) {
                        return 16;
                    }
                    if (status == 2 || status == 15) {
                        return 15;
                    }
                    if (status == 17) {
                        return 17;
                    }
                    break;
                }
            case 51:
                return -1;
            case 65536:
                return -1;
            case 65538:
                return -1;
            case 65539:
                return -1;
            case 65540:
                return -1;
            case 65541:
                return -1;
            case 65542:
                return -1;
            case 65543:
            case 65544:
                return -1;
            default:
                break;
        }
        // The popup opened by the key sequence disappears once its 2000 ms run out.
        if (popupTime > 0) {
            popupTime -= delta;
            if (popupTime <= 0) {
                if (popup != null) {
                    popup.dispose();
                    popup = null;
                }
            }
        }
        if (effectLayers != null) {
            effectLayers[0].update(delta);
            effectLayers[1].update(delta);
            effectLayers[2].update(delta);
            effectLayers[3].update(delta);
        }
        return -1;
    }

    /**
     * Draws the given state on the fixed 176 by 204 screen; states not listed draw nothing here.
     */
    public final void paint(int state, Graphics graphics) {
        switch (state) {
            case 34:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 204);
                // The splash layer is drawn at the screen centre, 88 and 102.
                splashLayer.paint(graphics, 88, 102);
                return;
            case 35:
                {
                    graphics.setColor(0x8c9ce4);
                    graphics.fillRect(0, 0, 176, 204);
                    int[] heights = {title.getHeight(), titleLayer.getHeight()};
                    // Panel.distribute spreads the two heights over the 204-pixel screen; each element
                    // is then nudged by an eighth of its own height.
                    int[] positions = Panel.distribute(heights, 204);
                    // The layer moves up by an eighth of its height and the image moves down by an
                    // eighth of its own; with heights 64 and 40 the image drops 8 pixels and the
                    // layer rises 5.
                    titleLayer.paint(graphics, 88, positions[1] + titleLayer.getAnchorY() - (heights[1] >> 3));
                    graphics.drawImage(title, 88, positions[0] + (heights[0] >> 3), Graphics.HCENTER | Graphics.TOP);
                    return;
                }
            case 36:
            case 37:
            case 38:
            case 43:
                {
                    Menu.fillGradient(graphics, 0, 0, 176, 204, 0x2995e6, 0x011741, 3);
                    // A negative shown index means the error or no-link page is up, with no
                    // arrows.
                    if (PromoScreen.shown < 0) {
                        if (PromoScreen.shown == -1) {
                            PromoScreen.errorMenu.paint(graphics, 0, 0);
                        }
                        if (PromoScreen.shown == -2) {
                            PromoScreen.noLinkMenu.paint(graphics, 0, 0);
                        }
                        return;
                    }
                    if (PromoScreen.current != null) {
                        int offset = 0;
                        // With more than one page, the page is pushed right by an arrow's width
                        // plus 5 pixels to leave room for the left arrow.
                        if (PromoScreen.pageCount > 1) {
                            offset = PromoScreen.rightArrow.getWidth() + 5;
                        }
                        PromoScreen.current.paint(graphics, offset, 0);
                        if (PromoScreen.shown > -1 && PromoScreen.pageCount > 1) {
                            // shift steps from 0 to 4 every 120 ms and wraps every 600 ms, so both
                            // arrows slide outward; at elapsed 500 it is 4, with the left arrow at
                            // x 1 and the right at 175.
                            int shift = PromoScreen.elapsed / 120 % 5;
                            graphics.drawImage(PromoScreen.leftArrow, 5 - shift, 102, Graphics.VCENTER | Graphics.LEFT);
                            graphics.drawImage(PromoScreen.rightArrow, shift + 171, 102, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                    return;
                }
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
                {
                    Menu.fillGradient(graphics, 0, 0, 176, 204, 0x2995e6, 0x011741, 3);
                    // The current dialog screen is drawn only while the manager is available and
                    // has a screen.
                    if (dialogManager.available && dialogManager.currentScreen != null) {
                        dialogManager.currentScreen.paint(graphics, 0, 0);
                    }
                    return;
                }
            case 42:
                match.paint(graphics);
                return;
            case 46:
            case 47:
            case 48:
            // These states only clear the screen to black; the state flow decides what follows.
            case 49:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                break;
            case 50:
                match.paint(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Prepares a state as it starts: fills the given menu with dynamic text, starts matches or
     * saves, then updates the music and records the state and menu for later calls.
     */
    public final void enterState(int prevState, int state, Menu menu) {
        TextRenderer.time = 0;
        switch (state) {
            case 0:
                inGame = false;
                if (prevState == 38) {
                    menu.focus(8);
                }
                break;
            // Case 3 has no break, so it also clears inGame through the case 9 code.
            case 3:
                if (prevState == 17) {
                    menu.focus(5);
                }
            case 9:
                inGame = false;
                break;
            case 22:
                // Item 0 shows the chosen difficulty's name, looked up from a small id table by
                // chosenDifficulty.
                menu.setItem(0, 1, Platform.getString((new int[]{-1, 96, 97})[chosenDifficulty]), null, 0);
                centerMenu(menu);
                break;
            case 25:
                {
                    // setupRound loads this round's pairings before the list is built, so the rows
                    // show the schedule for the current round.
                    setupRound();
                    menu.setup(1, 2 + (pairings.length >> 1), 3);
                    menu.setTitle(Platform.getString(cupTitleIds[difficulty]), null, 1);
                    String header;
                    // The last round gets its own header; otherwise the header shows the round
                    // number, e.g. "3/9" for round 2 of difficulty 1.
                    if (round + 1 == roundCounts[difficulty]) {
                        header = Platform.getString(104);
                    } else {
                        header = Platform.format(Platform.getString(103),
                                new String[]{(round + 1) + "/" + roundCounts[difficulty]});
                    }
                    int row = 0;
                    menu.setItem(row++, 1, header, null, 0);
                    menu.setItem(row++, 1, " ", null, 0);
                    int number = 0;
                    // One numbered row per pair, naming both teams through teams and teamNameIds.
                    for (int p = 0; p < pairings.length; p += 2) {
                        String line = ++number + ". " + Platform.getString(teamNameIds[teams[pairings[p]]])
                                + " " + Platform.getString(105) + " " + Platform.getString(teamNameIds[teams[pairings[p + 1]]]);
                        menu.setItem(row++, 1, line, null, 0);
                    }
                    menu.setBounds(22, 22, 132, 160 - Platform.getSoftkeyHeight());
                    menu.flags[0] = 32;
                    break;
                }
            case 26:
                menu.labels[0] = Platform.getString(117) + ": " + GameScreen.volume + "/5";
                menu.labels[1] = Platform.getString(119) + ": " + GameScreen.tempo + "/5";
                menu.labels[2] = Platform.getString(121) + ": " + GameScreen.speedLevel + "/5";
                menu.setBounds(5, 5, 166, 194 - Platform.getSoftkeyHeight());
                break;
            case 27:
                {
                    // The record is saved with round one higher than in memory, so a reload starts
                    // at the next round; round is restored at once so the header below still names
                    // the round just played.
                    round++;
                    saveGame();
                    round--;
                    // A header, a blank row and four rows per team: 4 teams give 18 rows.
                    menu.setup(1, 2 + (ranking.length << 2), 3);
                    menu.setTitle(Platform.getString(126), null, 1);
                    String header;
                    if (round + 1 == roundCounts[difficulty]) {
                        header = Platform.getString(104);
                    } else {
                        header = Platform.format(Platform.getString(103),
                                new String[]{(round + 1) + "/" + roundCounts[difficulty]});
                    }
                    int row = 0;
                    menu.setItem(row++, 1, header, null, 0);
                    menu.setItem(row++, 1, " ", null, 0);
                    // Each place takes four rows: team name, wins, points and a divider.
                    for (int place = 0; place < ranking.length; place++) {
                        String teamLine = (place + 1) + " - " + Platform.getString(teamNameIds[teams[ranking[place]]]) + ",";
                        menu.setItem(row++, 1, teamLine, null, 0);
                        String winsLine = " " + Platform.getString(148) + " " + wins[ranking[place]] + ",";
                        menu.setItem(row++, 1, winsLine, null, 0);
                        String pointsLine = " " + Platform.getString(149) + " " + formatPoints(points[ranking[place]]) + " "
                                + Platform.getString(7);
                        menu.setItem(row++, 1, pointsLine, null, 0);
                        menu.setItem(row++, 1, "----", null, 0);
                    }
                    menu.flags[0] = 32;
                    menu.setBounds(5, 5, 166, 194 - Platform.getSoftkeyHeight());
                    menu.flags[0] = 15;
                    menu.flags[1] = 13;
                    break;
                }
            case 28:
                {
                    // The cup result is recorded with the player's final place before the summary
                    // is built.
                    Stats.recordCup(difficulty, playerRank());
                    menu.setup(1, 6, 3);
                    menu.setTitle(Platform.getString(cupTitleIds[difficulty]), null, 1);
                    // Place texts for places 1 to 16, indexed by playerRank, which goes up to 15
                    // for the 16-team league.
                    int[] placeIds = {131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146};
                    String placeText = Platform.format(Platform.getString(127), new String[]{Platform.getString(placeIds[playerRank()])});
                    int[] commentIds = {5, 128, 129, 130};
                    String comment = Platform.getString(commentIds[Panel.divideFixed(playerRank(), teamCounts[difficulty])]);
                    menu.setItem(0, 1, placeText, null, 0);
                    menu.setItem(1, 1, " ", null, 0);
                    menu.setItem(2, 1, comment, null, 0);
                    menu.setItem(3, 1, " ", null, 0);
                    // Slot 0 holds the player, so wins[0] and points[0] are the player's totals.
                    menu.setItem(4, 1, Platform.getString(113) + " " + wins[0], null, 0);
                    menu.setItem(5, 1,
                            Platform.getString(112) + " " + formatPoints(points[0]) + " " + Platform.getString(7), null, 0);
                    menu.setBounds(5, 5, 166, 194 - Platform.getSoftkeyHeight());
                    menu.flags[0] = 15;
                    break;
                }
            case 31:
                {
                    // Reads the name one entry below unlockedLevel, so it expects unlockedLevel to
                    // be at least 1, as it is after condition 68 raises it.
                    String previousLevel = Platform.getString(levelNameIds[unlockedLevel - 1]);
                    String newLevel = Platform.getString(levelNameIds[unlockedLevel]);
                    menu.setItem(0, 1, Platform.format(Platform.getString(147), new String[]{previousLevel, newLevel}), null, 0);
                    centerMenu(menu);
                    break;
                }
            case 32:
                {
                    // Total play time in seconds shown as h:mm:ss; 3725 becomes 1:02:05.
                    String seconds;
                    if ((seconds = "" + Stats.playTime % 60).length() == 1) {
                        seconds = "0" + seconds;
                    }
                    String minutes;
                    if ((minutes = "" + Stats.playTime / 60 % 60).length() == 1) {
                        minutes = "0" + minutes;
                    }
                    String time = Stats.playTime / 3600 + ":" + minutes + ":" + seconds;
                    // A best rank of 100 counts as unset and shows as "-".
                    String[] lines = {Platform.getString(150) + " " + Stats.matches,
                            Platform.getString(152) + " " + Stats.losses,
                            Platform.getString(151) + " " + Stats.wins,
                            Platform.getString(153) + " " + formatPoints(Stats.totalPoints) + " " + Platform.getString(7),
                            Platform.getString(154) + " " + Stats.cups,
                            Platform.getString(159) + " " + formatPoints(Stats.bestPoints) + " " + Platform.getString(7),
                            Platform.getString(155) + " " + time,
                            Platform.getString(156) + " " + (Stats.bestRankEasy == 100 ? "-" : "" + Stats.bestRankEasy),
                            Platform.getString(157) + " " + (Stats.bestRankNormal == 100 ? "-" : "" + Stats.bestRankNormal),
                            Platform.getString(158) + " " + (Stats.bestRankHard == 100 ? "-" : "" + Stats.bestRankHard)};
                    menu.setup(1, lines.length, 3);
                    menu.setTitle(Platform.getString(89), null, 1);
                    for (int n = 0; n < lines.length; n++) {
                        menu.setItem(n, 1, lines[n], null, 0);
                    }
                    menu.setBounds(22, 22, 132, 160 - Platform.getSoftkeyHeight());
                    menu.flags[1] = 5;
                    break;
                }
            case 33:
                menu.labels[0] = Platform.getString(117) + ": " + GameScreen.volume + "/5";
                menu.labels[1] = Platform.getString(119) + ": " + GameScreen.tempo + "/5";
                menu.labels[2] = Platform.getString(121) + ": " + GameScreen.speedLevel + "/5";
                menu.setBounds(5, 5, 166, 194 - Platform.getSoftkeyHeight());
                break;
            case 42:
            case 50:
                // Match states set inGame, which stops update calling MidletHost.requestSkip.
                inGame = true;
                match.start();
                break;
            case 49:
                // Entering state 49 marks the host as destroyed.
                MidletHost.getInstance().destroyed = true;
                break;
            // These states repeat the setupRound and save steps of states 25 and 27 without
            // filling a menu.
            case 65539:
                setupRound();
                break;
            case 65541:
                round++;
                saveGame();
                round--;
                break;
            case 65542:
                Stats.recordCup(difficulty, playerRank());
                break;
            default:
                break;
        }
        // Leaving the sound-switch states 3 or 9 stores the settings record.
        if (prevState == 3 || prevState == 9) {
            saveSettings();
        }
        previousState = prevState;
        // The music is kept as it is when arriving from state 38 after a link was opened.
        if (!leavingPromo || prevState != 38) {
            updateBackground(state);
        }
        curMenu = menu;
        currentState = state;
    }

    /**
     * Routes a key to the handler for the current state; selectPressed is an origin 0 key mapped
     * to KEY_NUM5, or an origin 3 code that hit-tests to 0.
     */
    public final void keyEvent(int state, int code, int origin) {
        int key = Platform.toGameKey(code);
        boolean selectPressed = origin == 0 && key == Canvas.KEY_NUM5 || origin == 3 && Platform.hitTest(code) == 0;
        switch (state) {
            case 0:
                // The key sequence is checked only when platform property 16 is set.
                if (origin == 0 && Platform.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatCode.length];
                    }
                    // The newest key goes into slot keyCount mod 9 and the comparison starts at
                    // the slot after it, the oldest key. After the twelfth key (keyCount 11) slot
                    // 2 is written and slots 3 to 8, then 0 to 2, are checked against
                    // cheatCode[0..8].
                    keyHistory[keyCount % cheatCode.length] = key;
                    boolean mismatch = false;
                    for (int n = 0; n < cheatCode.length && !mismatch; n++) {
                        if (keyHistory[(keyCount + n + 1) % cheatCode.length] != cheatCode[n]) {
                            mismatch = true;
                        }
                    }
                    // A match unlocks every difficulty, stops further saves through cheatActive
                    // and shows a message for 2000 ms.
                    if (!mismatch) {
                        cheatActive = true;
                        match.applyCheat();
                        unlockedLevel = levelCount - 1;
                        int height = 153 - Platform.getSoftkeyHeight();
                        // The popup is centred vertically; with a 20-pixel softkey bar the height
                        // is 133 and the top 35.
                        int top = 204 - height >> 1;
                        popupTime = 2000;
                        popup = new Menu();
                        popup.setup(1, 1, 3);
                        popup.setItem(0, 1, Platform.getString(39), null, -1);
                        popup.flags[0] = 1;
                        popup.setType(4);
                        popup.setBounds(22, top, 132, height);
                    }
                    keyCount++;
                }
                break;
            case 7:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
                {
                    // Keys go to the dialog only while it is available and not finished; in either
                    // case no other handler sees them.
                    if (dialogManager.available && !dialogManager.finished) {
                        if (dialogManager.currentScreen != null) {
                            dialogManager.currentScreen.handleKey(code, origin);
                        }
                        return;
                    }
                    return;
                }
            case 34:
            case 35:
                if (selectPressed) {
                    skipRequested = true;
                    return;
                }
                break;
            case 36:
            case 37:
            case 38:
            case 43:
                {
                    if (PromoScreen.current != null) {
                        if (PromoScreen.pages != null) {
                            int gameKey = 0;
                            if (origin == 0) {
                                gameKey = Platform.toGameKey(code);
                            }
                            if (PromoScreen.shown >= 0) {
                                // Keys 4 and 6 step selected backward and forward with wraparound;
                                // update notices the changed page on its next frame and swaps it
                                // in.
                                if (gameKey == Canvas.KEY_NUM4) {
                                    if (--PromoScreen.selected < 0) {
                                        PromoScreen.selected = PromoScreen.pages.length - 1;
                                    }
                                } else if (gameKey == Canvas.KEY_NUM6 && ++PromoScreen.selected > PromoScreen.pages.length - 1) {
                                    PromoScreen.selected = 0;
                                }
                            }
                        }
                        // The key is also passed to the page on screen, after any page change.
                        PromoScreen.current.handleKey(code, origin);
                    }
                    return;
                }
            case 42:
            case 46:
            case 47:
            case 48:
            case 50:
                // Every match-related state hands its keys to the match screen.
                match.onKeyStateChanged(code, origin);
                return;
            default:
                break;
        }
    }

    /**
     * Answers the state flow's branch questions by condition id; some of them also change state,
     * so a call is not free of side effects.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 52:
                return false;
            case 53:
                return canOpenDialog;
            case 54:
                return true;
            case 55:
                return false;
            case 56:
                return dialogManager.handleCommand(3);
            case 57:
                return dialogManager.handleCommand(5);
            case 58:
                return false;
            case 59:
                return false;
            case 60:
                return true;
            case 61:
                // Returns true while the chosen difficulty is still locked; only when it is
                // allowed does it become the tournament's difficulty.
                if (chosenDifficulty <= unlockedLevel) {
                    difficulty = chosenDifficulty;
                    return false;
                }
                return true;
            case 62:
                return false;
            case 63:
                // Moves to the next round; when every round is played it resets round to 0 and
                // returns true, e.g. difficulty 0 goes from round 2 to 3, which equals 3.
                if (++round < roundCounts[difficulty]) {
                    return false;
                }
                round = 0;
                return true;
            case 64:
                // && binds tighter than ||, so an upgrade is offered after a won round while fewer
                // than 3 were bought, or fewer than 12 on difficulty 1, or fewer than 15 above it.
                // Three stats at 5 levels each give 15 upgrades at most.
                if (GameScreen.lastRoundWon && (upgradePoints < 3 || unlockedLevel >= 1 && difficulty == 1 && upgradePoints < 12
                        || unlockedLevel > 1 && difficulty > 1 && upgradePoints < 15)) {
                    return true;
                }
                return false;
            case 65:
                // True when a new cup was just won and the cup of the hardest level is held.
                if (newCupWon && cupsWon[levelCount - 1]) {
                    return true;
                }
                return false;
            case 66:
                if (round > 0) {
                    return true;
                }
                return false;
            case 68:
                newCupWon = false;
                // A first place at the unlocked level marks that cup; newCupWon is true only the
                // first time. Below the last level it also unlocks and selects the next difficulty
                // and returns true.
                if (unlockedLevel == difficulty && playerRank() == 0) {
                    newCupWon = !cupsWon[unlockedLevel];
                    cupsWon[unlockedLevel] = true;
                    if (unlockedLevel < levelCount - 1) {
                        difficulty = ++unlockedLevel;
                        return true;
                    }
                }
                return false;
            case 72:
                {
                    // Reports true on the first call only and marks the intro as seen.
                    boolean firstTime = !introSeen;
                    introSeen = true;
                    return firstTime;
                }
            case 73:
                if (!introSeen) {
                    return true;
                }
                return false;
            case 75:
                if (!endingSeen && newCupWon) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Dialog-style menus get a white background; other menus get the gradient once the fonts are
     * ready and white before that. The key-sequence popup is drawn only on layer 0.
     */
    public final void paintMenu(int layer, Graphics graphics, Menu menu) {
        if (isDialog(menu)) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 204);
        } else {
            if (fontsReady) {
                Menu.fillGradient(graphics, 0, 0, 176, 204, 0x2995e6, 0x011741, 3);
            } else {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 204);
            }
        }
        menu.paint(graphics);
        if (layer == 0 && popup != null) {
            popup.paint(graphics);
        }
    }

    /**
     * Applies the command first, then any choice tied to the current state from
     * curMenu.selectedIndex.
     */
    public final void onCommand(int state, int command) {
        switch (command) {
            case 2:
                promoVisited = true;
                break;
            case 5:
                round--;
                break;
            case 6:
            case 18:
                match.requestStart();
                break;
            case 9:
                match.restart();
                break;
            case 10:
            case 26:
                {
                    // Command 26 reads switch 0 and command 10 reads switch 1, the same slots
                    // configureMenu fills in states 3 and 9.
                    int index = command == 26 ? 0 : 1;
                    int value = curMenu.switchStates[index];
                    setSound(value != 0);
                    saveSettings();
                    Platform.playSound(196608, 1);
                    break;
                }
            case 11:
            case 12:
            case 13:
            case 27:
            case 28:
            case 29:
            case 31:
                resetGame();
                break;
            case 14:
                // Adds the session time, in milliseconds, to play time in whole seconds; 95500
                // adds 95.
                Stats.playTime += Stats.sessionTime / 1000;
                break;
            case 22:
                {
                    // Starts a tournament: all arrays get the league size for the difficulty, and
                    // ranking and pairings start in slot order.
                    round = 0;
                    int count = teamCounts[difficulty];
                    teams = new int[count];
                    wins = new int[count];
                    points = new int[count];
                    ranking = new int[count];
                    pairings = new int[count];
                    for (int n = 0; n < teams.length; n++) {
                        teams[n] = n;
                        ranking[n] = n;
                        pairings[n] = n;
                    }
                    // Both branches leave the player's team id in slot 0; the other slots are
                    // filled again by the loop below.
                    if (playerTeam < 4) {
                        int tmp = teams[playerTeam];
                        teams[playerTeam] = teams[0];
                        teams[0] = tmp;
                    } else {
                        teams[0] = playerTeam;
                    }
                    // Fill the remaining slots with distinct random teams.
                    for (int n = 1; n < teams.length; n++) {
                        int candidate = Panel.nextRandom(16);
                        boolean unique = true;
                        for (int m = 0; m < n; m++) {
                            if (teams[m] == candidate) {
                                unique = false;
                                break;
                            }
                        }
                        if (unique) {
                            teams[n] = candidate;
                        } else {
                            n--;
                        }
                    }
                    // In slot order the first opponent is slot 1; setupRound replaces pairings
                    // with the schedule row when the round screen opens.
                    opponentIndex = pairings[1];
                    opponentTeam = teams[opponentIndex];
                    break;
                }
            case 23:
                round++;
                break;
            case 24:
                round = 0;
                break;
            case 30:
            case 32:
            case 34:
                setSound(true);
                break;
            case 33:
                setSound(false);
                break;
            default:
                break;
        }
        switch (state) {
            case 15:
                playerTeam = curMenu.selectedIndex;
                return;
            case 16:
                chosenDifficulty = curMenu.selectedIndex;
                return;
            case 26:
                // Each upgrade raises one stat by 1 up to 5 and counts one more bought upgrade; at
                // 5 the press does nothing, and addItem greys the item out.
                switch (curMenu.selectedIndex) {
                    case 0:
                        if (GameScreen.volume < 5) {
                            GameScreen.volume++;
                            upgradePoints++;
                            return;
                        }
                        return;
                    case 1:
                        if (GameScreen.tempo < 5) {
                            GameScreen.tempo++;
                            upgradePoints++;
                            return;
                        }
                        return;
                    case 2:
                        if (GameScreen.speedLevel < 5) {
                            GameScreen.speedLevel++;
                            upgradePoints++;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Returns the text for a menu part, replacing a few ids by state; a text that comes back empty
     * is returned as null.
     */
    public final String getText(int state, int id, int part) {
        if (state == 2) {
            // In restricted mode part 0 of state 2 shows string 36 instead.
            if (part == 0 && restricted) {
                id = 36;
            }
        } else if (state == 0) {
            if (part == 0) {
                return dialogManager.getLabel();
            }
        } else if (id != -2 || (state != 3 || part != 3) && (state != 9 || part != 3)) {
            if (id == 70) {
                // Item 70 gets the platform version inserted when the extra link property is
                // present.
                if (hasExtraLink) {
                    return Platform.format(Platform.getString(id), new String[]{Platform.getVersion()});
                }
            } else if (state != 14 && state == 23 && id == -2) {
                return Platform.format(Platform.getString(id), new String[]{"65"});
            }
        }
        String text;
        if ((text = Platform.getString(id)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Phase 1 gives states 6 and 7 the small font; phase 2 sets the sound switch from the platform
     * sound level, on for any non-zero level.
     */
    public final void configureMenu(int state, Menu menu, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (state) {
                    case 6:
                    case 7:
                        menu.setFonts(null, smallFont, smallFont);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                int soundLevel = Platform.getSoundLevel();
                int enabled;
                if (soundLevel == 0) {
                    enabled = 0;
                } else {
                    enabled = 1;
                }
                switch (state) {
                    case 3:
                        menu.switchStates[0] = enabled;
                        break;
                    case 9:
                        menu.switchStates[1] = enabled;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Back is refused only in state 8.
     */
    public static boolean allowsBack(int state) {
        if (state == 8) {
            return false;
        }
        return true;
    }

    /**
     * True when either end of the move is state 1 or state 7.
     */
    public static boolean isGameTransition(int from, int to) {
        if (to != 1 && from != 1) {
            if (from != 7 && to != 7) {
                return false;
            }
            return true;
        }
        return true;
    }

    public static int getMenuStyle(int state) {
        switch (state) {
            case 0:
                return 1;
            case 2:
                return 14;
            case 3:
                return 6;
            case 4:
                return 20;
            case 8:
                return 0;
            case 9:
                return 0;
            case 11:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Performs one loading step for a state; the host calls it with rising step numbers.
     */
    public final void loadStep(int state, int step) {
        switch (state) {
            case 0:
                {
                    // The bold red highlight font is built once; if that fails, highlightFont
                    // stays the default font. fontsReady then switches menus to the gradient
                    // background.
                    if (!fontsReady && step == 0) {
                        highlightFont = defaultFont;
                        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        try {
                            highlightFont = new TextFont(font, 0, 0xff0000);
                        } catch (IOException e) {}
                        fontsReady = true;
                    }
                    if (step == 0) {
                        saveGame();
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if (step < 0) {
                        return;
                    }
                    // Match loading is split over the steps of state 2 and done by the match
                    // screen.
                    match.load(step);
                    return;
                }
            case 3:
                if (step != 0) {
                    if (step == 1) {
                        // The dialog screens are built only when the manager accepted command 2 in
                        // the constructor.
                        if (canOpenDialog) {
                            dialogManager.buildScreens();
                            return;
                        }
                        break;
                    }
                    if (step != 2 && step != 3 && step != 4 && step == 5) {
                        return;
                    }
                }
                break;
            case 4:
                if (step == 0) {
                    // Step 0 loads the splash, step 1 the title image and layer, and step 7 the
                    // four effect layers that update advances.
                    splashLayer = new Layer(LayerLoader.load(327682), false);
                    return;
                }
                if (step == 1) {
                    if (title == null) {
                        title = Platform.loadImage(65538);
                    }
                    titleLayer = new Layer(LayerLoader.load(393224, false), false);
                    return;
                }
                if (step != 2 && step != 3 && step != 4 && step != 5 && step != 6) {
                    if (step == 7) {
                        effectLayers = new Layer[4];
                        effectLayers[0] = new Layer(LayerLoader.load(-1), true);
                        effectLayers[1] = new Layer(LayerLoader.load(-1), true);
                        effectLayers[2] = new Layer(LayerLoader.load(-1), true);
                        effectLayers[3] = new Layer(LayerLoader.load(-1), true);
                        return;
                    }
                    if (step == 8) {
                        return;
                    }
                }
                break;
            case 8:
                {
                    if (step < 0) {
                        return;
                    }
                    if (step == 0) {
                        saveGame();
                        return;
                    }
                    break;
                }
            case 9:
                return;
            case 11:
                if (step == 0) {
                    saveGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees assets when a state is left; state 4 drops the splash and title, which assumes load
     * step 0 created the splash layer.
     */
    public final void release(int state) {
        switch (state) {
            case 0:
                return;
            case 2:
                match.dispose();
                break;
            case 4:
                splashLayer.release();
                splashLayer = null;
                title = null;
                if (titleLayer != null) {
                    titleLayer.release();
                    titleLayer = null;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Percentage for the loading bar: 100 for the states listed, the loader's progress for
     * matches, 0 otherwise.
     */
    public static int getLoadProgress(int state) {
        switch (state) {
            case 36:
            case 37:
            case 38:
            case 41:
            case 48:
                return 100;
            case 42:
            case 50:
                return Loader.getProgress();
            default:
                return 0;
        }
    }

    /**
     * Pausing stops sound and clears currentMusic so the track starts again after resume; resuming
     * resets the host timing.
     */
    public static void suspend(boolean paused) {
        if (paused) {
            Platform.stopSound();
            currentMusic = -1;
            return;
        }
        MidletHost.getInstance().resetTiming();
    }

    /**
     * Handles a dialog choice per state: accepting a link offer, setting up the link browser, or
     * passing a soft key to the match.
     */
    public final void onDialogResult(int state, int choice) {
        switch (state) {
            case 36:
            case 41:
                if (choice == 1) {
                    dialogManager.handleCommand(4);
                    dialogManager.buildScreens();
                    return;
                }
                break;
            case 37:
            case 38:
                if (choice == 1) {
                    // The layout resource holds a count byte, then four ints per page stored
                    // column by column; a count of 2 reads 8 ints.
                    byte[] data = Platform.loadResource(196611);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    try {
                        byte count = in.readByte();
                        PromoScreen.layout = new int[4][count];
                        for (int n = 0; n < count; n++) {
                            for (int column = 0; column < 4; column++) {
                                PromoScreen.layout[column][n] = in.readInt();
                            }
                        }
                        in.close();
                        bytes.close();
                    } catch (IOException e) {}
                    Platform.showPrompt(34, 183, null, 0);
                    String linkList;
                    String[] links;
                    if ((linkList = Platform.getProperty(5)) != null) {
                        int linkCount = 0;
                        int separator;
                        // First pass counts segments split by "!.!"; "a!.!b" and "a!.!b!.!" both
                        // give 2, and an empty value gives 0.
                        for (int pos = 0; pos < linkList.length(); pos = separator + "!.!".length()) {
                            linkCount++;
                            if ((separator = linkList.indexOf("!.!", pos)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[linkCount];
                        int pos = 0;
                        String language = Platform.getString(184);
                        for (int n = 0; n < linkCount; n++) {
                            int end;
                            if ((end = linkList.indexOf("!.!", pos)) == -1) {
                                end = linkList.length();
                            }
                            // An empty segment becomes "nolink", "none" becomes null, and other
                            // links get aid, clk, car and lng parameters added unless already
                            // present.
                            if (pos < end) {
                                String link = linkList.substring(pos, end);
                                if ("none".equals(link)) {
                                    parsed[n] = null;
                                } else if (!"nolink".equals(link)) {
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&aid=4";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&car=" + Platform.getProperty(2);
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&lng=" + language;
                                    }
                                    parsed[n] = link;
                                } else {
                                    parsed[n] = "nolink";
                                }
                            } else {
                                parsed[n] = "nolink";
                            }
                            String override;
                            // An application property named after the segment's index overrides
                            // the parsed link; "none" or a value equal to property 25 clears it to
                            // null.
                            if ((override = Platform.getAppProperty("DCHOC-GMG-" + n)) != null
                                    && !override.equals("")) {
                                String trimmed;
                                if ((trimmed = override.trim()).equals("none") || trimmed.equals(Platform.getProperty(25))) {
                                    trimmed = null;
                                }
                                parsed[n] = trimmed;
                            }
                            pos = end + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        // Without the link property a single "none" entry is passed on.
                        links = new String[]{"none"};
                    }
                    // The four layout columns are passed in the order 1, 3, 0, 2 together with the
                    // parsed links.
                    PromoScreen.setup(PromoScreen.layout[1], PromoScreen.layout[3], PromoScreen.layout[0], PromoScreen.layout[2], links, 34, 5);
                    return;
                }
                if (choice == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 42:
            case 48:
            case 50:
                match.onSoftKey(choice);
                // Soft key 0 in a match also saves the game after the match screen handles it.
                if (choice == 0) {
                    saveGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Events 29 and 65544 mark the ending as seen, event 65536 the intro.
     */
    public final void onEvent(int event) {
        switch (event) {
            case 29:
            case 65544:
                endingSeen = true;
                break;
            case 65536:
                introSeen = true;
                return;
            default:
                break;
        }
    }

    /**
     * Sound on sets level 3, off sets level 0.
     */
    private static void setSound(boolean on) {
        int level;
        if (on) {
            level = 3;
        } else {
            level = 0;
        }
        Platform.setSoundLevel(level);
    }

    /**
     * Picks the music for a state: one menu track for menus, the match track in states 23, 42 and
     * 50, silence elsewhere. Playback restarts only when the track changes.
     */
    private void updateBackground(int state) {
        // Music is left alone while leaving the link browser after a link was opened.
        if (leavingPromo && (state == 38 || previousState == 38)) {
            return;
        }
        int music = -1;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 32:
            case 33:
            case 35:
            case 51:
            case 65536:
            case 65537:
            case 65538:
            case 65539:
            case 65540:
            case 65541:
            case 65542:
            case 65543:
            case 65544:
                music = 131072;
                break;
            case 23:
            case 42:
            case 50:
                music = GameScreen.matchMusic();
                break;
            default:
                break;
        }
        if (music == -1) {
            Platform.stopSound();
        } else if (music != currentMusic) {
            Platform.playSound(music, -1);
        }
        currentMusic = music;
    }

    /**
     * Writes a four-byte "settings" record whose byte 3 holds the link-visited flag, the byte the
     * constructor reads.
     */
    private void saveSettings() {
        byte[] data = new byte[4];
        data[3] = promoVisited ? (byte) 1 : (byte) 0;
        Platform.saveRecord("settings", data, 1);
    }

    /**
     * Clears saved progress, stats and upgrades in memory and writes an empty "gamedata" record.
     */
    private void resetGame() {
        Stats.reset();
        introSeen = false;
        endingSeen = false;
        savedFlag = false;
        reservedValue = 0;
        cupsWon = new boolean[3];
        GameScreen.speedLevel = 0;
        GameScreen.volume = 0;
        GameScreen.tempo = 0;
        upgradePoints = 0;
        difficulty = 0;
        unlockedLevel = 0;
        round = 0;
        playerTeam = 0;
        opponentTeam = 0;
        opponentIndex = 0;
        Platform.saveRecord("gamedata", null, 1);
    }

    /**
     * Writes progress in the field order the constructor reads; nothing is written in restricted
     * mode or after the key sequence, and an IOException drops the save.
     */
    private void saveGame() {
        if (Platform.getDialogManager().getLinkStatus() == 4) {
            return;
        }
        if (cheatActive) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(introSeen);
            out.writeBoolean(endingSeen);
            out.writeBoolean(savedFlag);
            out.writeInt(Stats.matches);
            out.writeInt(Stats.wins);
            out.writeInt(Stats.losses);
            out.writeInt(Stats.totalPoints);
            out.writeInt(Stats.cups);
            out.writeInt(Stats.bestPoints);
            out.writeInt(Stats.playTime);
            out.writeInt(Stats.bestRankEasy);
            out.writeInt(Stats.bestRankNormal);
            out.writeInt(Stats.bestRankHard);
            out.writeInt(reservedValue);
            out.writeBoolean(cupsWon[0]);
            out.writeBoolean(cupsWon[1]);
            out.writeBoolean(cupsWon[2]);
            out.writeInt(GameScreen.speedLevel);
            out.writeInt(GameScreen.volume);
            out.writeInt(GameScreen.tempo);
            out.writeInt(upgradePoints);
            writeTournament(out);
            out.close();
            Platform.saveRecord("gamedata", bytes.toByteArray(), 0);
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final void requestReset() {
        resetRequested = true;
    }

    /**
     * Menu styles 4 and 5 are treated as dialogs for background and layout.
     */
    private static boolean isDialog(Menu menu) {
        if (menu.style != 4 && menu.style != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides which items a state shows; an item not listed for its state is shown.
     */
    private boolean isItemVisible(int state, int item) {
        switch (state) {
            case 0:
                if (item == 9) {
                    return false;
                }
                if (item == 1) {
                    // Items 1 and 8 exclude each other: 1 before the link browser was visited, 8
                    // after, both only when links exist.
                    if (hasPromoLinks && !promoVisited) {
                        return true;
                    }
                    return false;
                }
                if (item == 8) {
                    if (hasPromoLinks && promoVisited) {
                        return true;
                    }
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                // Item 0 appears only when the dialog manager has a label for it.
                if (item == 0) {
                    if (dialogManager.getLabel() != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 13) {
                    return false;
                }
                if (item == 6) {
                    return false;
                }
                if (item == 11) {
                    return hasExtraLink;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 2) {
                    return true;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 1:
                if (item == 2) {
                    return true;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 3:
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 9:
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 21:
                if (item == 0) {
                    // Item 0 of state 21 appears only once a round has been played.
                    if (round > 0) {
                        return true;
                    }
                    return false;
                }
                if (item == 2) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void setupMenu(Menu menu, int type, int rows, int columns) {
        menu.setup(type, rows, columns);
    }

    /**
     * A title layer replaces the text title; hasLayers stays true once any layer was set.
     */
    public final void setMenuTitle(Menu menu, String text, Layer layer, int align) {
        menu.setTitle(layer == null ? text : null, null, align);
        menu.hasLayers = menu.hasLayers || layer != null;
        menu.titleLayer = layer;
    }

    public static void setMenuTitle(Menu menu, String text, Image image, int align) {
        menu.setTitle(image == null ? text : null, image, align);
    }

    public final void setItemFlag(Menu menu, int value, int index) {
        menu.flags[index] = value;
    }

    /**
     * Adds an item only if it is visible, so hidden items leave their row unset. It also disables
     * maxed upgrades in state 26 and marks blinking items in state 0.
     */
    public final void addItem(int state, Menu menu, int index, int type, String text, Layer layer, Image[] images, int align) {
        if (isItemVisible(state, index)) {
            if (state == 26) {
                switch (index) {
                    case 0:
                        if (GameScreen.volume >= 5) {
                            menu.disabled[index] = 1;
                        }
                        break;
                    case 1:
                        if (GameScreen.tempo >= 5) {
                            menu.disabled[index] = 1;
                        }
                        break;
                    case 2:
                        if (GameScreen.speedLevel >= 5) {
                            menu.disabled[index] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (layer != null) {
                menu.setItem(index, type, text, null, align);
                menu.itemLayers[index] = layer;
            } else {
                menu.setItem(index, type, text, images, align);
            }
            if (state == 0) {
                boolean blink = false;
                if (index == 1) {
                    // This branch runs only when item 1 is visible, so item 1 blinks exactly when
                    // restricted is false, and item 0 blinks when it is true.
                    if (!isItemVisible(0, 1) || !restricted) {
                        blink = true;
                    }
                } else if (index == 0 && restricted) {
                    blink = true;
                }
                if (blink) {
                    // Blink pattern durations in milliseconds; per-item arrays are allocated on
                    // first use with the menu's item count.
                    int[] times = {300, 300, 300, 300, 1000, 300};
                    if (menu.blinkTimes == null) {
                        menu.blinkTimes = new int[menu.itemCount][];
                    }
                    menu.blinkTimes[index] = times;
                    if (menu.itemFonts == null) {
                        menu.itemFonts = new TextFont[menu.itemCount];
                    }
                    menu.itemFonts[index] = highlightFont;
                }
            }
        }
    }

    public final void addOptionItem(int state, Menu menu, int index, String text, Layer layer, Image[] images, String[] options,
            Layer valueLayer, Image[] valueImages, int align) {
        if (isItemVisible(state, index)) {
            if (layer != null || valueLayer != null) {
                menu.setOptionItem(index, text, null, options, null, align);
                // The row grows to the value layer's height when that is taller.
                menu.itemHeights[index] = Math.max(menu.itemHeights[index], valueLayer != null ? valueLayer.getHeight() : 0);
                menu.itemLayers[index] = layer;
                menu.valueLayers[index] = valueLayer;
                return;
            }
            menu.setOptionItem(index, text, images, options, valueImages, align);
        }
    }

    public static void setMenuType(Menu menu, int type) {
        menu.setType(type);
    }

    /**
     * Non-dialog menus fill the screen above the softkey bar; dialogs are centred at their
     * preferred size, e.g. width 140 gives x 18, and height 100 with 184 available gives y 42.
     */
    public final void layoutMenu(Menu menu) {
        int width = 176;
        int height = 204 - Platform.getSoftkeyHeight();
        int x = 0;
        int y = 0;
        if (isDialog(menu)) {
            int available = 204 - Platform.getSoftkeyHeight();
            width = menu.preferredWidth(176);
            height = menu.preferredHeight(width, available);
            x = 176 - width >> 1;
            y = available - height >> 1;
        }
        menu.setBounds(x, y, width, height);
    }

    private static void centerMenu(Menu menu) {
        // Reserves at least 12 pixels for softkeys plus 12 more, but centres on the full 204-pixel
        // height.
        int available = 204 - (Math.max(Platform.getSoftkeyHeight(), 12) + 12);
        int width = menu.preferredWidth(152);
        int height = menu.preferredHeight(width, available);
        menu.setBounds(176 - width >> 1, 204 - height >> 1, width, height);
    }

    /**
     * No softkey bar on the screens of states 6 and 7 or on the splash and title.
     */
    public static boolean showsSoftkeys(int state) {
        switch (state) {
            case 6:
            case 7:
            case 34:
            case 35:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws a 5-pixel bar centred vertically at y 99, with an 88-pixel outline from x 44 and a
     * fill of up to 84 pixels from x 46; 50 percent fills 42. setColor ignores the top byte of the
     * colour.
     */
    public final void paintProgress(Graphics graphics, int percent) {
        graphics.setColor(0x23f0f0ff);
        graphics.fillRect(0, 0, 176, 204);
        int barHeight = Math.max(3, 5);
        int top = 204 - barHeight >> 1;
        int fill = percent * 84 / 100;
        graphics.setColor(0);
        graphics.drawRect(44, top, 87, barHeight - 1);
        graphics.setColor(0xcc6600);
        graphics.fillRect(46, top + 2, fill, barHeight - 4);
    }

    /**
     * Darkens or tints the whole screen by tiling a solid ARGB block of 44 by 51 pixels, which
     * fits 4 by 4 times into 176 by 204, since both remainders are 0.
     */
    public final void paintOverlay(int color, int alpha, int maxAlpha, Graphics graphics) {
        if (overlayPixels == null) {
            overlayWidth = 44;
            overlayWidth += 176 % overlayWidth;
            overlayHeight = 51;
            overlayHeight += 204 % overlayHeight;
            overlayPixels = new int[overlayWidth * overlayHeight];
        }
        // Alpha is scaled to 0..255; alpha 2 of maxAlpha 4 gives 127.
        int argb = color & 0xffffff | alpha * 255 / maxAlpha << 24;
        int n = overlayPixels.length;
        while (--n >= 0) {
            overlayPixels[n] = argb;
        }
        graphics.setClip(0, 0, 176, 204);
        for (int y = 0; y < 204; y += overlayHeight) {
            for (int x = 0; x < 176; x += overlayWidth) {
                graphics.drawRGB(overlayPixels, 0, overlayWidth, x, y, overlayWidth, overlayHeight, true);
            }
        }
    }

    private static void setupRound() {
        // pairings becomes the schedule row itself, the same array object, and the opponent is the
        // row's second entry.
        opponentIndex = (pairings = schedules[difficulty][round])[1];
        opponentTeam = teams[opponentIndex];
    }

    // Position of the player's team (index 0) in the standings.
    private static int playerRank() {
        for (int n = 0; n < ranking.length; n++) {
            if (ranking[n] == 0) {
                return n;
            }
        }
        return ranking.length - 1;
    }

    /**
     * Writes the count once and then five arrays of that length, as readTournament expects.
     */
    private static void writeTournament(DataOutputStream out) throws IOException {
        out.writeInt(difficulty);
        out.writeInt(unlockedLevel);
        out.writeInt(round);
        out.writeInt(playerTeam);
        out.writeInt(opponentTeam);
        out.writeInt(opponentIndex);
        out.writeInt(teams.length);
        for (int n = 0; n < teams.length; n++) {
            out.writeInt(teams[n]);
        }
        for (int n = 0; n < wins.length; n++) {
            out.writeInt(wins[n]);
        }
        for (int n = 0; n < points.length; n++) {
            out.writeInt(points[n]);
        }
        for (int n = 0; n < ranking.length; n++) {
            out.writeInt(ranking[n]);
        }
        for (int n = 0; n < pairings.length; n++) {
            out.writeInt(pairings[n]);
        }
    }

    /**
     * Rebuilds all five arrays with the single stored count; a negative or huge count fails here
     * and the caller resets the game.
     */
    private static void readTournament(DataInputStream in) throws IOException {
        difficulty = in.readInt();
        unlockedLevel = in.readInt();
        round = in.readInt();
        playerTeam = in.readInt();
        opponentTeam = in.readInt();
        opponentIndex = in.readInt();
        int count = in.readInt();
        teams = new int[count];
        for (int n = 0; n < teams.length; n++) {
            teams[n] = in.readInt();
        }
        wins = new int[count];
        for (int n = 0; n < wins.length; n++) {
            wins[n] = in.readInt();
        }
        points = new int[count];
        for (int n = 0; n < points.length; n++) {
            points[n] = in.readInt();
        }
        ranking = new int[count];
        for (int n = 0; n < ranking.length; n++) {
            ranking[n] = in.readInt();
        }
        pairings = new int[count];
        for (int n = 0; n < pairings.length; n++) {
            pairings[n] = in.readInt();
        }
    }

    /**
     * Drops the last digit and shows the rest in hundredths; 12345 becomes "12.34" and 1050
     * becomes "1.05".
     */
    public static String formatPoints(int value) {
        String whole = "" + value / 10 / 100;
        String fraction;
        if ((fraction = "" + value / 10 % 100).length() == 1) {
            fraction = "0" + fraction;
        }
        return whole + "." + fraction;
    }

    /**
     * Keeps 70 percent with integer rounding down; 15 gives 10.
     */
    public static int scaleDown(int value) {
        return value * 70 / 100;
    }
}
