// Stands in for the GPU layer: nothing is uploaded.
package gl

/** Texture parameters given to a texture load. */
class MutableTextureParams {
    var flags = 0
}
