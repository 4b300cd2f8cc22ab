/*
 * A mutable holder filled by whatever parses the answer; toString gives the byte count (null
 * without a mask) and the status.
 */
package yo.lib.mp.model.server.ml

/** What the inference server answered: the mask's bytes, or the task's status while it works. */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    override fun toString(): String = "mask=${maskBytes?.size} bytes, status=$taskStatus"
}
