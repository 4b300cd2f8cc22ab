/*
 * Ties a landscape's info and context to its parts, view and actors over its life. init wires
 * these together in a fixed order and subscribes to the context and the info. createLoadTask
 * loads, and attachContent and setViewSize show the result at a size. Context changes go down the
 * part tree and then out through onChange; info changes go to doInfoChange and then to the parts.
 * Playing and auto-updating are separate switches, and frames do work only while both are on.
 * Disposing drops both subscriptions before the parts are disposed.
 */
package app.gesture.scroll;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.core.MpLoggerKt;
import rs.core.event.DeltaEvent;
import rs.core.event.EventDispatcher;
import rs.core.event.SignalListener;
import rs.core.task.Task2;
import rs.core.task.TaskList;
import rs.core.thread.GlThreadController;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.TextureAtlasLoadTask;
import time.Clock;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;
import yo.lib.mp.model.landscape.ui.LandscapeAction;

/**
 * A landscape: a display container, put on the stage by its holder, holding the display objects
 * of its parts and its actors. A subclass builds its [view] and parts in doInit(), which [init]
 * runs; [createLoadTask] loads what the parts need; once loaded, the holder shows it and attaches
 * its parts. While it updates itself (isAutoUpdate) and plays, each frame takes the context's
 * light and season from the moment, ticks the attached parts (onFrame) and then its display
 * objects, actors included; changes of the context reach the parts through onUpdate.
 */
public abstract class Landscape extends DisplayObjectContainer {
    /** Dispatched when the actions the landscape offers change. */
    public final EventDispatcher onActionsChange = new EventDispatcher();

    private LandscapeInfo info;
    private LandscapeContext context;
    private ActorView view;
    private TextureAtlasLoadTask uiAtlasLoadTask;
    private final Clock clock = new Clock();
    private boolean play = true;
    /**
     * False until the holder turns it on, so a landscape does no frame work before that.
     */
    private boolean autoUpdate;

    /**
     * The context's change reaches the parts first, so onChange listeners see parts that are
     * already updated.
     */
    private final SignalListener<DeltaEvent> contextListener = event -> {
        getRootPart().propagateUpdate((LandscapeContextDelta) event.getDelta());
        this.onChange.dispatch();
    };

    private final SignalListener<LandscapeInfoDelta> infoListener = this::applyInfoDelta;

    /**
     * Builds the landscape for [info] in [context]: doInit(), then the parts' init, which makes
     * their preload tasks.
     */
    public final void init(LandscapeInfo info, LandscapeContext context) {
        this.info = info;
        this.context = context;
        // The context learns its landscape before doInit runs, so the subclass can already reach
        // it.
        context.setLandscape(this);
        setName(info.getId());
        doInit();
        // A subclass that set no view in doInit gets a plain ActorView. The root part is the
        // view's content, so the view must exist before the parts' init.
        if (view == null) view = new ActorView(this);
        getRootPart().init();
        // The listeners are added last, so no change reaches half-built parts while the landscape
        // is being built.
        context.getOnChange().add(contextListener);
        info.getOnChange().add(infoListener);
    }

    /** Loads what the parts need, then what the landscape adds in addLoadTasks(). */
    public TaskList createLoadTask() {
        TaskList list = new TaskList();
        list.setName("Landscape.load, id=" + info.getId());
        Task2 parts = getRootPart().requestCompositePreloadTask();
        // A part tree with nothing to preload gives null, and no task is added.
        if (parts != null) list.add(parts);
        addLoadTasks(list);
        return list;
    }

    /** Attaches the parts over the view's sky, the landscape being shown at the view's size. */
    void attachContent() {
        // Index 0 keeps the sky under everything, and the parent check keeps a second attach from
        // adding it twice.
        if (view.getSky().getParent() == null) addChildAt(view.getSky(), 0);
        configureScroll();
        ((ViewContentPart) getRootPart()).attachRoot();
        // The parts just attached missed the full update of a landscape already live.
        if (autoUpdate) context.dispatch(LandscapeContextDelta.all());
    }

    /** The view is shown at [width] x [height] pixels; the same size again changes nothing. */
    void setViewSize(float width, float height) {
        // The floats are compared exactly, so only the very same size is skipped.
        if (view.getWidth() == width && view.getHeight() == height) return;
        view.setSize(width, height);
        // A width not above the height (portrait or square) picks orientation 1, while 1920 x 1080
        // picks 2.
        view.frame(info.getManifest().getOrientationInfo(width <= height ? 1 : 2));
        configureScroll();
        // Only the size flag is set, so the parts react to the size alone.
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.sizeChanged = true;
        context.dispatch(delta);
    }

