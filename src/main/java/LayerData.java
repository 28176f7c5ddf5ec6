/*
 * One animation of a layer. The art is missing, so every id is a blank placeholder: a single
 * frame of a fixed size, drawn as an outlined box; id -1 is empty.
 */
public final class LayerData {
    public final int id;
    public final int width;
    public final int height;
    public final int frameCount;
    public final int frameTime;

    public LayerData(int id) {
        this.id = id;
        width = id == -1 ? 0 : 16;
        height = id == -1 ? 0 : 16;
        frameCount = 1;
        frameTime = 1000;
    }
}
