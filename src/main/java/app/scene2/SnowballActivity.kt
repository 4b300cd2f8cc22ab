/*
 * Stages a snowball fight between grandpa and grandma that alternates turns over shared steps.
 * thinkA acts on odd steps and thinkB on even ones, so the two interleave. On its first turn each
 * character takes position, and later turns play one pair of scripted animations from variantMap,
 * indexed by throwIndex: grandpa plays the first entry of the pair and grandma the second.
 * onStepEven advances throwIndex and, once a sequence is used up, switches from variant 0 to
 * variant 1 or 2 and then clears the sequence. Each actor's next turn then sends it off with
 * grandpaThrows or runGrandmaAcross. The two spot classes place the actors on the rolled terrain
 * and hold them until both have joined the activity.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExitCommand
import actor.command.GoCommand
import actor.command.SetAnimationFrameCommand
import actor.command.SetModeCommand
import script.ActivityEvent
import app.commands.ScriptHuman
import app.commands.WalkToTargetCommand
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import collection.Playlist
import geom.Vec2
import kotlin.random.Random
import nav.DirectionUtil
import village.BaseTarget
import village.IdleAction
import village.ScriptSpineActor
import village.ScriptTarget
import village.map.VillageLevel
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SnowballActivity(
    private val grandpa: GrandpaActor,
    val grandma: GrandmaActor
) : VillageSceneScript(grandpa, grandma) {
    val activityName = "snowball"

    /**
     * Set to 1 or 2 by rollTerrain. It picks the spot index through getOffset and sets the spots'
     * directions and grandpa's x offset.
     */
    var playCount = 2
        private set
    private var terrain = VillageLevel.LocationKind.ROAD
    val placement: VillageLevel
        get() = villageLandscape.getLocations().getLocation(this.terrain)
    private var variant = 0
    private var throwIndex = 0
    /**
     * Drawn once per instance with 50% odds. It picks follow-up variant 1 over 2 and selects the
     * exit moves in grandpaThrows and runGrandmaAcross.
     */
    private val fastMode = Random.nextFloat() < 0.5

    /**
     * Each pair is one exchange, with grandpa's animation first and grandma's second. Variant 0
     * plays first, then 1 or 2; variants 0 and 1 hold five exchanges and variant 2 holds four.
     */
    private val variantMap: Map<Int, Array<Pair<String, String>>> = mapOf<Int, Array<Pair<String, String>>>(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat"
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2"
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final"
        )
    )

    private var currentSequence: Array<Pair<String, String>>? = variantMap[variant]

    companion object {}

    override fun thinkA(s: ScriptSpineActor) {
        require(s is BaseScene)
        // grandpa acts on odd steps, grandma on even ones
        if (step % 2 == 0) {
            return
        }
        advanceStep(step + 1)
        val actor = s.actor as GrandpaActor
        // Grandpa's first turn: he either snaps straight to the spot at currentOffset (flag 1) or
        // turns around, walks there, plays the invite and turns back in a callback. In both cases
        // the head animation frame is set afterwards.
        if (stepIndex == 0) {
            val position = s.nav.spot(currentOffset).position
            val position2 = Vec2(position.v[0], actor.worldZ)
            if (s.hasFlag(1)) {
                actor.setWorldPositionXZ(position2)
            } else {
                s.addCommand((s as ScriptHuman).RotateCommand(DirectionUtil.flip(actor.direction)))
                s.addCommand(BarrierCommand())
                val goCommand = GoCommand(position2)
                goCommand.setStop(true)
                goCommand.setWaitCycle(true)
                s.addCommand(goCommand)
                s.playAnim("play_snowballs/invite")
                s.addCallback { event: ActivityEvent -> turnGrandpa(actor, event) }
            }
            s.addCommand(SetAnimationFrameCommand(s.headAnim))
            return
        }
        // A null sequence means every exchange has been played, so this turn is grandpa's exit.
        val sequence = currentSequence
        if (sequence == null) {
            grandpaThrows()
            return
        }
        s.addCommand(BarrierCommand())
        s.playAnim(sequence.get(throwIndex).first)
    }

    override fun thinkB(s: ScriptSpineActor) {
        require(s is GrandmaBaseScript)
        if (step % 2 != 0) {
            return
        }
        advanceStep(step + 1)
        // Grandma's first turn either waits 100 (flag 1) or throws and teases as the opening
        // exchange.
        if (stepIndex == 0) {
            if (s.hasFlag(1)) {
                s.addWait(100)
            } else {
                s.addCommand(BarrierCommand())
                s.playAnim("play_snowballs/throw")
                s.playAnim("play_snowballs/tease2")
            }
            return
        }
        val sequence = currentSequence
        if (sequence == null) {
            runGrandmaAcross()
            return
        }
        s.addCommand(BarrierCommand())
        s.playAnim(sequence.get(throwIndex).second)
    }

    /**
     * In fast mode grandma turns around and runs 800 units past the viewport edge on that side.
     * Otherwise she runs to the edge of the viewport ahead of her, then switches to walking. Both
     * paths finish her activity in a callback before the exit command.
     */
    private fun runGrandmaAcross() {
        val script = grandmaScript()
        val grandmaActor = script.actor as GrandmaActor
        if (this.fastMode) {
            grandmaActor.direction = DirectionUtil.flip(grandmaActor.direction)
            script.addCommand(SetModeCommand("run"))
            script.addCommand(
                GoCommand(
                    Vec2(
                        LandscapeActor.getOffViewportWorldX(grandmaActor, grandmaActor.direction) +
                                DirectionUtil.sign(grandmaActor.direction) * 800f, script.actor.worldZ
                    )
                )
            )
            script.addCallback { e: ActivityEvent -> endGrandmaRun(script, e) }
            script.addCommand(ExitCommand())
            return
        }
        script.addCommand(SetModeCommand("run"))
        script.addCommand(
            GoCommand(
                Vec2(
                    LandscapeActor.getOffViewportWorldX(grandmaActor, grandmaActor.direction),
                    grandmaActor.worldZ
                )
            )
        )
        script.addCommand(SetModeCommand("walk"))
        script.addCallback { e: ActivityEvent -> endGrandmaWalk(script, e) }
        script.addCommand(ExitCommand())
    }

    private fun endGrandmaRun(s: ScriptSpineActor, it: ActivityEvent) {
        s.spine.finishActivity()
    }

    private fun endGrandmaWalk(s: ScriptSpineActor, e: ActivityEvent) {
        s.spine.finishActivity()
    }

    /**
     * Grandpa's exit. In fast mode he runs toward x = sign × 200, walks, and loops a "nevermind"
     * reaction. Otherwise he turns, a callback shifts him 55 units forward, and he runs 800 units
     * past the viewport edge and exits.
     */
    private fun grandpaThrows() {
        val scriptActor = this.grandpaScript()
        val grandpaActor = scriptActor.actor as GrandpaActor
        if (fastMode) {
            scriptActor.addCommand(SetModeCommand("run"))
            scriptActor.addCommand(GoCommand(Vec2(DirectionUtil.sign(grandpaActor.direction) * 200f, grandpaActor.worldZ)))
            scriptActor.addCommand(SetModeCommand("walk"))
            scriptActor.loopAnim("reaction/nevermind")
        } else {
            grandpaActor.direction = DirectionUtil.flip(grandpaActor.direction)
            scriptActor.addCallback { e: ActivityEvent -> advanceGrandpa(grandpaActor, e) }
            scriptActor.addCommand(SetModeCommand("run"))
            scriptActor.addCommand(
                GoCommand(
                    Vec2(
                        LandscapeActor.getOffViewportWorldX(
                            grandpaActor,
                            grandpaActor.direction
                        ) + DirectionUtil.sign(grandpaActor.direction) * 800f,
                        scriptActor.actor.worldZ
                    )
                )
            )
            scriptActor.addCommand(ExitCommand())
        }
        // Queued on both paths, after the exit commands, so the activity is closed for grandpa
        // either way.
        scriptActor.addCallback { e: ActivityEvent ->
            finishSnowball(
                this,
                scriptActor,
                e
            )
        }
    }

    private fun advanceGrandpa(grandpaActor: GrandpaActor, it: ActivityEvent) {
        grandpaActor.worldX += DirectionUtil.sign(grandpaActor.direction) * 55f
    }

    /**
     * Stops grandma's script only if her spine is detached, then finishes grandpa's activity and
     * disposes his script.
     */
    private fun finishSnowball(
        b: SnowballActivity,
        s: ScriptSpineActor,
        it: ActivityEvent
    ) {
        val gs = b.grandmaScript().spine.isDetached
        if (gs) {
            b.grandmaScript().stop()
        }
        s.spine.finishActivity()
        s.dispose()
    }

    /**
     * Maps terrain and playCount to a spot index, also used as the spots' layer. For example, ROAD
     * with playCount 2 gives 23, TREE with playCount 1 gives 49, and any other terrain gives 0.
     */
    private fun getOffset(i: Int): Int {
        return when (this.terrain) {
            VillageLevel.LocationKind.ROAD -> if (i == 2) 23 else 1
            VillageLevel.LocationKind.TREE -> if (i == 2) 8 else 49
            else -> 0
        }
    }

    private val currentOffset: Int
        get() = getOffset(this.playCount)

    /**
     * Trace with fastMode off: the throwIndex count starts after stepIndex 1. When it reaches 5
     * (variant 0's size), the variant becomes 2 and the index resets to 0. When it reaches 4, the
     * sequence becomes null.
     */
    override fun onStepEven() {
        if (stepIndex <= 1) return
        throwIndex++
        // Both variants used up: the two take their ways out (thinkA, thinkB).
        val sequence = currentSequence ?: return
        if (throwIndex != sequence.size) {
            return
        }
        if (variant == 0) {
            setVariant(if (this.fastMode) 1 else 2)
            throwIndex = 0
            return
        }
        currentSequence = null
    }

    /**
     * Swaps in the new variant's sequence; asking for the current variant changes nothing.
     */
    private fun setVariant(t: Int) {
        if (variant == t) {
            return
        }
        variant = t
        currentSequence = variantMap[variant]
    }

    private fun turnGrandpa(g: GrandpaActor, it: ActivityEvent) {
        g.direction = DirectionUtil.flip(g.direction)
    }

    /**
     * Picks a playCount of 1 or 2 by coin flip and draws the terrain, ROAD or TREE, from a
     * Playlist built on the paired weights 0.5 and 0.4.
     */
    fun rollTerrain() {
        playCount = if (Random.nextBoolean()) 1 else 2
        val ls = arrayOf(
            Pair(0.5f, VillageLevel.LocationKind.ROAD),
            Pair(0.4f, VillageLevel.LocationKind.TREE)
        )
        val pl = Playlist(ls)
        terrain = pl.next()
    }


    inner class GrandpaSnowballSpot : BaseTarget() {
        init {
            direction = playCount
            layer = this@SnowballActivity.getOffset(index)
            xOffset = 350f * DirectionUtil.sign(playCount)
            // The spot's y is offset so that the actor stands 1 unit off the placement's y
            // relative to this spot's own position.
            y = (placement.y - physics.spot(spotId).position.v[1]) + 1
            setForced(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : BaseScene("grandpa-snowball") {
                override fun isPlainWalkAnim(baseAnim: String): Boolean {
                    if (baseAnim.startsWith("play_snowballs")) {
                        return false
                    }
                    return super.isPlainWalkAnim(baseAnim)
                }

                override fun onEnter() {
                    // If either character has left the activity, the actor walks to a forced idle
                    // target and exits instead of playing.
                    if (!character.isActivityActive(activityName) || !grandma.isActivityActive(activityName)) {
                        val target = IdleAction()
                        target.setForced(true)
                        runCommand(WalkToTargetCommand(target))
                        addCommand(ExitCommand())
                        return
                    }
                    // Grandma is still on her way, so grandpa scratches his head until she
                    // arrives. Otherwise a callback registers this activity as his interaction.
                    if (grandma.goingActivity == activityName) {
                        loopAnim("mini_scene/scratch_head")
                        return
                    }
                    val callback = { e: ActivityEvent ->
                        interaction = this@SnowballActivity
                    }
                    addCallback(callback)
                }

                override fun onStart() {
                    character.enterGoingActivity()
                }
            }
        }
    }


    inner class GrandmaSnowballSpot : BaseTarget() {


        init {
            direction = DirectionUtil.flip(playCount)
            layer = this@SnowballActivity.getOffset(index)
            x = 0.0f
            y = (placement.y - physics.spot(spotId).position.v[1]) + 1
            setForced(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : GrandmaBaseScript("grandma-snowball") {
                override fun isPlainWalkAnim(baseAnim: String): Boolean {
                    if (baseAnim.startsWith("play_snowballs")) {
                        return false
                    }
                    // Grandma also treats idle animations as special, so the idle/0 loop played
                    // while grandpa is still on his way is not handled as a plain walk animation.
                    if (baseAnim.startsWith("idle")) {
                        return false
                    }
                    return super.isPlainWalkAnim(baseAnim)
                }

                val grandpaActor: GrandpaActor
                    get() = gameContext.grandpaActor

                override fun onEnter() {
                    if (!character.isActivityActive(activityName) || !grandpaActor.isActivityActive(activityName)) {
                        val target = IdleAction()
                        target.setForced(true)
                        runCommand(WalkToTargetCommand(target))
                        addCommand(ExitCommand())
                        return
                    }
                    if (grandpaActor.goingActivity == activityName) {
                        loopAnim("idle/0")
                    }
                }

                override fun onStart() {
                    character.enterGoingActivity()
                }
            }
        }
    }
}
