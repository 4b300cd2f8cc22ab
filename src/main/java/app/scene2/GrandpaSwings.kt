/*
 * Plays a swing scene in which grandpa, driven by thinkA, moves the tree's swing, and grandma,
 * driven by thinkB and attached behind the trunk, rides it. Both thinks advance the shared step of
 * VillageSceneScript, so one stage index spans one think of each actor. onStepEven decides once
 * per stage whether the swing switches to its mega variant. onStart attaches the swing parts and
 * grandma and picks random finish animations. The finish stage detaches grandma, and onFinish
 * removes whatever is left. Grandpa's target state binds this scene as the interaction once
 * grandma has stopped going.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExitCommand
import actor.command.PlayAnimationAction
import script.ActivityEvent
import app.commands.WalkToTargetCommand
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import landscape.spine.SpineActor
import util.RandomUtil
import village.BaseTarget
import village.IdleAction
import village.ScriptSpineActor
import village.map.VillageLevel

class GrandpaSwings(val grandpa: GrandpaActor, val grandma: GrandmaActor) :
    VillageSceneScript(grandpa, grandma) {
    /**
     * The swing belongs to the landscape's tree actor, so all swing attachments and animations go
     * through the tree's spine.
     */
    val swingActor: SpineActor
        get() = villageLandscape.tree

    companion object

    /**
     * megaReady is true only in the stage that plays the switch to mega. mega stays true once set
     * and selects the mega default and finish animations.
     */
    private var megaReady = false
    private var mega = false

    val animPrefix = "swings"
    val speed = 1
    private val itemType = VillageLevel.LocationKind.TREE


    private var finishAnim = "swings/finish"
    private var finishMegaAnim = "swings/finish_mega"
    /**
     * Used as the location index of both targets.
     */
    private val maxCount = 8
    private val retryCount = 1
    /**
     * With retryCount 1 and finishCount 3, the stages run: 0 plays start, 1 plays default_to_mega
     * and sets mega, 2 plays default_mega, and 3 plays the mega finish.
     */
    private val finishCount = 3

    private val currentFinishAnim: String
        get() {
            return when {
                mega -> {
                    return "swings/finish_mega"
                }

                else -> {
                    "swings/finish"
                }
            }
        }

    private val defaultAnim: String
        get() {
            return when {
                mega -> {
                    return "swings/default_mega"
                }

                else -> {
                    "swings/default"
                }
            }
        }

    override fun onFinish() {
        swingActor.spine.setAttachment("swing", "")
        swingActor.spine.setAttachment("swing2", "")
        // Guarded because grandma's finish callback may already have removed her from the tree.
        if (swingActor.containsAttachment(grandma)) {
            swingActor.removeAttachment(grandma)
        }
    }

    override fun onStart() {
        swingActor.spine.setAttachment("swing", "swing")
        swingActor.spine.setAttachment("swing2", "swing1")
        val random = RandomUtil.generator
        // Picked once per scene, so every later read of finishAnim and finishMegaAnim agrees
        // within this run.
        finishAnim = when {
            random.nextBoolean() -> "swings/finish2"
            else -> "swings/finish"
        }
        finishMegaAnim = when {
            random.nextBoolean() -> "swings/finish_mega"
            else -> "swings/finish_mega2"
        }
        // Attaches grandma to the tree so she moves with the swing until the finish callback or
        // onFinish removes her.
        swingActor.addAttachment(grandma, "behind_trunk", "behind_trunk")
    }


    override fun thinkA(s: ScriptSpineActor) {

        require(s is BaseScene)
        advanceStep(this.step + 1)
        when {
            stepIndex == 0 -> {
                s.addCommand(BarrierCommand())
                // Besides its base action, each SwingAnimState sets the same animation on the
                // swing tree, keeping grandpa's stage and the swing in step.
                s.addCommand(SwingAnimState("swings/start"))
                return
            }

            stepIndex >= finishCount -> {
                s.addCommand(BarrierCommand())

                when {
                    mega -> {
                        s.addCommand(SwingAnimState("swings/finish_mega"))
                    }

                    else -> {
                        // Here the swing plays plain finish while grandpa's action uses the
                        // randomly picked finishAnim.
                        val finishState = SwingAnimState(finishAnim)
                        finishState.setOverrideAnim("swings/finish")
                        s.addCommand(finishState)
                    }
                }

                // After the finish animation, ends grandpa's activity and removes him from the AI,
                // closing his side of the scene.
                s.addCallback {
                    s.spineActor.finishActivity()
                    s.extractAI()
                }
                return
            }

            megaReady -> {
                s.addCommand(BarrierCommand())
                s.addCommand(SwingAnimState("swings/default_to_mega"))
                return
            }

            else -> {
                s.addCommand(BarrierCommand())
                s.addCommand(SwingAnimState(defaultAnim))
                return
            }
        }
    }

    override fun thinkB(s: ScriptSpineActor) {
        require(s is GrandmaBaseScript)
        advanceStep(this.step + 1)
        when {
            stepIndex == 0 -> {

                s.addCommand(BarrierCommand())
                s.addCallback {
                }
                s.addPlayAnimation("swings/start")
                return
            }

            stepIndex >= finishCount -> {
                s.addCommand(BarrierCommand())
                // In the mega case grandma uses the random finishMegaAnim, which may differ from
                // the finish_mega on grandpa and the swing.
                s.addPlayAnimation(
                    when {
                        mega -> {
                            finishMegaAnim
                        }

                        else -> {
                            currentFinishAnim
                        }
                    }
                )

                // Detaches grandma from the tree before ending her activity, so the later onFinish
                // check finds nothing to remove.
                s.addCallback {
                    swingActor.removeAttachment(grandma)
                    s.spineActor.finishActivity()
                    s.extractAI()
                }
                return
            }

            megaReady -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("swings/default_to_mega")
                return
            }

            else -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation(defaultAnim)
                return
            }
        }
    }

    override fun onStepEven() {
        megaReady = when {
            // A retryCount of -1 turns the mega switch off. The check throws IllegalStateException
            // if the switch stage would fall at or after the finish stage. Because onStepEven runs
            // once per stage, megaReady is true for exactly the stage equal to retryCount.
            retryCount != -1 && stepIndex == retryCount -> {
                check(retryCount < finishCount)
                mega = true
                true
            }

            else -> false
        }
    }

    /**
     * Brings grandma to location maxCount with y offset -1. If either actor has left the swing
     * activity, she walks to a forced idle target and exits.
     */
    inner class SwingStartAction : BaseTarget() {
        init {
            setSpeed(speed)
            setLocationIndex(maxCount)
            setOffsetY(-1f)
            setForced(true)
        }

        override fun buildScript(): ActivityEvent {
            return GrandpaSwingsGoState()
        }


        private inner class GrandpaSwingsGoState() : GrandmaBaseScript("go") {
            override fun isPlainWalkAnim(baseAnim: String): Boolean {
                return false
            }

            override fun onEnter() {
                when {
                    actor().isActivityActive(animPrefix) && grandpa.isActivityActive(
                        animPrefix
                    ) -> {
                        when {
                            // Grandma plays an idle only while grandpa is still on his way;
                            // otherwise her state adds nothing.
                            grandpa.goingActivity == animPrefix -> {
                                addPlayAnimation("idle/0")
                            }
                        }
                        return
                    }

                    else -> {
                        val idleA = IdleAction()
                        idleA.setForced(true)
                        addNext(WalkToTargetCommand(idleA))
                        addCommand(ExitCommand())
                    }
                }
            }

            override fun onStart() {
                actor().enterGoingActivity()
            }
        }
    }

    /**
     * Brings grandpa to the same location with y offset 1, so the pair stands one unit apart in y.
     */
    inner class SwingDefaultAction : BaseTarget() {
        init {
            setLocationIndex(maxCount)
            setOffsetY(1f)
            setSpeed(speed)
            setForced(true)
        }

        override fun buildScript(): ActivityEvent {
            return GrandpaSwingsAnimState()
        }

        private inner class GrandpaSwingsAnimState() : BaseScene("grandpa_swings") {
            override fun isPlainWalkAnim(baseAnim: String): Boolean {
                return false
            }

            override fun onEnter() {
                when {
                    actor().isActivityActive(animPrefix)
                            && grandma.isActivityActive(animPrefix) -> {

                        // While grandma is still going, grandpa scratches his head; once she has
                        // arrived, he binds this scene as the interaction.
                        when {
                            grandma.goingActivity == animPrefix -> {
                                addPlayAnimation("mini_scene/scratch_head")
                            }

                            else -> {
                                addCallback {
                                    interaction = this@GrandpaSwings
                                }

                            }
                        }
                        return
                    }

                    else -> {
                        // Either actor has left the swing activity, so grandpa walks to a forced
                        // idle target and exits.
                        val idleA = IdleAction()
                        idleA.setForced(true)
                        addNext(WalkToTargetCommand(idleA))
                        addCommand(ExitCommand())
                    }
                }
            }

            override fun onStart() {
                actor().enterGoingActivity()
            }
        }
    }

    /**
     * After the base PlayAnimationAction runs, sets the swing tree's spine to the override
     * animation if one is set, otherwise to animName.
     */
    inner class SwingAnimState(
        private val animName: String,

        ) : PlayAnimationAction(animName) {
        private var overrideAnim: String? = null

        fun setOverrideAnim(anim: String?) {
            overrideAnim = anim
        }

        override fun execute() {
            super.execute()
            val spineObject = swingActor.spine
            spineObject.setAnimation(overrideAnim ?: animName)
        }
    }
}
