/*
 * Checks MatrixUtils on one worked case. A 2x3 affine laid out as [a, b, tx, c, d, ty] is widened
 * to a row-major 4x4, then transposed to column-major. The result is multiplied by a projection,
 * with the projection on the left.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** 2x3 affine to 4x4, transpose and multiply as GlObject chains them. */
class MatrixUtilsTest {
    @Test
    fun affineToGlMatrix() {
        // Scale x by 2, then move by (10, 20): [a, b, tx, c, d, ty].
        val m4 = FloatArray(16)
        // Row-major output puts tx and ty at indices 3 and 7, which transpose then moves to 12 and
        // 13.
        MatrixUtils.toMatrix4(floatArrayOf(2f, 0f, 10f, 0f, 1f, 20f), m4)
        val columnMajor = FloatArray(16)
        MatrixUtils.transpose(columnMajor, 0, m4, 0)
        // The translation sits in the last column, elements 12 and 13 once column-major.
        assertArrayEquals(floatArrayOf(2f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 10f, 20f, 0f, 1f), columnMajor, 0f)

        // A projection that halves everything: the model is applied first, then the projection.
        val projection = floatArrayOf(0.5f, 0f, 0f, 0f, 0f, 0.5f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        val out = FloatArray(16)
        // out = projection × model: scale 2 halves to 1, y scale 1 halves to 0.5, and the
        // translation (10, 20) halves to (5, 10).
        MatrixUtils.multiply(out, projection, columnMajor)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0f, 0f, 0.5f, 0f, 0f, 0f, 0f, 1f, 0f, 5f, 10f, 0f, 1f), out, 0f)
    }
}
