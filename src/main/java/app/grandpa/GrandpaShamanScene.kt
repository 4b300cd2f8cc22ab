/*
 * Sends grandpa out with his drum to dance at one of two spots, then home again; rain cuts the
 * dance short with a jump of joy. onStart queues the walk out and the dance, and onEnter queues
 * the way back. A rain listener on eventBus swaps in a quicker way back while a shaman animation
 * plays. The drum is its own skeleton, loaded in onSetup and attached to grandpa in onStart.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PlayAnimationAction
import actor.command.PoseAction
import actor.command.WaitDoorCommand
import events.EventBus
import geom.Vec2
import landscape.spine.SpineActor

class GrandpaShamanScene : BaseScene("grandpa_shaman"), EventBus.EventListener {

    private val shamanAnims = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun onEnter() {
        addCommand(PlayAnimationAction("schaman/finish"))
        addCommand(PoseAction(2))
        addCommand(WaitDoorCommand())
        addCommand(homeInState)
        addCommand(FinishCommand())
    }

    override fun onSetup() {
        super.onSetup()
        val buben = SpineActor(landscapeView)
        buben.isVisible = false
        buben.name = "buben"
        buben.assetName = "grandpa"
        buben.assetFolder = "grandpa"
        buben.assetNames = arrayOf("buben.skel")
        buben.animationOverride = "animation"
        buben.scale = 1f
        // The drum starts hidden and joins the root node only once loaded, and only outside scene
        // mode.
        buben.loadAsync { _ ->
            if (!gameContext.sceneMode) {
                gameContext.rootNode.addChild(buben)
            }
        }
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            val animations = spine.animationNames
            // Only while the first of the spine's animation names is a shaman one; otherwise the
            // rain is ignored. Afterwards grandpa walks home at speed 0.5.
            if (shamanAnims.contains(animations[0])) {
                commandQueue.clear()
                addCommand(PlayAnimationAction("schaman/finish"))
                addCommand(PlayAnimationAction("joy/joy_jump"))
                addCommand(PoseAction(2))
                addCommand(WaitDoorCommand())
                addCommand(homeInState)
                addCommand(FinishCommand())
                walkBehavior.speed = 0.5f
            }
        }
    }

    override fun isReady(): Boolean {
        // The scene can start only with no rain at all and outside winter.
        return mapTools.rain == 0f && season != "winter"
    }

    override fun onStart() {
        val entry = mapOf(
            2 to 0, 3 to 1
        ).entries.random()

        // r lies in [0.4, 0.6). The offset is r times the vector from node entry.key to node
        // entry.value, placed from node entry.value. For entry 2 to 0 with r 0.5, it is half the
        // vector from node 2 to node 0.
        val r = random.nextFloat() * 0.2f + 0.4f
        val pos = nav.getNode(entry.value).position.minus(nav.getNode(entry.key).position).times(r)
        if (hasFlag(1)) {
            spawnWithOffset(entry.value, pos.copy())
        } else {
            spawn()
            startWalk()

            if (walkBehavior.active && !human.hasAnyItemSlot()) {
                addCommand(StretchAction())
            }
            // Coming from the house, the spot by node 1 is reached through node 3 first.
            if (entry.value == 1) {
                addCommand(MoveAction(3, MoveAction.MoveType.MOVE))
            }
            val moveAction = MoveAction(entry.value, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.offset = pos.copy()
            addCommand(moveAction)
        }

        addCommand(PlayAnimationAction("schaman/start"))
        addCommand(PlayAnimationAction("schaman/idle"))
        addCommand(PlayAnimationAction("schaman/dance"))
        // Even odds of one more idle after the dance.
        if (random.nextBoolean()) {
            addCommand(PlayAnimationAction("schaman/idle"))
        }
        human.setItemAttached(true)
        human.attachItem(1, 0, "buben", null, 0f, 1f, Vec2(0f, -25f))

        // The base start runs after the dance is queued. The listener is added last, so rain
        // before this point is not heard.
        super.onStart()

        eventBus.addListener("rain", this)
    }

    override fun onDispose() {
        eventBus.removeListener(this)
        human.dropSlotNow("buben")
    }

    override fun getRotationAnim(walkAnim: String, curvature: Boolean): String? {
        if (shamanAnims.contains(walkAnim)) {
            // During the dance, only curved paths get a turn animation; straight ones get none.
            if (curvature) return "rotation/0"
            return null
        }
        return super.getRotationAnim(walkAnim, curvature)
    }

    override fun onEvent(o: Any?) {
        // Any payload other than an EventBus.Event makes the cast throw.
        handleRainEvent(o as EventBus.Event)
    }

    companion object {
    }
}
