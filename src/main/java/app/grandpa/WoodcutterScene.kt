/*
 * Plays a wood-chopping routine for grandpa, then has him carry firewood away and leave. onStart
 * queues the whole run from one random draw, and rain events strip the queued animation and chop
 * steps. The custom track listener re-tints the shared slots each time an animation starts.
 * CollectAction raises pseudoZ and attaches the firewood, and onFinish undoes both and
 * unsubscribes from rain.
 */
package app.grandpa

import actor.command.ExitCommand
import actor.command.MoveAction
import actor.command.PlayAnimationAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import app.commands.ScriptHuman
import events.EventBus
import geom.Vec2
import color.ColorTransformUtils
import kotlin.random.Random
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.BaseTarget
import village.ScriptSpineActor
import village.ScriptTarget
import village.SpineAnimator

class WoodcutterScene : BaseScene("grandpa_woodcutter"), EventBus.EventListener {

    private val woodcutterState = lazy { ChopHitbox() }

    /**
     * Every startAnimation call in this scene goes through this listener, so the slot brightness
     * reset below applies to each chop and collect animation.
     */
    public override val activityMixer = WoodcutterTrackListener(this)

    override val linkedScript: ScriptTarget
        get() = woodcutterState.value

    override fun onEnter() {}

    override fun onSetup() {
        super.onSetup()
        addFirewood()
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Drops queued animation and chop steps; CollectAction, a plain ScriptCommand, stays
            // in the queue.
            commandQueue.removeWhere { isInteractable(it) }
        }
    }

    override fun onFinish() {
        eventBus.unsubscribe(this)
        itemHolder.detachItem("firewood")
        // NaN undoes the depth override set by CollectAction.execute.
        grandpa.pseudoZ = Float.NaN
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        // The finish and collect animations always use rotation/0 instead of the base choice.
        if (walkAnim != "woodcutter/choop_wood_finish" && walkAnim != "woodcutter/choop_wood_collect") {
            return super.getRotationAnim(walkAnim, z)
        }
        return "rotation/0"
    }

    override fun onEvent(o: Any?) {
        onRainEvent(o as EventBus.Event)
    }

    override fun onStart() {
        eventBus.subscribe("rain", this)
        addCommand(PlayAnimationAction("woodcutter/choop_wood_start"))
        // nextInt(0, 5) gives 0 to 4: 0 and 1 each pick a failed chop (20% each), and 2 to 4 pick
        // the full chop (60%).
        val r = Random.nextInt(0, 5)
        if (r != 0) {
            if (r != 1) {
                addCommand(ChopAction("woodcutter/choop_wood", "chop.ogg"))
                // && binds before ||: level 1 always idles after chopping, and level 2 idles only
                // with a 33% chance.
                if (walkBehavior.level == 1 || walkBehavior.level == 2 && random.nextFloat() < 0.33f) {
                    addCommand(PlayAnimationAction("woodcutter/choop_wood_idle"))
                }
            } else {
                addCommand(ChopAction("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
            }
        } else {
            addCommand(ChopAction("woodcutter/choop_wood_fail", "chop_fail.ogg"))
        }
        // sqrt(1 - progress) × 0.5: progress 0 gives 0.5, 0.75 gives 0.25 and 1 gives 0; above 1
        // the root is NaN, the comparison is false and he does not sweat.
        val sweatChance = kotlin.math.sqrt((1f - walkBehavior.progress).toDouble()).toFloat() * 0.5f
        if (random.nextFloat() < sweatChance) {
            addCommand(PlayAnimationAction("woodcutter/choop_sweat"))
        }
        addCommand(PlayAnimationAction("woodcutter/choop_wood_finish"))
        addCommand(CollectAction())
        addCommand(Turn(2))
        addCommand(PoseAction(2))
        addCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        addCommand(WaitDoorCommand())
        addCommand(createLeaveCommand())
        addCommand(ExitCommand())
    }

    private fun addFirewood() {
        with(SpineActor(landscapeView)) {
            visible = false
            name = "firewood"
            assetName = "grandpa"
            assetFolder = "grandpa"
            assetNames = arrayOf("firewood.skel")
            animationOverride = "animation"
            scale = 1f
            loadAsync { this@WoodcutterScene.addFirewoodToScene(this) }
        }
    }

    private fun addFirewoodToScene(firewood: SpineActor) {
        // The firewood loads asynchronously, so it is added only if the context has not been
        // disposed.
        if (!gameContext.isDisposed) {
            gameContext.container.addChild(firewood)
        }
    }

    private fun isInteractable(command: ScriptCommand): Boolean {
        return command is PlayAnimationAction || command is ChopAction
    }

    private inner class ChopHitbox : BaseTarget() {

        override fun buildScript(): ActivityEvent = this@WoodcutterScene

        init {
            // Node 35 is also the node that CollectAction reads for depth.
            nodeId = 35
            setWeight(-1f)
            setCount(1)
            setRepeatable(true)
        }
    }

    inner class ChopAction(private val animName: String, private val soundName: String) : PlayAnimationAction(animName) {

        private fun playChopSound(type: Int, eventName: String) {
            // Only events of type 5 named snd play this action's sound, which is then positioned.
            if (type == 5 && eventName == "snd") {
                val sound = soundPlayer.playSound(soundName)
                soundPlayer.positionSound(sound)
            }
        }

        override fun execute() {
            // This replaces the base execute; if startAnimation returns null, no sound listener is
            // attached.
            val entry = activityMixer.startAnimation(0, animName, false)
            entry?.setListener { _, type, _, eventName -> playChopSound(type, eventName) }
        }
    }

    inner class CollectAction : ScriptCommand() {

        private val collectName = "collect"

        override fun describe(): String = collectName

        override fun update(delta: Float) {
            val scene = this@WoodcutterScene
            // Once the collect track's wait completes, the callback attaches the firewood that he
            // carries for the rest of the run.
            waitTrack(0, delta) { addCollectEffect(scene) }
        }

        private fun addCollectEffect(scene: WoodcutterScene) {
            scene.itemHolder.attachItem(0, 2, "firewood", null, 0f, 1f, Vec2(0f), Vec2(-10f, -91f), 0.5f)
        }

        override fun execute() {
            activityMixer.startAnimation(0, "woodcutter/choop_wood_collect", false)
            // The depth is set one unit past the second component of node 35's position.
            grandpa.pseudoZ = nav.findNode(35).position.toArray()[1] + 1f
        }
    }

    inner class WoodcutterTrackListener(script: ScriptSpineActor) : SpineAnimator(script) {

        override fun playAnimation(trackIndex: Int, data: AnimationParams): SpineTrackEntry? {
            val entry = super.playAnimation(trackIndex, data)
            // Brightness 1 applies only to the animation resolved from "0", and -1 to any other;
            // it is set on every tinted slot after the base call.
            val f = if (data.name == spine.resolveAnimationName("0")) 1f else -1f
            val slots = BaseScene.tintedSlotNames()
            for (s in slots) {
                spineObject.setSlotColorTransform(s, ColorTransformUtils.brightness(f))
            }
            return entry
        }
    }

    companion object
}
