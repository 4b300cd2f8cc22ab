/*
 * Builds a new BinaryFileLoadTask on each call, reading through a PathResourceLocator for the
 * path.
 */
package file

import platform.PathResourceLocator

/** Makes the task that reads a file named by path (see [PathResourceLocator]). */
object FileLoaderFactory {
    fun create(path: String): BinaryFileLoadTask = BinaryFileLoadTask(PathResourceLocator(path))
}
