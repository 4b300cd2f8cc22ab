/*
 * Coordinates a two-actor scene in which the grandma actor milks the cow: thinkA queues grandma's
 * steps and thinkB queues the cow's. randomizeM picks an animation variant and a milking duration.
 * The start animation's "on" event hangs the bucket on grandma, and a queued callback then starts
 * the bucket's "filling" animation and records milkStartTime. Each MilkingAction frame polls
 * update(), and once milkingDone is set both think methods queue their end sequences and finish
 * the activity. The bucket spine is lateinit and is created in
 * ScriptGrandmaWaitCowOnTarget.doStart, which must run before startBucketM or setFull touch it.
 */
package app.scene2

import actor.command.ExitCommand
import actor.command.PlayAnimationAction
import actor.command.PlayAnimationAtStartAction
import actor.command.ScriptCommand
import actor.command.SetAnimationFrameCommand
import animal.AnimalTargetScript
import animal.AnimalWalkActivity
import app.commands.WalkToTargetCommand
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import app.pasture.Cow
import app.pasture.CowBehavior
import collection.MathUtils
import script.ActivityEvent
import geom.Vec2
import kotlin.math.max
import kotlin.math.min
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import village.map.VillageLevel as Location
import nav.Diagnostics
import nav.DirectionUtil
import util.RandomUtil
import village.BaseTarget
import village.IdleAction
import village.LandscapeScript

class GrandmaCowMilking(private val grandma: GrandmaActor, private val cow: Cow) : VillageSceneScript(grandma, cow) {
    private var milkingDone = false
    /**
     * Counts the MilkingAction steps thinkA has queued; getMilkRate ramps from it.
     */
    private var fillLevel = 0
    /**
     * Zero means filling has not started, so update() ignores the clock until startBucketM sets
     * it.
     */
    private var milkStartTime = 0L
    private var quickMilk = false
    private var variant = 0
    private lateinit var bucket: SpineActor
    /**
     * bucketRaised and bucketLowered are kept mutually exclusive by the two setters below.
     */
    private var bucketRaised = false
    private var bucketLowered = false
    // walk map node where the milking takes place
    private val milkingPointId = 25

    /**
     * Registers finishMilkTask as a script callback; the event it receives is ignored.
     */
    private fun finishScript(sc: LandscapeScript) {
        sc.addCallback { finishMilkTask(sc, it) }
    }

    private fun finishMilkTask(sc: LandscapeScript, e: ActivityEvent) {
        sc.getScriptActor().finishActivity()
        sc.extractAI()
    }

    /**
     * Linear ramp clamped to [1, 8]: fillLevel 2 gives t=0.08 and 8t=0.64, which is raised to 1;
     * fillLevel 5 gives 1.6; fillLevel 25 or more gives 8.
     */
    private fun getMilkRate(): Float {
        val t = min(1F, fillLevel.toFloat()/25)
        return max(1f, 8*t)
    }

    private fun setBowlLowered(ok: Boolean) {
        // This guard makes repeated calls no-ops and stops the two setters, which call each other,
        // from redoing work.
        if (bucketLowered==ok) return
        bucketLowered = ok
        if (bucketLowered) {
            // Clears the raised state first so both flags are never true; that call removes the
            // item only if the bucket was raised.
            setBowlRaised(false)
            grandma.removeItem("bucket")
            grandma.setSlotAndBone("bucket", "bucket")
            // The lowered bucket uses index 3 with a +30 y offset, while the raised one uses index
            // 1 with -30.
            grandma.attachItem(0, 3, "bucket", null, 0f, 1f, Vec2(0f, 30f))
        }
        else {
            grandma.removeItem("bucket")
        }
    }

    private fun setBowlRaised(ok: Boolean) {
        if (bucketRaised==ok) return
        bucketRaised = ok
        if (bucketRaised) {
            setBowlLowered(false)
            grandma.removeItem("bucket")
            grandma.attachItem(0, 1, "bucket", null, 0f, 1f, Vec2(0f, -30f))
        }
        else {
            grandma.removeItem("bucket")
        }
    }

    /**
     * Spine event handler for the start animation; only the "on" event lowers the bucket.
     */
    private fun onEvent(name: String) {
        if (name=="on") {
            setBowlLowered(true)
        }
    }

    /**
     * Scales the fill so it lasts milkDuration ms: a 2 s track with milkDuration 10000 gives
     * 2000/10000 = 0.2, so it plays over 10 s.
     */
    private fun startBucketM(e: ActivityEvent) {
        milkStartTime = Diagnostics.now()
        val track = bucket.spine.setAnimation(0, "filling", false)
        track.setAnimationStart(0f)
        track.setTimeScale(track.getTrackDuration()*1000/milkDuration)
    }

    /**
     * Handler for the end animation; "off" takes the lowered bucket away.
     */
    private fun offEvent(name: String) {
        if (name=="off") setBowlLowered(false)
    }

    fun getAnimName(name: String): String {
        var anim = "milk/"+name
        // Variant 2 picks the alternate animation set by adding "2" to the name, for example
        // "milk/start".
        if (variant==2) anim += "2"
        return anim
    }

