/*
 * Passes the asset path and root type name straight to FbLoadTaskFactory, which builds the loading
 * task.
 */
package fb

import asset.AssetPath
import rs.lib.mp.fb.FbLoadTaskFactory

/** Makes the task that reads a sprite tree description from an asset. */
object DobTreeLoader {
    fun load(path: AssetPath, rootTypeName: String): DobTreeTask = FbLoadTaskFactory.create(path, rootTypeName)
}
