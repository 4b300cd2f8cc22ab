/*
 * Runs grandpa's wandering loop. Each time the spine fires an exit event, onExited schedules a
 * random wait, unless the debug config is on, and sets pendingStart. The next onEnter sees that
 * flag and calls maybeStartSpecialEvent. That call may start a horse season script; otherwise
 * tryRandomAction rolls for rare village scenes, a pig chase, or dog visits to a tree, road or
 * bench. Failing those, it runs a weighted walker activity that reports isReady. Without a pending
 * start, onEnter begins an interruptible idle walk, or suspends the scene when grandpa is not
 * spawned. onStart and dispose add and remove the exit listener as a pair.
 */
package app.grandpa

import app.commands.ScriptHuman
import app.commands.WalkToTargetCommand
import app.dog.Dog
import app.horse.Horse
import app.scene2.DogEatsSausage
import app.scene2.DogRoadActivity
import app.scene2.StickPlayScript
import collection.Playlist
import script.ActivityEvent
import kotlin.random.Random
import nav.DebugFlags
import rs.lib.mp.gl.actor.Actor2dEvent
import village.ActivityResult
import village.IdleAction
import village.map.VillageLevel

class GrandpaWanderActivity : BaseScene("grandpaWander") {

    private var pendingStart = false

    // Weighted pool of activities grandpa may pick while wandering
    private val walkers: Array<Pair<Float, ScriptHuman>> by lazy {
        // All 29 entries weigh 1.0 except GrandpaFavoriteActivity at 2.0 and the two rare spots at
        // 0.1 each, so the favorite weighs twice a normal entry and each rare spot a tenth. Each
        // entry is constructed once, on first use, and attached to actor.
        arrayOf<Pair<Float, ScriptHuman>>(
            1.0f to GrandpaVariantActivity(0),
            1.0f to GrandpaVariantActivity(1),
            1.0f to GrandpaVariantActivity(2),
            1.0f to GrandpaStrollActivity(),
            1.0f to GrandpaSpotActivity(0),
            1.0f to GrandpaSpotActivity(3),
            1.0f to GrandpaSpotActivity(1),
            1.0f to GrandpaSpotActivity(2),
            1.0f to GrandpaRestActivity(),
            1.0f to GrandpaLookAroundActivity(),
            1.0f to GrandpaWellActivity(),
            1.0f to GrandpaChoreActivity(),
            1.0f to GrandpaErrandActivity(),
            1.0f to GrandpaPauseActivity(),
            1.0f to GrandpaStretchActivity(),
            1.0f to GrandpaSitActivity(),
            2.0f to GrandpaFavoriteActivity(),
            1.0f to GrandpaSideActivity(Random.nextInt(2)),
            1.0f to GrandpaWaitActivity(),
            0.1f to GrandpaRareSpotActivity(0),
            0.1f to GrandpaRareSpotActivity(3),
            1.0f to GrandpaGreetActivity(),
            1.0f to GrandpaYardActivity(),
            1.0f to GrandpaWatchActivity(),
            1.0f to GrandpaGateActivity(),
            1.0f to GrandpaPigSleddingActivity(),
            1.0f to GrandpaFenceActivity(),
            1.0f to GrandpaPorchActivity(),
            1.0f to GrandpaCheckActivity()
        ).also {
            // The count 29 must match the array length: a larger array leaves later entries
            // unattached, and a smaller one throws IndexOutOfBoundsException.
            for (i in 0 until 29) {
                val child = it[i].second
                child.attachActor(actor)
            }
        }
    }
    private val currentSpot: Dog get() = village.dog
    private val horse: Horse get() = village.horse

    /**
     * Rejects every activity id, so nothing external can hand this scene an activity.
     */
    override fun resolveActivity(activityId: String) = ActivityResult.REJECT

    private fun resetSchedule() {
        scheduleNextRandomCheck()
    }

    private fun tryRandomAction() {
        // An idle controller or a busy grandpa only reschedules the next check.
        if (grandpa.controller.isIdle() || grandpa.isBusy) {
            scheduleNextRandomCheck()
            return
        }
        grandpa.resetPosition()
        // Each branch rolls its own number and is tested only if the earlier ones did not fire.
        // For example, in winter with grandma hidden, the winter scene starts with about 0.95 ×
        // 0.1 = 9.5% chance.
        when {
            Random.nextFloat() < 0.05f && !village.grandma.isVisible -> {
                village.startWalk()
                return
            }
            Random.nextFloat() < 0.1f && !village.grandma.isVisible && season == "winter" -> {
                village.startWinterScene()
                return
            }
            Random.nextFloat() < 0.02f && grandpa.isChickenLoaded() -> {
                runScriptOn(grandpa.chooseMostFrequentScene())
                return
            }
            Random.nextFloat() < 0.02f && !pig.isSpawned -> {
                runScriptOn(GrandpaPigPursuitActivity())
                return
            }
            // The || short-circuits, so tree, road and bench are tried in that order. The first
            // one that starts returns; if none starts, control falls through to a walker.
            Random.nextFloat() < 0.02f && tryStartTreeVisit() ||
            Random.nextFloat() < 0.02f && tryStartRoadWalk() ||
            Random.nextFloat() < 0.02f && tryStartBenchVisit() -> return
        }
        val walker = pickRandomWalker()
        // A null pick, such as when no walker is ready, only reschedules.
        if (walker == null) {
            scheduleNextRandomCheck()
            return
        }
        // Re-attaches the walker to spineActor and resets it before each run, because the same
        // instances are reused from walkers.
        walker.attachActor(spineActor)
        walker.resetState()
        runScriptOn(walker)
    }

