package loading

import rs.core.task.Task

/** A load the app started ahead (a preload), whose result another load waits on. */
typealias LoadResult = Task
