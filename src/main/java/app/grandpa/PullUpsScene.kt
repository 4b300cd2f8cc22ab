/*
 * Plays a pull-up routine in which grandpa hangs from the tree actor, and both skeletons run the
 * same animation names. onEnter queues the whole run at once: start fails, attaching to the
 * branch, start, repeated pull-ups, fail and end, then detaching. onFinish detaches him if he is
 * still attached to the tree.
 */
package app.grandpa

import actor.command.PlayAnimationAction
import collection.MathUtils
import collection.Playlist
import landscape.spine.SpineActor
import script.ActivityEvent
import village.BaseTarget
import village.ScriptTarget

class PullUpsScene : BaseScene("grandpa_pullups") {

    private val pullUpsState = lazy { PullUpsHitbox() }

    init {
        endAnimation = "activity_pullups"
    }

    override val linkedScript: ScriptTarget
        get() = pullUpsState.value

    private val pullUpsObject: SpineActor
        get() = gameContext.tree

    override fun onEnter() {
        val items: Array<Pair<Float, Int>> = arrayOf(0.5f to 0, 0.2f to 1, 0.1f to 2, 0.05f to 3)
        val numStartFails = (Playlist(items).pick() as Number).toInt()
        // The range is inclusive: a pick of 0 queues one start fail, and a pick of 3 queues four.
        for (i in 0..numStartFails) {
            addCommand(PullUpAnimAction("pull_up/start_fail"))
        }
        // Queued before the start animation, so grandpa is attached to the branch once the tree
        // finishes loading.
        addCallback { setupPullUpHandle() }
        addCommand(PullUpAnimAction("pull_up/start"))
        val numPullUps = MathUtils.randomRange(2L, 20L)
        var i = 0L
        // This loop is also inclusive, so numPullUps + 1 pull-ups are queued, e.g. 3 for a draw of
        // 2.
        while (i <= numPullUps) {
            addCommand(PullUpAnimAction("pull_up/default"))
            i++
        }
        addCommand(PullUpAnimAction("pull_up/fail"))
        addCommand(PullUpAnimAction("pull_up/end"))
        addCallback { removeBranch() }
        advanceScript()
    }

    override fun onFinish() {
        if (pullUpsObject.containsAttachment(grandpa)) {
            pullUpsObject.detachActor(grandpa)
        }
    }

    private fun setupPullUpHandle() {
        pullUpsObject.loadAsync { addBranchBehindTrunk() }
    }

    private fun addBranchBehindTrunk() {
        pullUpsObject.attachActor(grandpa, "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
    }

    private fun removeBranch() {
        pullUpsObject.detachActor(grandpa)
    }

    inner class PullUpAnimAction(private val animName: String) : PlayAnimationAction(animName) {

        override fun execute() {
            super.execute()
            // The tree plays the same animation, so the branch and grandpa move together.
            pullUpsObject.spine.setAnimation(animName)
        }
    }

    private inner class PullUpsHitbox : BaseTarget() {

        override fun buildScript(): ActivityEvent = this@PullUpsScene

        init {
            nodeId = 8
            setWeight(-1f)
            setCount(1)
            setRepeatable(true)
        }
    }

    companion object
}
