/*
 * Runs a scene where grandpa runs after a pig. Once the pig actor loads, it gets a looping run
 * animation. onStart puts grandpa in run mode at a randomly chosen screen edge and queues a pose
 * from the pig id list. Each update plays a pig sound every one to three seconds and moves the pig
 * to grandpa's position, shifted 200 units to a side chosen by direction.
 */
package app.grandpa

import actor.command.ExitCommand
import actor.command.PoseAction
import actor.command.SetModeCommand
import collection.RandomIndices
import geom.Vec2
import kotlin.random.Random
import landscape.spine.SpineActor
import nav.DirectionUtil

class GrandpaPigPursuitActivity : BaseScene("grandpa_pig_pursuit") {

    private var nextPigSoundTime = 0.0f
    /**
     * Lazy, so the coin flip between the two id lists happens on first access and then stays fixed
     * for this instance.
     */
    private val pigs: List<Int> by lazy {
        if (rng.nextBoolean()) village.playIds else village.animalsPigIds
    }
    private val random2 = RandomIndices(2)

    override fun onEnter() {
        addCommand(ExitCommand())
    }

    override fun onSetup() {
        pig.loadAsync { pig -> startRunAnimation(this, pig) }
    }

    override fun dispose() {
        pig.resetState()
    }

    override fun onStart() {
        setSpineSet(village.landscapeStore.pickSpines(pigs))
        offset.y = -30.0f
        stopActor()
        addCommand(SetModeCommand("run"))
        grandpa.runSpeed = 10.0f
        // +1 starts from the left edge, -1 from the right edge
        val i = rng.nextInt(2) * 2 - 1
        val start = Vec2(if (i > 0) 0.0f else landscapeView.width, 0.0f)
        // Repeats the ground snap and screen placement five times, and each pass rereads the
        // position that the previous pass changed.
        for (i2 in 0 until 5) {
            val p = landscapeView.snapToGround(actor.worldPositionXZ)
            actor.worldZ = p.y + offset.y
            spine.setScreenX(container.globalToLocal(start).x)
        }
        // With i = +1, grandpa moves 240 units toward smaller x; with i = -1, he moves 240 units
        // toward larger x.
        actor.worldX = actor.worldX - (i * 240.0f)
        direction = DirectionUtil.fromIndex(i)
        val selected = if (i > 0) pigs.last() else pigs.first()
        addCommand(PoseAction(selected))
    }

    override fun onUpdate(time: Long) {
        if (elapsedSeconds > nextPigSoundTime) {
            // The +1 means a zero from random2 selects pig1.ogg.
            val nextInt = random2.next(5) + 1
            soundPlayer.playSound("pig$nextInt.ogg")
            // nextInt(1, 4) excludes 4, so the gap is 1 to 3 seconds.
            nextPigSoundTime = elapsedSeconds + Random.nextInt(1, 4)
        }
        pig.setVisible(true)
        pig.direction = actor.direction
        pig.setWorldPosition(actor.getWorldPosition())
        if (direction == 2) {
            pig.worldX = pig.worldX + 200.0f
        } else {
            pig.worldX = pig.worldX - 200.0f
        }
    }

    companion object {
        private fun startRunAnimation(z: GrandpaPigPursuitActivity, pig: SpineActor) {
            z.pig.spine.setAnimation(0, "run", true)
        }
    }
}