    private void applyInfoDelta(LandscapeInfoDelta delta) {
        doInfoChange(delta);
        getRootPart().propagateLandscapeChange(delta);
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public LandscapeContext getContext() {
        return context;
    }

    public ActorView getView() {
        return view;
    }

    public ActorView view() {
        return view;
    }

    /** Projects the world onto the view's image: the view's camera. */
    public Camera getProjector() {
        return view.getCamera();
    }

    public void setView(ActorView view) {
        this.view = view;
    }

    /** Loads the landscape's own UI atlas, when it has one. */
    public TextureAtlasLoadTask getUiAtlasLoadTask() {
        return uiAtlasLoadTask;
    }

    public void setUiAtlasLoadTask(TextureAtlasLoadTask task) {
        uiAtlasLoadTask = task;
    }

    /** The root of the parts: the view's content. */
    public LandscapePart getRootPart() {
        // Reads the view, so it works only once init has made one.
        return view.getContent();
    }

    public Renderer getRenderer() {
        return context.getRenderer();
    }

    public GlThreadController getThreadController() {
        return getRenderer().getThreadController();
    }

    /** The folder of the landscape's files in the assets, e.g. "landscape/village". */
    public String getDirPath() {
        return info.getDirPath();
    }

    /** The folder of the landscape's assets ([getDirPath]). */
    public String getAssetPath() {
        return getDirPath();
    }

    /** The same folder as a path that says it is in the assets. */
    public String getFolderPath() {
        return "assets://" + getDirPath();
    }

    public Clock getClock() {
        return clock;
    }

    public boolean isPlay() {
        return play;
    }

    /**
     * Plays or pauses the landscape: its frames, doPlayChange(), its parts (as active) and its
     * actors follow.
     */
    public void setPlay(boolean value) {
        // With the same value, no callback runs and no parts or actors are touched.
        if (play == value) return;
        play = value;
        doPlayChange(value);
        getRootPart().setActiveRecursive(value);
        setActorsPlay(this, value);
    }

    private static void setActorsPlay(DisplayObjectContainer container, boolean value) {
        for (DisplayObject child : container.getChildren()) {
            // An actor that is also a container has its own children handled too.
            if (child instanceof Actor) ((Actor) child).setPlay(value);
            if (child instanceof DisplayObjectContainer) setActorsPlay((DisplayObjectContainer) child, value);
        }
    }

    /** Whether the frames update the landscape: true while its holder is started. */
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /** The context follows, as active, and its parts get a full update. */
    public void setAutoUpdate(boolean value) {
        if (autoUpdate == value) return;
        autoUpdate = value;
        // A full update lets the parts catch up on what changed while frames were off.
        context.setActive(value);
        context.dispatch(LandscapeContextDelta.all());
    }

    /** The native Spine manager the landscape's Spine objects are loaded with; 0 for none. */
    public long getSpineManagerId() {
        // This class has no Spine manager; a subclass can return one.
        return 0;
    }

    public long getSpineAssets() {
        return getSpineManagerId();
    }

    public LandscapeAction[] getActions() {
        // Returns a new empty array on each call.
        return new LandscapeAction[0];
    }

    /** Poses the landscape for the screenshot [shotId]; [callback] is called once it is posed. */
    public void runShot(String shotId, Function0<Unit> callback) {
        // There is nothing to pose, so the callback runs at once on the caller's thread.
        callback.invoke();
    }

    /** Plays the scripted track [trackId]. */
    public void runTrack(String trackId) {
    }

    /** Shows the surprise [name], in a landscape that has it: none of the project's has one. */
    public void setSurprise(String name) {
        MpLoggerKt.p("Landscape", "surprise " + name + ": the landscape has none");
    }

    @Override
    public void frameUpdate(long dt) {
        // A paused landscape, or one not yet started, does no work at all, and its children are
        // skipped too because super is not called.
        if (!autoUpdate || !play) return;
        // The context updates first, so the parts tick with the light and season of this moment;
        // the display objects and actors follow through super.
        context.update();
        getRootPart().updateTree();
        super.frameUpdate(dt);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Unsubscribing first keeps context and info changes from reaching parts that are being
        // disposed.
        context.getOnChange().remove(contextListener);
        info.getOnChange().remove(infoListener);
        getRootPart().dispose();
    }

    /** Builds the view and the parts. */
    protected abstract void doInit();

    /**
     * Runs after the parts' preload in createLoadTask, so the tasks added here come last in the
     * list.
     */
    protected void addLoadTasks(TaskList parent) {
    }

    /** Sets up scrolling for the view's size. */
    protected void configureScroll() {
    }

    protected void doPlayChange(boolean play) {
    }

    protected void doInfoChange(LandscapeInfoDelta delta) {
    }

    /** Dispatched after the landscape followed a change of its context (light, weather, ...). */
    public final EventDispatcher onChange = new EventDispatcher();
}
