/*
 * Pairs a landscape view with one Camera, which getCamera and getProjection both return.
 * hasProjection stays false until setDepthRange gives the camera its meters, because
 * pixelsPerMeter starts as NaN. The scroll config is only held here, for its landscape to set.
 */
package app.gesture.scroll;

import geom.Vec2;

/** A landscape view with depth: a [Camera] that projects the world its actors live in. */
public class ActorView extends LandscapeView {
    private final Camera camera = new Camera();

    public ActorView(Landscape landscape) {
        super(landscape);
    }

    /** The point of the ground under [p] (world x, z): the ground is flat, so [p]'s place. */
    public Vec2 snapToGround(Vec2 p) {
        // Returns a new vector, so the caller may change it without touching p.
        return new Vec2(p.getX(), p.getY());
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera getProjection() {
        return camera;
    }

    /** Whether the depth range is set, so the projection has its meters. */
    public boolean hasProjection() {
        return !Float.isNaN(camera.getPixelsPerMeter());
    }

    public void setFocalLength(float value) {
        camera.setFocalLength(value);
    }

    /** The depths the actors live in, in meters. */
    public void setDepthRange(float far, float near) {
        camera.setDepthRange(far, near);
    }

    /**
     * Where, in pixels, a layer drawn at [scale] (the art's being 1; NaN counts as 1) puts its
     * origin: scaled about the camera's vanishing point ([Camera#getCenterX], horizon), the origin
     * moves to that point times (1 - scale).
     */
    public Vec2 getScaleFor(float scale) {
        float s = Float.isNaN(scale) ? 1f : scale;
        // With centerX 400, horizon 300, a layer scale of 0.5 and a view scale of 2, the origin
        // goes to (400, 300). At scale 1 it stays at (0, 0).
        return new Vec2(camera.getCenterX() * (1 - s) * getScale(), camera.getHorizonY() * (1 - s) * getScale());
    }

    private scroll.ScrollConfig scrollConfig;

    /** How the view pans, as its landscape sets it up for its size. */
    public scroll.ScrollConfig getScrollConfig() {
        return scrollConfig;
    }

    public void setScrollConfig(scroll.ScrollConfig config) {
        scrollConfig = config;
    }
}
