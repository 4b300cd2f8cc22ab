/*
 * Holds the app's single model objects and drives their loading. A load reads the options on the
 * worker, then the locations, and on success starts the billing controller once a service factory
 * is set. Loading again after a start makes a new task, so loadTask and isLoaded always refer to
 * the latest load.
 */
package yo.lib.mp.model

import app.geolocation.LocationManager
import app.geolocation.LocationManagerLoadTask
import rs.core.p
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TaskList
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController
import store.BillingServiceFactory
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.options.Options
import weather.WeatherManager

/**
 * The app's model: its options, the licence and billing, the remote config, the landscapes, the
 * locations and the weather. [load] reads it from the options storage and the database;
 * [loadTask] is the last load. The billing services come from [billingServiceFactory], which the
 * app sets at start.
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

    val locationManager = LocationManager()

    val weather = WeatherManager()

    val showcaseRepo = ShowcaseRepo()

    var loadTask: Task = LoadTask()
        private set

    fun isLoaded(): Boolean = loadTask.isSuccess

    /** The part of the model that knows the locations. */
    fun getGeoModel(): YoModel = this

    /** Starts loading the model, anew when it was loaded before. */
    fun load(): Task {
        // Once the current task has started, a fresh one replaces it; the first call starts the
        // task made with the object.
        if (loadTask.isStarted) loadTask = LoadTask()
        loadTask.start()
        return loadTask
    }

    /** Loads the options, then the locations; then starts the billing, once, with the app's services. */
    private class LoadTask : TaskList() {
        init {
            add(OptionsLoadTask())
            add(LocationManagerLoadTask(locationManager))
        }

        override fun doFinish(event: TaskEvent) {
            // Billing starts only after a successful load, only when the factory was set, and
            // never twice.
            if (isSuccess && billingServiceFactory != null && !billingController.isStarted) billingController.start()
        }
    }

    /** Reads the options on the worker, then takes the licence they give. */
    private class OptionsLoadTask : ThreadTask(ThreadController.worker) {
        override fun doRun() {
            options.load()
        }

        override fun doFinish(event: TaskEvent) {
            // On failure the licence is not updated, and only the error is logged.
            if (error != null) return severe("YoModel: load failed, $error")
            // The licence is read again once the options are loaded.
            licenseManager.updateUnlimited()
            p("YoModel", "loaded, free=${licenseManager.isFree()}, landscape=${landscapeManager.selectedLandscapeId}")
        }
    }
}
