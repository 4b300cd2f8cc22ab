/*
 * Runs a sunbathing scene for the grandpa actor: onStart faces him a random way, plays the start
 * animation and listens for "rain", and each onEnter queues one more idle or rotation animation
 * until rain or elapsed time ends the scene. Whether he lies on his stomach is read from the
 * current track-0 animation name, so a roll back is queued before the closing "sunbathe/end".
 * Sunbathe animations run at 0.75 speed, and the scene is only ready in warm, sunny, dry weather.
 */
package app.grandpa

import actor.command.PlayAnimationAction
import actor.command.PlayAnimationAtStartAction
import events.EventBus
import geom.Vec2
import kotlin.random.Random
import script.ActivityEvent
import util.WeightedRandom
import village.BaseTarget
import village.ScriptTarget

class GrandpaSunbatheState : BaseScene("grandpa_sunbathe"), EventBus.EventListener {
    private var rainStarted = false
    /**
     * Built once on first access through idleLazy and returned on every later read.
     */
    override val linkedScript: ScriptTarget? get() {
        return this.idleLazy.value
    }

    override fun isPlainWalkAnim(baseAnim: String): Boolean {
        // Stomach and rotation poses are not treated as plain walk animations; every other name
        // falls back to the base rule.
        return if (listOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2").contains(baseAnim)) {
            false
        } else super.isPlainWalkAnim(baseAnim)
    }

    private inner class RandomIdleTrack() : BaseTarget() {
        init {
            val random = Random
            this.direction = if (random.nextBoolean()) 1 else 2
            // Fraction in [0.4, 0.6) of the way along the chosen segment.
            val nextFloat = 0.4f + random.nextFloat() * 0.2f
            val target: Vec2
            // Each of the three targets has a one-in-three chance; e.g. fraction 0.5 in the last
            // case gives the point (75, 0) from node 46.
            when (random.nextInt(3)) {
                0 -> {
                    this.targetId = 0
                    target = this@GrandpaSunbatheState.nav.node(52).position.sub(this@GrandpaSunbatheState.nav.node(this.startNodeId).position).mul(nextFloat)
                }
                1 -> {
                    this.targetId = 52
                    target = this@GrandpaSunbatheState.nav.node(50).position.sub(this@GrandpaSunbatheState.nav.node(52).position).mul(nextFloat)
                }
                else -> {
                    this.targetId = 46
                    target = Vec2(nextFloat * 150f, 0f)
                }
            }
            this.targetPoint = target
        }
        override protected fun buildScript(): ActivityEvent {
            return this@GrandpaSunbatheState
        }
    }

    override fun onResetState() {
        // Cleared so that rain seen in an earlier run does not end the next run at once.
        rainStarted = false
        val random = Random
        grandpa.setSkinName(BaseScene.skinNames.random(random))
    }

    private val sunbatheSpeed = 0.75f
    private val sunbatheAnims = arrayOf<String?>("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")
    override fun onEnter() {
        // More than 120 seconds in ends the scene just as rain does.
        val isTodaySand = elapsedSeconds > 120
        val hasRotation = listOf("sunbathe/idle_stomach", "sunbathe/rotation").contains(spine.animationNames.get(0))
        if (rainStarted || isTodaySand) {
            if (hasRotation) addCommand(PlayAnimationAction("sunbathe/rotation2"))
            addCommand(PlayAnimationAction("sunbathe/end"))
            advanceScript()
            return
        }
        if (hasRotation) {
            // Weighted choice: stay on the stomach three times as often as rolling back
            val random = WeightedRandom(Pair(3f, 0), Pair(1f, 1))
            val isFirstRotation = random.next() == 0
            if (isFirstRotation) addCommand(PlayAnimationAction("sunbathe/idle_stomach")) else addCommand(PlayAnimationAction("sunbathe/rotation2"))
            return
        }
        // Weights 2:2:1 give idle and idle2 40% each and a roll onto the stomach 20%.
        val random = WeightedRandom(
            2f to "sunbathe/idle",
            2f to "sunbathe/idle2",
            1f to "sunbathe/rotation"
        )
        val animId = random.next()
        addCommand(PlayAnimationAction(animId))
    }

    private val idleLazy = lazy { RandomIdleTrack() }
    override fun getAnimationSpeedFor(index: Int, name: String): Float {
        for (animId in sunbatheAnims) {
            if (animId == name) {
                return sunbatheSpeed
            }
        }
        return super.getAnimationSpeedFor(index, name)
    }

    override fun getRotationAnim(walkAnim: String, isIdle: Boolean): String? {
        // The end pose has a rotation only while idle; when moving this returns null.
        if (walkAnim == "sunbathe/end") {
            return if (isIdle) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, isIdle)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") rainStarted = true
    }

    override fun subscribeEvents() {
        val queue = eventBus
        queue.removeListener(this)
    }

    override fun onStart() {
        val isFlipped = Random.nextBoolean()
        direction = if (isFlipped) 1 else 2
        addCommand(PlayAnimationAtStartAction("sunbathe/start"))
        // Rain events reach onEvent, which sets rainStarted so the next onEnter ends the scene.
        eventBus.addListener("rain", this)
    }

    override fun isReady(): Boolean =
        super.isReady() && mapTools.current.temperature.value >= 16f && villageLandscape.context.light.sunElevation > 15.0 && mapTools.rain == 0f

    override fun onEvent(e: Any?) {
        // Any argument that is not an EventBus.Event throws ClassCastException.
        onRainEvent(e as EventBus.Event)
    }

    companion object {
    }
}
