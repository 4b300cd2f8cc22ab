/*
 * Scripts a cat's visit to the roof as a queue of animations, waits, commands and callbacks that
 * play in order. onStart picks 0 to 2 idle repeats and one of three fall variants, places the cat
 * on the bench level and queues the start animation. onEnter reads those fields, so it depends on
 * onStart having run first. It queues the idle loops, a turn, the chosen fall branch and a
 * FinishCommand. The companion callbacks run when the queue reaches them and move the cat to the
 * backyard or bench, while pseudoZ is set above base, lowered, then reset to NaN.
 */
package app.scene

import actor.command.FinishCommand
import actor.command.GoCommand
import actor.command.PlayAnimationAtStartAction
import collection.MathUtils
import geom.Vec2
import landscape.context.CultureController
import names.NameHashes
import script.ActivityEvent
import village.BaseTarget
import village.VillageLandscape
import village.map.VillageLevel
import kotlin.random.Random

class RoofScene : CatBase() {
    /**
     * Only a default; onStart always overwrites it with a random pick.
     */
    private var fallType = FallType.BACKYARD_FALL
    private var idleRepeats = 0

    // Outside Russia the international variant of the animation is used.
    private fun localizeAnimName(name: String): String {
        return if (villageLandscape.context.culture.culture == CultureController.Culture.RUSSIA) {
            name
        } else {
            "$name${"_inter"}"
        }
    }

    override fun onEnter() {
        // idleRepeats is 0, 1 or 2; for example 2 queues two randomly chosen roof idle animations
        // before the turn.
        val animCount = idleRepeats
        for (index in 0 until animCount) {
            val idleAnimName = MathUtils.randomElement(roofAnimNames)
            addAnimation(localizeAnimName(idleAnimName))
        }
        // The turn is queued in every variant, ahead of the fall branch.
        addAnimation(localizeAnimName("scene/on_roof/turn_sit"))
        when (fallType) {
            FallType.BACKYARD_FALL -> {
                addAnimation(localizeAnimName("scene/on_roof/down"))
                addCallback { placeOnBackyard(this, it) }
            }
            FallType.CHIMNEY_FALL -> {
                addAnimation(localizeAnimName("scene/on_roof/down_chimney"))
                // Unlike the descent before it, this name is not passed through localizeAnimName.
                addAnimation("scene/on_roof/chimney_fall")
                addWait(1000L)
                // Resets the cat to X 0 on the bench level before chimney_black plays and
                // jumpToBench moves it on.
                addCallback { resetToChimney(this, it) }
                addCommand(PlayAnimationAtStartAction("scene/on_roof/chimney_black"))
                addCallback { jumpToBench(this, it) }
            }
            FallType.BENCH_FALL -> {
                val benchOffsetX = nav.getPoint(34).position.values[1]
                val failAnimName = localizeAnimName("scene/on_roof/fail")
                addCommand(object : PlayAnimationAtStartAction(failAnimName) {
                    // Past frame 20 of the fail animation (at 30 fps) the cat goes below the base pseudo-Z.
                    private fun lowerPseudoZ(d1: PlayAnimationAtStartAction, scene: RoofScene) {
                        val internTrackEntry = checkNotNull(d1.scene.spine.trackEntries[0])
                        // trackTime is multiplied by 30 to get a frame index; at 0.7 it gives 21,
                        // which passes the check, while 0.6 gives 18 and leaves pseudoZ alone.
                        if ((internTrackEntry.trackTime * 30.0f).toInt() > 20) {
                            scene.cat.pseudoZ = VillageLandscape.basePseudoZ() - 1.0f
                        }
                    }

                    override fun execute() {
                        super.execute()
                        val scene = this@RoofScene
                        val d1 = this
                        // Set after super.execute, so the frame check is in place for every frame
                        // the fail animation plays.
                        onFrame = {
                            lowerPseudoZ(d1, scene)
                        }
                    }
                })
                // Adds 0 to 3 plain idle loops between the fail and the fall.
                val g1 = Random.nextInt(4)
                for (index in 0 until g1) {
                    addAnimation("scene/on_roof/idle")
                }
                // pseudoZ is cleared before the fall animation, undoing the lowered value set
                // during the fail animation.
                addCallback { clearPseudoZ(this, it) }
                addAnimation("scene/on_roof/fall")
                addCallback { walkAlongRoof(this, it) }
            }
        }
        // Every branch ends on this command, which closes the script.
        addCommand(FinishCommand())
    }

