/*
 * Runs one petting round between a dog and a human, with finished3 linking the two sides. The
 * human's first thinkB queues a single bench/pet_dog animation. Its second thinkB ends it with
 * ExtractAiCommand and sets finished3. Until then, each dog thinkA queues the lying reaction for
 * that human, the lie idle and a 1000 ms delay; afterwards it pushes ExtractAiCommand.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.DelayCommand
import actor.command.ExtractAiCommand
import app.dog.DogBase
import app.grandpa.GrandpaBenchScene
import app.landscape.grandma.GrandmaBenchScript
import village.HumanKind
import village.ScriptSpineActor

/**
 * Grandpa or grandma pets the dog once while the dog lies down for it; after that both scripts
 * end with an ExtractAiCommand.
 */
class PetDogState(
    a: ScriptSpineActor,
    b: ScriptSpineActor,
    private val human: HumanKind
) : DualActorScript(a, b, DualActorScript.StartMode.BOTH) {

    /**
     * Human petting rounds left; thinkB pets only while this is above zero.
     */
    private var remaining = 1
    private var finished3 = false

    override fun thinkA(script: ScriptSpineActor) {
        require(script is DogBase)
        // Set only by thinkB, so the dog repeats its lying round until the human side has ended.
        if (finished3) {
            script.commandQueue.push(ExtractAiCommand())
            return
        }
        script.addCommand(BarrierCommand())
        script.addCommand(script.Prepare(true))
        script.addCommand(
            script.PlayAnimation(
                if (human == HumanKind.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"
            )
        )
        script.addCommand(script.PlayAnimation("idle/lie_default"))
        script.addCommand(DelayCommand(1000L))
    }

    override fun thinkB(script: ScriptSpineActor) {
        if (remaining == 0) {
            script.commandQueue.push(ExtractAiCommand())
            finished3 = true
            return
        }
        remaining--
        script.addCommand(BarrierCommand())
        // Any other HumanKind still uses up the round but queues no pet animation.
        when (human) {
            HumanKind.GRANDPA -> {
                check(script is GrandpaBenchScene)
                script.addCommand(script.PlayAnimation("bench/pet_dog"))
            }
            HumanKind.GRANDMA -> {
                check(script is GrandmaBenchScript)
                script.addCommand(script.PlayAnimation("bench/pet_dog"))
            }
            else -> Unit
        }
    }
}
