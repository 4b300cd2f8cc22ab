package fb

import rs.lib.mp.fb.FbLoadTask

/** The task that reads a sprite tree description; its result is the root [MpFbDisplayObject]. */
typealias DobTreeTask = FbLoadTask
