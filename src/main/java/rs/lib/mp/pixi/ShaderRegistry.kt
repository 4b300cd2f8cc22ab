/*
 * Shares shader programs by file path and counts their users. load makes a program the first time
 * a path is asked for and adds a user; release takes one away. The two maps must stay in step,
 * since release drops the program by its path.
 */
package rs.lib.mp.pixi

import gl.ShaderProgram

/** The renderer's shader programs, one per file, shared by the objects that load it. */
class ShaderRegistry {
    private val programs = HashMap<String, ShaderProgram>()
    private val users = HashMap<ShaderProgram, Int>()

    fun load(renderer: Renderer, path: String): ShaderProgram {
        // Must run on the GL thread; assertThread checks this.
        renderer.threadController.assertThread()
        val program = programs.getOrPut(path) { ShaderProgram(path) }
        // Two loads of one path return the same program with a count of 2.
        users[program] = (users[program] ?: 0) + 1
        return program
    }

    /** Drops one use of [shader]; with [dispose], the program goes when nobody uses it. */
    fun release(shader: ShaderProgram?, dispose: Boolean) {
        shader ?: return
        // An unknown or already dropped program returns here with no change.
        val left = (users[shader] ?: return) - 1
        users[shader] = left
        // Without dispose, a count can reach 0 and stay registered for the next load. With
        // dispose, both entries go and the next load makes a new program; nothing is called on the
        // dropped program here.
        if (left == 0 && dispose) {
            users.remove(shader)
            programs.remove(shader.path)
        }
    }
}
