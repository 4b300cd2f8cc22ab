/*
 * Converts and combines transform matrices held in plain float arrays: a 2x3 affine becomes a 4x4
 * that leaves z unchanged, and 4x4 matrices can be transposed between arrays and multiplied.
 */
package rs.lib.mp.pixi

/**
 * Matrix helpers: 2x3 affine transforms stored row-major as [a, b, tx, c, d, ty], and 4x4 float
 * matrices for GL.
 */
object MatrixUtils {
    /** The identity 2x3 affine transform. */
    fun create(): FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)

    /** The 2x3 affine [m] as a row-major 4x4 matrix in [out]. */
    fun toMatrix4(m: FloatArray, out: FloatArray) {
        // Clearing comes first because out is filled sparsely. For [a, b, tx, c, d, ty] the rows
        // become (a b 0 tx), (c d 0 ty), (0 0 1 0) and (0 0 0 1), so the translation stays in the
        // last column.
        out.fill(0f)
        out[0] = m[0]
        out[1] = m[1]
        out[3] = m[2]
        out[4] = m[3]
        out[5] = m[4]
        out[7] = m[5]
        out[10] = 1f
        out[15] = 1f
    }

    /** The transpose of the 4x4 matrix at [mOffset] of [m], written at [outOffset] of [out]. */
    fun transpose(out: FloatArray, outOffset: Int, m: FloatArray, mOffset: Int) {
        for (row in 0 until 4) {
            for (col in 0 until 4) {
                // Each entry is written before its mirror is read, so out must not overlap the
                // source matrix.
                out[outOffset + col * 4 + row] = m[mOffset + row * 4 + col]
            }
        }
    }

    /**
     * [lhs] times [rhs] into [out], 4x4 matrices stored column-major as GL reads them, so the
     * result applies [rhs] first; [out] must be neither operand.
     */
    fun multiply(out: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        for (col in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0f
                // lhs[k * 4 + row] is row `row`, column k of lhs, so out's column col is lhs times
                // rhs's column col.
                for (k in 0 until 4) sum += lhs[k * 4 + row] * rhs[col * 4 + k]
                out[col * 4 + row] = sum
            }
        }
    }
}
