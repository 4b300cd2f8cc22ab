/*
 * Runs grandpa's mushroom-hunting walk. doStart installs a looping mushroom animator and a head
 * turner, then queues the entry commands. Each onEnter picks a heading and step length and passes
 * the planned move through pickImpact, which weighs a crossing of the off-screen line against a
 * crossing of the ground borders. The result is an ordinary walk followed by idleAction, a turn
 * chosen by escapeBorder, or the off-screen handling in applySideImpact. Shared state is the lazy
 * bounds segment and the actor position, which every finder reads.
 */
package app.grandpa

import actor.command.GoCommand
import actor.command.PlayAnimationAction
import actor.command.WaitDoorCommand
import angles.AngleUtil
import app.commands.HeadTurnActor
import app.commands.HomePair
import app.commands.ScriptHuman
import app.gesture.scroll.LandscapeNest
import collection.MathUtils
import collection.Playlist
import collision.Intersections
import geom.Segment
import geom.Vec2
import kotlin.random.Random
import landscape.spine.Animator
import nav.DebugFlags
import nav.DirectionUtil
import nav.NavMath
import logging.Logger
import rs.core.log
import rs.core.severe

class GrandpaMushrooms : BaseScene("grandpa_new_mushrooms") {
    /**
     * Three minutes in milliseconds (180000). applySideImpact compares the scene's elapsedTime
     * against it to choose between reappearing at the edge and re-entering through enterScene.
     */
    private val timeoutMs = 3 * 60 * 1000L
    private val areaWidth = 360f
    private val areaHeight = 250f

    /**
     * Built on first access, so the ground limits are read from gameContext then. findBorderImpact
     * and nearBorder both test against this one segment.
     */
    private val bounds by lazy { createBounds() }

    /**
     * Undoes what doStart installs, so the actor keeps neither the mushroom animator nor the head
     * turner once the scene ends.
     */
    override fun doFinish() {
        log("GrandpaMushrooms.doFinish()")
        grandpa.variant = null
        grandpa.setHeadTurner(null)
    }

    override fun doStart() {
        log("GrandpaMushrooms.doStart()")

        grandpa.variant = Animator().apply {
            setFolder("mushrooms")
            setCount(7)
            setStep(5)
            setSpeed(.7f)
            setRotation("mushrooms/rotation/180")
            // One frame that loops and does not reverse, so the variant animation repeats until
            // doFinish removes it.
            addFrame(Animator.AnimationFrame().apply {
                setReverse(false)
                setLoop(true)
            })
        }

        grandpa.setHeadTurner(
            HomePair(
                homeIn = "mushrooms/home_in" to "open_home_in",
                homeOut = "mushrooms/home_out" to "open_home_out",
            ).apply {
                setScale(2.5f)
            }
        )

        // The queue runs in order: wait for the door, then Spawn, HomeOut and Turn.
        grandpa.baseAnimation = "walk"
        grandpa.direction = 2
        addCommand(WaitDoorCommand())

        addCommand(Spawn())
        addCommand(HomeOut())
        addCommand(Turn())
    }

    override fun onEnter() {
        // Runs first so that a runaway position throws, or pauses play in debug, before a new move
        // is planned.
        checkBounds()

        val curAngle = human.getFacingAngle()
        val nextAngle = chooseNextAngle()
        log("currentAngle=$curAngle, nextAngle=$nextAngle")

        // Octant headings step 100 to 400 units and other headings 50 to 75. For example,
        // nextFloat 0.5 gives 250 or 62.5.
        val steps = if (AngleUtil.isOctant(nextAngle))
            (100f + Random.nextFloat() * 300f)
        else
            (50f + Random.nextFloat() * 25f)

        var delta = human.computeMoveDelta(nextAngle, steps)
        val pos = human.worldPositionXZ

        val deBug = ((spine as? HeadTurnActor)?.getAngleSuffix())
        log("doThinking(), delta=$delta, pos=$pos, currentAngle=$deBug, nextAngle=$nextAngle")
        val impact = pickImpact(delta)
        // A viewport impact is handed to applySideImpact. A border impact that already blocks the
        // move (t <= 0), or that leaves under 50 units, is handed to escapeBorder. Any other
        // impact only shortens delta before the walk.
        if (impact != null) {
            log("impact=$impact")
            delta = impact.delta
            if (impact.hasImpact()) {
                // Only logs. The clipped delta is still used.
                if (delta.length() > 300f) {
                    severe("impact delta length is too long")
                }
            }
            if (impact.type == ViewportImpact_TYPE) {
                applySideImpact(impact as ViewportImpact)
                return
            }

            if (impact.type == BorderImpact_TYPE) {
                if (impact.hasImpact() || delta.length() < 50f) {
                    escapeBorder()
                    return
                }
                log("delta after impact=$delta")
            }
        }

         // Queued after the walk, so idleAction runs only when the queue reaches this callback.
         walkTo(grandpa.worldPositionXZ + delta)

        addCallback {
            idleAction()
        }
    }

