// Stands in for the GPU layer: no GL context is asked.
package gl

/** GL data types. */
object GlTypes {
    /** The half-float vertex type, GL_HALF_FLOAT_OES. */
    fun halfFloatType(): Int = 0x8D61
}
