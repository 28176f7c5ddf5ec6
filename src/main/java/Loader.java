/*
 * Progress of the current load group: the start sets total and counts done steps.
 */
public final class Loader {
    public static int done;
    public static int total;

    public static int getProgress() {
        return total == 0 ? 100 : done * 100 / total;
    }
}
