package factory

import rs.lib.mp.pixi.TextureAtlas
import source.VectorSource

/** Makes the walks of the walking animals from their atlases. */
object VectorSourceFactory {
    /**
     * The walk of [role] (0 horse, 1 cow) from its own [atlas], which holds only that walk: one
     * frame per region, in name order.
     */
    fun create(role: Int, atlas: TextureAtlas): VectorSource =
        VectorSource(atlas.createRegions().map { VectorSource.Frame(arrayOf(it)) }.toTypedArray())
}
