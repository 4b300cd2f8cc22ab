/*
 * Runs one sky mask inference on the server as a list of subtasks. With photo bytes, it uploads
 * the photo and gets back either the finished mask image or a JSON status that says to wait. With
 * existing task params, it starts by polling the download endpoint. Each status that says to wait
 * adds a DelayTask, and after it another download. This repeats until mask bytes arrive, the
 * server reports "failed", or too many status replies come back. remoteTaskId and remoteFileId are
 * read from the upload response, and doFinish uses them to send a "done" request.
 */
package yo.lib.mp.model.server.ml

import analytics.Analytics
import json.JsonUtils
import localization.Localization
import nav.Diagnostics
import net.DataProcessor
import net.DownloadTask
import net.MultipartFormUploadTask
import net.TaskFactory
import platform.AppContext
import rs.core.RsError
import rs.core.event.Event
import rs.core.p
import rs.core.severe
import rs.core.v
import rs.core.task.DelayTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TaskList
import server.DomainChecker
import server.ServerConfig

/**
 * On success, callers read the mask from maskByteArray. inferenceTaskStatus holds the last status
 * the server sent.
 */
class SkyMaskInferenceServerTask : TaskList {

    companion object {
        /**
         * These become RsError ids, so callers can tell a missing or undownloadable mask apart
         * from an inference the server marked as failed.
         */
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
        const val ID_INFERENCE_ERROR = "inferenceError"

        /**
         * The upload response carries these headers. doFinish sends the done request only when
         * both values were found.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
    }

    /**
     * Picks the domain for upload and retry URLs, and is told whether each upload succeeded.
     * Download and done URLs always use AppContext.homeDomain() instead.
     */
    private val domainChecker = DomainChecker()
    /**
     * Set in doInit and used by doFinish to log the "total" execution time.
     */
    private var taskStartTime: Long = 0

    private var photoBytes: ByteArray? = null
    private var taskParams: InferenceTaskParams? = null

    /**
     * Asks the server to queue the request, for testing.
     */
    private var testDelayOneTime: Boolean = false

    /**
     * Only the upload callback assigns these, so a task built from InferenceTaskParams never sends
     * the done request.
     */
    var remoteTaskId: String? = null
    var remoteFileId: String? = null

    private var waitTask: Task? = null

    /**
     * Mask resource file bytes
     */
    var maskByteArray: ByteArray? = null
        private set
    /**
     * submitDownloadMaskTask takes taskId and fileId from this value's taskParams. It must be set
     * before each download: doInit sets it on the params path, and the status handlers set it on
     * the upload path.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set
    /**
     * Counts status replies from mask downloads only; the upload reply is not counted. The sixth
     * queued reply makes the count 6, which is greater than 5, so the task ends with a mask
     * download error.
     */
    private var maskDownloadWaitResponseCount = 0

    private var downloadTask: DownloadTask? = null

    /**
     * Used to test error types
     */
    private var testMaskDownloadErrorCounter: Int = 0

    constructor() : super()

    /**
     * This constructor is used to upload photo to server first.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        taskParams = null
        name = "SkyMaskInferenceServerTask"
    }

    /**
     * This constructor starts with existing server task
     */
    constructor(taskParams: InferenceTaskParams) : this() {
        photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * Builds "<prefix>ml.<homeId>/q_sky_mask?cid=<clientId>". It adds "&queued=1" when
     * testDelayOneTime is set.
     */
    private fun composeUploadUrl(homeId: String): String {
        var url = "${ServerConfig.protocolPrefix()}ml.${homeId}" +
                "/q_sky_mask"
        url += "?cid=${ServerConfig.clientId()}"

        if (testDelayOneTime) {
            url += "&queued=1"
        }

        return url
    }

    /**
     * Photo bytes win over params. With neither, as after the no-argument constructor, init
     * throws.
     */
    override fun doInit() {
        taskStartTime = Diagnostics.currentTimeMs()

        if (photoBytes != null) {
            submitUploadPhotoTask()
            return
        }

        if (taskParams == null) {
            throw Error("Not implemented")
        }

        // Wraps the given params in a status so that submitDownloadMaskTask can read the remote
        // ids the same way on both paths.
        inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, taskParams
                ?: throw IllegalStateException("Required value was null."), null, null)
        submitDownloadMaskTask()
    }

    private fun submitUploadPhotoTask() {
        v("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")

        Analytics.logEvent("server_sky_inference_upload", null)

        val homeId = domainChecker.currentDomain() ?: AppContext.homeDomain()
        val url = composeUploadUrl(homeId)

        "Sky mask inference, url=$url".p()

        val uploadTask = TaskFactory.createUploadTask(url)
        uploadTask.setUserCanRetryAfterError(true)
        uploadTask.formFields["k_blur"] = "1"
        uploadTask.formFields["s_blur"] = "1"

        // The photo goes up as a JPEG multipart part named "file", next to the two blur flags.
        uploadTask.formFields["file"] = MultipartFormUploadTask.FilePart("photo.jpg", "image/jpeg", photoBytes
                ?: throw IllegalStateException("Required value was null."))

        // Local functions, so that the same listeners can be removed later
        fun onBeforeRetry(e: TaskEvent) {
            // Each retry rebuilds the URL, because the domain checker may give a different domain
            // after the failure that onUploadError reported.
            val retryHomeId = domainChecker.currentDomain() ?: AppContext.homeDomain()
            uploadTask.url = composeUploadUrl(retryHomeId)
        }

        fun onUploadError(e: Event) {
            "UploadError, error...\n${uploadTask.error}".severe()
            domainChecker.reportResult(false, uploadTask.error)
        }

        uploadTask.onBeforeRetrySignal.listen(::onBeforeRetry)
        uploadTask.onErrorSignal.listen(::onUploadError)

        // The listeners are removed before the cancel check, so they are detached on every finish.
        uploadTask.setOnFinishCallbackFun {
            InferenceAnalytics.logInferenceExecutionTime("photo upload", Diagnostics.currentTimeMs() - uploadTask.startMs)

            uploadTask.onErrorSignal.unlisten(::onUploadError)
            uploadTask.onBeforeRetrySignal.unlisten(::onBeforeRetry)

            // A cancelled upload returns before the ids are read, so no done request follows it.
            if (uploadTask.isCancelled) return@setOnFinishCallbackFun

            remoteTaskId = uploadTask.responseHeaders?.get(KEY_HEADER_TASK_ID)
            remoteFileId = uploadTask.responseHeaders?.get(KEY_HEADER_FILE_ID)

            domainChecker.reportResult(uploadTask.isSuccess(), uploadTask.error)

            val responseBody = uploadTask.responseBody
            // A missing body with an error set goes through onUploadPhotoError. A missing body
            // with no error throws.
            if (responseBody == null) {
                if (uploadTask.error == null) throw IllegalStateException("Required value was null.")
                onUploadPhotoError(uploadTask)
                return@setOnFinishCallbackFun
            }
            val ct = uploadTask.contentType
            // The content type decides the outcome. An image means the mask is already computed.
            // JSON means a status to act on. Any other type throws.
            val data =
                    if (ct?.contains("image") == true) {
                        InferenceAnalytics.logInferenceExecutionTime("mask download", Diagnostics.currentTimeMs() - uploadTask.startMs)

                        // A processing time header that is not numeric is skipped without logging.
                        uploadTask.headers["X-Task-Processing-Time"]?.let {
                            it.toLongOrNull()?.let { l ->
                                InferenceAnalytics.logInferenceExecutionTime("inference", l)
                            }
                        }

                        DownloadMaskResult().also {
                            it.maskBytes = responseBody
                        }
                    } else if (ct?.contains("json") == true) {
                        val result = JsonUtils.parse(responseBody.decodeToString())
                        val inferenceTaskStatus = SkyMaskInferenceTaskStatus.parseJson(result)
                        if (inferenceTaskStatus == null) {
                            InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                            // A JSON body that cannot be parsed into a status ends the whole list
                            // with a generic translated "Error".
                            errorFinish(RsError("error", Localization.translate("Error")))
                            return@setOnFinishCallbackFun
                        }
                        DownloadMaskResult().also {
                            it.taskStatus = inferenceTaskStatus
                        }
                    } else {
                        throw IllegalStateException("Unexpected response type=$ct")
                    }
            handleUploadPhotoResult(data)
        }

        add(uploadTask)
    }

    private fun submitDownloadMaskTask() {
        v("SkyMaskInferenceServerTask", "submitDownloadMaskTask")

        // This throws if no status was stored, so the upload and params paths must set
        // inferenceTaskStatus before they get here.
        val taskParams = inferenceTaskStatus?.taskParams ?: throw IllegalStateException("Required value was null.")
        // The URL has the form ".../q_sky_mask/<taskId>/<fileId>" and has no cid query.
        var url = "${ServerConfig.protocolPrefix()}ml." + AppContext.homeDomain() + "/q_sky_mask"
        url += "/" + taskParams.taskId
        url += "/" + taskParams.fileId
        val task = TaskFactory.createDownloadTask(url)
        task.setUserCanRetryAfterError(true)

        val processor = MaskDownloadProcessor(task)
        task.setProcessor(processor)

        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        task.onErrorSignal.listen(::onDownloadError)
        // Only a successful download is handled here. A failed download only logs through
        // onDownloadError.
        task.setOnFinishCallbackFun {
            task.onErrorSignal.unlisten(::onDownloadError)

            if (task.isSuccess()) {
                // The result is null when the server's JSON could not be parsed, and
                // handleDownloadMaskResult then reports a mask download error.
                val result = processor.result
                handleDownloadMaskResult(result)
            }
        }
        downloadTask = task
        add(task)
        if (testMaskDownloadErrorCounter != 0) {
            "Test finish download task with error".severe()
            testMaskDownloadErrorCounter--
            task.errorFinish(RsError("error", "Test error"))
        }
    }

    private fun onUploadPhotoError(task: MultipartFormUploadTask) {
        val error = task.error ?: throw IllegalStateException("Required value was null.")
        v("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n$error")
        errorFinishThreadSafe(error)
    }

    /**
     * The done URL is ".../q_sky_mask/<taskId>/<fileId>/done?cid=<clientId>", sent with an empty
     * body string.
     */
    private fun createDoneTask(): Task {
        val taskId = remoteTaskId
        val fileId = remoteFileId
        val url = ServerConfig.protocolPrefix() + "ml." + AppContext.homeDomain() + "/q_sky_mask" +
                "/" + taskId +
                "/" + fileId +
                "/done" +
                "?cid=" + ServerConfig.clientId()
        val result = TaskFactory.createRequestTask(url, "")
        return result
    }

    /**
     * The done request is started on its own, not added to this list. doFinish does not check the
     * finish event, so the request is sent whatever the outcome.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        InferenceAnalytics.logInferenceExecutionTime("total", Diagnostics.currentTimeMs() - taskStartTime)
        if (remoteTaskId != null && remoteFileId != null) {
            val doneTask = createDoneTask()
            doneTask.start()
        }
    }

    /**
     * Mask bytes end the work at once. Otherwise a status is stored: "failed" ends with an
     * inference error, and any other status schedules a wait and then a download.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        v("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")
        val bytes = result.maskBytes
        if (bytes != null) {
            maskByteArray = bytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }
        // The cancel check guards only the status branch. Mask bytes are stored even after a
        // cancel.
        if (!isCancelled) {
            val taskStatus = result.taskStatus
            if (taskStatus != null) {
                inferenceTaskStatus = taskStatus
                if (taskStatus.status == "failed") {
                    errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
                    return
                }
                InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
                submitWaitTask(taskStatus.processingTime)
            }
        }
    }

    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        v("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        // A null result means the processor produced nothing.
        if (result == null) {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        val inferenceTaskStatus = result.taskStatus
        if (inferenceTaskStatus != null) {
            // The count goes up before handleTaskStatus so that its limit check includes this
            // reply.
            maskDownloadWaitResponseCount++
            handleTaskStatus(inferenceTaskStatus)
            return
        }
        val bytes = result.maskBytes
        if (bytes != null) {
            maskByteArray = bytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }
        errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
    }

    private fun handleTaskStatus(inferenceTaskStatus: SkyMaskInferenceTaskStatus) {
        // Asserts that the call is on the controller's thread. This method calls errorFinish
        // directly, while the other error paths use errorFinishThreadSafe.
        Diagnostics.threadController().checkThread()
        val count = maskDownloadWaitResponseCount
        v("SkyMaskInferenceServerTask", "handleTaskStatus: status=$inferenceTaskStatus, requestCount=$count")
        val status = inferenceTaskStatus.status
        // The failure check comes before the limit check, so a server failure is reported as an
        // inference error even past the limit.
        if (status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, inferenceTaskStatus.errorCode, null))
            return
        }
        if (maskDownloadWaitResponseCount > 5) {
            InferenceAnalytics.logServerInferenceError("coupons_" + 5)
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        // The status is stored only when polling goes on, and the next download takes its ids from
        // it.
        this.inferenceTaskStatus = inferenceTaskStatus

        InferenceAnalytics.logServerInferenceWaitTimeInMillis(inferenceTaskStatus.processingTime)
        submitWaitTask(inferenceTaskStatus.processingTime)
    }

    private fun submitWaitTask(processingTime: Long) {
        v("SkyMaskInferenceServerTask", "submitWaitTask: $processingTime (${processingTime / 1000} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", processingTime)
        // The server's wait time is capped at 60 seconds. For example, 90000 waits 60000 ms, and
        // 2500 waits 2500 ms. The log lines above use the uncapped value.
        val time = processingTime.coerceAtMost(60000L)
        val task = DelayTask(time)
        // listenOnce makes each delay start at most one follow-up download.
        task.onFinishSignal.listenOnce { _ -> onWaitTaskFinish() }
        waitTask = task
        add(task)
    }

    private fun onWaitTaskFinish() {
        v("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        // A cancel that comes during the wait stops polling here.
        if (isCancelled) return

        submitDownloadMaskTask()
    }

    /**
     * Turns the download body into a DownloadMaskResult, based on the task's content type. A
     * missing content type or missing headers throws, and so does a type that is neither image nor
     * JSON.
     */
    private class MaskDownloadProcessor(val task: DownloadTask) : DataProcessor() {
        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            val ct =
                    task.contentType ?: throw IllegalStateException("Required value was null.")
            val headers = task.responseHeaders
                    ?: throw IllegalStateException("Required value was null.")
            if (ct.contains("image")) {
                headers["X-Task-Processing-Time"]
                        ?.toLongOrNull()
                        ?.let { l -> InferenceAnalytics.logInferenceExecutionTime("inference", l) }

                result = DownloadMaskResult().also {
                    it.maskBytes = data
                }
                return
            }
            if (ct.contains("json")) {
                val string = data.decodeToString()
                // This local result hides the field, which is why the assignment below uses
                // this.result.
                val result = JsonUtils.parse(string)
                val inferenceTaskStatus = SkyMaskInferenceTaskStatus.parseJson(result)
                // An unparseable status leaves result null and only logs an error.
                if (inferenceTaskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    return
                }

                this.result = DownloadMaskResult().also {
                    it.taskStatus = inferenceTaskStatus
                }
                return
            }
            throw IllegalStateException("Unexpected data type: $ct")
        }

    }

}
