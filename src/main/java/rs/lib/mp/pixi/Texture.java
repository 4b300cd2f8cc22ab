/*
 * Describes one texture: its pixel size, art scale, density id, draw mode, flags, source path and
 * a factory that recreates its load task. Constructing it registers it with its manager, and the
 * first dispose removes it again. isValid holds only between being marked loaded and being
 * disposed.
 */
package rs.lib.mp.pixi;

/**
 * An image loaded for the renderer: its size, the scale of the art it holds (ct_trackScale: frame
 * coordinates in the art's descriptions are multiplied by it, displayed sizes divided) and the
 * texture manager that owns it (ct_atlas).
 */
public class Texture {
    /**
     * Final, so a texture stays with the manager it was made with.
     */
    public final TextureManager ct_atlas;
    public float ct_trackScale = 1f;
    /**
     * Set by the code that loads the texture; dispose clears it.
     */
    public boolean ct_loaded;
    public boolean disposed;
    private String name;
    private int pixelWidth, pixelHeight;
    private float scale = 1f;
    /**
     * -1 until setDpiId is called; Dpi's ids run from 1 to 5.
     */
    private int dpiId = -1;
    private int drawMode = 1;
    private int flags;
    private String sourcePath;
    private TextureLoadTask.Factory loadTaskFactory;

    public Texture(TextureManager manager) {
        ct_atlas = manager;
        // Registers before any other field is set, so the manager also holds textures that have
        // not loaded yet.
        manager.add(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The image's size in pixels, set when it has loaded. */
    public void setPixelSize(int width, int height) {
        // The values are stored unchecked.
        pixelWidth = width;
        pixelHeight = height;
    }

    public float getPixelWidth() {
        return pixelWidth;
    }

    public float getPixelHeight() {
        return pixelHeight;
    }

    public float getWidth() {
        // The same as the pixel width: neither scale nor ct_trackScale divides it here.
        return pixelWidth;
    }

    public float getHeight() {
        return pixelHeight;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int dpiId() {
        return dpiId;
    }

    public void setDpiId(int dpiId) {
        this.dpiId = dpiId;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /** Makes the task that loads this texture again, for a renderer that lost it. */
    public void setLoadTaskFactory(TextureLoadTask.Factory factory) {
        loadTaskFactory = factory;
    }

    public TextureLoadTask.Factory getLoadTaskFactory() {
        return loadTaskFactory;
    }

    /** Binds the texture to a texture unit for drawing; the GPU layer is a stand-in, so there is nothing to bind. */
    public void bind(int unit) {
    }

    public boolean isValid() {
        // Needs both flags, and dispose also clears ct_loaded, so a disposed texture is never
        // valid.
        return ct_loaded && !disposed;
    }

    /** Gives the texture's memory back; the same as dispose(). */
    public void release() {
        dispose();
    }

    public void dispose() {
        // A second call returns here, so the manager removes the texture only once.
        if (disposed) return;
        disposed = true;
        ct_loaded = false;
        ct_atlas.remove(this);
    }

    @Override
    public String toString() {
        // A texture with no name prints null in its place.
        return "Texture(" + name + ", " + pixelWidth + "x" + pixelHeight + ")";
    }
}
