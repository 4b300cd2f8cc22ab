/*
 * Holds a walk-graph node's id and ground position in final fields. getPosition, position, anchor
 * and getData all return the same Vec2 reference, so for every caller data[0] is world x and
 * data[1] is world z.
 */
package navigation;

import geom.Vec2;

/** A node of the walk graph: its id and its place on the ground, as (world x, world z). */
public final class NavNode {
    private final int id;
    private final Vec2 position;

    public NavNode(int id, Vec2 position) {
        this.id = id;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public Vec2 getPosition() {
        return position;
    }

    public Vec2 position() {
        return position;
    }

    public Vec2 anchor() {
        return position;
    }

    /** The place, as the level map reads its depth from it (values[1] is world z). */
    public Vec2 getData() {
        return position;
    }
}
