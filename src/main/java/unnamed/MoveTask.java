package unnamed;

/**
 * Plain holder for a rectangle, a layer and a solid flag. It has no behaviour of its own.
 */
public final class MoveTask {

    public int left;
    public int top;
    public int right;
    public int bottom;
    public int layer;
    public boolean solid;

}
