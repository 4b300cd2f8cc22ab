/*
 * Drives the inspector folder through one progress value. Every change to it, from a drag or from
 * animateTo's animation, marks the folder open and invalidates the screen. finish then picks
 * expanded or collapsed from where the progress stopped and closes the folder. The folder holds
 * the inspector first and the trip button after it.
 */
package app.hud

import animation.Animation
import animation.AnimationListener
import animation.FloatAnimation
import rs.lib.mp.ui.UiControl
import widgets.TripButton

/**
 * The folder of the weather inspector on the [screen]'s HUD: it unfolds from collapsed (progress
 * 0) to expanded (1), dragged along with the HUD or animated to an end. While open it is between
 * the ends; [finish] settles it. The [tripButton] sits in the folder under the inspector.
 */
open class InspectorFolderController(val screen: BaseHudScreen, private val tripButton: TripButton) {
    private val inspector = Inspector()
    private val folder = Folder(inspector)
    private var progress = 0f
    private var isDragging = false
    private var targetExpanded = false

    /**
     * The folder already added the inspector in its own init, so the trip button comes after it in
     * the child order.
     */
    init {
        folder.addChild(tripButton)
    }

    fun getFolder(): Folder = folder

    fun tripButton(): TripButton = tripButton

    fun folder(): Folder = folder

    /**
     * Never null here: the inspector is created together with the controller.
     */
    fun getInspector(): Inspector? = inspector

    fun isOpen(): Boolean = folder.isOpen

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        progress = value
        folder.setOpen(true)
        screen.invalidate()
    }

    fun setDragging(value: Boolean) {
        isDragging = value
    }

    fun setTargetExpanded(value: Boolean) {
        targetExpanded = value
    }

    /** Animates the progress to the expanded or collapsed end, then settles there. */
    fun animateTo(expand: Boolean) {
        // Animates through the same getter and setter, so every step of the animation goes through
        // setProgress.
        val animation = FloatAnimation(::getProgress, ::setProgress)
        animation.setTarget(if (expand) 1f else 0f)
        // The duration is 250 milliseconds, whatever distance remains to the target.
        animation.setDuration(250L)
        animation.addListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                finish()
            }
        })
        animation.start()
    }

    /** Settles at the nearer end: the inspector is expanded at 1 and the folder closed. */
    fun finish() {
        // The threshold is strict: 0.6 expands, 0.5 collapses. The progress itself stays where it
        // stopped.
        inspector.setExpanded(progress > 0.5f)
        folder.setOpen(false)
        screen.invalidate()
    }

    /** Lays the folder out again for the screen's view mode. */
    fun updateLayout() {
        folder.invalidate()
        screen.invalidate()
    }

    fun dispose() {
        folder.dispose()
    }

    /** The folder holding the [inspector] over its blurred [background], [padding] inside its edges. */
    class Folder(val inspector: Inspector) : UiControl() {
        private val background = Background()

        var isOpen = false
            private set

        var padding = 0
            private set

        init {
            addChild(inspector)
        }

        fun setOpen(value: Boolean) {
            isOpen = value
        }

        /**
         * Reads the inspector's flag, which finish and reset set.
         */
        fun isExpanded(): Boolean = inspector.isExpanded()

        fun background(): Background = background

        fun setPadding(value: Int) {
            padding = value
            // A change of padding lays the folder out again.
            invalidate()
        }

        /** Back to collapsed and closed. */
        fun reset() {
            // Resets only the folder and the inspector. The controller's progress keeps its value.
            inspector.setExpanded(false)
            isOpen = false
            invalidate()
        }
    }

    class Inspector : UiControl() {
        private var expanded = false

        fun isExpanded(): Boolean = expanded

        fun setExpanded(value: Boolean) {
            expanded = value
        }
    }

    /** The blur behind the folder, drawn while active. */
    class Background {
        var isActive = false
            private set

        fun setActive(value: Boolean) {
            isActive = value
        }

        fun update() {
        }
    }
}
