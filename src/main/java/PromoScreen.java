import javax.microedition.lcdui.Image;

/*
 * The "more games" pages: one text page per link, an error page (selected -1) and a
 * no-link page (selected -2). GameScreen2 runs them in states 36/37/38/43.
 *
 * Resource 196611 (the layout): a count byte, then per entry four big-endian ints,
 * columns 0 image id, 1 title string id, 2 text row flags (Menu.flags), 3 text string id.
 * Entry n is link n's page. Shipped: (65541, 200, 1, 203), (65542, 201, 1, 204),
 * (65543, 202, 1, 205). Strings 206 and 207 are the error and no-link texts.
 */
public final class PromoScreen {
    public static String[] links = new String[0];
    public static Menu[] pages;
    public static Menu errorMenu;
    public static Menu noLinkMenu;
    public static int selected;
    public static int lastSelected;
    public static int shown;
    public static Menu current;
    public static int confirmAction;
    public static String url;
    public static int elapsed;
    public static Image leftArrow;
    public static Image rightArrow;
    public static int pageCount;
    public static int[][] layout;

    // Links that are null or "none" (and links past the layout's entries) get no page;
    // links keeps only those with a page, so links[i] belongs to pages[i].
    public static void setup(int[] titles, int[] texts, int[] images, int[] flags, String[] all, int confirm, int back) {
        confirmAction = confirm;
        leftArrow = Platform.loadImage(65539);
        rightArrow = Platform.loadImage(65540);
        int[] entry = new int[all.length];
        pageCount = 0;
        for (int n = 0; n < all.length && n < titles.length; n++) {
            if (all[n] != null && !"none".equals(all[n])) {
                entry[pageCount++] = n;
            }
        }
        // With several pages GameScreen2 draws the page shifted right by the arrow width
        // plus 5; the page leaves the same room for the right arrow.
        int margin = pageCount > 1 ? rightArrow.getWidth() + 5 : 0;
        links = new String[pageCount];
        pages = new Menu[pageCount];
        for (int i = 0; i < pageCount; i++) {
            int n = entry[i];
            links[i] = all[n];
            Menu page = pages[i] = new Menu();
            page.setup(1, 1, 0);
            page.setTitle(Platform.getString(titles[n]), Platform.loadImage(images[n]), 1);
            page.setItem(0, 1, Platform.getString(texts[n]), null, 0);
            page.flags[0] = flags[n];
            page.commands[0] = confirm;
            page.commands[1] = back;
            page.setBounds(0, 0, 176 - 2 * margin, 204);
        }
        Menu[] notes = new Menu[2];
        for (int i = 0; i < 2; i++) {
            notes[i] = new Menu();
            notes[i].setup(1, 1, 0);
            notes[i].setItem(0, 1, Platform.getString(206 + i), null, 0);
            notes[i].commands[1] = back;
            notes[i].setBounds(0, 0, 176, 204);
        }
        errorMenu = notes[0];
        noLinkMenu = notes[1];
        selected = 0;
        shown = 0;
        current = null;
        elapsed = 0;
    }
}
