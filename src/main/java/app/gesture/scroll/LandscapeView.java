/*
 * Ties one landscape to how it is placed on the screen. The constructor builds the root part, the
 * sky with its lightning and the cloud box, which is added as the root's first child. Placement is
 * kept in the content's container and nowhere else: frame sets it from the manifest's area, while
 * pan, zoom and animateTransform change it afterwards and getTransform reads it back. The view's
 * size must be set before frame has any effect. Many of the getters pass calls through to the
 * landscape and its context under the other names its callers use.
 */
package app.gesture.scroll;

import app.clouds.WakeTimer;
import app.weather.lightning.LighteningBox;
import device.Screen;
import engine.Engine;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;
import rs.core.thread.GlThreadController;
import rs.lib.mp.pixi.Dpi;
import rs.lib.mp.pixi.Renderer;
import sky.Sky;
import sky.SkyModel;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.landscape.LandscapeTransform;

/**
 * How a landscape is shown: its [content], the root of its parts, whose display objects live in
 * the landscape's container; the [scale], pixels per landscape unit (the screen's dpi scale, the
 * art being made for dpi 1, times the zoom); and the view's size in pixels. It owns the [sky],
 * the bottom layer of the landscape, showing the context's weather: the clouds of its cloud box
 * ([getCloudBox], the first of the parts) and the lightning.
 */
public class LandscapeView {
    private final Landscape landscape;
    private final LandscapePart content;
    private final Sky sky;
    /**
     * Made together with the view and added as the content's first child in the constructor.
     */
    private final WakeTimer cloudBox = new WakeTimer();
    private float zoom = 1f;
    /**
     * NaN until setAspectRatio is called; nothing in this class reads it.
     */
    private float aspectRatio = Float.NaN;
    private float width;
    private float height;

    public LandscapeView(Landscape landscape) {
        this.landscape = landscape;
        // The landscape field must be set before this line, because the root part reads the view's
        // landscape while it is being built.
        content = new ViewContentPart(this);
        // The sky's model takes the context's weather object once, when the view is built.
        sky = new Sky(new SkyModel(landscape.getContext().getWeather()));
        sky.add(new LighteningBox(sky));
        // The first child the root part gets, which is what makes the cloud box the first of the
        // parts.
        content.addChild(cloudBox);
    }

    public Sky getSky() {
        return sky;
    }

    public WakeTimer getCloudBox() {
        return cloudBox;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapePart getContent() {
        return content;
    }

    /** The same landscape, as the actors name it. */
    public Landscape getRootLandscape() {
        return landscape;
    }

    public LandscapeContext getLandscapeContext() {
        return landscape.getContext();
    }

    /** The context that colours the view's objects by their distance. */
    /** The stage the view's content is on. */
    public Stage getStage() {
        return getContainer().requireStage();
    }

    /** The container the view's content goes in. */
    public DisplayObjectContainer getContainer() {
        return getContent().getContainer();
    }

    public Renderer getRenderer() {
        return getStageRenderer();
    }

    /** The physics world the view's actors move in. */
    public Engine.World getPhysicsWorld() {
        // Comes from the Engine singleton, not from this view or its landscape.
        return Engine.INSTANCE.world();
    }

    public LandscapeContext getContext() {
        return getLandscapeContext();
    }

    /** What colours things by their distance and the light ([getColorContext]). */
    public LandscapeContext getColorApplier() {
        return getColorContext();
    }

    public LandscapeContext getColorContext() {
        return landscape.getContext();
    }

    /** The thread the view is drawn on. */
    public GlThreadController getThreadController() {
        return landscape.getThreadController();
    }

    /** The renderer of the stage the view is shown on. */
    public Renderer getStageRenderer() {
        return landscape.getRenderer();
    }

    public float getScale() {
        // Worked out on every call, so a change of screen dpi takes effect at once; with a dpi
        // scale of 2 and zoom 1.5 it returns 3.
        return Dpi.INSTANCE.getScale(Screen.INSTANCE.getDpiId()) * zoom;
    }

    public void setZoom(float zoom) {
        // Only changes getScale; content that is already placed moves only when frame runs again.
        this.zoom = zoom;
    }

    /** The art's width to height. */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        // Resizes the sky but does not move the content; frame has to be called again for that.
        sky.setSize(width, height);
    }

    /**
     * Frames the content in the view by what the view shows in its orientation ([info]: an area of
     * the landscape around its pivot, in landscape units): the area covers the view, its pivot at
     * the view's middle and its bottom, the land, at the view's bottom; the container takes the
     * scale that needs.
     */
    public void frame(LandscapeManifest.OrientationInfo info) {
        // Leaves the container untouched until the view has a positive size.
        if (info == null || width <= 0 || height <= 0) return;
        float s = getScale();
        LandscapeManifest.Size size = info.getUndisclosedSize();
        // The larger of the two fits makes the area cover the view. For example, a 1000 by 800
        // view, s = 2 and an area of 400 by 500 give max(1000/800, 800/1000) = 1.25: the width
        // fits exactly and the height spills over.
        float k = Math.max(width / (size.getWidth() * s), height / (size.getHeight() * s));
        DisplayObjectContainer container = getContainer();
        // The container gets only k; the positions below use s times k, the full size of a
        // landscape unit on the screen.
        container.setScale(k);
        // Puts the pivot at the view's middle. With the numbers above and a pivot x of 200: 1000/2
        // − 200 × 2 × 1.25 = 0.
        container.setX(width / 2 - info.getPivot().getX() * s * k);
        // Pivot y plus half the height is the bottom of the area, since y grows downward. With a
        // pivot y of 100: 800 − (100 + 250) × 2.5 = −75, so the area's bottom lands on the view's
        // bottom edge.
        container.setY(height - (info.getPivot().getY() + size.getHeight() / 2) * s * k);
    }

    /** Where the content is panned to and its scale. */
    public LandscapeTransform getTransform() {
        DisplayObjectContainer container = getContainer();
        // A copy of the current values; changing it later does not move the content.
        return new LandscapeTransform(container.getX(), container.getY(), scale());
    }

    /** Moves the content by [dx], [dy] pixels. */
    public void pan(float dx, float dy) {
        DisplayObjectContainer container = getContainer();
        container.setX(container.getX() + dx);
        container.setY(container.getY() + dy);
    }

    /** The scale the content is shown at on the screen: its container's. */
    public float scale() {
        return getContainer().getScale();
    }

    /** Zooms the content to [scale] around the point [centerX], [centerY], which stays in place. */
    public void zoom(float scale, float centerX, float centerY) {
        // Both x and y are scaled about the center by the ratio of the new scale to the old. For
        // example, at x 0 and scale 1, zooming to 2 around 100 gives x = 100 − 100 × 2 = −100, and
        // content point 100 lands again at −100 + 100 × 2 = 100.
        float k = scale / scale();
        DisplayObjectContainer container = getContainer();
        container.setX(centerX - (centerX - container.getX()) * k);
        container.setY(centerY - (centerY - container.getY()) * k);
        container.setScale(scale);
    }

    /** Brings the content to [transform], when there is one, then calls [then]. */
    public void animateTransform(LandscapeTransform transform, Runnable then) {
        if (transform != null) {
            // Zooming about 0,0 only sets the scale, because x and y are then overwritten; the
            // transform is applied at once, not over frames.
            zoom(transform.getScale(), 0f, 0f);
            DisplayObjectContainer container = getContainer();
            container.setX(transform.getX());
            container.setY(transform.getY());
        }
        // Runs even when transform is null, so then must be given.
        then.run();
    }
}