    private fun maybeStartSpecialEvent() {
        // A 5% roll while the horse has no active script starts its season script, with
        // startFriendVisit as the callback.
        if (Random.nextFloat() < 0.05f && !horse.isScriptActive) {
            horse.startSeasonScript(horse.selectSeasonState(), ::startFriendVisit)
            return
        }
        tryRandomAction()
    }

    private fun startFriendVisit(event: ActivityEvent) {
        // A fresh wander instance is run and at once rolls its own random event, without waiting
        // for a scheduled check.
        val visitor = GrandpaWanderActivity()
        grandpa.runScript(visitor)
        visitor.triggerRandomEvent()
    }

    private fun pickRandomWalker(): ScriptHuman? {
        val list = ArrayList<Pair<Float, ScriptHuman>>()
        for (item in walkers) {
            if (item.second.isReady()) list.add(item)
        }
        return Playlist(*list.toTypedArray()).pick() as ScriptHuman?
    }

    private fun tryStartBenchVisit(): Boolean {
        // Eligible always from ROAD or TREE, 80% of the time at BENCH, 10% at BACKYARD, and never
        // from any other location.
        if (currentSpot.locationKind == VillageLevel.LocationKind.ROAD ||
            currentSpot.locationKind == VillageLevel.LocationKind.TREE ||
            (currentSpot.locationKind == VillageLevel.LocationKind.BENCH && Random.nextFloat() < 0.8f) ||
            (currentSpot.locationKind == VillageLevel.LocationKind.BACKYARD && Random.nextFloat() < 0.1f)) {
            val feed = DogEatsSausage(grandpa, currentSpot)
            feed.rollState()
            grandpa.setCurrentScript(feed)
            // The walk starts only if the spot allows the activity; endBenchVisit clears the
            // script when the walk ends.
            if (currentSpot.isActivityAllowed(feed.activityId)) {
                grandpa.goingActivity = feed.activityId
                run(WalkToTargetCommand(feed.TargetSpot()), ::endBenchVisit)
                return true
            }
        }
        return false
    }

    private fun endBenchVisit(event: ActivityEvent) {
        grandpa.clearScript()
        grandpa.setCurrentScript(null)
    }

    private fun tryStartTreeVisit(): Boolean {
        // Eligible always from ROAD, 80% at TREE, 10% at BACKYARD; the stick is prepared before
        // grandpa walks to the target.
        if (currentSpot.locationKind == VillageLevel.LocationKind.ROAD ||
            (currentSpot.locationKind == VillageLevel.LocationKind.TREE && Random.nextFloat() < 0.8f) ||
            (currentSpot.locationKind == VillageLevel.LocationKind.BACKYARD && Random.nextFloat() < 0.1f)) {
            val stick = StickPlayScript(grandpa, currentSpot)
            stick.rollState()
            grandpa.setCurrentScript(stick)
            if (currentSpot.isActivityAllowed(stick.activityId)) {
                grandpa.goingActivity = stick.activityId
                stick.prepareStick()
                run(WalkToTargetCommand(stick.TargetSpot()), ::endTreeVisit)
                return true
            }
        }
        return false
    }

    private fun endTreeVisit(event: ActivityEvent) {
        grandpa.clearScript()
        grandpa.setCurrentScript(null)
    }

    private fun tryStartRoadWalk(): Boolean {
        // Eligible only from ROAD.
        if (currentSpot.locationKind == VillageLevel.LocationKind.ROAD) {
            val road = DogRoadActivity(grandpa, currentSpot)
            road.rollState()
            grandpa.setCurrentScript(road)
            if (currentSpot.isActivityAllowed(road.activityId)) {
                grandpa.goingActivity = road.activityId
                run(WalkToTargetCommand(road.TargetSpot()), ::endRoadVisit)
                return true
            }
        }
        return false
    }

    private fun endRoadVisit(event: ActivityEvent) {
        grandpa.clearScript()
        grandpa.setCurrentScript(null)
    }

    private fun scheduleNextRandomCheck() {
        // The wait is drawn from 20000 to 30000 inclusive, or is exactly 1000 in debug.
        var timer = 20000L..30000L
        if (DebugFlags.isDebug) {
            timer = 1000L..1000L
        }
        // Setting pendingStart makes the next onEnter take the special-event path instead of the
        // idle walk.
        pendingStart = true
        addWait(timer.random(Random))
    }

    override fun onEnter() {
        if (pendingStart) {
            // The flag is cleared before use, so each scheduled wait triggers exactly one event
            // roll.
            pendingStart = false
            maybeStartSpecialEvent()
            return
        }
        // A grandpa in the house suspends this scene rather than starting the idle walk.
        if (!grandpa.isSpawned) {
            suspended = true
            return
        }
        val idle = IdleAction()
        idle.setInterruptible(true)
        playScript(WalkToTargetCommand(idle))
    }

    fun onExited(event: Actor2dEvent) {
        // Records the exit time before any rescheduling.
        walkBehavior.recordExit(elapsedSeconds)
        if (!DebugFlags.config.current().isOn) {
            resetSchedule()
        }
    }

    fun triggerRandomEvent() {
        maybeStartSpecialEvent()
    }

    override fun dispose() {
        spine.onExit.remove(::onExited)
    }

    override fun onStart() {
        spine.onExit.add(::onExited)
    }

    companion object
}
