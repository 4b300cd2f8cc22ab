/*
 * A container that also stores its own width and height as plain fields.
 */
package rs.lib.mp.pixi;

/** A rectangle filled with its colour, [width] by [height] from its position; it may hold children. */
public class FilledRect extends DisplayObjectContainer {
    /**
     * Both start at 0, and the setters take any value, negative ones included.
     */
    private float width;
    private float height;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
