/*
 * A mutable rectangle with public fields and getters, two of which are short aliases.
 */
package rs.lib.mp.pixi;

/** A rectangle in a texture, in texture pixels: a region's frame. */
public class TextureBounds {
    /**
     * Public and mutable, so every holder of the same instance sees each change.
     */
    public float x, y, width, height;

    /**
     * All four fields start at 0.
     */
    public TextureBounds() {
    }

    public TextureBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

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

    /**
     * The same as getWidth; getH is the same as getHeight.
     */
    public float getW() {
        return width;
    }

    public float getH() {
        return height;
    }
}
