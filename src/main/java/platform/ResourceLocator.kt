/*
 * PathResourceLocator implements it, reading from a zip, the disk or the assets.
 */
package platform

/** Where a file is found: gives its whole content. */
interface ResourceLocator {
    fun readBytes(): ByteArray
}
