/*
 * Runs one short grandpa scene chosen by variant. Door actions play on the spot at navigation node
 * 2. Feeding walks out along a path, feeds, walks back and leaves through the door. onStart queues
 * every step as a command, ending with FinishCommand. Each ScriptCommand runs execute once and
 * update each frame until it calls finish.
 */
package app.grandpa

import actor.command.CommandRegistry
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import geom.ColorTransform
import geom.EaseUtil
import geom.Vec2
import geom.Vec3
import color.ColorTransformUtils
import util.MathUtil
import village.VillageLandscape

/**
 * variant indexes the actions array in onStart, so it must lie in 0..5; variants 1 and 2 both pick
 * FeedChickenAction.
 */
class GrandpaSingleActionScene(private val variant: Int) :
  BaseScene("grandpa_single_action") {
    /**
     * Maps each action class to a factory, so onStart can build a fresh command from the class it
     * selected.
     */
    private val actionMap = CommandRegistry()

    override fun onEnter() {
    }

    /**
     * Registers all five action classes; actionMap.create in onStart needs the selected class to
     * be registered here.
     */
    init {
        actionMap.register(ShakeFistAction::class) { ShakeFistAction() }
        actionMap.register(FeedChickenAction::class) { FeedChickenAction() }
        actionMap.register(GunAction::class) { GunAction() }
        actionMap.register(PeepOutAction::class) { PeepOutAction() }
        actionMap.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    /**
     * Before any command runs, the figure is hidden at the door point with z offset by 2, and the
     * route is found from this worldPosition.
     */
    override fun onStart() {
        val doorPoint = nav.node(2).position
        figure.worldX = doorPoint.xy[0]
        figure.worldZ = doorPoint.xy[1] + 2f
        figure.setVisible(false)
        val actions = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class,
        )
        val positions = listOf(9, 0, 1, 3)
        val actionType = actions[variant]
        // door actions are played on the spot, the rest walk out and back
        if (listOf(
                ShakeFistAction::class,
                GunAction::class,
                PeepOutAction::class,
                PeepOutCandleAction::class,
            ).contains(actionType)
        ) {
            // A door action is the only command before FinishCommand; it handles showing and
            // hiding the figure itself.
            addCommand(actionMap.create(actionType))
        } else {
            val npcIndex = positions.random()
            val landscapePosition =
                if (actionType == FeedChickenAction::class) 20 else npcIndex
            // The path runs from the current position to node 20, since FeedChickenAction is the
            // only class that reaches this branch.
            val path = nav.findPath(worldPosition, landscapePosition)
            prepareWalk()
            // Starts at index 1 because path[0] is the starting spot; a path of 3 nodes queues
            // moves to path[1] and path[2].
            for (i in 1 until path.size) {
                addCommand(MoveAction(path[i], MoveAction.MoveType.MOVE))
            }
            addCommand(actionMap.create(actionType))
            // Queues a second FeedChickenAction, so the feeding animation plays twice in a row.
            if (actionType == FeedChickenAction::class) {
                addCommand(FeedChickenAction())
            }
            // Retraces the path from the second-to-last node back to path[0]; with 3 nodes this
            // moves to path[1], then path[0].
            for (i in path.size - 2 downTo 0) {
                addCommand(MoveAction(path[i], MoveAction.MoveType.MOVE))
            }
            addCommand(WaitDoorCommand())
            addCommand(createExitCommand())
        }
        addCommand(FinishCommand())
    }

    /**
     * Any animation in this list gets the fixed "rotation/0" from getRotationAnim, so the figure's
     * rotation does not change while it plays.
     */
    private val walkAnims = arrayOf (
            "mini_scene/shake_ones_fist",
            "feed_chicken",
            "schaman",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle"
        )

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        for (s in walkAnims) {
            if (walkAnim == s) return "rotation/0"
        }
        return super.getRotationAnim(walkAnim, z)
    }

    /**
     * The four door animations start with no blend from the previous animation; all other pairs
     * use the base duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return when (next) {
            "mini_scene/shake_ones_fist" -> 0f
            "mini_scene/go_out_with_a_gun" -> 0f
            "mini_scene/peep_out" -> 0f
            "mini_scene/peep_out_candle" -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    /**
     * Shared body of the door actions: the figure appears in front of the door, plays anim once on
     * track 0 while the door controller plays doorName, then returns and hides.
     */
    abstract inner class DoorAction(
        private val anim: String,
        private val doorName: String
    ) : ScriptCommand() {
        override fun execute() {
            val doorPoint = nav.node(2).position
            // The figure stands 100 units to the left of the door point, 25 units lower and 2
            // units forward in z.
            figure.worldX = doorPoint.xy[0] - 100f
            figure.worldY = -25f
            figure.worldZ = doorPoint.xy[1] + 2f
            direction = 2
            figure.setVisible(true)
            // One step above the landscape's front pseudo-Z, so the figure is drawn over the
            // scenery.
            figure.setPseudoZ(VillageLandscape.frontPseudoZ + 1f)
            // Clears the recorded name on track 0 before playing anim on that track.
            spine.animationNames[0] = ""
            activityMixer.play(0, anim, false)
            gameContext.doorController.playAnimation(doorName, timeScale)
            // Queues the door's looping idle after the doorName animation.
            gameContext.doorController.playAnimation("idle", timeScale, true)
            val rotation = actorConfig.rotation
            // A zero vector, so the x and z rotation components are reset to 0.
            val angles = Vec2(0f)
            rotation.xyz[0] = angles.xy[0]
            rotation.xyz[2] = angles.xy[1]
        }

        /**
         * Ends when track 0 is empty or finished; the figure goes back to the door point at y 0,
         * hidden, as onStart left it.
         */
        override fun update(dt: Float) {
            val track = spine.trackEntries[0]
            if (track == null || track.isComplete()) {
                val doorPoint = nav.node(2).position
                figure.worldX = doorPoint.xy[0]
                figure.worldY = 0f
                figure.worldZ = doorPoint.xy[1]
                figure.setVisible(false)
                finish()
            }
        }
    }

    /**
     * Shared by all FeedChickenAction instances; execute resets it, so each of the two queued
     * feedings feeds once.
     */
    private var feedEnabled: Boolean = true

    inner class FeedChickenAction : ScriptCommand() {
        private val animName = "feedChicken"
        override fun execute() {
            feedEnabled = true
            activityMixer.play(0, "feed_chicken", false)
        }

        override fun update(dt: Float) {
            val entry = spine.trackEntries[0]
            // Feeds once, as soon as progress passes 15%: with a 2 s track, feeding happens at
            // 0.31 s (0.155).
            if (feedEnabled && entry != null) {
                val progress = entry.getTrackTime() / entry.getTrackDuration()
                if (progress > .15f) {
                    gameContext.chickens.feed(25)
                    feedEnabled = false
                }
            }
            updateWaitTrack(0, dt)
        }

        override fun describe(): String {
            return animName
        }
    }

    inner class PeepOutAction : DoorAction("mini_scene/peep_out", "peep_out") {
        private val label = "peepOut"

        override fun describe(): String {
            return label
        }
    }

    inner class PeepOutCandleAction :
        DoorAction("mini_scene/peep_out_candle", "peep_out_candle") {
        private val label = "peepOutCandle"
        /**
         * A missing track finishes at once, with no hiding or colour restore. A completed track
         * hides the figure and calls restoreColors. Otherwise the candle lighting is recomputed
         * every frame.
         */
        override fun update(dt: Float) {
            val entry = spine.trackEntries[0]
            if (entry == null) {
                finish()
                return
            }
            if (entry.isComplete()) {
                val doorPoint = nav.node(2).position
                figure.worldX = doorPoint.xy[0]
                figure.worldY = 0f
                figure.worldZ = doorPoint.xy[1]
                figure.setVisible(false)
                restoreColors()
                finish()
                return
            }
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            // candle light fades in and out with the track and flickers over time
            val fade =
                EaseUtil.ramp(progress, 0f, .65f / 5.5f) *
                        EaseUtil.ramp(progress, 1f, 4.925f / 5.5f) * MathUtil.oscillate(elapsedSeconds, 30f, .25f)
            // Warm orange tint whose alpha carries the fade.
            val colorTransform = ColorTransform(1f, .6f, .1f, fade)
            val lightIntensity = MathUtil.normalize(landscapeView.colorApplier.light.value)
            val baseTransform = spineObject.requestColorTransform()
            // The copy is taken before applyLight is called with baseTransform, so applyLightTint
            // can mix against the earlier values.
            val landscapeTransform = ColorTransformUtils.copy(baseTransform)
            landscapeView.colorApplier.applyLight(
                baseTransform,
                figure.distanceMeters,
                "light"
            )
            applyLightTint(baseTransform, landscapeTransform, lightIntensity, colorTransform)
            // Candle and flame keep the lit base colour, brightened 1.75 times, and fade with the
            // tint alpha.
            spineObject.setSlotColorTransform(
                "candle",
                ColorTransformUtils.multiply(
                    baseTransform,
                    ColorTransform(Vec3(1.75f), colorTransform.rgba[3])
                ),
                true
            )
            spineObject.setSlotColorTransform(
                "flame",
                ColorTransformUtils.multiply(
                    baseTransform,
                    ColorTransform(Vec3(1.75f), colorTransform.rgba[3])
                ),
                true
            )
            // The glare takes the tint scaled by 1.75, giving (1.75, 1.05, 0.175), at 60% of the
            // fade alpha.
            spineObject.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorTransformUtils.multiply(
                    baseTransform,
                    ColorTransform(
                        Vec3(colorTransform.rgba[0], colorTransform.rgba[1], colorTransform.rgba[2]).mul(
                            1.75f
                        ),
                        colorTransform.rgba[3] * .6f
                    )
                ),
                true
            )
        }

        /**
         * Multiplies the lit base by half the tint, weighted by its alpha; at fade 1 that is (0.5,
         * 0.3, 0.05). The result is mixed with the copied transform by lightIntensity, then set
         * and applied on the whole spine object.
         */
        private fun applyLightTint(
            baseTransform: FloatArray,
            landscapeTransform: FloatArray,
            lightIntensity: Float,
            colorTransform: ColorTransform,
        ) {
            spineObject.setColorTransform(
                ColorTransformUtils.mix(
                    ColorTransformUtils.multiply(
                        baseTransform,
                        ColorTransform(
                            Vec3(
                                colorTransform.rgba[0],
                                colorTransform.rgba[1],
                                colorTransform.rgba[2]
                            ).mul(colorTransform.rgba[3]).mul(.5f),
                            1f
                        )
                    ), landscapeTransform, lightIntensity
                )
            )
            spineObject.applyColorTransform()
        }

        override fun describe(): String {
            return label
        }
    }

    /**
     * The door name contains spaces and an apostrophe; it goes to the door controller exactly as
     * written.
     */
    inner class ShakeFistAction : DoorAction("mini_scene/shake_ones_fist", "shake one's fist") {
        private val label: String = "fist"

        override fun describe(): String {
            return label
        }
    }

    inner class GunAction : DoorAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        private val label: String = "gun"

        override fun describe(): String {
            return label
        }
    }

    companion object
}