    override fun onFinish() {
        cat.resetActivity()
        // Same reset value that clearPseudoZ uses, applied whichever branch ran.
        cat.pseudoZ = Float.NaN
    }

    override fun onStart() {
        idleRepeats = Random.nextInt(3)
        cat.activity = "cat_roof"
        fallType = MathUtils.randomElement(arrayOf(FallType.CHIMNEY_FALL, FallType.BACKYARD_FALL, FallType.BENCH_FALL))
        if (!cat.isSpawned) {
            cat.activateSpine()
        }
        cat.direction = 2
        cat.worldPositionXZ = Vec2(15f, spineConfig.getBenchLevel().getScale())
        // One above base here, against one below base in the bench fall.
        cat.pseudoZ = VillageLandscape.basePseudoZ() + 1.0f
        addAnimation(localizeAnimName("scene/on_roof/start"))
    }

    class RoofCatSpawner : BaseTarget() {
        init {
            setLocation(VillageLevel.LocationKind.BACKYARD)
            // With probability 0 and no repeats, the only creation of this spawner in this file is
            // jumpToBench queuing it through addNext.
            setProbability(0.0f)
            setRepeatable(false)
        }

        override fun buildScript(): ActivityEvent {
            return RoofScene()
        }
    }

    private enum class FallType {
        CHIMNEY_FALL,
        BACKYARD_FALL,
        BENCH_FALL
    }

    companion object {
        private val roofAnimNames: Array<String> = NameHashes.numberedNames("scene/on_roof/idle_a", 2, 1)

        @JvmStatic
        private fun placeOnBackyard(scene: RoofScene, event: ActivityEvent) {
            val cat = scene.cat
            cat.startAnimation("idle/default")
            cat.setLocationKind(VillageLevel.LocationKind.BACKYARD)
            cat.worldX = 0f
            val zone = scene.spineConfig.getBackyardLevel()
            cat.worldZ = zone.getScale()
            // The backyard landing faces a random way, 1 or 2, unlike the bench paths, which
            // always set direction 2.
            cat.direction = if (Random.nextBoolean()) 1 else 2
        }

        @JvmStatic
        private fun resetToChimney(scene: RoofScene, event: ActivityEvent) {
            scene.cat.worldX = 0f
            scene.cat.worldZ = scene.spineConfig.getBenchLevel().getScale()
        }

        @JvmStatic
        private fun jumpToBench(scene: RoofScene, event: ActivityEvent) {
            scene.cat.setLocationKind(VillageLevel.LocationKind.BENCH)
            // This is relative to the X of 0 set in resetToChimney, so the cat ends at X 350.
            scene.cat.worldX += 350f
            scene.cat.direction = 2
            scene.cat.startAnimation("idle/default")
            scene.addNext(RoofCatSpawner())
        }

        @JvmStatic
        private fun clearPseudoZ(scene: RoofScene, event: ActivityEvent) {
            scene.cat.pseudoZ = Float.NaN
        }

        @JvmStatic
        private fun walkAlongRoof(scene: RoofScene, event: ActivityEvent) {
            val cat = scene.cat
            cat.startAnimation("idle/default")
            cat.setLocationKind(VillageLevel.LocationKind.BENCH)
            cat.worldX = 15f
            cat.worldZ = scene.spineConfig.getBenchLevel().getScale()
            cat.direction = 2
            cat.animationNames[0] = ""
            cat.baseAnimation = "walk"
            // The walk target is 100 units to the right of the scene's world position, along X
            // only.
            scene.insertCommand(
                GoCommand(scene.worldPosition.add(Vec2(100f, 0f)))
            )
        }
    }
}
