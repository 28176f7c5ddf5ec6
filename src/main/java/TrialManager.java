/*
 * Counts launches against a configured limit and shows up to three menu screens that offer a link
 * or let the app continue. The constructor reads properties 10 to 12, raises a launch count stored
 * in the "pc" record and picks the first screen through cmd. handleCommand changes cmd, and
 * advanceScreen builds the screens lazily, shows screen[cmd] and acts on the command chosen. If
 * property 10 is missing, the public methods return early with neutral values.
 */
import javax.microedition.lcdui.Image;

public final class TrialManager implements Runnable {
    static final int LINK_BLOCKED = 2;
    static final int LINK_VISIBLE = 4;

    /**
     * Index into screen: 0 shows the message, 1 the offer and 2 the link text.
     * RESULT_SHOW_LINK_OFFER and RESULT_SHOW_START_OFFER double as those indices.
     */
    int cmd = 0;
    boolean available;
    boolean finished;
    Menu currentScreen;

    private Menu[] screen;
    private String linkUrl;
    int launchMethod;
    int launchPass;
    boolean exitRequested;
    private int launchCount;
    private int launchLimit;
    private boolean linkEnabled;

    private static final int ACT_ACCEPT = 24;
    private static final int ACT_CONTINUE = 5;
    private static final int ACT_DECLINE = 6;
    private static final int ACT_EXIT = 1;

    private static final int RESULT_QUIT = 4;
    private static final int RESULT_SHOW_LINK_OFFER = 1;
    private static final int RESULT_SHOW_START_OFFER = 2;

    public TrialManager() {
        linkUrl = Platform.getProperty(10);
        available = linkUrl != null;
        // Only the literal value "nolink" turns off the accept command and the prompt.
        linkEnabled = !"nolink".equals(linkUrl);

        String value;
        if ((value = Platform.getProperty(11)) != null) {
            // The property is scaled by 1000, so "30" gives 30000.
            launchPass = Integer.parseInt(value) * 1000;
        }

        if ((value = Platform.getProperty(12)) != null) {
            launchLimit = Integer.parseInt(value);
            // With a limit of 0 or no limit property, the count is neither read nor saved.
            // Otherwise every construction adds one, for example a fourth launch with limit 3
            // gives 4 > 3 and opens on screen 1.
            if (launchLimit != 0) {
                byte[] data = Platform.loadRecord("pc");
                if (data != null) {
                    launchCount = data[0];
                } else {
                    data = new byte[1];
                }

                ++launchCount;
                data[0] = (byte)launchCount;
                Platform.saveRecord("pc", data, 1);
                if (launchCount > launchLimit) {
                    cmd = RESULT_SHOW_LINK_OFFER;
                }
            }
        }

    }

    public final boolean handleCommand(int command) {
        if (!available) {
            return false;
        } else {
            // Command 2 saves the launch and re-checks the limit to choose between screen 1 and
            // screen 0; command 4 chooses screen 2. Any other command reports that it was not
            // handled.
            if (command == 2) {
                Platform.saveLaunch();
                if (launchCount > launchLimit) {
                    cmd = RESULT_SHOW_LINK_OFFER;
                } else {
                    cmd = 0;
                }

                return true;
            } else if (command == 4) {
                exitRequested = false;
                cmd = RESULT_SHOW_START_OFFER;
                return true;
            } else {
                return false;
            }
        }
    }

    public final int advanceScreen(int key) {
        if (!available) {
            return RESULT_SHOW_START_OFFER;
        } else if (finished) {
            return 0;
        } else {
            int result = 0;
            if (screen == null) {
                buildScreens();
            }

            int[] response;
            // The first call for a given cmd only shows and resets that screen, and later calls
            // feed it the key. A quit result discards the screens so the next call rebuilds them
            // with fresh text.
            if (currentScreen != null && currentScreen == screen[cmd]) {
                if ((response = currentScreen.tick(key)) != null) {
                    if (response[1] == ACT_EXIT) {
                        exitRequested = true;
                        result = RESULT_QUIT;
                    } else if (response[1] == ACT_ACCEPT) {
                        MidletHost.openUrl(linkUrl);
                        finished = true;
                    } else if (response[1] == ACT_CONTINUE) {
                        exitRequested = true;
                        result = RESULT_QUIT;
                    } else if (response[1] == ACT_DECLINE) {
                        finished = true;
                    }
                }
            } else {
                currentScreen = screen[cmd];
                currentScreen.reset();
            }

            if (result != 0) {
                cmd = 0;
                Platform.flushInput();
                currentScreen = null;
                screen = null;
            }

            // Accept and decline both set finished, and the host app is then destroyed, ignoring
            // any failure.
            if (finished) {
                try {
                    MidletHost.getInstance().destroyApp(false);
                } catch (Exception e) {
                }
            }

            return result;
        }
    }

    public final void run() {
    }

    public final void buildScreens() {
        String message = Platform.getString(187);
        String status;
        if (launchLimit > 0) {
            // The remaining count includes the current launch, so limit 5 with count 2 reads 4.
            message = message + "\\n" + Platform.format(Platform.getString(188), new String[]{"" + (launchLimit - launchCount + 1)});
            if (launchCount > launchLimit) {
                status = Platform.getString(189);
            } else {
                status = Platform.getString(190);
            }
        } else {
            status = Platform.getString(190);
        }

        String offerText;
        String linkText;
        if (linkEnabled) {
            Platform.showPrompt(ACT_ACCEPT, 191, null, 0);
            offerText = status + "\\n" + Platform.getString(67);
            linkText = Platform.getString(73);
        } else {
            linkText = Platform.getString(192);
            offerText = status + "\\n" + linkText;
        }

        screen = new Menu[3];
        String title = Platform.getString(193);
        screen[0] = MidletHost.newGameView();
        screen[0].setup(1, 2, 0);
        screen[0].setTitle(title, (Image)null, 1);
        screen[0].setItem(1, 1, message, null, 0);
        screen[0].commands[0] = 1;
        screen[0].setBounds(0, 0, 176, 204);
        screen[1] = MidletHost.newGameView();
        screen[1].setup(1, 2, 0);
        screen[1].setTitle(title, (Image)null, 1);
        screen[1].setItem(1, 1, offerText, null, 0);
        if (linkEnabled) {
            screen[1].commands[0] = 24;
        }

        screen[1].commands[1] = 6;
        screen[1].setBounds(0, 0, 176, 204);
        screen[2] = MidletHost.newGameView();
        screen[2].setup(1, 2, 0);
        screen[2].setTitle(title, (Image)null, 1);
        screen[2].setItem(1, 1, linkText, null, 0);
        if (linkEnabled) {
            screen[2].commands[0] = 24;
        }

        // Over the limit, screen 2 offers decline, which finishes the app; otherwise it offers
        // continue, which returns RESULT_QUIT.
        if (launchCount > launchLimit) {
            screen[2].commands[1] = 6;
        } else {
            screen[2].commands[1] = 5;
        }

        screen[2].setBounds(0, 0, 176, 204);
    }

    public final String getLabel() {
        if (!available) {
            return null;
        } else {
            return Platform.getString(72);
        }
    }

    public final int getLinkStatus() {
        if (available) {
            return LINK_VISIBLE;
        } else {
            return LINK_BLOCKED;
        }
    }
}
