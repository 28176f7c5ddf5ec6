import javax.microedition.lcdui.Image;

/*
 * SHELL: the "more games" pages.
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

    public static void setup(int[] a, int[] b, int[] c, int[] d, String[] links, int confirm, int back) {
    }
}
