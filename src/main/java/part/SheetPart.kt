/*
 * Attaching adds sheetRoot to the container, binds the wind model to the context and play state,
 * and starts listening for wind changes. Only the first attach also creates the sheets and calls
 * onLoaded. Detaching removes the listener, disposes the wind and removes the root. Alignment and
 * size both feed one layout step that sets the root's pivot.
 */
package part

import app.gesture.scroll.LandscapePart
import landscape.LandscapeStage
import rs.core.task.ResultTask
import rs.core.task.Task2
import nav.DebugFlags
import rs.core.event.SignalListener
import season.SeasonModel
import wind.WindModel

/**
 * A part of water drawn as rippling sheets ([Sheet]) in a root of its own ([sheetRoot]), laid in
 * the part's box ([setSize], [setAlignment]). Once first attached it makes its sheets
 * ([createSheets]) and then is told [onLoaded]; each frame it sets every sheet's motion
 * ([updateSheet]), and the first sheet's again whenever the wind ([windModel]) changes
 * ([refreshSheet]). Frozen over in its season ([setSeason]), it lies still.
 */
abstract class SheetPart(path: String?, anchor: String?) : LandscapePart(path, anchor) {
    val sheetRoot = SheetRoot(this)

    /** The wind that ripples the water. */
    val windModel = WindModel()

    /** The season the water is frozen over in ([setSeason]); null: never. */
    private var frozenIn: SeasonModel.Season? = null

    /** Whether the water lies still: frozen over in this season. */
    val isDisabled: Boolean
        get() = context.seasonModel.season == frozenIn

    /** Whether the water mirrors what stands over it: not in low quality. */
    val hasReflection: Boolean
        get() = !DebugFlags.lowQuality

    private var alignment = PartDefaults.DEFAULT
    private var width = 0f
    private var height = 0f
    private var sheetsCreated = false
    /**
     * Kept as a single instance so onDetach can remove the same listener it added.
     */
    private val windListener = SignalListener<WindModel> { refreshSheet() }

    fun setAlignment(value: PartAlignment) {
        alignment = value
        layout()
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        layout()
    }

    private fun layout() {
        // The pivot is the box size times the alignment: a 400 by 100 box aligned (0.5, 1) pivots
        // at (200, 100), and the default alignment keeps (0, 0).
        sheetRoot.setPivotX(width * alignment.x)
        sheetRoot.setPivotY(height * alignment.y)
    }

    /** The ripples over the reflection, following [sheet]. */
    fun createReflection(sheet: Sheet) = Reflection(sheet)

    /** Hangs the reflected object from [y], the top of the water in the part's box. */
    fun setReflectionTop(y: Float) {
        sheetRoot.setReflectionTop(y)
    }

    /** The water freezes over in [season]. */
    fun setSeason(season: SeasonModel.Season) {
        frozenIn = season
    }

    protected abstract fun createSheets()

    open fun updateSheet(msheet: Sheet) {}

    open fun refreshSheet() {}

    open fun onLoaded() {}

    override fun onAttachShallow() {
        getContainer().addChild(sheetRoot)
        windModel.setContext(context)
        windModel.setPlay(isPlaying())
        windModel.changeSignal.add(windListener)
        // The flag makes sheet creation happen once, even when the part is attached again.
        if (!sheetsCreated) {
            sheetsCreated = true
            createSheets()
            onLoaded()
        }
        // Runs on every attach, after the listener is added, so the first sheet starts from the
        // current wind.
        refreshSheet()
    }

    override fun onDetach() {
        // Reverses onAttachShallow's setup, starting with the listener.
        windModel.changeSignal.remove(windListener)
        windModel.dispose()
        getContainer().removeChild(sheetRoot)
    }

    /** Its sheets are drawn with the landscapes' shared textures (the waves): they are loaded first. */
    override fun createPreloadTask(): Task2 = ResultTask(LandscapeStage.getInstance().repo.repoTask)
}
