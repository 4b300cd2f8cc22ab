/*
 * Scripts a painting scene. The artist (side A) works through six step clips, with random extras,
 * while grandma on the bench (side B) watches, waits and reacts twice. Both sides meet at a
 * barrier before the artist's finish and grandma's delay, and then release AI.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.DelayCommand
import actor.command.ExtractAiCommand
import actor.command.MoveAction
import app.grandpa.ArtistScene
import app.landscape.grandma.GrandmaBenchScript
import kotlin.random.Random
import village.LandscapeScript

class MonaLisaScene(a: LandscapeScript, b: LandscapeScript, startNow: DualActorScript.StartMode) :
    DualActorScript(a, b, startNow) {
    override fun thinkA(acting: LandscapeScript) {
        require(acting is ArtistScene)
        val b: ArtistScene = acting
        b.addCommand(b.ArtistClip("artist/monalisa/start"))
        // k runs from 0 to 5, and each step clip may be preceded by the extra clip of the same
        // index with a one-in-three chance. This loop therefore queues six to twelve clips.
        for (k in 0..5) {
            if (Random.nextInt(3) == 0) {
                b.addCommand(b.ArtistClip(ArtistScene.extraClips().get(k)))
            }
            b.addCommand(b.ArtistClip(ArtistScene.stepClips().get(k)))
        }
        // Extra clip 6 always plays after the last step, so extraClips needs at least seven
        // entries.
        b.addCommand(b.ArtistClip(ArtistScene.extraClips().get(6)))
        b.addCommand(BarrierCommand())
        b.addCommand(b.ArtistClip("artist/monalisa/finish"))
        b.addCommand(MoveAction(9, MoveAction.MoveType.MOVE))
        b.addCommand(ExtractAiCommand())
    }

    override fun thinkB(acting: LandscapeScript) {
        require(acting is GrandmaBenchScript) { "grandma on bench expected" }
        val b: GrandmaBenchScript = acting
        b.addCommand(b.BenchClip("monalisa/start"))
        b.addCommand(b.BenchClip("monalisa/idle"))
        b.addCommand(BarrierCommand())
        // Grandma waits after the barrier before her two reactions.
        b.addCommand(DelayCommand(3000))
        b.addCommand(b.BenchClip("monalisa/reaction"))
        b.addCommand(b.BenchClip("monalisa/reaction"))
        b.addCommand(ExtractAiCommand())
    }
}
