/*
 * Loads layer data by id, through the cache that Resources keeps.
 */
public final class LayerLoader {
    public static LayerData[] load(int id) {
        return load(new int[]{id});
    }

    public static LayerData[] load(int id, boolean cached) {
        return cached ? load(id) : new LayerData[]{new LayerData(id)};
    }

    /**
     * Each id is looked up in Resources.layers by Integer key, and on a miss a new LayerData is
     * made and stored, so repeated ids share one instance. load(id, false) skips the cache.
     */
    public static LayerData[] load(int[] ids) {
        LayerData[] result = new LayerData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Integer key = Integer.valueOf(ids[i]);
            if ((result[i] = (LayerData) Resources.layers.get(key)) == null) {
                Resources.layers.put(key, result[i] = new LayerData(ids[i]));
            }
        }
        return result;
    }
}
