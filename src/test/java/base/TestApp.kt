/*
 * Keeps a list of every activity that has been created and not yet destroyed, using lifecycle
 * callbacks registered in onCreate. Through Robolectric's TestLifecycleApplication hooks, it
 * destroys whatever is still on that list after each test.
 */
package base

import android.app.Activity
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The app as the tests run it (robolectric.properties): an activity a test leaves open is
 * destroyed when the test ends, as its process would end with it, so that no window of an earlier
 * test follows the app's model (which outlives a test) into the next.
 */
class TestApp : App(), TestLifecycleApplication {
    /**
     * Activities are added on create and removed on destroy, so the list holds exactly the
     * activities still alive.
     */
    private val open = ArrayList<Activity>()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                open.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                open.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        // The loop walks a copy, because each destroy runs the callback that removes that activity
        // from open while the loop is still going.
        open.toList().forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
    }
}
