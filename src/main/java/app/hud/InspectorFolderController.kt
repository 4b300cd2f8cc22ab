package app.hud

import animation.Animation
import animation.AnimationListener
import animation.FloatAnimation
import rs.lib.mp.ui.UiControl

/**
 * The folder of the weather inspector on the [screen]'s HUD: it unfolds from collapsed (progress
 * 0) to expanded (1), dragged along with the HUD or animated to an end. While open it is between
 * the ends; [finish] settles it.
 */
class InspectorFolderController(val screen: BaseHudScreen) {
    private val folder = Folder()
    private val inspector = Inspector()
    private var progress = 0f
    private var isDragging = false
    private var targetExpanded = false

    fun getFolder(): Folder = folder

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
        val animation = FloatAnimation(::getProgress, ::setProgress)
        animation.setTarget(if (expand) 1f else 0f)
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
        inspector.setExpanded(progress > 0.5f)
        folder.setOpen(false)
        screen.invalidate()
    }

    /** Lays the folder out again for the screen's view mode. */
    fun updateLayout() {
        folder.invalidate()
        screen.invalidate()
    }

    class Folder : UiControl() {
        var isOpen = false
            private set

        fun setOpen(value: Boolean) {
            isOpen = value
        }
    }

    class Inspector : UiControl() {
        private var expanded = false

        fun isExpanded(): Boolean = expanded

        fun setExpanded(value: Boolean) {
            expanded = value
        }
    }
}
