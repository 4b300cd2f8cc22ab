/*
 * Runs a two-actor play scene between a grandma and a cat on the shared step counter of
 * VillageSceneScript. thinkA drives the grandma and thinkB drives the cat. Each call advances the
 * step, so one stage index covers one think of each actor, and onStepEven re-rolls the random
 * flags once per stage. Stage 0 plays the start animations, and later stages play default or fall
 * animations behind barriers. The scene ends on a random catch or when the stage index reaches
 * maxSteps. The two inner target classes bring the actors to the play spot, and grandma's state
 * hooks this scene in as the interaction once the cat has arrived.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExitCommand
import actor.command.SetAnimationFrameCommand
import script.ActivityEvent
import animal.AnimalTargetScript
import animal.CatPose
import animal.GoToTargetActivity
import app.commands.WalkToTargetCommand
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import app.scene.CatActor
import app.scene.CatBase
import app.scene.CatRestBehavior as CatBehavior
import app.scene.actor
import landscape.spine.SpineActor
import nav.DirectionUtil
import rs.lib.mp.gl.actor.ActorScript
import util.RandomUtil
import village.BaseTarget
import village.ExitTarget
import village.IdleAction
import village.ScriptSpineActor
import village.map.VillageLevel

class CatPlayGrandma(private val grandma: GrandmaActor, private val cat: CatActor) :
    VillageSceneScript(grandma, cat) {

    val playName = "cat_play_grandma"
    /**
     * Set only by onStepEven and never cleared, so once caught, every later stage of both actors
     * takes the catch branch.
     */
    private var isCaught = false
    /**
     * Drawn once per scene from 4 until 10, so it is 4 to 9. With 4, stages 1 to 3 play default or
     * fall and stage 4 plays the end animations.
     */
    private val maxSteps = RandomUtil.generator.nextInt(4, 10)
    /**
     * Re-rolled at every even step, so a fall lasts one stage and both actors see the same value
     * for that stage.
     */
    private var isFalling = false

    companion object {
        private val trackIndex = 0
    }

    override fun onFinish() {
        // Clears the mouth attachment again in case the scene ends before the exit target's
        // callback has removed it.
        cat.spine.setAttachment("mouth_slot", "")
    }

    /**
     * Looks up the animation folder by the actor's name; Map.getValue throws
     * NoSuchElementException for any name other than the two keys.
     */
    private fun getAnimPrefixFor(m: SpineActor): String {
        val map = mapOf(
            "grandma" to "cat/bow",
            "cat" to "grandma/bow",
        )

        return map.getValue(m.name)
    }


    private fun findTreeNode(): VillageLevel {
        return villageLandscape.arenaFlow.getVillageLevel(
            VillageLevel.LocationKind.TREE
        )
    }

    /**
     * X of the anchor of spot trackIndex, shifted 100 to the left: an anchor at x 500 gives 400.
     * It is both the cat's tree target and the base of its position after a catch.
     */
    private fun getGroundOffsetX(): Float {
        return villageLandscape.landscapeStore.spot(trackIndex).anchor()
            .coordinates()[0] - 100f
    }

    /**
     * Queues a callback that, once the commands before it have run, ends the actor's activity and
     * takes it out of the AI; the catch and end branches both use it to close the scene.
     */
    private fun scheduleCatch(script: ScriptSpineActor) {
        script.addCallback {
            script.spineActor.finishActivity()
            script.extractAI()
        }
    }

    override fun thinkA(s: ScriptSpineActor) {
        require(s is GrandmaBaseScript)
        val prefix = getAnimPrefixFor(s.spineActor)
        // Advances the shared step before branching, so onStepEven has already set isCaught and
        // isFalling for this stage.
        advanceStep(this.step + 1)
        when {
            // The first stage plays start with no barrier so it begins at once; every later stage
            // waits at a barrier first.
            stepIndex == 0 -> {
                s.queueAnimation("${prefix}/start")
                return
            }

            // Checked before maxSteps, so when a catch is rolled on the last stage the catch
            // animation wins over end.
            isCaught -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("${prefix}/catch")
                scheduleCatch(s)
                return
            }

            stepIndex >= maxSteps -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("${prefix}/end")
                scheduleCatch(s)
                return
            }

            isFalling -> {
                s.addCommand(BarrierCommand())
                // Grandma picks between two fall animations at 50 percent each, while the cat
                // always plays fall.
                val fallName = when {
                        RandomUtil.generator.nextFloat() < 0.5f -> "fall"
                        else -> "fall_laugh"
                    }

                s.addPlayAnimation("${prefix}/${fallName}")
                return
            }

            else -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("${prefix}/default")
                return
            }
        }
    }


    // cat
    override fun thinkB(s: ScriptSpineActor) {
        require(s is CatBase)
        val prefix = getAnimPrefixFor(s.spineActor)
        advanceStep(this.step + 1)
        when {
            // Forces the standing pose before queuing start so the animation begins from it.
            stepIndex == 0 -> {
                s.playPose(CatPose.STAND)
                s.queueAnimation("${prefix}/start")

                return
            }

            isCaught -> {
                s.addCommand(BarrierCommand())
                s.queueAnimation("${prefix}/catch")
                // Runs after the catch animation. It turns the cat around and places it 150 units
                // from the ground offset on its new facing side: ground 400 with a positive sign
                // gives x 550. It then puts an item in the mouth slot and queues a run to an exit
                // target, whose own callback clears the slot again.
                s.addCallback {
                    cat.animationNames[0] = ""
                    cat.direction = DirectionUtil.opposite(cat.direction)
                    cat.pose = CatPose.STAND
                    cat.worldX =
                        getGroundOffsetX() + DirectionUtil.sign(
                            cat.direction
                        ) * 150f
                    cat.spine.setAttachment("mouth_slot", "knite_1")
                    val goActivity = GoToTargetActivity(
                        ExitTarget(
                            cat
                        ) {
                            it.addCallback {
                                cat.spine.setAttachment("mouth_slot", "")
                            }
                        })
                    goActivity.setActivityName("run")
                    s.addNext(goActivity)
                }
                // The exit command comes after the callback, so the run activity is already queued
                // when the cat leaves the scene.
                s.addCommand(ExitCommand())
                scheduleCatch(s)
                return
            }


            stepIndex >= maxSteps -> {
                s.addCommand(BarrierCommand())
                s.queueAnimation("${prefix}/end")
                scheduleCatch(s)
                return
            }

            isFalling -> {
                s.addCommand(BarrierCommand())

                s.queueAnimation("${prefix}/fall")
                return
            }

            else -> {
                s.addCommand(BarrierCommand())
                s.queueAnimation("${prefix}/default")
                return
            }
        }
    }

    override fun onStepEven() {
        when {
            // From stage 4 on, each stage has a 10 percent chance to set the catch. Otherwise, and
            // in every earlier stage, falling is re-rolled with a 20 percent chance.
            stepIndex > 3 && RandomUtil.generator.nextFloat() < 0.1f -> {
                isCaught = true
            }
            else -> {
                isFalling = RandomUtil.generator.nextFloat() < 0.2f
            }
        }
    }

    /**
     * Target for grandma at spot trackIndex with no x offset. Its y offset is the tree level's
     * scale minus the anchor's y plus 1, so scale 3 and anchor y 2 give an offset of 2.
     */
    inner class CatPlayPositionAction() : BaseTarget() {
        init {
            setLocationIndex(trackIndex)
            val treeNode = findTreeNode()
            setOffsetX(0f)
            setOffsetY(
                treeNode.getScale() - villageLandscape.landscapeStore.spot(trackIndex).anchor()
                    .coordinates()[1] + 1f
            )
            setSpeed(1)
            setForced(true)
        }

        override fun buildScript(): ActivityEvent {
            return CatPlayGoState()
        }

        private inner class CatPlayGoState() : GrandmaBaseScript("goCatPlay") {
            override fun isPlainWalkAnim(baseAnim: String): Boolean {
                return false
            }

            override fun onEnter() {

                when {
                    // Both actors must still be in this play. If not, grandma plays an idle turn,
                    // walks to a forced idle target and exits.
                    getGrandma().isActivityActive(playName) && cat.isActivityActive(playName) -> {
                        when {
                            // While the cat is still on its way, grandma is set to the start
                            // animation frame and waits 100. Once it has arrived, she waits on the
                            // cat's wait handle and then binds this scene as the interaction.
                            cat.goingActivity == playName -> {
                                this.addCommand(SetAnimationFrameCommand(getAnimPrefixFor(spineActor) + "/start"))
                                this.addWait(100)
                            }

                            else -> {
                                this.addNext(ActorScript.Wait(cat.waitHandle()))
                                this.addCallback {
                                    interaction = this@CatPlayGrandma

                                }
                            }
                        }
                        return
                    }

                    else -> {
                        this.addPlayAnimation("idle/45")
                        val idleA = IdleAction()
                        idleA.setForced(true)
                        this.addNext(WalkToTargetCommand(idleA))
                        this.addCommand(ExitCommand())
                    }
                }
            }

            /**
             * Clears grandma's activity however the go state ends.
             */
            override fun onFinish() {
                getGrandma().clearActivity()
            }
        }
    }

    /**
     * Target for the cat: the tree level at the ground offset x, with the level's scale as y, at
     * speed 2, forced and locked.
     */
    inner class CatPlayTreeMove() :
        AnimalTargetScript(
            VillageLevel.LocationKind.TREE
        ) {
        init {
            setTargetX(getGroundOffsetX())
            setTargetY(villageLandscape.arenaFlow.getVillageLevel(levelId).getScale())
            setSpeed(2)
            setForced(true)
            setLocked(true)
        }

        override fun buildScript(): CatBase {
            return CatPlayTreeMoveState()
        }

        private inner class CatPlayTreeMoveState : CatBase() {
            override fun onEnter() {
                // If grandma is already in the play activity, the state adds nothing; otherwise
                // the cat runs CatBehavior while waiting. If either actor has left the play, the
                // script advances.
                when {
                    grandma.isActivityActive(playName) && actor().isActivityActive(playName) -> {
                        when {
                            grandma.activity == playName -> {
                            }

                            else -> {
                                runScript(CatBehavior())
                            }
                        }

                    }

                    else -> {
                        advanceScript()
                    }
                }
            }

            /**
             * Resets the cat's activity when the state starts and clears it when it finishes.
             */
            override fun onStart() {
                actor().resetActivity()
            }

            override fun onFinish() {
                actor().clearActivity()
            }
        }
    }
}
