/*
 * Runs a scene in which an actor kicks and shakes a tree, using a command list chosen from the
 * current season and random draws. onStart queues ShakeAction and ShakeMegaAction commands, loads
 * an extra tree skeleton into treeSpine and subscribes to rain. Each command's execute starts the
 * actor animation through activityMixer and a tree animation on the container's "tree_spn"
 * skeleton, and sometimes on treeSpine as well. Its update eases the actor toward nav point 8 and
 * ends once both tracks are complete. A rain event replaces the queued commands with an
 * umbrella-and-exit sequence. The season is read again on every lookup, so the index helpers
 * follow the season model as it is at that moment.
 */
package app.grandpa

import events.getId
import yo.lib.mp.gl.landscape.context.getSeasonModel
import actor.command.FinishCommand
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import color.ColorTransformUtils
import events.EventBus
import geom.EaseUtil
import geom.Vec2
import geom.Vec3
import landscape.spine.SpineActor
import nav.DebugFlags
import nav.DirectionUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.BaseTarget
import village.ScriptTarget
import kotlin.math.exp

class AppleTreeScene : BaseScene("grandpa_apple_tree"), EventBus.EventListener {
    /**
     * Actor animation paths, indexed by the value adjustIndex returns. For example, ShakeAction(0)
     * in winter becomes index 5, "mini_scene/kick_the_winter_tree", and ShakeAction(2) in winter
     * becomes index 6.
     */
    private val animationPaths = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat"
    )
    /**
     * Tree skeleton track names, indexed through resolveAnimIndex or ShakeMegaAction's season
     * switch; entry 8, "idle", is the loop that playIdleWhenReady starts once a command finishes.
     */
    private val trackNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )
    /**
     * Animations for the extra treeSpine actor, indexed by resolveSeasonSlot, which returns 0 to 2
     * or -1 for none.
     */
    private val winterAnimationNames = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega"
    )
    /**
     * Stays null until onStart calls loadSkeleton, so every access uses ?. and does nothing before
     * then.
     */
    private var treeSpine: SpineActor? = null
    /**
     * Created on the first read of linkedScript.
     */
    private val host by lazy { createHost() }
    private val summerSeasons = listOf("summer")

    /**
     * Hands out the TreeHost, whose buildScript points back to this scene.
     */
    override val linkedScript: ScriptTarget get() {
        return host
    }

    override fun onEnter() {
        advanceScript()
    }

    /**
     * Acts only on "rain", and not while the current command is HomeInScript or FinishCommand, so
     * rain during the walk home or after the finish does not restart the exit. Clearing the queue
     * first drops any shakes still waiting, so the umbrella open, pose 2, umbrella close, door
     * wait, exit and finish then run in that order.
     */
    fun onWeatherEvent(event: EventBus.Event) {
        if (event.getId() == "rain" && !listOf(
                GrandpaActor.HomeInScript::class,
                FinishCommand::class
            ).contains(commandQueue.currentCommandType)
        ) {
            commandQueue.clear()
            addCommand(UmbrellaOpenAction())
            addCommand(PoseAction(2))
            addCommand(UmbrellaCloseAction())
            addCommand(WaitDoorCommand())
            addCommand(createExitCommand())
            addCommand(FinishCommand())
        }
    }

    /**
     * Unsubscribing keeps later rain events from reaching a disposed scene, and the extra tree
     * actor is hidden rather than left on its last frame.
     */
    override fun onDispose() {
        gameContext.soundManager.play("tree_shake", false, 1f)
        eventBus.unsubscribe(this)
        findTreeSpineObject()?.setVisible(false)
    }

    /**
     * For this scene's own animation paths, "rotation/0" is returned only when z is true and null
     * otherwise; any other walk animation is passed to the base class.
     */
    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        if (animationPaths.contains(walkAnim)) {
            if (z) {
                return "rotation/0"
            }
        } else {
            return super.getRotationAnim(walkAnim, z)
        }
        return null
    }

    override fun onEvent(o: Any?) {
        // The cast throws ClassCastException if the bus delivers anything other than an
        // EventBus.Event.
        onWeatherEvent(o as EventBus.Event)
    }

    override fun onStart() {
        playUmbrellaAnim()
        // The extra tree skeleton is loaded here, before any command's execute can make it
        // visible.
        treeSpine = loadSkeleton("tree_add", winterAnimationNames[2], 1.0f)
        // The break check comes after the adds, so the loop runs repeatCount + 1 times: a draw of
        // 2 queues three ShakeAction(0), each possibly followed by ShakeAction(4); a negative
        // count queues none.
        var repeatCount = random.nextInt(1, 3)
        if (repeatCount >= 0) {
            var i = 0
            while (true) {
                addCommand(ShakeAction(0))
                if (random.nextBoolean()) {
                    addCommand(ShakeAction(4))
                }
                if (i == repeatCount) {
                    break
                }
                i++
            }
        }
        // Winter: both apple slots get a colour transform made from 0, then shakeCount + 1
        // ShakeAction(1) run, then one ShakeAction(2), which adjustIndex turns into the winter
        // mega-shake path at index 6.
        if (landscapeView.getContext().getSeasonModel().getSeasonId() == "winter") {
            findSkeleton().setSlotColorTransform("apple_1", ColorTransformUtils.create(0.0f))
            findSkeleton().setSlotColorTransform("apple_2", ColorTransformUtils.create(0.0f))
            var shakeCount = random.nextInt(1, 3)
            if (shakeCount >= 0) {
                var i = 0
                while (true) {
                    addCommand(ShakeAction(1))
                    if (i == shakeCount) {
                        break
                    }
                    i++
                }
            }
            addCommand(ShakeAction(2))
        } else if (listOf("spring", "naked")
                .contains(landscapeView.getContext().getSeasonModel().getSeasonId())
        ) {
            // Spring and "naked" only recolour the apple slots, so the opening kick loop is the
            // whole script.
            findSkeleton().setSlotColorTransform("apple_1", ColorTransformUtils.create(0.0f))
            findSkeleton().setSlotColorTransform("apple_2", ColorTransformUtils.create(0.0f))
        } else {
            // Other seasons make actionCount + 1 draws: 1 queues ShakeAction(2), 2 queues
            // ShakeMegaAction, and 0 queues ShakeAction(1) in summer and ShakeAction(2) otherwise.
            var actionCount = random.nextInt(3, 6)
            if (actionCount >= 0) {
                var i = 0
                while (true) {
                    val nextIndex = random.nextIndex(3)
                    if (nextIndex != 0) {
                        if (nextIndex == 1) {
                            addCommand(ShakeAction(2))
                        } else if (nextIndex == 2) {
                            addCommand(ShakeMegaAction())
                        }
                    } else if (summerSeasons.contains(landscapeView.getContext().getSeasonModel().getSeasonId())) {
                        addCommand(ShakeAction(1))
                    } else {
                        addCommand(ShakeAction(2))
                    }
                    if (i == actionCount) {
                        break
                    }
                    i++
                }
            }
            // Summer ends with index 7, then 3 or 8 at random; since ShakeAction drives the tree
            // only for indices below 3, these steps play actor animations alone.
            if (summerSeasons.contains(landscapeView.getContext().getSeasonModel().getSeasonId())) {
                addCommand(ShakeAction(7))
                if (random.nextBoolean()) {
                    addCommand(ShakeAction(3))
                } else {
                    addCommand(ShakeAction(8))
                }
            }
        }
        // The persistent "tree_shake" event is posted before the rain subscription, so a rain
        // arriving later always finds the queue already filled.
        eventBus.post(EventBus.Event("tree_shake", this, persistent = true))
        eventBus.subscribe("rain", this)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switching to the juggling path (index 3) or the eating path (index 8) starts with no
        // blend, whatever the current animation is.
        if (next == animationPaths[3] || next == animationPaths[8]) {
            return 0.0f
        }
        return super.getTransitionDuration(cur, next)
    }

    /**
     * Only winter changes anything: 0 becomes 5 (winter kick) and 2 becomes 6 (winter mega shake);
     * for example, index 2 in autumn stays 2.
     */
    private fun adjustIndex(index: Int): Int {
        if (index == 0) {
            if (landscapeView.getContext().getSeasonModel().getSeasonId() == "winter") {
                return 5
            }
        } else if (index == 2 && landscapeView.getContext().getSeasonModel().getSeasonId() == "winter") {
            return 6
        }
        return index
    }

    private fun findTreeSpine(): SpineActor {
        // Throws if the container has no "tree_spn" child or if that child is not a SpineActor.
        return container.getChildByName("tree_spn") as SpineActor
    }

    /**
     * Picks the treeSpine animation: indices 0 and 1 give slot 0 in winter; indices 2 and 3 give 1
     * in autumn and 2 in winter; everything else gives -1, which means the extra tree is not
     * animated. For example, ShakeAction(2) in autumn plays "shake_autumn_tree_mega".
     */
    private fun resolveSeasonSlot(i: Int): Int {
        return if (i == 0) {
            if (landscapeView.getContext().getSeasonModel().getSeasonId() == "winter") {
                0
            } else -1
        } else if (i == 1) {
            if (landscapeView.getContext().getSeasonModel().getSeasonId() == "winter") {
                0
            } else -1
        } else if (2 <= i && i < 4) {
            when (landscapeView.getContext().getSeasonModel().getSeasonId()) {
                "autumn" -> {
                    1
                }

                "winter" -> {
                    2
                }

                else -> -1
            }
        } else {
            -1
        }
    }

    private fun findTreeSpineObject(): SpineObject? {
        return treeSpine?.spine
    }

    /**
     * Maps a command index to a trackNames index. Index 0 becomes 4 in autumn and 6 in winter,
     * indices 2 and 3 become 5 in autumn and 7 in winter, and all other indices stay as they are,
     * so index 1 plays "shake_apple_tree" in every season.
     */
    private fun resolveAnimIndex(index: Int): Int {
        if (index == 0) {
            return when (landscapeView.getContext().getSeasonModel().getSeasonId()) {
                "autumn" -> 4
                "winter" -> 6
                else -> index
            }
        }
        if (2 <= index && index < 4) {
            return when (landscapeView.getContext().getSeasonModel().getSeasonId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> index
            }
        }
        return index
    }

    private fun findSkeleton(): SpineObject {
        // This is the container's tree, separate from treeSpine, which onStart loads on its own.
        return findTreeSpine().spine
    }

    private fun createHost(): TreeHost {
        return TreeHost()
    }

    /**
     * Works like ShakeAction(2) but picks tree track 3, 5 or 7 by season and always uses the
     * treeshake2 and kick2 sounds.
     */
    private inner class ShakeMegaAction : ScriptCommand() {
        private val name = "shakeMega2"

        override fun describe(): String {
            return name
        }

        override fun update(f: Float) {
            // Pull the actor towards the tree point and damp its velocity
            val h = nav.getPoint(8).getPosition()
            val getWorldX = actor.worldX
            val animParam = h.getValues()[0]
            val ease = EaseUtil
            // Each update multiplies the remaining gap by exp(-2f); with f = 0.5, about 37% of the
            // gap is left, so the actor closes in on the point without overshooting.
            actor.worldX = animParam + ((getWorldX - animParam) * exp(-f * 2.0f).toFloat())
            val getWorldZ = actor.worldZ
            // The z target is one unit less than the nav point's second coordinate.
            val animParam2 = h.getValues()[1] - 1.0f
            actor.worldZ = animParam2 + ((getWorldZ - animParam2) * exp(-f * 2.0f).toFloat())
            val actorConfig = actorConfig
            val velocity = actorConfig.velocity
            // All velocity components are scaled by 0.7 on every update, so any leftover motion
            // dies away over a few frames.
            actorConfig.velocity = (
                Vec3(
                    velocity.getComponents()[0] * 0.7f,
                    velocity.getComponents()[1] * 0.7f,
                    velocity.getComponents()[2] * 0.7f
                )
            )
            // playIdleWhenReady is handed to runUntil, and it reports true only after both tracks
            // are done.
            runUntil(f) { playIdleWhenReady() }
            // The extra tree follows the actor each frame and sits one unit lower in z.
            treeSpine?.worldX = actor.worldX
            treeSpine?.worldY = actor.worldY
            treeSpine?.worldZ = actor.worldZ - 1.0f
        }

        override fun execute() {
            // Writes into the existing velocity's component array, clearing x and z from
            // Vec2(0.0f) while leaving y alone.
            val velocity = actorConfig.velocity
            val zero = Vec2(0.0f)
            velocity.getComponents()[0] = zero.getValues()[0]
            velocity.getComponents()[2] = zero.getValues()[1]
            // Resolves to path 6 in winter and path 2 otherwise.
            val adjustedIndex = adjustIndex(2)
            val animTrack =
                activityMixer.playTrack(0, animationPaths[adjustedIndex], false)
            animTrack?.setListener { state, i, trackEntry, str ->
                playShakeSound2(
                    state,
                    i,
                    trackEntry,
                    str
                )
            }
            val season = landscapeView.getContext().getSeasonModel().getSeasonId()
            // The season switch gives "shake_autumn_tree_mega", "shake_winter_tree_mega" or
            // "shake_apple_tree_mega2".
            val track = findSkeleton().setAnimation(
                0,
                trackNames[when (season) {
                    "autumn" -> 5
                    "winter" -> 7
                    else -> 3
                }],
                false,
                false
            )
            // The tree track uses the debug time scale, so it stays in step when
            // DebugFlags.timeScale changes.
            track.setTimeScale(DebugFlags.timeScale)
            track.setListener { state, i, trackEntry, str ->
                playKickSound2(
                    state,
                    i,
                    trackEntry,
                    str
                )
            }
            // Slot 1 in autumn, 2 in winter; in other seasons the extra tree stays as it is.
            val resolveSeasonSlot = resolveSeasonSlot(2)
            if (resolveSeasonSlot >= 0) {
                treeSpine?.setVisible(true)
                treeSpine?.setScale(actor.getScale())
                findTreeSpineObject()?.setAnimation(
                    0,
                    winterAnimationNames[resolveSeasonSlot],
                    false,
                    false
                )
            }
        }

        // Switches the tree to its idle loop once both the actor's and the tree's tracks are done
        private fun playIdleWhenReady(): Boolean {
            // A missing entry counts as finished, so a track that was never started or was cleared
            // does not block the idle switch.
            val trackEntry = spine.trackEntries[0]
            val current = findSkeleton().getState().getCurrent(0)
            if ((trackEntry == null || trackEntry.isComplete) && (current == null || current.isComplete)) {
                findSkeleton().setAnimation(0, trackNames[8], true, false).setTimeScale(DebugFlags.timeScale)
                return true
            }
            return false
        }

        private fun playShakeSound2(
            state: SpineAnimationState,
            type: Int,
            e: SpineTrackEntry,
            name: String
        ) {
            // Sounds fire only on the "snd" animation event (event type 5). Other events are
            // ignored.
            if (type == 5 && name == "snd") {
                // A new sound is created for each "snd" event, so repeated events in one animation
                // play overlapping sounds.
                val createSound = getSoundTarget().createSound("treeshake2.ogg")
                getSoundTarget().play(createSound)
            }
        }

        private fun playKickSound2(
            state: SpineAnimationState,
            type: Int,
            e: SpineTrackEntry,
            name: String
        ) {
            if (type == 5 && name == "snd") {
                // Attached to the tree track, so the kick sound follows the tree animation's
                // events.
                val createSound = getSoundTarget().createSound("kick2.ogg")
                getSoundTarget().play(createSound)
            }
        }
    }

    /**
     * One kick, shake or actor-only step, chosen by index: indices 0 to 2 also drive the tree,
     * while 3 and above play only the actor path at that index.
     */
    private inner class ShakeAction(private val index: Int) : ScriptCommand() {
        private val label: String = "action($index)"
        override fun describe(): String {
            return label
        }

        override fun update(f: Float) {
            // Pull the actor towards the tree point and damp its velocity
            val h = nav.getPoint(8).getPosition()
            val getWorldX = actor.worldX
            val animParam = h.getValues()[0]
            val ease = EaseUtil
            actor.worldX = animParam + ((getWorldX - animParam) * exp(-f * 2.0f).toFloat())
            val getWorldZ = actor.worldZ
            val animParam2 = h.getValues()[1] - 1.0f
            actor.worldZ = animParam2 + ((getWorldZ - animParam2) * exp(-f * 2.0f).toFloat())
            val actorConfig = actorConfig
            val velocity = actorConfig.velocity
            actorConfig.velocity = (
                Vec3(
                    velocity.getComponents()[0] * 0.7f,
                    velocity.getComponents()[1] * 0.7f,
                    velocity.getComponents()[2] * 0.7f
                )
            )
            runUntil(f) { playIdleWhenReady() }
            treeSpine?.worldX = actor.worldX
            treeSpine?.worldY = actor.worldY
            treeSpine?.worldZ = actor.worldZ - 1.0f
        }

        override fun execute() {
            val velocity = actorConfig.velocity
            val zero = Vec2(0.0f)
            velocity.getComponents()[0] = zero.getValues()[0]
            velocity.getComponents()[2] = zero.getValues()[1]
            // Winter can turn 0 into 5 and 2 into 6 here, which changes both the path and the
            // sound listener chosen below.
            val adjustedIndex = adjustIndex(index)
            val animTrack =
                activityMixer.playTrack(0, animationPaths[adjustedIndex], false)
            // Adjusted index 5 (winter kick) gets the same kick sound as 0. Index 1 gets treeshake
            // and index 2 treeshake2, and the remaining indices (3, 4, 6, 7, 8) get no sound
            // listener.
            if (adjustedIndex != 5) {
                when (adjustedIndex) {
                    0 -> animTrack?.setListener { state, i, trackEntry, str ->
                        playKickSound(
                            state,
                            i,
                            trackEntry,
                            str
                        )
                    }

                    1 -> animTrack?.setListener { state, i, trackEntry, str ->
                        playShakeSound(
                            state,
                            i,
                            trackEntry,
                            str
                        )
                    }

                    2 -> animTrack?.setListener { state, i, trackEntry, str ->
                        playShakeSound2(
                            state,
                            i,
                            trackEntry,
                            str
                        )
                    }
                }
            } else {
                animTrack?.setListener { state, i, trackEntry, str ->
                    playKickSound(
                        state,
                        i,
                        trackEntry,
                        str
                    )
                }
            }
            val i2 = index
            // Uses the unadjusted index, so ShakeAction(4), for example, never touches the tree
            // skeleton.
            if (i2 < 3) {
                val animIndex = resolveAnimIndex(i2)
                // For example, index 0 in autumn resolves to 4, "kick_autumn_tree", played once on
                // track 0.
                val track = findSkeleton().setAnimation(0, trackNames[animIndex], false, false)
                track.setTimeScale(DebugFlags.timeScale)
                track.setListener { state, i, trackEntry, str ->
                    playKickSound2(
                        state,
                        i,
                        trackEntry,
                        str
                    )
                }
                // In winter, kicks (0) and shakes (1) both play "kick_winter_tree" on the extra
                // tree.
                val resolveSeasonSlot = resolveSeasonSlot(index)
                if (resolveSeasonSlot >= 0) {
                    treeSpine?.setVisible(true)
                    treeSpine?.setScale(actor.getScale())
                    findTreeSpineObject()?.setAnimation(
                        0,
                        winterAnimationNames[resolveSeasonSlot],
                        false,
                        false
                    )
                }
            }
        }

        // Switches the tree to its idle loop once both the actor's and the tree's tracks are done
        private fun playIdleWhenReady(): Boolean {
            // Track 0 of the actor's spine and track 0 of the tree are both checked, so whichever
            // animation is longer sets when the command ends.
            val trackEntry = spine.trackEntries[0]
            val current = findSkeleton().getState().getCurrent(0)
            if ((trackEntry == null || trackEntry.isComplete) && (current == null || current.isComplete)) {
                findSkeleton().setAnimation(0, trackNames[8], true, false).setTimeScale(DebugFlags.timeScale)
                return true
            }
            return false
        }

        private fun playKickSound(
            state: SpineAnimationState,
            type: Int,
            e: SpineTrackEntry,
            name: String
        ) {
            // Sounds fire only on the "snd" event (event type 5).
            if (type == 5 && name == "snd") {
                // Played on the actor's track for kicks, including the winter kick at adjusted
                // index 5.
                val createSound = getSoundTarget().createSound("kick.ogg")
                getSoundTarget().play(createSound)
            }
        }

        private fun playKickSound2(
            state: SpineAnimationState,
            type: Int,
            e: SpineTrackEntry,
            name: String
        ) {
            if (type == 5 && name == "snd") {
                val createSound = getSoundTarget().createSound("kick2.ogg")
                getSoundTarget().play(createSound)
            }
        }

        private fun playShakeSound2(
            state: SpineAnimationState,
            type: Int,
            e: SpineTrackEntry,
            name: String
        ) {
            if (type == 5 && name == "snd") {
                // Attached to the actor's track only when the adjusted index is 2.
                val createSound = getSoundTarget().createSound("treeshake2.ogg")
                getSoundTarget().play(createSound)
            }
        }

        private fun playShakeSound(
            state: SpineAnimationState,
            type: Int,
            e: SpineTrackEntry,
            name: String
        ) {
            if (type == 5 && name == "snd") {
                // Attached to the actor's track only when the adjusted index is 1.
                val createSound = getSoundTarget().createSound("treeshake.ogg")
                getSoundTarget().play(createSound)
            }
        }
    }

    /**
     * The host stands at nav point 8, the same point the actions pull the actor towards, facing
     * the -1 way (left).
     */
    private inner class TreeHost : BaseTarget() {
        init {
            nodeId = 8
            direction = DirectionUtil.directionFor(-1)
            // Sets mode 1 on the target; the node and direction above fix where and how the host
            // stands.
            setMode(1)
        }

        override fun buildScript(): ActivityEvent {
            // Returns the enclosing scene, so the script this target builds is the same scene that
            // queues the shake commands.
            return this@AppleTreeScene
        }
    }

    companion object
}
