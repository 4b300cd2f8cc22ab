/*
 * Exercises the task framework on Robolectric's main looper. A TaskList runs its children one
 * after another, stops at the first error, may gain children from work posted in doInit, and can
 * be cancelled together with its running child. ThreadTask runs doRun on a worker thread but
 * reports its end on the starting thread. TimeoutTask cancels its inner task and fails when time
 * runs out. The order list records which steps or threads ran.
 */
package rs.core.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.core.RsError
import rs.core.thread.ThreadController
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TaskListTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val order = ArrayList<String>()

    /**
     * A step finishes inside doStart, either with done() or with the given error, so it never
     * waits on the looper.
     */
    private fun step(name: String, error: RsError? = null) = object : Task2() {
        override fun doStart() {
            order.add(name)
            if (error == null) done() else errorFinish(error)
        }
    }

    @Test
    fun runsChildrenInOrderAndEndsWithTheFailingChildsError() {
        val error = RsError("error", "broken")
        val list = TaskList()
        list.add(step("a"))
        list.add(step("b", error))
        list.add(step("c"))
        list.start()
        // Every step finishes synchronously, so start returns with the list already ended. "c"
        // never starts once "b" has failed.
        assertEquals(listOf("a", "b"), order)
        assertTrue(list.isFinished)
        assertEquals(error, list.error)
    }

    @Test
    fun waitsForChildrenAddedByWorkPostedInDoInit() {
        val list = object : TaskList() {
            override fun doInit() {
                // The child is added only after doInit has returned, so the list must not finish
                // empty in the meantime.
                ThreadController.main.post { add(step("late")) }
            }
        }
        list.start()
        // Running the posted work adds "late", which then runs, and the list succeeds.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("late"), order)
        assertTrue(list.isSuccess)
    }

    @Test
    fun threadTaskRunsOnTheWorkerAndFinishesOnTheStartingThread() {
        var runThread: Thread? = null
        val task = object : ThreadTask(ThreadController.worker) {
            override fun doRun() {
                runThread = Thread.currentThread()
            }
        }
        task.start()
        // This listener is added after start and still fires, because the finish is delivered only
        // when the loop below idles the main looper.
        task.onFinishSignal.add { order.add(Thread.currentThread().name) }
        while (!task.isFinished) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertEquals("worker", runThread!!.name)
        assertEquals(listOf(Thread.currentThread().name), order)
    }

    @Test
    fun cancelStopsARunningListAndItsChild() {
        val child = DelayTask(1000)
        val list = TaskList()
        list.add(child)
        list.start()
        // Cancels right after start, while the child is still waiting out its 1000 ms.
        list.cancel()
        // Idles past the child's delay to show that a cancelled child does not later finish
        // successfully.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(list.isCancelled)
        assertTrue(child.isCancelled)
        assertFalse(list.isSuccess)
    }

    @Test
    fun timeoutTaskFailsWhenItsTaskIsTooSlow() {
        val slow = DelayTask(1000)
        val task = TimeoutTask(100, slow)
        task.start()
        // 150 ms is past the 100 ms limit but short of the inner task's 1000 ms.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        assertEquals("timeout", task.error!!.id)
        assertTrue(slow.isCancelled)
    }
}