    public fun getActivityName(): String {
        return "activity_milking"
    }

    override fun onStart() {
    }

    /**
     * Animation speed for MilkingAction when quickMilk is false.
     */
    private var animationScale = 1f
    /**
     * Fill time in milliseconds; randomizeM replaces it.
     */
    private var milkDuration: Long = 10000

    /**
     * Variant 0 or 2 with equal odds; about half the time quickMilk fixes 10000 ms, otherwise
     * randomBetween(10, 30) seconds are converted to ms.
     */
    fun randomizeM() {
        val rg = RandomUtil
        variant = if (rg.nextBoolean()) 0 else 2
        quickMilk = rg.nextF()<0.5f
        milkDuration =
            if (quickMilk) 10000L else MathUtils.randomBetween(10, 30)*1000L
    }

    /**
     * require throws IllegalArgumentException for any other script type. Phase 0 queues the start
     * sequence; later steps queue either the end sequence or one more MilkingAction.
     */
    override fun thinkA(s: LandscapeScript) {
        require(s is GrandmaBaseScript)
        setStepCount(getStepCount() + 1)
        if (getPhase() == 0) {
            grandma.setBusy(true)
            setBowlRaised(false)
            val action: PlayAnimationAction = PlayAnimationAtStartAction(getAnimName("start"))
            action.setOnEvent { onEvent(it) }
            s.addCommand(action)
            // Added after the start animation command, so the fill timer is armed by this callback
            // rather than when thinkA runs.
            s.addCallback { startBucketM(it) }
            return
        }
        // Only update() sets milkingDone, so this branch runs once milkDuration has passed since
        // startBucketM.
        if (milkingDone) {
            val action: PlayAnimationAction = PlayAnimationAtStartAction(getAnimName("end"))
            action.setOnEvent { offEvent(it) }
            s.addCommand(action)
            finishScript(s)
            return
        }
        // Each further step raises fillLevel; the milk rate stops growing at 25 steps.
        fillLevel++
        s.addCommand(MilkingAction())
    }

    /**
     * Cow side of the scene: it finishes with a moo when milking is done and otherwise moos or
     * waits 100 ms per step.
     */
    override fun thinkB(s: LandscapeScript) {
        require(s is CowBehavior) { "not ScriptCow, s=$s" }
        setStepCount(getStepCount() + 1)
        if (milkingDone) {
            s.addCommand(s.MooActivity("idle/moo_2_big"))
            s.addPlayAnimation("walk/default_head")
            finishScript(s)
            return
        }
        // In quick mode the cow moos once the rate passes 2: fillLevel 6 gives 1.92 and waits,
        // while 7 gives 2.24 and moos.
        if (quickMilk && getMilkRate() > 2f) {
            s.addCommand(s.MooActivity("idle/moo_2_big"))
            return
        }
        s.addWait(100L)
    }

    // milking ends once the bucket fill time has passed
    fun update() {
        // The strict comparison means milking is done only after more than milkDuration ms.
        if (milkStartTime != 0L && Diagnostics.now() - milkStartTime > milkDuration) {
            milkingDone = true
        }
    }

    /**
     * Command for one milking loop; every frame it both checks the scene's done flag and advances
     * the wait on track 0.
     */
    private inner class MilkingAction : ScriptCommand() {
        override fun describe(): String {
            return "milking"
        }

        override fun update(dt: Float) {
            // Qualified so the scene's no-argument update() is called, not this command's
            // update(dt).
            this@GrandmaCowMilking.update()
            updateWaitTrack(0, dt)
        }

        override fun execute() {
            val entry = actor.getAnimationController()
                .start(0, AnimationParams(getAnimName("milk"), false,
                    speed = if (quickMilk) getMilkRate() else animationScale))
            // The safe call skips sound hookup when start returns no entry; each "milk" event
            // plays a numbered sound chosen from nextInt(3)+1.
            entry?.setListener { _, _, _, eventName ->
                if (eventName == "milk") {
                    val i = RandomUtil.nextInt(3) + 1
                    val sound = actor.getSoundController().loadSound("milking_" + i + ".ogg")
                    actor.getSoundController().playSound(sound)
                }
            }
        }
    }

