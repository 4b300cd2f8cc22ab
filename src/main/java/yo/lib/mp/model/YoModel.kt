package yo.lib.mp.model

import rs.core.p
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController
import store.BillingServiceFactory
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.options.Options

/**
 * The app's model: its options, the licence and billing, the remote config and the landscapes.
 * [load] reads it from the options storage; [loadTask] is the last load. The billing services
 * come from [billingServiceFactory], which the app sets at start.
 */
object YoModel {
    @JvmField
    val options = Options()

    @JvmField
    val billingModel = BillingModel()

    val billingController = BillingController()

    var billingServiceFactory: BillingServiceFactory? = null

    val licenseManager = LicenseManager()

    @JvmField
    val remoteConfig = RemoteConfig()

    val landscapeManager = LandscapeManager()

    var loadTask: Task = LoadTask()
        private set

    fun isLoaded(): Boolean = loadTask.isSuccess

    /** Starts loading the model, anew when it was loaded before. */
    fun load(): Task {
        if (loadTask.isStarted) loadTask = LoadTask()
        loadTask.start()
        return loadTask
    }

    /** Reads the options on the worker, then takes the licence they give. */
    private class LoadTask : ThreadTask(ThreadController.worker) {
        override fun doRun() {
            options.load()
        }

        override fun doFinish(event: TaskEvent) {
            if (error != null) return severe("YoModel: load failed, $error")
            licenseManager.updateUnlimited()
            p("YoModel", "loaded, free=${licenseManager.isFree()}, landscape=${landscapeManager.selectedLandscapeId}")
        }
    }
}
