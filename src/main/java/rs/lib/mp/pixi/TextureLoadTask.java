/*
 * Base of the texture loading tasks: a task list that carries load settings in and the loaded
 * texture out. Subclasses add the steps and set texture. Callers read getTexture, which may be
 * null, or requireTexture, which throws instead. Factory lets a texture recreate the task that
 * made it.
 */
package rs.lib.mp.pixi;

import gl.MutableTextureParams;
import rs.core.task.TaskList;

/** Loads a texture; texture holds it once the task has succeeded. */
public class TextureLoadTask extends TaskList {
    /** Makes the task that loads a texture again. */
    public abstract static class Factory {
        public abstract TextureLoadTask create();
    }

    public int textureMode;
    public boolean shared;
    private Texture texture;
    private int flags;
    private int addYieldTask = 1;
    /**
     * -1 until set; it is only stored here.
     */
    private int minHeight = -1;
    /**
     * When set, a subclass such as MpBitmapTextureLoadTask fills this texture instead of making a
     * new one.
     */
    private Texture targetTexture;
    private MutableTextureParams textureParams;
    private boolean uiTexture;

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public Texture requireTexture() {
        // Throws while no texture has been set; the message names the task through its toString.
        if (texture == null) throw new IllegalStateException("No texture: " + this);
        return texture;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getAddYieldTask() {
        return addYieldTask;
    }

    public void setAddYieldTask(int addYieldTask) {
        this.addYieldTask = addYieldTask;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    /** The texture to load into, instead of a new one. */
    public Texture getTargetTexture() {
        return targetTexture;
    }

    public void setTargetTexture(Texture targetTexture) {
        this.targetTexture = targetTexture;
    }

    public MutableTextureParams getTextureParams() {
        return textureParams;
    }

    public void setTextureParams(MutableTextureParams textureParams) {
        this.textureParams = textureParams;
    }

    public boolean isUiTexture() {
        return uiTexture;
    }

    public void setUiTexture(boolean uiTexture) {
        this.uiTexture = uiTexture;
    }
}