    override fun isPlainWalkAnim(baseAnim: String): Boolean {
        // Because && binds tighter than ||, the home_ exclusion applies only to walk names. Any
        // mushrooms/idle name counts as plain.
        return baseAnim.startsWith("mushrooms/walk") && !baseAnim.contains("home_")
                ||
                baseAnim.startsWith("mushrooms/idle")
    }

    override fun pickDirectionalAnimation(baseAngle: Float, skipVariant: Boolean): String {
        // For the walk base animation, the angle is negated unless skipVariant is set, then
        // brought into range. For example, 90 without skipVariant gives (-90 + 360) % 360 = 270
        // before snapping to a sector label.
        if (spine.baseAnimationKey == "walk") {
            val degrees = 360f
            var angle: Float = (baseAngle * (if (skipVariant) 1 else -1) + degrees) % degrees
            return "mushrooms/walk/" + AngleUtil.sector(AngleUtil.snapAngle(angle)).label
        }
        return super.pickDirectionalAnimation(baseAngle, skipVariant)
    }

    override fun isReady(): Boolean {
        // The scene can start only when the base checks pass and the season is summer or autumn.
        return super.isReady() && (season == "summer" || season == "autumn")
    }

    private fun walkTo(target: Vec2) {
        // Every walk step is issued with the stop and wait-cycle flags set, here and in
        // applySideImpact.
        addCommand(GoCommand(target).apply {
            setStop(true)
            setWaitCycle(true)
        })
    }

    /**
     * Re-entry path: go to the origin with direction 2 and target direction 1, wait for the door,
     * run the arrival command, then advance the script.
     */
    private fun enterScene() {
        addCommand(GoCommand(2, Vec2(0f, 0f)).apply {
            setTargetDirection(1)
        })
        addCommand(WaitDoorCommand())
        addCommand(createArrivalCommand())
        advanceScript()
    }

    private fun idleAction() {
        // A 20% branch queues either a 1 to 2 second wait (70%) or look_for after clearing the
        // queue (30%). It then ends here 80% of the time, so 0.2 × 0.8 = 16% of calls stop after
        // the interlude.
        if (Random.nextFloat() < 0.2f) {
            if (Random.nextFloat() < 0.7f) {
                val wait = (MathUtils.randomRange(1f, 2f) * 1000f).toLong()
                addWait(wait)
            } else {
                clearQueue()
                playAnimation("mushrooms/look_for")
            }

            if (Random.nextFloat() < .8f) {
                return
            }
        }


        // Weighted pick of one of three gestures. The clearQueue that follows drops any wait
        // queued just above.
        val ScriptAnim = Playlist(
            .2f to "mushrooms/pluck",
            .1f to "mushrooms/kick",
            .1f to "mushrooms/it_seemed",
        ).pick()

        clearQueue()
        addCommand(PlayAnimationAction(ScriptAnim))
    }

