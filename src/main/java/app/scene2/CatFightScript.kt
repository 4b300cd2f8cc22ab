/*
 * Stages a fight between two cats. Two inner targets place the cats and start the fight only while
 * both cats hold the cat_fight activity. thinkA acts on odd steps and thinkB on even ones, and
 * each moves the step on by one. onStepEven moves phase from IDLE through START, LOOP and FINAL to
 * END. At END the winner animation picked in LOOP decides where each cat is put, and whether it
 * runs to an exit or is handed back to its AI.
 */
package app.scene2

import script.ActivityEvent
import actor.command.ExtractAiCommand
import actor.command.PlayAnimationAtStartAction
import animal.CatPose
import animal.GoToTargetActivity
import app.level.Level
import app.scene.CatActor
import app.scene.CatBase as ScriptCat
import app.scene.IdleAction as IdleScript
import collection.Playlist
import nav.DirectionUtil
import rs.core.severe
import village.BaseTarget
import village.ExitTarget
import yo.nativeland.village.ScriptSpineActor

class CatFightScript(cat1: CatActor, cat2: CatActor) : VillageSceneScript(cat1, cat2) {
    enum class FightPhase {
        IDLE,
        START,
        LOOP,
        FINAL,
        END
    }

    inner class LeftCatEntity : BaseTarget(startX, placement) {
        init {
            direction = this@CatFightScript.direction
            isExact = true
            setExclusive(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : ScriptCat() {
                override fun onEnter() {
                    // Both cats must still hold the fight activity; otherwise this cat walks to an
                    // exit.
                    if (firstCat.isActivityActive(fightId) && secondCat.isActivityActive(fightId)) {
                        // If the second cat is still on its way to the fight, the first idles.
                        // Otherwise the second cat's running script is cancelled, the first cat
                        // sits, and a callback binds this fight as its interaction.
                        if (secondCat.goingActivity == fightId) {
                            runScript(IdleScript())
                        } else {
                            val curScript = secondCat.script
                            if (curScript != null && curScript.isRunning) {
                                curScript.cancel()
                            }

                            playPose(CatPose.SIT)
                            addCallback {
                                interaction = this@CatFightScript
                            }
                        }
                    } else {
                        addNext(GoToTargetActivity(ExitTarget(cat)))
                    }
                }

                override fun onFinish() {
                    firstCat.enterGoingActivity()
                }
            }
        }
    }

    /**
     * The second cat's spot is offset from startX by 76 times DirectionUtil.sign(direction), and
     * the cat faces the opposite way.
     */
    inner class RightCatEntity : BaseTarget(startX + DirectionUtil.sign(direction) * 76f, placement) {
        init {
            direction = DirectionUtil.opposite(this@CatFightScript.direction)
            isExact = true
            setExclusive(true)
        }

        override fun buildScript(): ActivityEvent {
            return object : ScriptCat() {
                override fun onEnter() {
                    // When both cats hold the fight, the first cat's running script is cancelled
                    // if its current activity is the fight, else this cat idles; if either has
                    // dropped it, nothing is queued.
                    if (firstCat.isActivityActive(fightId) && secondCat.isActivityActive(fightId)) {
                        if (firstCat.activity == fightId) {
                            val curScript = firstCat.script
                            if (curScript != null && curScript.isRunning) {
                                curScript.cancel()
                            }
                        } else {
                            runScript(IdleScript())
                        }
                    }
                }

                override fun onFinish() {
                    secondCat.enterGoingActivity()
                }
            }
        }
    }

    val firstCat: CatActor = cat1

    val secondCat: CatActor = cat2

    val fightId: String = "cat_fight"

    private var phase = FightPhase.IDLE

    /**
     * Stays win_orange until the LOOP step draws a result from the playlist; the END branches of
     * both think methods key off it.
     */
    private var winAnimation = "scene/cats_fight/win_orange"

    /**
     * direction and startX are read once from cat1 at construction, so the targets and END
     * placements stay fixed even if cat1 moves later; placement reads the level on every access.
     */
    val direction: Int = cat1.direction

    val startX: Float = cat1.worldX

    val placement: Level.LevelId get() = firstCat.levelId

    override fun onStart() {
        // The second cat stays hidden through the fight until thinkB reaches END.
        secondCat.setVisible(false)
    }

    override fun thinkA(s: ScriptSpineActor) {
        val cat = s as? ScriptCat ?: throw IllegalArgumentException("Failed requirement.")

        // Odd steps belong to thinkA and even ones to thinkB. Raising the step hands the turn
        // over, so a call out of turn does nothing.
        if (step % 2 != 0) {
            advanceStep(step + 1)

            when (phase) {
                FightPhase.IDLE -> {
                }

                FightPhase.START -> {
                    cat.addCommand(PlayAnimationAtStartAction("scene/cats_fight/start"))
                }

                FightPhase.LOOP -> {
                    cat.addCommand(PlayAnimationAtStartAction("scene/cats_fight/loop"))
                }

                FightPhase.FINAL -> {
                    cat.addCommand(PlayAnimationAtStartAction(winAnimation))
                }

                FightPhase.END -> {
                    // On an orange win the first cat stands in place with an idle animation. On
                    // black or draw it turns round and moves along its new facing, 400 for black
                    // and 172 for draw. With startX 100 and a new sign of -1, a black win puts it
                    // at -300.
                    if (winAnimation == "scene/cats_fight/win_black" || winAnimation == "scene/cats_fight/win_draw") {
                        val catBase = firstCat
                        catBase.direction = DirectionUtil.opposite(catBase.direction)

                        val delta = if (winAnimation == "scene/cats_fight/win_black") {
                            400f
                        } else {
                            172f
                        }
                        catBase.worldX = startX + DirectionUtil.sign(catBase.direction) * delta

                        catBase.animationNames[0] = ""
                        catBase.pose = CatPose.STAND

                        // The run to an exit is queued next; the callback after it finishes the
                        // activity and extracts the AI.
                        val goToTarget = GoToTargetActivity(ExitTarget(catBase))
                        goToTarget.setActivityName("run")
                        cat.addNext(goToTarget)

                        cat.addCallback {
                            cat.spine.finishActivity()
                            cat.extractAI()
                        }
                    } else {
                        val catBase = firstCat
                        catBase.pose = CatPose.STAND
                        catBase.startAnimation("idle/default")

                        cat.spine.finishActivity()
                        cat.extractAI()
                    }
                }
            }
        }
    }

    override fun thinkB(s: ScriptSpineActor) {
        val cat = s as? ScriptCat ?: run {
            severe("not ScriptCat, s=$s")
            throw IllegalArgumentException(Unit.toString())
        }

        // Only the END phase changes anything here; earlier even steps just pass the turn back.
        if (step % 2 == 0) {
            advanceStep(step + 1)

            if (phase == FightPhase.END) {
                secondCat.setVisible(true)

                // On a black win the second cat keeps its facing, is placed 120 along it and runs
                // off at speed 500. Otherwise it faces like the first cat on an orange win or
                // against it on a draw, and is placed 239 or 235 along that facing.
                if (winAnimation == "scene/cats_fight/win_black") {
                    val catBase = secondCat
                    catBase.animationNames[0] = ""
                    catBase.pose = CatPose.STAND
                    catBase.worldX = startX + DirectionUtil.sign(catBase.direction) * 120f
                    catBase.runSpeed = 500f

                    val goToTarget = GoToTargetActivity(ExitTarget(catBase))
                    goToTarget.setActivityName("run")
                    cat.addNext(goToTarget)
                } else {
                    val catBase = secondCat
                    catBase.animationNames[0] = ""
                    catBase.direction = (
                        if (winAnimation == "scene/cats_fight/win_orange") {
                            firstCat.direction
                        } else {
                            DirectionUtil.opposite(firstCat.direction)
                        }
                    )

                    val delta = if (winAnimation == "scene/cats_fight/win_orange") {
                        239f
                    } else {
                        235f
                    }
                    catBase.worldX = startX + DirectionUtil.sign(catBase.direction) * delta

                    val goToTarget = GoToTargetActivity(ExitTarget(catBase))
                    goToTarget.setActivityName("run")
                    cat.addNext(goToTarget)
                }

                // This callback finishes the activity, queues extraction and cancels the second
                // cat's script.
                cat.addCallback {
                    cat.spine.finishActivity()
                    cat.addCommand(ExtractAiCommand())
                    secondCat.cancelScript()
                }
            }
        }
    }

    override fun onStepEven() {
        when (phase) {
            FightPhase.IDLE -> {
                phase = FightPhase.START
            }

            FightPhase.START -> {
                phase = FightPhase.LOOP
            }

            FightPhase.LOOP -> {
                // A new playlist is built on each LOOP step, and only its first draw is used to
                // pick the winning animation.
                val playlist = Playlist<String>(
                    0.5f to "scene/cats_fight/win_orange",
                    0.2f to "scene/cats_fight/win_black",
                    0.2f to "scene/cats_fight/win_draw"
                )

                winAnimation = playlist.next()
                phase = FightPhase.FINAL
            }

            FightPhase.FINAL -> {
                phase = FightPhase.END
            }

            FightPhase.END -> {
            }
        }
    }

    companion object {
    }
}
