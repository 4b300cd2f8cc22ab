/*
 * Creates and drives a small group of chicken actors in the village arena. The constructor spawns
 * one rooster and then three or four chickens, since nextInt(3, 5) gives 3 or 4, and adds each to
 * the arena's actor container. start() decides with even odds whether the flock is active. If it
 * is, start() places every chicken at one randomly chosen point and sets it grazing there, then
 * starts a repeating timer. The timer alternates between a "show" tick and a later tick that
 * regroups the flock in daylight. feed, scatterChickens and refreshChickens act through each
 * actor's ScriptChicken, and disposeChickens stops the timer and disposes the actors.
 */
package village.chicken

import app.gesture.scroll.ActorView
import geom.Vec2
import landscape.spine.SpineActor
import rs.core.event.EventListener
import time.TimeoutTimer
import village.VillageLandscape
import kotlin.random.Random

class ChickenFlock(private val landscapeView: ActorView) {
    private val villageLandscape = landscapeView.landscape as VillageLandscape
    private val village by lazy { villageLandscape.arena }
    private val root get() = village.actorContainer
    /**
     * The first tick comes after ten minutes (600000 ms); the tick listener sets each later delay
     * itself.
     */
    private val timer = TimeoutTimer(10 * 60000L)
    private val chickenCount = Random.nextInt(3, 5)
    private val chickenTypes = listOf(25, 34, 5)
    private val chickens = mutableListOf<SpineActor>()
    /**
     * Set only by start(); while false, timer ticks and refreshChickens touch no chicken.
     */
    private var randomized = false

    init {
        chickens.add(spawnChicken("rooster"))
        for (i in 0 until chickenCount) chickens.add(spawnChicken("chicken"))
    }

    private fun spawnChicken(name: String): SpineActor {
        val a = ChickenActor(landscapeView)
        a.assetNames = arrayOf("$name.skel")
        root.addChild(a)
        return a
    }

    private fun isNightTime() = villageLandscape.context.light.isDark()

    private fun scatterNear(dropPoint: Vec2, dist: Float, type: Int, c: ScriptChicken) {
        val delta = Vec2(c.actor.worldX, c.actor.worldZ) - dropPoint
        // Comparing squared distances avoids a square root; with dist 100, a chicken at (60, 80)
        // from the drop point is exactly 100 away and still comes running.
        if (delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1] > dist * dist) return
        c.runTo2(type)
        c.addCommand(c.PeckMotion(Random.nextInt(20000, 25000)))
    }


    private fun prepareChicken(a: SpineActor) {
        root.addChild(a)
        val c = a.script as ScriptChicken
        if (isNightTime()) {
            if (c.isAtTarget()) c.setFleeTimer(Random.nextInt(20000, 28000))
        } else if (c.isRunning) c.graze2(25)
    }


    private fun scheduleCycle() {
        timer.tag = "show"
        timer.onTick.removeAll()
        timer.onTick.addListener(object : EventListener<TimeoutTimer> {
            override fun onEvent(value: TimeoutTimer) {
                val isNight = isNightTime()
                // When the flock is inactive the loops below see an empty list, so a tick only
                // updates the tag and the delay.
                val chickens = if (randomized) chickens else emptyList()
                if (timer.tag == "show") {
                    for (a in chickens) {
                        val c = a.script as ScriptChicken
                        a.loadAsync {
                            root.addChild(a)
                            if (!c.isRunning) {
                                c.setFleeTimer(Random.nextInt(500))
                            }
                        }
                    }
                    timer.tag = "hide"
                    // After a show tick, the next tick comes seven minutes later (420000 ms) and
                    // falls through to the daylight check below.
                    timer.setDelay(60 * 7 * 1000L)
                    return
                }
                // At night the tag stays "hide", so every later tick repeats this check at
                // ten-minute intervals until daylight.
                if (!isNight) {
                    for (a in chickens) {
                        val c = a.script as ScriptChicken
                        a.loadAsync {
                            root.addChild(a)
                            c.graze2(25)
                        }
                    }
                    timer.tag = "show"
                }
                timer.setDelay(10 * 60 * 1000L)
            }
        })
        timer.start()
    }

    fun disposeChickens() {
        timer.onTick.removeAll()
        timer.stop()

        for (a in chickens) {
            if (!a.isDisposed) a.dispose()
        }
        chickens.clear()
    }

    fun forEachChicken(action: (ScriptChicken) -> Unit) {
        for (a in chickens) {
            val c = a.script as ScriptChicken
            action(c)
        }
    }

    /** Grain is thrown at the node [type]: the chickens come running (as [scatterChickens]). */
    fun feed(type: Int) = scatterChickens(type)

    fun scatterChickens(type: Int) {
        val landscapeStore = village.landscapeStore
        val dp = landscapeStore.getPoint(type).position

        forEachChicken() {
            scatterNear(dp, 100f, type, it)
        }
    }


    fun refreshChickens() {
        if (!randomized) return
        for (a in chickens) {
            a.loadAsync {
                prepareChicken(a)
            }
        }
    }

    fun start() {
        // Half the time the flock stays inactive, but the timer is started either way.
        randomized = Random.nextFloat() < 0.5f
        if (randomized) {
            // All chickens share one of the three point ids, so the whole flock starts at the same
            // point.
            val g = chickenTypes.random(Random)
            for (a in chickens) {
                a.loadAsync {
                    val c = a.script as ScriptChicken
                    c.scatter2(g)
                    c.graze2(g)
                }
            }
        }
        scheduleCycle()
    }

    companion object
}
