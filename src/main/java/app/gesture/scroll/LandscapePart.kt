/*
 * Keeps a tree of landscape parts, each bound to a display object looked up by path in its
 * parent's container or, when absent, created as a fallback and inserted there. The lifecycle runs
 * init() (resolves landscape and context, builds the preload task), start() (runs onStartup and
 * attaches when the parent is attached), attach() (binds the display object, attaches ready
 * children, finishes and starts the subtree) and detach(), which undoes this and restores the
 * recorded position. Parts share state through parent and children links and the attached, started
 * and ready flags. Scale is inherited from the nearest ancestor with its own local scale and
 * cached per part. A LoadListener attaches a visible part once its preload task succeeds and its
 * parent is attached.
 */
package app.gesture.scroll

import geom.GeomUtil
import geom.Vec2
import rs.core.event.Signal
import rs.core.event.SignalListener
import names.NameHashes
import logging.Logger
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TaskList
import rs.core.task.TimeoutTask
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import sound.SoundManager
import time.Clock
import update.UpdateDelta
import yo.lib.mp.gl.landscape.context.ColorApplier
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * Parts built with a null landscape leave the lateinit field unset, and init() takes the parent's
 * landscape instead.
 */
open class LandscapePart(landscape: Landscape?, path: String?, anchor: String? = null) {

    /**
     * Null appends the fallback object, sorted when it has a pseudo-Z. "#first" inserts it at
     * index 0, and any other value names the sibling it is inserted in front of.
     */
    private val anchor: String? = anchor

    /**
     * Set by doAttachDob when no child with the path's name exists, or when the found one is an
     * empty container that is not an image.
     */
    private var isMissing = false

    private var noPreload = false

    @JvmField
    protected var path: String? = path

    /**
     * Together with cachedScale, memoizes resolveScale. resetScaleCacheTree clears both.
     */
    private var scaleCached = false

    private var skipMissing = false

    private var visible = true

    private var visibleCacheValid = false

    @JvmField
    var parent: LandscapePart? = null

    lateinit var landscape: Landscape

    /**
     * Position of the display object recorded at attach. updatePosition adds to it, and detachDob
     * writes it back.
     */
    private var offset: Vec2? = null

    /**
     * When not NaN, updatePosition stretches the object vertically toward the model's Y value for
     * this scale.
     */
    private var scaleYTarget = Float.NaN

    /**
     * True once there is no preload task or the task succeeded. Attaching from addChildAt,
     * setVisible, attachChildren and LoadListener waits for it.
     */
    private var ready = false

    private var cachedScale = Float.NaN

    lateinit var context: ColorApplier

    @JvmField
    var displayObject: DisplayObject? = null

    /**
     * NaN means the scale is inherited from the nearest ancestor that sets one.
     */
    private var localScale = Float.NaN

    @JvmField
    var changeSignal = Signal<Any?>()

    @JvmField
    protected var container: DisplayObjectContainer? = null

    private var hasVisibleDescendant = false

    @JvmField
    protected var fallbackObject: DisplayObject? = null

    /**
     * Vertical base scale captured at attach. updatePosition uses it as the divisor when
     * stretching.
     */
    private var baseScaleY = 0.0f

    private var preloadTask: Task2? = null

    /**
     * When set, the Y offset comes from the model's value for this scale rather than the resolved
     * one.
     */
    @JvmField
    protected var anchorScale = Float.NaN

    private var adoptChildren = false

    @JvmField
    var disposed = false

    private var initialized = false

    @JvmField
    var wrapInContainer = false

    @JvmField
    var started = false

    @JvmField
    var attached = false

    private var activated = false

    @JvmField
    var children = ArrayList<LandscapePart>()

    @JvmField
    var name: String? = null

    /**
     * Offsets are in model units and are multiplied by the model scale before they reach the
     * display object.
     */
    private var offsetX = Float.NaN

    private var offsetY = Float.NaN

    private var pseudoZ = Float.NaN

    /**
     * Depth in meters, turned into pseudoZ by dividing by the projection's pixels per meter.
     */
    private var zMeters = Float.NaN

    /**
     * When true, getContainer falls back from container to the display object to the parent's
     * container, and attach() attaches the children itself.
     */
    @JvmField
    protected var ownContainer = true

