/*
 * A single entry point that builds an FbLoadTask without starting it; the caller starts it.
 */
package rs.lib.mp.fb

import platform.ResourceLocator

/** Makes the task that reads a description file into an object of the given root type. */
object FbLoadTaskFactory {
    fun create(locator: ResourceLocator, rootTypeName: String): FbLoadTask = FbLoadTask(locator, rootTypeName)
}
