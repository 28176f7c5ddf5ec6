import java.util.Hashtable;

/*
 * What a match loads and keeps: the layer data cache of LayerLoader.
 */
public final class Resources {
    static final Hashtable layers = new Hashtable();

    public static void clear() {
        layers.clear();
    }
}