    /**
     * Lazy, so the first read fixes the value. A part read before it has a parent keeps null.
     */
    private val model = lazy { parent?.getModel() }

    /**
     * Throws on access while no model can be found, and a later access tries again.
     */
    private val requiredModel = lazy { getModel() ?: throw IllegalStateException("Required value was null.") }

    /**
     * -1 means the composite preload task is returned without a timeout wrapper.
     */
    private var preloadTimeoutMs: Long = -1

    init {
        if (landscape != null) {
            this.landscape = landscape
        }
    }

    /**
     * Allocates the vector once and then overwrites it in place.
     */
    private fun updateOffset(x: Float, y: Float) {
        val offset = this.offset ?: Vec2(x, y).also { this.offset = it }
        offset.values[0] = x
        offset.values[1] = y
    }

    /**
     * Runs only the startup hook, for this part alone and at most once.
     */
    private fun startShallow() {
        if (started) {
            severe("LandscapePart.startShallow(), second time call")
            return
        }

        onStartup()
        started = true
    }

    private fun attachDob() {
        if (displayObject != null) {
            severe("LandscapePart.attachDob(), sprite is already attached, this=" + this)
            return
        }

        doAttachDob()
    }

    /**
     * Children are activated here only if activate() already ran on this part, so a part attached
     * after activation catches up.
     */
    private fun attachShallow() {
        if (attached) {
            severe("LandscapePart.attachShallow(), second call")
            return
        }

        if (parent == null) {
            Logger.setExtra("this", this.toString())
            Logger.logException(IllegalStateException("parent is null"))
        }

        attached = true
        attachDob()
        onAttachShallow()

        for (part in children) {
            if (activated) {
                part.activate()
            }
        }
    }

    /**
     * Writing back the recorded position leaves the object where attach found it, undoing moves
     * from updatePosition. The fallback leaves the scene but stays in fallbackObject for reuse.
     */
    private fun detachDob() {
        val ob = displayObject ?: throw IllegalStateException("Required value was null.")
        removeFallbackObject()

        val offset = this.offset
        if (offset != null) {
            ob.setX(offset.values[0])
            ob.setY(offset.values[1])
        }
        displayObject = null
    }

