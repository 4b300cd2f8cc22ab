/*
 * Keeps an ordered list of child display objects and keeps each child's parent, stage and colour
 * transform in step with the container's. addChildAt first takes the child from any former parent,
 * then inserts it, sets its parent, calls doAdded and hands on the stage. removeChild undoes these
 * steps in reverse. setStage, updateColorTransform, frameUpdate and dispose pass down to every
 * child, all but updateColorTransform over a copy of the list, so a child may add or remove
 * siblings during the walk.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;

import names.NameHashes;

/**
 * A display object with children, drawn and hit-tested in order: the last child is on top. A
 * child added to a container on stage goes on stage with it.
 */
public class DisplayObjectContainer extends DisplayObject {
    /**
     * List order is draw order: index 0 is drawn first and the last child is on top.
     */
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    /**
     * Returns the live list, not a copy; changing it directly skips the parent, stage and doAdded
     * bookkeeping of addChildAt and removeChild.
     */
    public ArrayList<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        DisplayObjectContainer oldParent = child.getParent();
        if (oldParent != null) {
            oldParent.removeChild(child);
            // When the child was already in this container, removing it shrank the list by one, so
            // an index equal to the old size would be out of range. With 3 children, moving one of
            // them to index 3 leaves a size of 2, so it goes to index 2, the end.
            if (index > children.size()) index = children.size();
        }
        // Without a former parent the index is not clamped, so an index below 0 or above the size
        // throws from ArrayList.add.
        children.add(index, child);
        child.setParent(this);
        // The parent is set before doAdded, and the stage only after it.
        child.doAdded();
        if (getStage() != null) child.setStage(getStage());
        // The child's colour is recomputed only when it or this container has a composite colour
        // transform.
        if (child.getCompositeColorTransform() != null || getCompositeColorTransform() != null) child.applyColorTransform();
    }

    public void removeChild(DisplayObject child) {
        // Nothing changes when the object is not a child, so a second removal does nothing.
        if (!children.remove(child)) return;
        // The stage is cleared before the parent, and doRemoved runs last, once the child is fully
        // detached.
        child.setStage(null);
        child.setParent(null);
        child.doRemoved();
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    /** The first child named [name], or null. */
    @SuppressWarnings("unchecked")
    public <T> T getChildByName(String name) {
        return (T) getChildByNameHash(NameHashes.INSTANCE.hash(name));
    }

    /**
     * Compares name hashes rather than names and returns the first match in list order.
     */
    public DisplayObject getChildByNameHash(int hash) {
        for (DisplayObject child : children) {
            if (child.getNameHash() == hash) return child;
        }
        return null;
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
        // The copy lets a child's setStage change this list without breaking the loop.
        for (DisplayObject child : new ArrayList<>(children)) child.setStage(stage);
    }

    @Override
    public void updateColorTransform() {
        super.updateColorTransform();
        // Walks the live list, so children must not be added or removed during this call.
        for (DisplayObject child : children) child.updateColorTransform();
    }

    @Override
    public void frameUpdate(long dt) {
        for (DisplayObject child : new ArrayList<>(children)) child.frameUpdate(dt);
    }

    /** Disposes the children, after doBeforeChildrenDispose(), then this container. */
    @Override
    public void dispose() {
        // A second dispose returns at once; the hook runs before any child goes, and this
        // container is disposed after all of its children.
        if (isDisposed()) return;
        doBeforeChildrenDispose();
        for (DisplayObject child : new ArrayList<>(children)) child.dispose();
        super.dispose();
    }

    protected void doBeforeChildrenDispose() {
    }
}