    /**
     * Keeps grandma hidden at nav point 2 until the cow has switched to the milking activity, then
     * raises the bucket and walks her to the milking target.
     */
    inner class ScriptGrandmaWaitCowOnTarget : GrandmaBaseScript("ScriptGrandmaWaitCowOnTarget") {
        private fun playEmptyAnimation(m: SpineActor) {
            m.spine.setAnimation(0, "empty", false)
        }

        override fun doStart() {
            getGrandma().setWorldPositionXZ(nav.getPoint(2).getPosition())
            getGrandma().playAnimation("idle/0")
            getGrandma().setVisible(false)
            // Stores the current wall-clock milliseconds as a JSON number on the landscape info.
            villageLandscape.info.setAttribute("cow_milking_timestamp", kotlinx.serialization.json.JsonPrimitive(System.currentTimeMillis()))
            // Creates the bucket spine showing "empty"; the lateinit bucket is unusable until this
            // runs.
            bucket = gameContext.spines.createSpine("grandma", "bucket", "grandma", "empty", 0.78124994f) { playEmptyAnimation(it) }
        }

        override fun doFinish() {
            getGrandma().resetActivity()
        }

        override fun onEnter() {
            // If either actor has dropped the activity, the script advances and stops waiting.
            if (!cow.isActivityActive(getActivityName()) || !getGrandma().isActivityActive(getActivityName())) {
                advanceScript()
                return
            }
            // The cow has not switched yet, so this check is polled again after 100 ms.
            if (cow.activity!=getActivityName()) {
                addWait(100L)
                return
            }
            setBowlRaised(true)
            // The cast throws if grandma's head target is not a GrandmaCowMilking; the walk target
            // is built on that instance.
            val target = (getGrandma().getHeadTarget() as GrandmaCowMilking).GoToMilkingTarget()
            val command = WalkToTargetCommand(target)
            command.flags = flags
            sendCommand(command)
        }
    }

    /**
     * Cow target 80 units in x from the milking node, with the node's y, priority 2, interruptible
     * and locked.
     */
    inner class CowBackyardTarget : AnimalTargetScript(Location.LocationKind.BACKYARD) {

        init {
            setTargetX(villageLandscape.getWalkMap().getNode(milkingPointId).getPosition().toFloatArray()[0]+80)
            setTargetY(villageLandscape.getWalkMap().getNode(milkingPointId).getPosition().toFloatArray()[1])
            setPriority(2)
            setInterruptible(true)
            setLocked(true)
        }

        override fun buildScript(): CowBehavior {
            return object : CowBehavior() {
                override fun doStart() {
                    getCow().playAnimation("walk/stay")
                    getCow().enterGoingActivity()
                }

                override fun onEnter() {
                    // If either side dropped the activity, the cow walks 800 units times toSign of
                    // its direction and the script advances.
                    if (!grandma.isActivityActive(getActivityName()) || !getCow().isActivityActive(getActivityName())) {
                        val x = getCow().worldX+DirectionUtil.toSign(getCow().direction) * 800
                        sendCommand(AnimalWalkActivity(x))
                        advanceScript()
                        return
                    }
                    // Grandma has already entered the activity, so this pass adds nothing.
                    if (grandma.activity==getActivityName()) return
                    val rg = RandomUtil
                    // The two draws are independent: a walk-head animation 50% of the time, the
                    // big moo 25% and the short moo 25%.
                    if (rg.nextF()<0.5f) { // walk
                        addPlayAnimation("walk/default_head")
                    }
                    else if (rg.nextF()<0.5f) { // moo
                        addCommand(MooActivity("idle/moo_2_big"))
                    }
                    else {
                        addCommand(MooActivity("idle/moo_1"))
                    }
                }
            }
        }
    }

    inner class GoToMilkingTarget : BaseTarget() {

        init {
            // Targets walk node milkingPointId, shifted by -10 in y.
            setRange(milkingPointId)
            setOffsetY(-10f)
            setPriority(2)
            setInterruptible(true)
            setLocked(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : GrandmaBaseScript("goGrandmaMilking") {
                override fun doStart() {
                    getGrandma().enterGoingActivity()
                    getGrandma().playAnimation("idle/0")
                }

                /**
                 * Clears both bucket states so no bucket stays attached when the script ends.
                 */
                override fun doFinish() {
                    setBowlRaised(false)
                    setBowlLowered(false)
                }

                override fun isPlainWalkAnim(baseAnim: String): Boolean {
                    return false
                }

                fun start(e: ActivityEvent) {
                    interaction = this@GrandmaCowMilking
                }

                /**
                 * Turns grandma to face the other way and shows the raised bucket full.
                 */
                fun setFull(e: ActivityEvent) {
                    getGrandma().direction = DirectionUtil.opposite(getGrandma().direction)
                    setBowlRaised(true)
                    bucket.spine.setAnimation(0, "full", false)
                }

                override fun onEnter() {
                    // The activity ended: show the full bucket, walk to an idle target, then exit
                    // the script.
                    if (!getGrandma().isActivityActive(getActivityName()) || !cow.isActivityActive(getActivityName())) {
                        addCallback { setFull(it) }
                        val target = IdleAction()
                        target.setInterruptible(true)
                        val command = WalkToTargetCommand(target)
                        sendCommand(command)
                        addCommand(ExitCommand())
                        return
                    }

                    // Until the cow is heading into the activity, the call result is discarded and
                    // a callback makes this scene grandma's interaction.
                    if (cow.goingActivity!=getActivityName()) {
                        cow.isActivityAllowed(getActivityName())
                        addCallback { start(it) }
                        return
                    }

                    // Otherwise grandma holds her idle frame and checks again after 100 ms.
                    addCommand(SetAnimationFrameCommand(getIdleAnimName()))
                    addWait(100L)
                }
            }
        }
    }
}
