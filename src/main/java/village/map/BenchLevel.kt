/*
 * Defines the bench location with three script targets as its tiles and fixed enter and exit
 * animation specs. Each render call caps the walk range.
 */
package village.map

import app.gesture.scroll.ActorView
import app.level.Level
import village.ScriptTarget

class BenchLevel(scale: Float): VillageLevel(VillageLevel.LocationKind.BENCH, scale) {
    private val backyardTransition = Level.AnimationSpec("walk/transition/bench_to_backyard", true)
    private val treeTransition = Level.AnimationSpec("walk/transition/bench_to_tree", false)

    init {
        // Every target's levelId is levelId2, which VillageLevel sets to BENCH from this
        // constructor. The second target is also rotated by 90.
        tiles = (
            arrayOf(
                ScriptTarget(45).apply {
                    levelId = this@BenchLevel.levelId2
                    nodeRanges = arrayOf(ScriptTarget.NodeRange(3, 1))
                },
                ScriptTarget(9).apply {
                    levelId = this@BenchLevel.levelId2
                    rotation = 90f
                    nodeRanges = arrayOf(ScriptTarget.NodeRange(4, 1))
                },
                ScriptTarget(2).apply {
                    levelId = this@BenchLevel.levelId2
                    nodeRanges = arrayOf(ScriptTarget.NodeRange(3, 2))
                },
            )
        )
    }

    /**
     * Entering returns the backyard transition spec and exiting returns the tree one. The two
     * specs differ in their boolean argument.
     */
    override fun getEnterAnim(): Level.AnimationSpec? = backyardTransition
    override fun getExitAnim(): Level.AnimationSpec? = treeTransition

    override fun render(view: ActorView) {
        // super.render runs before the cap. walkRange is lateinit and is assigned in
        // VillageLevel.draw, so this line throws if draw has not run.
        super.render(view)
        walkRange.maxExtent = 400f
    }

    companion object {
        val maxDistance = 1000f
    }
}
