/*
 * Turns a path into bytes by one of three routes. readBytes chooses between a zip entry and a
 * plain file, and open chooses between the disk and the assets.
 */
package platform

import base.App
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * A file named by its path: an entry of a zip when the path reads "archive.zip:entry", a file on
 * disk when the path is absolute, otherwise a file of the app's assets ("assets://" may lead).
 */
class PathResourceLocator(val path: String) : ResourceLocator {
    override fun readBytes(): ByteArray {
        // The index of the colon after .zip; with no match indexOf gives -1, so this gives 3. For
        // "a/b.zip:c.png" it gives 3 + 4 = 7, so the archive is "a/b.zip" and the entry is
        // "c.png".
        val colon = path.indexOf(".zip:") + 4
        if (colon == 3) return open(path).use { it.readBytes() }
        val entry = path.substring(colon + 1)
        ZipInputStream(open(path.substring(0, colon))).use { zip ->
            while (true) {
                // Entries are scanned in order; reaching the end without a match fails, naming the
                // whole path.
                val next = zip.nextEntry ?: throw FileNotFoundException(path)
                if (next.name == entry) return zip.readBytes()
            }
        }
    }

    private fun open(file: String): InputStream =
        if (file.startsWith("/")) FileInputStream(file) else App.getInstance().assets.open(file.removePrefix("assets://"))

    override fun toString(): String = path
}
