// Stands in for the GPU layer: nothing is compiled or drawn.
package gl

/** A shader program loaded from [path]; it keeps the uniforms it is given. */
class ShaderProgram(val path: String) {
    /** Uniform values by name. */
    val uniforms = HashMap<String, FloatArray>()

    /** Uniform values by location. */
    val uniformsAt = HashMap<Int, FloatArray>()

    /** Makes this the current program; there is no GPU to tell. */
    fun bind() {
    }

    /** Sets [count] 4x4 matrices at the uniform [name]. */
    fun setUniformMatrix(name: String, matrix: FloatArray, count: Int) {
        uniforms[name] = matrix.copyOf(16 * count)
    }

    /** Sets [count] 4x4 matrices at uniform [location]. */
    fun setMatrixAt(location: Int, matrix: FloatArray, count: Int) {
        uniformsAt[location] = matrix.copyOf(16 * count)
    }

    /** Sets [count] vectors, [values] split evenly between them, at uniform [location]. */
    fun setFloatsAt(location: Int, values: FloatArray, count: Int) {
        uniformsAt[location] = values.copyOf()
    }
}
