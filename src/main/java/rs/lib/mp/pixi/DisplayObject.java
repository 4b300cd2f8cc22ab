/*
 * Holds each node's own place, alpha, colour and flags, and derives world values by walking up
 * through its parents. getWorldAlpha() multiplies alphas, getWorldTransform() multiplies matrices,
 * and updateColorTransform() combines the own colour transform with the parent's composite. The
 * parent and stage links are set from outside, with setParent reachable only from this package,
 * and subclasses react through the do-hooks. Coordinate conversion and hit tests build on the
 * world transform.
 */
package rs.lib.mp.pixi;

import color.ColorTransformUtils;
import geom.Vec2;
import names.NameHashes;
import rs.core.event.Signal;

/**
 * A node of the display tree: a name, a place (position, pivot, rotation in radians, scale), alpha,
 * an 8-float colour transform (4 multipliers, then 4 offsets) and flags. Its world transform is a
 * 2x3 affine matrix [a, b, tx, c, d, ty], the parent's world transform times its own.
 */
public class DisplayObject {
    /**
     * Listeners get each event that is passed to motion().
     */
    public final Signal<MotionEvent> onMotion = new Signal<>();

    /** What the object was built from, for whoever built it. */
    public Object data;

    private String name;
    /**
     * Computed in setName(); it is 0 for a null name.
     */
    private int nameHash;
    private DisplayObjectContainer parent;
    private Stage stage;
    private float x, y, pivotX, pivotY, rotation;
    private float scaleX = 1f, scaleY = 1f;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean interactive;
    private boolean renderable;
    private boolean hit;
    private boolean disposed;
    /**
     * NaN means the object has no depth of its own, and ActorUtil then uses an actor's worldZ
     * instead.
     */
    private float pseudoZ = Float.NaN;
    /**
     * hitTest() prefers hitRect and falls back to clipRect; wantHitTest() looks at hitRect alone.
     */
    private TextureBounds hitRect;
    private TextureBounds clipRect;
    /**
     * Null means no own transform, and updateColorTransform() then passes the parent's composite
     * through.
     */
    private float[] colorTransform;
    private float[] compositeColorTransform;
    private float[] compositeBuffer;
    private boolean colorTransformInvalid;
    /**
     * Overwritten by every getWorldTransform() call, which returns this same array rather than a
     * copy.
     */
    private final float[] worldTransform = {1f, 0f, 0f, 0f, 1f, 0f};

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        nameHash = name == null ? 0 : NameHashes.INSTANCE.hash(name);
    }

    public int getNameHash() {
        return nameHash;
    }

    public DisplayObjectContainer getParent() {
        return parent;
    }

    void setParent(DisplayObjectContainer parent) {
        this.parent = parent;
    }

    public DisplayObjectContainer requireParent() {
        if (parent == null) throw new IllegalStateException("No parent: " + this);
        return parent;
    }

    public Stage getStage() {
        return stage;
    }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("Not on stage: " + this);
        return stage;
    }

    public boolean isOnStage() {
        return stage != null;
    }

    /** Puts this object on [stage], or takes it off with null, calling doStageAdded()/doStageRemoved(). */
    public void setStage(Stage stage) {
        // The same stage returns early. Otherwise the removal hook for the old stage runs before
        // the field changes, and the addition hook for the new one runs after.
        if (this.stage == stage) return;
        if (this.stage != null) doStageRemoved();
        this.stage = stage;
        if (stage != null) doStageAdded();
    }

    /** Puts this object on the stage it was added to, or takes it off. */
    public void setStageRoot(Stage stage) {
        setStage(stage);
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Reads only scaleX, so when the axes differ it gives the horizontal one.
     */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** The product of this object's alpha and its ancestors'. */
    public float getWorldAlpha() {
        // Recursive. Example: alpha 0.5 under a parent with 0.5 under a root with 0.8 gives 0.2.
        return parent == null ? alpha : alpha * parent.getWorldAlpha();
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean getInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean renderable) {
        this.renderable = renderable;
    }

    /** Whether the pointer that last touched this object is over it. */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    /** Depth for sorting among siblings; NaN when unset. */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
    }

    public TextureBounds getHitRect() {
        return hitRect;
    }

    public void setHitRect(TextureBounds hitRect) {
        this.hitRect = hitRect;
    }

    public TextureBounds getClipRect() {
        return clipRect;
    }

    public void setClipRect(TextureBounds clipRect) {
        this.clipRect = clipRect;
    }

    public float[] getColorTransform() {
        return colorTransform;
    }

    /** Sets this object's own colour transform (or none) and applies it. */
    public void setColorTransform(float[] colorTransform) {
        this.colorTransform = colorTransform;
        // The array is kept, not copied, so later writes to it take effect on the next
        // applyColorTransform().
        applyColorTransform();
    }

    /** This object's own colour transform, made the identity first when there is none. */
    public float[] requestColorTransform() {
        // Creates the array through ColorTransformUtils only on the first request; later calls
        // return the same array.
        if (colorTransform == null) colorTransform = ColorTransformUtils.create();
        return colorTransform;
    }

    /** Makes a change to the colour transform take effect, on this object and below. */
    public void applyColorTransform() {
        // The flag is set here and then cleared by updateColorTransform() within the same call,
        // which recomputes only this object's composite.
        colorTransformInvalid = true;
        updateColorTransform();
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] compositeColorTransform) {
        // Normally the composite is computed by updateColorTransform(), and a value set here is
        // replaced on its next call.
        this.compositeColorTransform = compositeColorTransform;
    }

    public boolean isColorTransformInvalid() {
        return colorTransformInvalid;
    }

    public void setColorTransformInvalid(boolean value) {
        colorTransformInvalid = value;
    }

    /** Sets the colour a shape is filled with (0xRRGGBB): the colour transform's offsets. */
    public void setColor(int rgb) {
        float[] t = requestColorTransform();
        // Offsets 4 to 6 hold red, green and blue as values from 0 to 1. Example: 0xFF8000 gives
        // 1.0, then 128/255 (about 0.502), then 0. The fourth offset and the multipliers are left
        // untouched.
        t[4] = (rgb >> 16 & 0xff) / 255f;
        t[5] = (rgb >> 8 & 0xff) / 255f;
        t[6] = (rgb & 0xff) / 255f;
        applyColorTransform();
    }

    /** Combines the parent's composite colour transform with this object's own. */
    public void updateColorTransform() {
        float[] parentTransform = parent == null ? null : parent.getCompositeColorTransform();
        // With no own transform the composite is the parent's array itself; with no parent
        // composite it is the own array itself. Neither case makes a copy.
        if (colorTransform == null) compositeColorTransform = parentTransform;
        else if (parentTransform == null) compositeColorTransform = colorTransform;
        else {
            // Both are present: the buffer is created on the first combine and then handed to
            // concat() on every later one.
            if (compositeBuffer == null) compositeBuffer = ColorTransformUtils.create();
            compositeColorTransform = ColorTransformUtils.concat(colorTransform, parentTransform, compositeBuffer);
        }
        colorTransformInvalid = false;
    }

    /** The world transform, computed from the ancestors' places now. */
    public float[] getWorldTransform() {
        // Recomputes the whole chain up to the root on every call, through each parent's own
        // getWorldTransform().
        computeWorldTransform();
        return worldTransform;
    }

    private void computeWorldTransform() {
        float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
        // Columns (a, c) and (b, d) are the x and y axes, rotated and then scaled.
        float a = cos * scaleX, b = -sin * scaleY, c = sin * scaleX, d = cos * scaleY;
        // Chosen so that the pivot lands on (x, y). Example: scale 2, no rotation, pivot (10, 5)
        // and position (100, 50) give tx 80 and ty 40, so (10, 5) maps to (100, 50).
        float tx = x - (a * pivotX + b * pivotY), ty = y - (c * pivotX + d * pivotY);
        if (parent == null) {
            worldTransform[0] = a;
            worldTransform[1] = b;
            worldTransform[2] = tx;
            worldTransform[3] = c;
            worldTransform[4] = d;
            worldTransform[5] = ty;
            return;
        }
        float[] p = parent.getWorldTransform();
        // Parent times local, each taken as a 2x3 affine matrix with an implied last row of 0, 0,
        // 1.
        worldTransform[0] = p[0] * a + p[1] * c;
        worldTransform[1] = p[0] * b + p[1] * d;
        worldTransform[2] = p[0] * tx + p[1] * ty + p[2];
        worldTransform[3] = p[3] * a + p[4] * c;
        worldTransform[4] = p[3] * b + p[4] * d;
        worldTransform[5] = p[3] * tx + p[4] * ty + p[5];
    }

    public Vec2 globalToLocal(Vec2 point) {
        // Allocates a new Vec2 for the result.
        return globalToLocal(point, new Vec2());
    }

    /** Stage coordinates to this object's own; [out] may be [point]. */
    public Vec2 globalToLocal(Vec2 point, Vec2 out) {
        float[] m = getWorldTransform();
        // Inverts the 2x2 part. When det is 0, as under a zero scale, the float divisions give
        // infinity or NaN.
        float det = m[0] * m[4] - m[1] * m[3];
        // The translation is removed first, and both coordinates are read before out is written,
        // which is why out may be point.
        float px = point.getX() - m[2], py = point.getY() - m[5];
        out.setX((m[4] * px - m[1] * py) / det);
        out.setY((m[0] * py - m[3] * px) / det);
        return out;
    }

    public Vec2 localToGlobal(Vec2 point) {
        return localToGlobal(point, new Vec2());
    }

    /** This object's coordinates to the stage's; [out] may be [point]. */
    public Vec2 localToGlobal(Vec2 point, Vec2 out) {
        float[] m = getWorldTransform();
        float px = point.getX(), py = point.getY();
        out.setX(m[0] * px + m[1] * py + m[2]);
        out.setY(m[3] * px + m[4] * py + m[5]);
        return out;
    }

    /** Whether the pointer looks for this object at all; by default when it has a hit rectangle. */
    public boolean wantHitTest() {
        return hitRect != null;
    }

    /** Whether a point in this object's coordinates is inside its hit or clip rectangle. */
    public boolean hitTest(float x, float y) {
        TextureBounds r = hitRect != null ? hitRect : clipRect;
        // The test is half-open: a rectangle at x 0 with width 16 takes 15.9 but not 16. With
        // neither rectangle set, the test is false.
        return r != null && x >= r.getX() && x < r.getX() + r.getWidth() && y >= r.getY() && y < r.getY() + r.getHeight();
    }

    public boolean globalHitTest(float x, float y) {
        // Converts through the world transform, so the rectangle is tested in this object's own
        // coordinates.
        Vec2 local = globalToLocal(new Vec2(x, y));
        return hitTest(local.getX(), local.getY());
    }

    /** Gives a pointer event to this object's listeners. */
    public void motion(MotionEvent event) {
        onMotion.dispatch(event);
    }

    /** Called on each frame with the time since the last one, in ms. */
    public void frameUpdate(long dt) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        // Set first, so a dispose() reached again while this one runs returns at once.
        disposed = true;
        // The object leaves its parent before doDispose() runs.
        if (parent != null) parent.removeChild(this);
        doDispose();
    }

    /** Called when this object is added to a parent. */
    protected void doAdded() {
    }

    /** Called when this object is removed from its parent. */
    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        // Example: a DisplayObject named "tree" prints DisplayObject(tree); without a name it
        // prints just DisplayObject.
        return getClass().getSimpleName() + (name != null ? "(" + name + ")" : "");
    }

    /** The colour a shape is filled with (0xRRGGBB), as setColor set it. */
    public int getColor() {
        float[] t = requestColorTransform();
        // Rounds each offset back to a value from 0 to 255. Values set by setColor() round to the
        // same bytes, so 0xFF8000 reads back unchanged. Calling this without a transform creates
        // one first.
        return Math.round(t[4] * 255) << 16 | Math.round(t[5] * 255) << 8 | Math.round(t[6] * 255);
    }
}