    private fun pickImpact(delta: Vec2): Impact? {
        // If only one finder reports, that one wins. Otherwise a border impact with t <= 0 wins,
        // then a viewport impact with t <= 0, then the shorter clipped delta, with the border
        // winning ties. For example, viewport 120 against border 80 returns the border impact.
        val viewportImpact = findOffViewportImpact(delta)
        val borderImpact = findBorderImpact(delta)
        if (viewportImpact == null && borderImpact == null) {
            return null
        } else if (viewportImpact == null) {
            return borderImpact
        } else if (borderImpact == null) {
            return viewportImpact
        }

        if (!borderImpact.hasImpact()) {
            return borderImpact
        }

        if (!viewportImpact.hasImpact()) {
            return viewportImpact
        }

        val viewportDelta = viewportImpact.delta.length()
        val borderDelta = borderImpact.delta.length()
        if (viewportDelta < borderDelta) {
            return viewportImpact
        }
        return borderImpact
    }

    private fun findOffViewportImpact(delta: Vec2): ViewportImpact? {
        // The side comes from the sign of delta.x: negative gives 1, otherwise 2. The test line
        // runs in z from the horizon to 500 beyond it, at either the fixed x of ±200 or the
        // spine's off-viewport x.
        val projector = villageLandscape.projector
        val direction = if (delta.x < 0f) 1 else 2
        val groundZ = projector.horizonY()
        val offZ = groundZ + 500f
        val offX = 200f * DirectionUtil.sign(direction)
        val groundX = offX
        val groundPoint = projector.project(groundX, groundZ)
        val offPoint = projector.unproject(groundPoint, offZ)
        val groundOffGround = spine.getOffViewportWorldX(direction, groundZ)
        val groundOffOff = spine.getOffViewportWorldX(direction, offZ)
        // Use whichever line lies further out: the fixed one or the viewport edge
        val offGround = if (DirectionUtil.sign(direction) * (groundOffGround - offX) < 0f) {
            offX to offPoint
        } else {
            groundOffGround to groundOffOff
        }

        val offScreenSegment = Segment(Vec2(offGround.first, groundZ), Vec2(offGround.second, offZ))

        if (direction == 2) {
            offScreenSegment.flip()
        }
        val actorSegment = Segment(grandpa.worldPositionXZ, grandpa.worldPositionXZ + delta)
        val dirSegment = actorSegment.delta()
        if (!Intersections.intersects(offScreenSegment, dirSegment)) {
            return null
        }
        val t = actorSegment.intersectionParam(offScreenSegment)
        // A missing t, or t above 1, means the line lies beyond the planned end point. Otherwise
        // delta * t is the part of the move up to the line.
        if (t == null || t > 1f) {
            return null
        }

        return ViewportImpact(direction, ViewportImpact_TYPE, t, delta * t)
    }

    private fun findBorderImpact(delta: Vec2): Impact? {
        // The probe is the move lengthened by extend(50f). It is tested against bounds and against
        // two segments at the near and far z, spanning x 0 to 100.
        var bestImpact: Impact? = null
        val demon = Segment(grandpa.worldPositionXZ, grandpa.worldPositionXZ + delta).copy()
        demon.extend(50f)

        for (border in arrayOf(
            bounds,
            Segment(Vec2(0f, getTopBound()), Vec2(100f, getTopBound())),
            Segment(Vec2(100f, getBottomBound()), Vec2(0f, getBottomBound())),
        )) {
            if (Intersections.intersects(border, demon.delta())) {
                val t = demon.intersectionParam(border)
                if (t != null && t <= 1f) {
                    // A crossing at or behind the start ends the search at once, with delta * t
                    // and t <= 0, so hasImpact is false.
                    if (t <= 0f) {
                        bestImpact = Impact(BorderImpact_TYPE, t, delta * t)
                        break
                    }

                    // The probe is cut at the crossing and pulled back 50, and only the shortest
                    // such end point is kept.
                    val impactSegment = demon.copy()
                    impactSegment.scaleBy(t)
                    impactSegment.extend(-50f)
                    if (bestImpact == null || impactSegment.point().length() < bestImpact.delta.length()) {
                        bestImpact = Impact(BorderImpact_TYPE, t, impactSegment.point())
                    }
                }
            }
        }

        return bestImpact
    }

