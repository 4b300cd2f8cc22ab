/*
 * Parses the status of a sky mask inference task from JSON into a processing time, file and task
 * ids, and an optional status and error code.
 */
package yo.lib.mp.model.server.ml

import json.JsonUtils
import kotlinx.serialization.json.JsonElement

/**
 * Contains information about the status of the task.
 */
class SkyMaskInferenceTaskStatus(
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val errorCode: String?,
    val status: String?,
) {
    override fun toString(): String = "time=$processingTime, $taskParams, e=$errorCode, s=$status"

    companion object {
        const val ERROR_SKY_NOT_FOUND = "sky_not_found"

        fun parseJson(json: JsonElement): SkyMaskInferenceTaskStatus? {
            // A missing estimated time defaults to 1000 ms.
            val time =
                JsonUtils.getLong(
                    json,
                    "estimated_processing_time_in_milliseconds",
                    1_000L,
                )
            val fileId = JsonUtils.getString(json, "file_id") ?: return null
            val taskId = JsonUtils.getLong(json, "task_id", -1L)
            // A missing file id, or a task id of -1, including the default for a missing one,
            // makes parseJson return null; status and error_code may be absent and stay null.
            if (taskId == -1L) return null
            val status = JsonUtils.getString(json, "status")
            val errorCode = JsonUtils.getString(json, "error_code")
            val taskParams = InferenceTaskParams(fileId, taskId)
            return SkyMaskInferenceTaskStatus(time, taskParams, errorCode, status)
        }
    }
}