    /**
     * A path such as "trees/oak" first finds "trees" in the parent's container, then looks for
     * "oak" among that group's children. A path without a slash is looked up directly.
     */
    protected open fun doAttachDob() {
        val path = this.path ?: return

        var parent = this.parent?.getContainer() ?: throw IllegalStateException("Required value was null.")
        val normalizedChildName: String

        if (path.indexOf("/") != -1) {
            normalizedChildName = path.substring(path.indexOf("/") + 1)
            val parentName = path.substring(0, path.indexOf("/"))
            val parentDob = DisplayUtil.findChild(parent, parentName)
            if (parentDob !is DisplayObjectContainer) {
                severe("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            parent = parentDob
        } else {
            normalizedChildName = path
        }

        val hash = NameHashes.hashOf(normalizedChildName)
        // Matching is by name hash, and the first match wins.
        var displayObject = parent.getChildren().firstOrNull { it.nameHash == hash }

        isMissing = displayObject == null
        // With skipMissing the part stays without a display object, and every later step that
        // needs one returns early.
        if (isMissing && skipMissing) {
            return
        }

        val model = getModel()
        // Pixels per meter when the model has a projection, else 1. The pseudo-Z is multiplied by
        // it, so pseudoZ 5 at 4 pixels per meter gives 20.
        val count: Float = model?.takeIf { it.hasProjection() }?.getProjection()?.pixelsPerMeter ?: 1.0f

        if (displayObject != null) {
            val isContainer = displayObject is DisplayObjectContainer
            // A non-container object is replaced at its own index by a new container at its
            // position. The object moves into it at (0,0) under the name "content".
            if (!isContainer && wrapInContainer) {
                val container = DisplayObjectContainer()
                container.setX(displayObject.getX())
                container.setY(displayObject.getY())
                container.setName(displayObject.getName())
                if (isContainer) {
                    container.setInteractive((displayObject as DisplayObjectContainer).isInteractive())
                }

                val index = parent.getChildren().indexOf(displayObject)
                displayObject.setX(0f)
                displayObject.setY(0f)
                displayObject.setName("content")
                container.addChild(displayObject)
                parent.addChildAt(container, index)
                displayObject = container
            }

            isMissing = (displayObject is DisplayObjectContainer && displayObject !is ImageDisplayObject && (displayObject as DisplayObjectContainer).getChildren().size == 0) || isMissing

            displayObject.setVisible(true)
            if (!getPseudoZ().isNaN()) {
                displayObject.setPseudoZ(getPseudoZ() * count)
            }

            this.displayObject = displayObject
        } else {
            // The created fallback is kept, so reattaching reuses the same object.
            var fallback = fallbackObject
            if (fallback == null) {
                fallback = createDob()
                this.fallbackObject = fallback
            }

            displayObject = fallback
            if (!getPseudoZ().isNaN()) {
                displayObject.setPseudoZ(getPseudoZ() * count)
            }

            this.displayObject = displayObject
            if (!getPseudoZ().isNaN()) {
                displayObject.setPseudoZ(getPseudoZ() * count)
            }

            // Example: offsetX 10 with model scale 2 puts the fallback at x 20.
            if (model != null) {
                val scale = model.getScale()
                if (!offsetX.isNaN()) {
                    displayObject.setX(offsetX * scale)
                }
                if (!offsetY.isNaN()) {
                    displayObject.setY(offsetY * scale)
                }
            }

            displayObject.setName(normalizedChildName)

            val anchor = anchor
            if (anchor == null) {
                if (!displayObject.getPseudoZ().isNaN()) {
                    ActorUtil.addSorted(parent, displayObject)
                } else {
                    parent.addChild(displayObject)
                }
            } else if (anchor == "#first") {
                parent.addChildAt(displayObject, 0)
            } else {
                val anchorHash = NameHashes.hashOf(anchor)
                val anchorObject = parent.getChildren().firstOrNull { it.nameHash == anchorHash }
                // If the anchor is not found, the index defaults to the last child, so the object
                // goes in front of it.
                var anchorIndex = parent.getChildren().size - 1
                if (anchorObject == null) {
                    severe("LandscapePart.doAttachDob(), anchor not found, path=$path, anchor=$anchor")
                } else {
                    anchorIndex = parent.getChildren().indexOf(anchorObject)
                    if (anchorIndex == -1) {
                        severe("LandscapePart, anchorIndex = -1, path=$path, anchor=$anchor")
                        anchorIndex = parent.getChildren().size - 1
                    }
                }

                parent.addChildAt(displayObject, anchorIndex)
            }
        }

        // Recording the position only after placement makes it the base for updatePosition and the
        // value restored on detach.
        updateOffset(displayObject.getX(), displayObject.getY())
        val attachedObject = this.displayObject ?: throw IllegalStateException("Required value was null.")
        baseScaleY = DisplayUtil.baseScaleY(attachedObject)
    }

    /**
     * dispose() takes each child out of children through removeChild, so the list shrinks until it
     * is empty. The counter stops the loop after 1000 rounds if it does not.
     */
    fun destroyChildren() {
        var safetyCounter = 1000
        while (children.isNotEmpty()) {
            val child = children[0]
            child.dispose()
            if (--safetyCounter < 0) {
                severe("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    protected open fun beforeAttach() {}

    /**
     * Returns the own task alone, or a TaskList with the own task first and then each child's
     * composite task. Example: no own task and two children with tasks gives a list of two.
     * noPreload drops the whole subtree, and the timeout wraps the full result.
     */
    fun requestCompositePreloadTask(): Task2? {
        if (noPreload) {
            return null
        }

        var task = preloadTask
        var compositeTask: TaskList? = null

        for (i in 0 until children.size) {
            val childTask = children[i].requestCompositePreloadTask()
            if (childTask != null) {
                if (compositeTask == null) {
                    compositeTask = TaskList().apply {
                        setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=${this@LandscapePart}")
                        if (task != null) {
                            add(task!!)
                        }
                    }
                    task = compositeTask
                }

                compositeTask.add(childTask)
            }
        }

        return if (preloadTimeoutMs != -1L && task != null) {
            TimeoutTask(preloadTimeoutMs, task)
        } else {
            task
        }
    }

    protected open fun onContainerReset() {}

    /**
     * Walks up until a part has its own local scale or the root is reached. Example: this part and
     * its parent are NaN and the grandparent is 0.5, so 0.5 is returned and cached. The root
     * itself returns NaN without caching.
     */
    protected fun resolveScale(): Float {
        if (scaleCached) {
            return cachedScale
        }

        val rootPart = landscape.rootPart
        if (this === rootPart) {
            return Float.NaN
        }

        var currentPart = this
        var scale = currentPart.getLocalScale()

        while (scale.isNaN() && currentPart !== rootPart) {
            currentPart = currentPart.parent ?: throw IllegalStateException("Required value was null.")
            scale = currentPart.getLocalScale()
        }

        cachedScale = scale
        scaleCached = true
        return scale
    }

    protected open fun createDob(): DisplayObject = DisplayObjectContainer()

    fun requireDob(): DisplayObject {
        return displayObject ?: throw IllegalStateException("Required value was null.")
    }

    protected open fun createPreloadTask(): Task2? = null

    fun requireParent2(): LandscapePart {
        return parent ?: throw IllegalStateException("Required value was null.")
    }

    protected open fun onDetach() {}

    fun requirePreloadTask(): Task2 {
        return preloadTask ?: throw IllegalStateException("preloadTask missing for ${name}")
    }

    /**
     * Removes the fallback from whatever display parent holds it but keeps the reference.
     */
    protected open fun removeFallbackObject() {
        fallbackObject?.let { fallback ->
            fallback.parent?.removeChild(fallback)
        }
    }

    /**
     * Replacing a container detaches the children first. They are attached again only if this part
     * is attached and the new container already has children.
     */
    fun setContainer(ob: DisplayObjectContainer) {
        if (container === ob) {
            return
        }

        container?.let {
            detachChildren()
            onContainerReset()
        }

        container = ob

        if (attached && ob.getChildren().isNotEmpty()) {
            beforeAttach()
            attachChildren()
        }
    }

    protected open fun onStop() {}

    protected open fun onDestroy() {}

    /**
     * Only stored. doAttachDob applies it to the display object at the next attach.
     */
    open fun setPseudoZ(value: Float) {
        if (GeomUtil.isEqual(pseudoZ, value)) {
            return
        }

        pseudoZ = value
    }

    protected open fun onPostInit() {}

    protected fun applyGroundColor(ob: DisplayObject?, value: Float) {
        if (ob == null) {
            Logger.logException(IllegalArgumentException("ob is null"))
            return
        }

        applyTransform(ob, value, "ground")
    }

    protected open fun onLandscapeChanged(delta: LandscapeInfoDelta) {}

    /**
     * The context fills the object's color transform for the given value and key, and then the
     * object applies it.
     */
    protected fun applyTransform(ob: DisplayObject, value: Float, str: String?) {
        val transform = ob.requestColorTransform()
        context.applyColor(transform, value, str)
        ob.applyColorTransform()
    }

    protected open fun onInitialize() {}

    protected open fun onInputEvent(e: InputEvent) {}

    protected open fun onUpdate(delta: UpdateDelta) {}

    protected fun setNoPreload(value: Boolean) {
        noPreload = value
    }

    protected open fun onStart() {}

    /**
     * Clears the cached scale here and in every descendant that inherits it.
     */
    open fun setLocalScale(value: Float) {
        if (localScale == value) {
            return
        }

        localScale = value
        resetScaleCacheTree(this)
    }

    protected open fun onActivate() {}

    open fun setActiveRecursive(value: Boolean) {
        onActiveChanged(value)

        for (part in children.indices.map { children[it] }) {
            if (part.attached) {
                part.setActiveRecursive(value)
            }
        }
    }

    protected open fun onActiveChanged(value: Boolean) {}

    protected fun setPreloadTask(value: Task2?) {
        preloadTask = value
    }

    /**
     * Example: offset (100,50) and a model value of (3,4) place the object at (103,54). With
     * baseScaleY 2 and a target value 2 above the Y value, scaleY becomes (2+2)/2 = 2.
     */
    protected open fun updatePosition() {
        val ob = displayObject ?: return
        val scale = resolveScale()
        var vec2 = getRequiredModel().getScaleFor(scale)
        val offset = this.offset
        if (offset == null) {
            ob.setX(vec2.values[0])
            ob.setY(vec2.values[1])
            return
        }

        ob.setX(offset.values[0] + vec2.values[0])
        if (!anchorScale.isNaN()) {
            vec2 = getRequiredModel().getScaleFor(anchorScale)
        }

        ob.setY(offset.values[1] + vec2.values[1])
        val ratio = vec2.values[1]
        if (!scaleYTarget.isNaN()) {
            val extraRatio = getRequiredModel().getScaleFor(scaleYTarget).values[1] - ratio
            ob.setScaleY((extraRatio + baseScaleY) / baseScaleY)
        }
    }

    protected fun setPreloadTimeout(value: Long) {
        preloadTimeoutMs = value
    }

    protected open fun matchesSelf(s: String?): Boolean = false

    /**
     * While detached only the meters are stored, and attach() does the conversion. Example: 20 m
     * at 4 pixels per meter gives pseudoZ 5.
     */
    fun setZMeters(value: Float) {
        if (zMeters == value) {
            return
        }

        zMeters = value
        if (!attached) {
            return
        }

        val pixelsPerMeter = getRequiredModel().getProjection().pixelsPerMeter
        if (pixelsPerMeter.isNaN()) {
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + path)
        }

        setPseudoZ(zMeters / pixelsPerMeter)
    }

    protected open fun onStartup() {}

    fun setAdoptChildren(value: Boolean) {
        adoptChildren = value
    }

    /**
     * With its own container the lookup may go up the tree. Otherwise a missing container throws
     * after logging the landscape id.
     */
    fun getContainer(): DisplayObjectContainer {
        if (ownContainer) {
            val ob: DisplayObject = container ?: displayObject
                ?: (parent ?: throw IllegalStateException("Required value was null.")).getContainer()
            if (ob !is DisplayObjectContainer) {
                throw IllegalStateException()
            }
            return ob
        }
        return container ?: run {
            Logger.setExtra("landscape", landscape.info?.id)
            throw IllegalStateException("container is null unexpectedly, this=" + this)
        }
    }

    fun setSkipMissing(value: Boolean) {
        skipMissing = value
    }

    /**
     * When attached the object moves at once, scaled by the model scale. Otherwise the value waits
     * for the next attach.
     */
    fun setOffsetX(value: Float) {
        if (offsetX == value) {
            return
        }

        if (attached) {
            requireDob().setX(getScale() * value)
        }

        offsetX = value
    }

    open fun getPseudoZ(): Float {
        return pseudoZ
    }

    fun setOffsetY(value: Float) {
        if (offsetY == value) {
            return
        }

        if (attached) {
            requireDob().setY(getScale() * value)
        }

        offsetY = value
    }

    /**
     * Walks up the parents, and throws at a root without a container.
     */
    open fun hasContainer(): Boolean {
        return container != null || (parent ?: throw IllegalStateException("Required value was null.")).hasContainer()
    }

    /**
     * Showing attaches only when the parent is attached and this part is ready. Hiding detaches
     * the part and also hides the display object named by the path.
     */
    fun setVisible(value: Boolean) {
        if (visible == value) {
            return
        }

        visible = value
        if (visible) {
            if ((parent ?: throw IllegalStateException("Required value was null.")).attached && ready) {
                attach()
            }
        } else if (attached) {
            detach()
            hideDob()
        }
    }

    fun notifyFrame() {
        if (attached) {
            onFrame()
        }
    }

    open fun getLocalScale(): Float {
        return localScale
    }

    fun notifyStop() {
        if (attached) {
            onStop()
        }
    }

    protected fun getPreloadTask(): Task2? {
        return preloadTask
    }

    fun hasPartNamed(s: String?): Boolean {
        if (matchesSelf(s)) {
            return true
        }

        for (part in children.indices.map { children[it] }) {
            if (part.hasPartNamed(s)) {
                return true
            }
        }

        return false
    }

    fun getRenderer(): Renderer {
        return context.renderer
    }

    /**
     * Attaches itself before starting the children, so each child's start() sees this part
     * attached and attaches in turn. finishAttach runs last, after the whole subtree.
     */
    fun start() {
        if (started) {
            severe("LandscapePart.start(), second time call")
            return
        }

        startShallow()

        val parent = this.parent ?: throw IllegalStateException("Required value was null.")
        if (parent.attached) {
            if (visible) {
                beforeAttach()
                attachShallow()
            } else {
                hideDob()
            }
        }

        for (part in children.indices.map { children[it] }) {
            if (!part.started) {
                part.start()
            }
        }

        if (parent.attached) {
            finishAttach()
        }
    }

    fun getContextController(): SoundManager {
        return landscape.getContext().soundManager
    }

    fun getStage2(): Stage {
        return landscape.stage ?: throw IllegalStateException("Required value was null.")
    }

    open fun getScale(): Float {
        return getRequiredModel().getScale()
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    fun getRequiredModel(): ActorView {
        return requiredModel.value
    }

    /**
     * Moves the child from any former parent. It then brings the child up to this part's stage:
     * init, then start, then attach if it is ready.
     */
    fun addChildAt(index: Int, child: LandscapePart) {
        val parent = child.parent
        parent?.removeChild(child)

        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }

        child.parent = this

        if (initialized && !child.initialized) {
            child.init()
        }

        if (started && !child.started) {
            child.start()
        }

        if (attached && !child.attached && child.ready) {
            child.attach()
        }
    }

    open fun getModel(): ActorView? {
        return model.value
    }

    fun addChild(child: LandscapePart) {
        addChildAt(-1, child)
    }


    /**
     * Side 1 is the renderer's left edge and side 2 its right edge, each given as x in this part's
     * container space.
     */
    fun getSideX(side: Int): Float {
        return when (side) {
            1 -> getContainer().globalToLocal(Vec2(0.0f, 0.0f)).values[0]
            2 -> getContainer().globalToLocal(Vec2(getRenderer().getWidth(), 0.0f)).values[0]
            else -> throw IllegalStateException("Unexpected side=$side")
        }
    }

    open fun finishAttach() {
        onFinishAttach()
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun updateTree() {
        notifyFrame()

        for (with in children.indices.map { children[it] }) {
            with.updateTree()
        }
    }

    fun getClock(): Clock {
        return landscape.getClock()
    }

    /**
     * Order: start if needed, convert zMeters, bind the display object, adopt objects, attach
     * children, finish, then start the subtree. A frame notification follows only under auto
     * update.
     */
    open fun attach() {
        if (parent == null) {
            Logger.setExtra("this", this.toString())
            Logger.logException(IllegalStateException("parent is null"))
        }

        if (!started) {
            startShallow()
        }

        if (attached) {
            severe("LandscapePart.attach(), second call")
            return
        }

        if (!zMeters.isNaN()) {
            setPseudoZ(zMeters / getRequiredModel().getProjection().pixelsPerMeter)
        }

        attachShallow()
        // Moves objects from the container's parent into the container when their name equals a
        // child's slash-free path. Children then find them when they attach.
        if (adoptChildren) {
            val parent = getContainer().requireParent()
            val toBeAdded = ArrayList<DisplayObject>()
            for (obj in parent.getChildren()) {
                for (child in children.indices.map { children[it] }) {
                    if (child.path?.contains("/") == true) {
                        continue
                    }
                    if (obj.getName() == child.path) {
                        toBeAdded.add(obj)
                    }
                }
            }

            for (obj in toBeAdded) {
                getContainer().addChild(obj)
            }
        }

        if (ownContainer) {
            beforeAttach()
            attachChildren()
        }

        finishAttach()
        startTree()
        if (isContextReady()) {
            notifyFrame()
        }
    }

    fun initTree() {
        onPostInit()

        for (with in children.indices.map { children[it] }) {
            with.initTree()
        }
    }

    /**
     * Only visible, unattached children that are ready or skip preloading are attached. The named
     * objects of hidden children are hidden.
     */
    protected fun attachChildren() {
        // Parts whose display object is already in the container attach first, the rest afterwards
        val deferredParts = ArrayList<LandscapePart>()
        for (i in 0 until children.size) {
            val part = children[i]
            val partPath = part.path
            var hasDob = false
            if (partPath != null && !partPath.contains("/")) {
                val hash = NameHashes.hashOf(partPath)
                hasDob = getContainer().getChildren().firstOrNull { it.nameHash == hash } != null
            }

            if (part.isVisible()) {
                if (!part.attached && (part.noPreload || part.ready)) {
                    if (!hasDob) {
                        deferredParts.add(part)
                    } else {
                        part.attach()
                    }
                }
            } else {
                part.hideDob()
            }
        }

        for (part in deferredParts) {
            part.attach()
        }
    }

    fun propagateLandscapeChange(delta: LandscapeInfoDelta) {
        onLandscapeChanged(delta)

        for (with in children.indices.map { children[it] }) {
            with.propagateLandscapeChange(delta)
        }
    }

    /**
     * Throws on a second call. Children are initialized before this part's own preload task is
     * created. Without a task the part is ready at once; with one, LoadListener decides. Under
     * noPreload, ready is left unchanged.
     */
    fun init() {
        if (initialized) {
            throw IllegalStateException("init() called for the second time")
        }

        if (!::landscape.isInitialized) {
            landscape = parent?.landscape ?: throw IllegalStateException("Required value was null.")
        }

        initialized = true
        context = landscape.getContext()
        onInitialize()

        for (with in children.indices.map { children[it] }) {
            if (!with.initialized) {
                with.init()
            }
        }

        val createPreloadTask = createPreloadTask()
        preloadTask = createPreloadTask

        if (!noPreload) {
            if (createPreloadTask == null) {
                ready = true
            }

            if (createPreloadTask != null) {
                if (!createPreloadTask.hasName()) {
                    createPreloadTask.setName("LandscapePart.preloadTask, path=$path")
                }

                createPreloadTask.onFinishSignal.add(LoadListener(createPreloadTask, this))
            }
        }
    }

    fun requireDobNamed(s: String?): DisplayObject {
        return findDobNamed(s) ?: throw IllegalStateException("Required value was null.")
    }

    fun isContextReady(): Boolean {
        return landscape.isAutoUpdate
    }

    /**
     * Delegates to the parent, and throws at the root unless a subclass overrides it.
     */
    open fun findDobNamed(s: String?): DisplayObject? {
        return (parent ?: throw IllegalStateException("Required value was null.")).findDobNamed(s)
    }

    fun isMissing(): Boolean {
        return isMissing
    }

    /**
     * attached is cleared first, and children detach before this part's own display object. onStop
     * runs only under auto update.
     */
    open fun detach() {
        if (!attached) {
            severe("LandscapePart.detach(), part is not attached")
            return
        }

        attached = false
        detachChildren()
        if (isContextReady()) {
            onStop()
        }

        changeSignal.dispatch(null)
        onDetach()

        if (displayObject != null) {
            detachDob()
        }
    }

    /**
     * A child counts when it sets its own local scale or has such a descendant. The answer is
     * cached after the first call.
     */
    fun hasVisibleChild(): Boolean {
        if (visibleCacheValid) {
            return hasVisibleDescendant
        }

        var hasVisibleChild = false
        for (child in children.indices.map { children[it] }) {
            hasVisibleChild = !child.getLocalScale().isNaN() || child.hasVisibleChild()
            if (hasVisibleChild) {
                break
            }
        }

        hasVisibleDescendant = hasVisibleChild
        visibleCacheValid = true
        return hasVisibleChild
    }

    /**
     * Iterates over a copy so that changes to children during detach do not disturb the loop.
     */
    protected fun detachChildren() {
        val detachingParts = ArrayList<LandscapePart>(children.size).apply {
            addAll(children)
        }

        for (part in detachingParts) {
            if (part.attached) {
                part.detach()
            }
        }
    }

    open fun isPlaying(): Boolean {
        return ::landscape.isInitialized && landscape.isPlay
    }

    fun isReady(): Boolean {
        return ready
    }

    fun stopAll() {
        notifyStop()

        for (with in children.indices.map { children[it] }) {
            if (with.attached) {
                with.stopAll()
            }
        }
    }

    /**
     * Depth-first, stopping as soon as a handler marks the event consumed.
     */
    fun dispatchEvent(e: InputEvent) {
        onInputEvent(e)

        if (e.consumed) {
            return
        }

        for (with in children.indices.map { children[it] }) {
            with.dispatchEvent(e)
            if (e.consumed) {
                break
            }
        }
    }

    /**
     * Cancels and disposes the preload task, detaches, disposes children, then leaves the parent.
     * disposed is set last.
     */
    open fun dispose() {
        preloadTask?.let {
            if (it.isRunning()) {
                it.cancel()
            }
            it.dispose()
        }

        if (attached) {
            detach()
        }

        destroyChildren()
        onDestroy()

        parent?.let {
            it.removeChild(this)
            parent = null
        }

        disposed = true
    }

    /**
     * A detached part skips its whole subtree.
     */
    fun propagateUpdate(delta: UpdateDelta) {
        if (attached) {
            onUpdate(delta)
            for (with in children.indices.map { children[it] }) {
                with.propagateUpdate(delta)
            }
        }
    }

    protected open fun onFinishAttach() {}

    /**
     * Only attached and visible children are started.
     */
    fun startTree() {
        if (!started) {
            return
        }

        onStart()

        for (with in children.indices.map { children[it] }) {
            if (with.attached && with.isVisible()) {
                with.startTree()
            }
        }
    }

    /**
     * activated is set after the children, so a later attachShallow re-activates the children it
     * attaches.
     */
    fun activate() {
        onActivate()

        for (with in children.indices.map { children[it] }) {
            if (with.attached) {
                with.activate()
            }
        }

        activated = true
    }

    protected open fun onPreloadTask(preloadTask: Task2) {}

    protected open fun onFrame() {}

    open fun refreshPosition() {
        updatePosition()
    }

    protected open fun onAttachShallow() {}

    /**
     * Calls for parts that are not children of this part are ignored. An attached child is
     * detached before it is unlinked.
     */
    fun removeChild(child: LandscapePart) {
        if (child.parent !== this) {
            return
        }

        if (child.attached) {
            child.detach()
        }

        val index = children.indexOf(child)
        if (index != -1) {
            children.removeAt(index)
        } else {
            severe("LandscapePart.remove(), child not found in parent array.")
        }

        child.parent = null
        if (child.attached) {
            Logger.setExtra("child", child.toString())
            Logger.logException(IllegalStateException("child is attached after removal"))
        }
    }

    /**
     * Looks up the full path in the parent's container.
     */
    private fun hideDob() {
        val path = this.path ?: return
        val parent = this.parent ?: throw IllegalStateException("Required value was null.")
        DisplayUtil.findChild(parent.getContainer(), path)?.setVisible(false)
    }

    override fun toString(): String {
        return if (name != null) {
            super.toString() + ", name=" + name
        } else {
            super.toString()
        }
    }

    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    companion object {
        // Clears the cache on this part and on descendants that inherited their scale. Descendants
        // with their own local scale stop the walk.
        private fun resetScaleCacheTree(landscapePart: LandscapePart) {
            landscapePart.cachedScale = Float.NaN
            landscapePart.scaleCached = false

            for (part in landscapePart.children) {
                if (part.getLocalScale().isNaN()) {
                    resetScaleCacheTree(part)
                }
            }
        }
    }

    /**
     * Runs when the preload task finishes. It logs any error, sets ready from success and calls
     * onPreloadTask. It attaches a visible, detached part whose parent is attached, then drops the
     * task so later composites leave it out.
     */
    class LoadListener(private val task: Task2, private val parent: LandscapePart) : SignalListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val parent = this.parent
            val task = this.task
            task.error?.let {
                Logger.setExtra("part.name", parent.name)
                Logger.setExtra("error.internal", it.internalException)
                Logger.logException(IllegalStateException("LandscapePart load error"))
            }

            parent.ready = task.isSuccess
            parent.onPreloadTask(task)
            if (parent.visible && !parent.attached) {
                val parentPart = parent.parent
                if (parentPart != null && parentPart.attached && parent.isReady()) {
                    parent.attach()
                }
            }

            parent.preloadTask = null
        }
    }

    /** [addChild] under the name the sign gives it. */
    fun addPart(child: LandscapePart) = addChild(child)

    /** The distance the part is seen at, in landscape units (NaN: its parent's), which its colours follow. */
    private var viewDistance = Float.NaN

    fun setViewDistance(value: Float) {
        viewDistance = value
    }

    /**
     * NaN inherits the parent's distance, and a root without its own value gives NaN. Example: NaN
     * here and 30 on the parent gives 30.
     */
    fun getViewDistance(): Float = if (viewDistance.isNaN()) parent?.getViewDistance() ?: Float.NaN else viewDistance

    /**
     * Same as setViewDistance.
     */
    fun setDistance(value: Float) = setViewDistance(value)

    /** The part's [path] in its container ("group/name" for one in a group). */
    fun getPartPath(): String? = path
}