    private fun chooseNextAngle(): Int {
        // Returns either a reversed heading, an unchanged heading, a ±45 turn, or a quantized
        // heading.
        val base = human.getFacingAngle()
        var angle = base

        // Applies only for direction 2 and positive worldX. The distance along a 100-unit ray in
        // +x to bounds is mapped from 0..250 to 1..0.01, so a border at distance 0 always triggers
        // the reverse.
        fun nearBorder(): Boolean {
            if (grandpa.direction != 2) {
                return false
            }

            if (!(human.worldX > 0f)) {
                return false
            }

            val humanBorderDemonSegment = Segment(
                Vec2(human.worldX, human.worldZ),
                Vec2(human.worldX + 100f, human.worldZ)
            )
            val impactT = humanBorderDemonSegment.intersectionParam(bounds)
            if (impactT == null) {
                return false
            }

            val t = impactT
            val dist = t * 100f
            val maxDist = 250f
            val scare = NavMath.mapRange(dist, 0f, maxDist, 1f, .01f)
            return Random.nextFloat() < scare
        }

        val doubleTurn = nearBorder()

        // Drawn on every call, even when the reversal below returns first.
        val randomizeAngle = run {
            Random.nextFloat() < .5f
        }

        if (doubleTurn) {
            // For example, base 315 gives 495 % 360 = 135.
            angle = base + 180
            return angle % 360
        }

        if (randomizeAngle) {
            // A cardinal heading is kept. An octant heading, which the check requires, turns 45
            // degrees either way at random.
            if (AngleUtil.isCardinal(angle)) {
                return base
            }

            check(AngleUtil.isOctant(angle))
            return base + if (Random.nextBoolean()) 45 else - 45

        } else {
            return AngleUtil.quantize(angle)
        }
    }

    /**
     * The near and far ground z limits serve as the top and bottom border lines.
     */
    private fun getTopBound(): Float {
        val near = gameContext.groundLimits.nearZ.value
        return near
    }

    private fun getBottomBound(): Float {
        val far = gameContext.groundLimits.farZ.value
        return far
    }

    private fun getLeftBound(): Float {
        // Both x bounds evaluate to 360 - 50 = 310.
        val leftX = areaWidth - 50f
        return leftX
    }

    private fun getRightBound(): Float {
        val rightX = areaWidth - 50f
        return rightX
    }

    private fun createBounds(): Segment {
        // Runs from (left x, near z) to (right x, far z).
        val segment = Segment(Vec2(getLeftBound(), getTopBound()), Vec2(getRightBound(), getBottomBound()))
        return segment
    }

    private fun escapeBorder() {
        // The candidates are ordered from smallest to largest turn, and the weights are kept only
        // in the pairs. Each candidate is probed with a 50-unit step through findBorderImpact and
        // survives only if no border is hit.
        val directions = arrayOf(
            4f to -45,
            4f to 45,
            3f to -90,
            3f to 90,
            2f to -135,
            2f to 135,
            1f to 180,
        )
        val angle = human.getFacingAngle()
        val hardMode = human.requireVariant().currentFrame().supportsVertical()

        val choices = mutableListOf<Pair<Float, Int>>()

        // Keep only the turns that lead away from every border
        for ((w, delta) in directions) {
            // For example, facing 30 with -45 gives (30 - 45 + 360) % 360 = 345.
            val suggestedAngle = (angle + delta + 360) % 360
            // Without vertical support in the current frame, diagonal headings are skipped.
            if (!hardMode && AngleUtil.isDiagonal(suggestedAngle)) {
                continue
            }
            val delta = human.computeMoveDelta(suggestedAngle, 50f)
            val impact = findBorderImpact(delta)
            if (impact == null) {
                choices.add(w to suggestedAngle)
            }
        }

        if (choices.isEmpty()) {
            // Every candidate hit a border, so the turn cannot be chosen.
            throw IllegalStateException("Border hard impact. No way out found.")
        }

        var bestChoice = choices.first()

        if (!hardMode) {
            // Without hardMode, a first choice that isCardinal accepts but that lies on a
            // different side from the current heading is swapped for the first choice that is a
            // multiple of 180. The check asserts that the replacement is on the same side as the
            // first choice.
            val suggestedAngleIsDiagonal = AngleUtil.isCardinal(bestChoice.second)
            val suggestedAngleAndCurrentAngleAreInDifferentHemispheres = AngleUtil.side(angle) != AngleUtil.side(bestChoice.second)
            if (suggestedAngleIsDiagonal && suggestedAngleAndCurrentAngleAreInDifferentHemispheres) {
                val firstResortPair = choices.find { it.second % 180 == 0 }
                if (firstResortPair != null) {
                    check(AngleUtil.side(firstResortPair.second) == AngleUtil.side(bestChoice.second))
                    bestChoice = firstResortPair
                }
            }
        }

        val bestAngle = bestChoice.second

        val delta = human.computeMoveDelta(bestAngle, 50f)
        log("after hard impact, delta=$delta, bestAngle=$bestAngle")
        walkTo(grandpa.worldPositionXZ + delta)
    }

