/*
 * Runs a high-priority exclusive scene that stops the actor, places it at (0, 700) and queues a
 * GoCommand toward (0, 1000). During setup it also builds a hidden firewood spine actor and loads
 * it asynchronously.
 */
package app.grandpa

import actor.command.GoCommand
import geom.Vec2
import landscape.spine.SpineActor
import mood.Mood

class GrandpaTestbedScene(mood: Mood) : BaseScene("grandpa_testbed") {
    private var loopCount = 1

    init {
        setPriority(1)
        setExclusive(true)
    }

    override fun onEnter() {
    }

    override fun onStart() {
        stopActor()
        val to = Vec2(0f, 1000f)
        val pos = Vec2(0f, 700f)
        actor.setWorldPositionXZ(pos)
        addCommand(GoCommand(to))
    }

    protected override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
    }

    override fun onSetup() {
        super.onSetup()
        val actor = SpineActor(landscapeView)
        actor.setVisible(false)
        actor.setName("firewood")
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("firewood.skel")
        actor.animationOverride = "animation"
        actor.setScale(1.0f)
        // The load completes later, so the actor is attached in the callback rather than here.
        actor.loadAsync { addFirewoodToScene(actor, it) }
    }

    private fun addFirewoodToScene(fireLight: SpineActor, spinePivot: SpineActor) {
        // Skips attaching when the game context was disposed before loading finished.
        if (!gameContext.disposed) {
            gameContext.getContentContainer().addChild(fireLight)
        }
    }

    companion object
}
