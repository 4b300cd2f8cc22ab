/*
 * Runs a patty-cake exchange between grandpa and grandma. Each thinkA and thinkB call advances a
 * shared step counter and queues the next round of commands on that actor's script. Step zero
 * queues the start animation. Later steps queue a clap whose speed rises with the step. Once the
 * step index reaches the random threshold, both actors play a confused animation and then a
 * consolation ending chosen by laughing, and then finish their activity. GrandmaSequence and
 * GrandpaSequence place the two actors using variant and terrain, which randomize sets.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExitCommand
import actor.command.ScriptCommand
import kotlin.Pair
import app.commands.WalkToTargetCommand
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import collection.MathUtils
import collection.Playlist
import script.ActivityEvent
import kotlin.math.floor
import landscape.spine.AnimationParams
import nav.DirectionUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomUtil
import village.BaseTarget
import village.IdleAction
import village.ScriptSpineActor
import village.map.VillageLevel

/**
 * Patty-cake mini-scene for grandpa and grandma. Both clap together step by step until a randomly
 * chosen step, then play a confused and a consolation animation.
 */
class PattyCakeState(
    val grandpa: GrandpaActor,
    val grandma: GrandmaActor,
) : VillageSceneScript(grandpa, grandma) {

    /**
     * Activity name both sequence scripts check to see whether the other actor is already in the
     * scene.
     */
    val animBase = "patty_cake"
    /**
     * 1 or 2 after randomize; it sets grandpa's direction directly and grandma's direction and
     * offset sign through DirectionUtil.
     */
    var variant = 2
        private set
    /**
     * Location kind read by currentTile and terrainOffset; ROAD until randomize picks one.
     */
    private var terrain: VillageLevel.LocationKind = VillageLevel.LocationKind.ROAD

    /**
     * The step at which the game ends.
     */
    private val threshold = RandomUtil.nextInt(5, 20)

    /**
     * Selects which ending variant both actors play.
     */
    val laughing = RandomUtil.nextDouble() < 0.7

    /**
     * Must run before GrandmaSequence or GrandpaSequence is constructed for its picks to take
     * effect, since their init blocks read variant and terrain once.
     */
    fun randomize() {
        this.variant = if (RandomUtil.nextBoolean()) 1 else 2
        // Weighted pick between ROAD with weight 0.5 and TREE with weight 0.4.
        this.terrain = Playlist(
            Pair(0.5f, VillageLevel.LocationKind.ROAD),
            Pair(0.4f, VillageLevel.LocationKind.TREE),
        ).pick() as VillageLevel.LocationKind
    }

    /**
     * Clears the depth override that thinkA sets on grandpa, so a value left by an unfinished
     * ending does not outlive the scene.
     */
    override fun onFinish() {
        grandpa.pseudoZ = Float.NaN
    }

    /**
     * Grandpa side: each call advances the shared step and queues one round of commands.
     */
    override fun thinkA(grandpaScript: ScriptSpineActor) {
        if (grandpaScript !is BaseScene) throw IllegalArgumentException("Failed requirement.")
        advanceStep(step + 1)
        // Start step: grandpa is put one unit below grandma's worldZ and moved next to her with
        // offsets -75 and 0.
        if (stepIndex == 0) {
            grandpaScript.spine.pseudoZ = partnerScript().spine.worldZ - 1
            grandpaScript.addPlayAnimation("patty_cake/start")
            grandpa.moveNextTo(grandma, -75f, 0f)
        } else {
            // Ending branch: confused animation, then a callback turns grandpa toward grandma and
            // raises his pseudoZ one above hers before the consolation.
            if (stepIndex >= threshold) {
                grandpaScript.addCommand(BarrierCommand())
                playAnimation(grandpaScript, confusedAnim())

                grandpaScript.addCallback({
                    grandpa.turnTo(grandma)
                    grandpaScript.spine.pseudoZ = partnerScript().spine.worldZ + 1
                })
                grandpaScript.addCommand(BarrierCommand())
                // Without laughing, WinAnimation plays the consolation and drops grandpa back
                // below grandma at its after_candy_pass event; with laughing the animation plays
                // without a listener.
                if (!laughing) {
                    grandpaScript.addCommand(WinAnimation(consolationAnim()))
                } else {
                    grandpaScript.addPlayAnimation(consolationAnim())
                }
                // Queued after the consolation, so the depth override is cleared only once it has
                // played.
                grandpaScript.addCallback({
                    grandpaScript.spine.pseudoZ = Float.NaN
                })

                // Last queued step of the ending: closes the activity and hands the actor to
                // extractAI.
                grandpaScript.addCallback({
                    grandpaScript.spine.finishActivity()
                    grandpaScript.extractAI()
                })
            } else {
                // Regular step: one default clap at the current step speed.
                grandpaScript.addCommand(BarrierCommand())
                playAnimation(grandpaScript, "patty_cake/default")
            }
        }
    }

    /**
     * Grandma side, like thinkA but with no depth changes or movement; laughter is inserted
     * between the confused and consolation animations only when laughing.
     */
    override fun thinkB(grandmaScript: ScriptSpineActor) {
        if (grandmaScript !is GrandmaBaseScript) throw IllegalArgumentException("Failed requirement.")
        advanceStep(step + 1)
        if (stepIndex == 0) {
            grandmaScript.addPlayAnimation("patty_cake/start")
        } else {
            if (stepIndex >= threshold) {
                grandmaScript.addCommand(BarrierCommand())
                playAnimation(grandmaScript, confusedAnim())
                if (laughing) {
                    grandmaScript.addPlayAnimation("patty_cake/laughter")
                }
                grandmaScript.addCommand(BarrierCommand())
                grandmaScript.addPlayAnimation(consolationAnim())
                grandmaScript.addCallback({
                    grandmaScript.spine.finishActivity()
                    grandmaScript.extractAI()
                })
            } else {
                grandmaScript.addCommand(BarrierCommand())
                playAnimation(grandmaScript, "patty_cake/default")
            }
        }
    }

    /**
     * Wraps the name in a ClapAnimation, so the step-based speed and the clap sounds apply.
     */
    private fun playAnimation(actor: ScriptSpineActor, anim: String) {
        actor.addCommand(ClapAnimation(anim))
    }

    /**
     * Plays one non-looping animation on track 0 and waits on that track in update; the speed is
     * read from getStepScale when execute runs, not when the command is queued.
     */
    private inner class ClapAnimation(private val animName: String) : ScriptCommand() {
        override fun describe(): String {
            return "clap"
        }

        override fun update(deltaTime: Float) {
            updateWaitTrack(0, deltaTime)
        }

        override fun execute() {
            val timeline = AnimationParams(
                name = animName,
                loop = false,
                speed = getStepScale(),
            )
            // setAnimation may return null, in which case no listener is attached and no clap
            // sounds play.
            val te = scene.activityMixer.setAnimation(0, timeline)
            te?.setListener { state, index, entry, event ->
                handleClapEvent(this, state, index, entry, event)
            }
        }

        private fun handleClapEvent(
            anim: ClapAnimation,
            state: SpineAnimationState,
            index: Int,
            entry: SpineTrackEntry,
            event: String
        ) {
            // Only listener calls with index 5 are handled.
            if (index != 5) return
            // A random suffix picks the sound: event clap with 3 plays clap3, clap_double with 3
            // plays clapd3, and any other event plays nothing.
            val sound = RandomUtil.nextInt(1, 10)
            val soundName = when (event) {
                "clap" -> "clap${sound}"
                "clap_double" -> "clapd${sound}"
                else -> null
            } ?: return

            anim.scene.soundPlayer.play(soundName)
        }
    }

    /**
     * Like ClapAnimation but at default speed and without sounds; its listener moves the actor
     * back below the partner when after_candy_pass fires.
     */
    private inner class WinAnimation(private val animName: String) : ScriptCommand() {
        override fun describe(): String {
            return "grandpaWin"
        }

        override fun update(deltaTime: Float) {
            updateWaitTrack(0, deltaTime)
        }

        override fun execute() {
            val timeline = AnimationParams(
                name = animName,
                loop = false,
            )
            val te = scene.activityMixer.setAnimation(0, timeline)
            te?.setListener { state, index, entry, event ->
                handleWinEvent(this, this@PattyCakeState, state, index, entry, event)
            }
        }

        private fun handleWinEvent(
            anim: WinAnimation,
            pattyCake: PattyCakeState,
            state: SpineAnimationState,
            index: Int,
            entry: SpineTrackEntry,
            event: String
        ) {
            if (index != 5) return
            if (event != "after_candy_pass") return
            // Same offset as the start step: one unit below the partner's worldZ.
            anim.scene.spine.pseudoZ = pattyCake.partnerScript().spine.worldZ - 1
        }
    }

    /**
     * Laughing selects the first set of ending animations, otherwise the set ending in 2.
     */
    private fun consolationAnim() = if (laughing) "patty_cake/consolation" else "patty_cake/consolation2"

    private fun confusedAnim() = if (laughing) "patty_cake/confused" else "patty_cake/confused2"

    /**
     * 51 for TREE, 0 for ROAD and for any other kind.
     */
    private fun terrainOffset() = when (terrain) {
        VillageLevel.LocationKind.ROAD -> 0
        VillageLevel.LocationKind.TREE -> 51
        else -> 0
    }

    /**
     * Clap speed grows with every second step.
     */
    private fun getStepScale(): Float {
        // Speed starts at 1.5 and rises by 1.5/threshold every two steps; for example, step 6 with
        // threshold 10 gives (3/10 + 1) * 1.5 = 1.95.
        return ((floor(step / 2f) / threshold) + 1) * 1.5f
    }

    /**
     * Looked up on each read from the landscape's locations for the current terrain.
     */
    val currentTile: VillageLevel
        get() = villageLandscape.getLocations().getLocation(terrain)

    /**
     * Grandma's placement target, fixed at construction from variant and terrain.
     */
    inner class GrandmaSequence() : BaseTarget() {

        init {
            direction = DirectionUtil.directionOf(variant)
            terrainOffset = terrainOffset()
            // 83 units, with the sign given by DirectionUtil.signOf(variant).
            distance = 83f * DirectionUtil.signOf(variant)
            // Tile ground height minus the owner's physics spot y, plus one.
            baseY = currentTile.groundY() -
                    physics.spot(owner).position.data[1] + 1
            setLocked(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : GrandmaBaseScript("grandma-patty-cake") {
                /**
                 * If both actors are already in the patty_cake activity, grandma only idles while
                 * grandpa is still entering it, and otherwise does nothing. In any other case she
                 * optionally dances, walks to a locked idle target and exits.
                 */
                override fun onEnter() {
                    val activity = animBase
                    if (spine.isActivityActive(activity) && grandpa.isActivityActive(
                            activity
                        )
                    ) {
                        if (grandpa.goingActivity == activity) {
                            addPlayAnimation("idle/0")
                        }
                        return
                    }

                    if (laughing) {
                        addPlayAnimation("dance/happy/start")
                        addPlayAnimation("dance/happy/default")
                        addPlayAnimation("dance/happy/end")
                    }
                    val idle = IdleAction()
                    idle.isLocked = true
                    startCommand(WalkToTargetCommand(idle))
                    addCommand(ExitCommand())
                }

                override fun onStart() {
                    spine.enterGoingActivity()
                }

                /**
                 * Animations containing patty_cake, dance or idle never count as plain walking.
                 */
                override fun isPlainWalkAnim(baseAnim: String): Boolean {
                    if (baseAnim.contains("patty_cake")
                        || baseAnim.contains("dance")
                        || baseAnim.contains("idle")) return false
                    return super.isPlainWalkAnim(baseAnim)
                }
            }
        }
    }

    /**
     * Grandpa's target: same terrain offset and ground height as grandma's, facing variant
     * directly, at distance 0.
     */
    inner class GrandpaSequence() : BaseTarget() {

        init {
            terrainOffset = terrainOffset()
            direction = variant
            distance = 0f
            baseY = currentTile.groundY() -
                    physics.spot(owner).position.data[1] + 1
            setLocked(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : BaseScene("grandpa-patty-cake") {
                override fun onEnter() {
                    val activity = animBase
                    // Both already in the activity: grandpa scratches his head if grandma is still
                    // entering it; otherwise a callback registers this state as his interaction.
                    if (spine.isActivityActive(activity) && grandma.isActivityActive(
                            activity
                        )
                    ) {
                        if (grandma.goingActivity == activity) {
                            addPlayAnimation("mini_scene/scratch_head")
                            return
                        }
                        addCallback({ interaction = this@PattyCakeState })
                        return
                    }
                    // A random reaction plays only without laughing, the opposite case from
                    // grandma's dance.
                    if (!laughing) {
                        addPlayAnimation(
                            MathUtils.randomElement(
                                GrandpaActor.reactionAnimations()
                            )
                        )
                    }
                    val idle = IdleAction()
                    idle.isLocked = true
                    startCommand(WalkToTargetCommand(idle))
                    addCommand(ExitCommand())

                }

                override fun onStart() {
                    spine.enterGoingActivity()
                }

                /**
                 * Only patty_cake animations are excluded here, a shorter list than grandma's.
                 */
                override fun isPlainWalkAnim(baseAnim: String): Boolean {
                    if (baseAnim.contains("patty_cake")) return false
                    return super.isPlainWalkAnim(baseAnim)
                }

            }
        }
    }

    companion object
}