    private fun applySideImpact(impact: ViewportImpact) {
        val delta = impact.delta
        // The walk up to the impact is queued only when the sign of delta.x times the sign of the
        // unqualified direction is positive.
        if (impact.hasImpact()) {
            val impactFacing = NavMath.signOf(delta.x)
            val movementDirection = direction
            val impactMovingOpposite = impactFacing * DirectionUtil.sign(movementDirection) > 0
            if (impactMovingOpposite) {
                addCommand(GoCommand(grandpa.worldPositionXZ + delta).apply {
                    setStop(true)
                    setWaitCycle(true)
                })
            }
        }
        val timeout = 500L
        addWait(timeout)
        // Runs after a 500 ms wait. newWorldX uses worldX at that moment plus the clipped x delta.
        addCallback {
            val newWorldX = grandpa.worldX + impact.delta.x
            // Out of time only while grandpa's direction is 1 and more than timeoutMs has elapsed.
            val outOfTime = grandpa.direction == 1 && this.elapsedTime > timeoutMs
            if (!outOfTime) {
                grandpa.worldX = newWorldX
                log("Off Viewport spawn, newWorldX=$newWorldX, impact.side=${impact.side},  pos=${grandpa.worldPositionXZ}")
                grandpa.direction = DirectionUtil.getDirection(impact.side)
                // Standing angle 0 for direction 2, otherwise 180.
                grandpa.setStand(
                    if (grandpa.direction == 2)
                        0
                    else
                        180
                )
            } else {
                grandpa.direction = DirectionUtil.getDirection(impact.side)
                // The actor is placed at the near z limit before enterScene queues the re-entry.
                grandpa.worldZ = gameContext.groundLimits.nearZ.value
                grandpa.worldX = newWorldX
                enterScene()

            }
        }
    }

    private fun checkBounds() {
        // An x above 500, or a z past maxZ, logs both values and throws. In debug builds it pauses
        // landscape play instead.
        if (grandpa.worldX > 500f || grandpa.worldZ > gameContext.groundLimits.maxZ.value) {
            if (!DebugFlags.enabled) {
                Logger.putValue("Grandpa.worldX", grandpa.worldX)
                Logger.putValue("Grandpa.worldZ", grandpa.worldZ)
                throw IllegalStateException("Grandpa gone way too far")
            } else {
                val parent = villageLandscape.parent as LandscapeNest
                parent.setPlay(false)
            }
        }
    }

    /**
     * impactValue is the intersection parameter t. hasImpact is true only for t > 0, and its check
     * fails above 1, which the finders filter out beforehand.
     */
    private open class Impact(val type: Int, private val impactValue: Float, val delta: Vec2) {
        fun hasImpact(): Boolean {
            check(impactValue <= 1f)
            return impactValue > 0
        }

        override fun toString(): String {
            return "type=$type, delta=$delta"
        }

        companion object {

        }
    }

    /**
     * Adds the side, 1 or 2, chosen in findOffViewportImpact, which applySideImpact converts into
     * grandpa's direction.
     */
    private class ViewportImpact(val side: Int, type: Int, impactValue: Float, delta: Vec2) : Impact(type, impactValue, delta) {
        override fun toString(): String {
            return super.toString() + ", side=" + DirectionUtil.name(side)
        }
    }

    companion object

}

/**
 * onEnter compares these type codes to route border and viewport impacts.
 */
const val BorderImpact_TYPE = 2
const val ViewportImpact_TYPE = 1
