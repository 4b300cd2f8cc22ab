/*
 * Each frame ages the live puffs, drops those past LIFE_MS and places the rest, then emits as many
 * new puffs as the elapsed time allows while playing. A puff's look depends only on its age, so a
 * puff can be born already old; fill() and the catch-up loop in frameUpdate both rely on this.
 */
package particles

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureRegion
import util.RandomUtil

/**
 * A column of smoke puffs rising from the emitter's origin. While playing it emits a puff
 * [intensity][setIntensity] times a second, each a random one of [textures]; with the frames a
 * puff rises [RISE] units a second, drifts [DRIFT] units a second for each m/s of the
 * [wind][setWind] (positive to the right), grows to [GROWTH] times its size and fades out, gone
 * after [LIFE_MS].
 */
class SpritePuffEmitter(private val textures: Array<TextureRegion>) : DisplayObjectContainer() {
    private class Puff(val clip: MovieClip, var age: Long)

    private val puffs = ArrayList<Puff>()
    private var play = false
    private var intensity = 1f
    private var wind = 0f
    /**
     * Milliseconds since the last emission, carried across frames so the rate holds when frame
     * times vary.
     */
    private var sinceEmit = 0L

    fun isPlay() = play

    fun setPlay(value: Boolean) {
        play = value
    }

    fun setIntensity(value: Float) {
        intensity = value
    }

    fun getWind() = wind

    fun setWind(value: Float) {
        wind = value
    }

    fun clear() {
        puffs.forEach { removeChild(it.clip) }
        puffs.clear()
    }

    /** Fills the column with puffs of every age, as if it had been smoking for a puff's life. */
    fun fill() {
        // With intensity 1 this emits puffs aged 0, 1000, 2000 and 3000 ms.
        var age = 0L
        while (age < LIFE_MS) {
            emit(age)
            age += interval()
        }
    }

    override fun frameUpdate(dt: Long) {
        // A copy is iterated because expired puffs are removed from the list inside the loop.
        for (puff in ArrayList(puffs)) {
            puff.age += dt
            if (puff.age >= LIFE_MS) {
                removeChild(puff.clip)
                puffs.remove(puff)
            } else {
                place(puff)
            }
        }
        if (play) {
            sinceEmit += dt
            while (sinceEmit >= interval()) {
                sinceEmit -= interval()
                // The leftover time becomes the new puff's age. With interval 250 and sinceEmit
                // 600, one puff is emitted aged 350 and one aged 100, leaving 100.
                emit(sinceEmit)
            }
        }
        super.frameUpdate(dt)
    }

    /**
     * 1000 / intensity ms, at least 1: intensity 4 gives 250. Intensity 0 gives an infinite float,
     * which becomes Long.MAX_VALUE, so nothing is emitted.
     */
    private fun interval(): Long = (1000 / intensity).toLong().coerceAtLeast(1)

    private fun emit(age: Long) {
        val clip = MovieClip(textures)
        clip.setFrame(RandomUtil.nextInt(textures.size))
        // The pivot sits at the chosen frame's centre, so the puff grows about its middle.
        clip.pivotX = textures[clip.currentFrame].frame.width / 2
        clip.pivotY = textures[clip.currentFrame].frame.height / 2
        val puff = Puff(clip, age)
        puffs.add(puff)
        addChild(clip)
        place(puff)
    }

    private fun place(puff: Puff) {
        val seconds = puff.age / 1000f
        // At age 2000: t is 0.5, scale 2, alpha 0.5, y -40, and x 12 times the wind.
        val t = puff.age.toFloat() / LIFE_MS
        puff.clip.x = wind * DRIFT * seconds
        puff.clip.y = -RISE * seconds
        puff.clip.setScale(1 + (GROWTH - 1) * t)
        puff.clip.alpha = 1 - t
    }

    companion object {
        const val LIFE_MS = 4000L
        const val RISE = 20f
        const val DRIFT = 6f
        const val GROWTH = 3f
    }
}
