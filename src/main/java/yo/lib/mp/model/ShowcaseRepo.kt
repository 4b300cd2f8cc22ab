/*
 * Deleting removes the whole showcase folder with everything in it.
 */
package yo.lib.mp.model

import base.App
import java.io.File

/** The landscape showcase the app got from the server, kept in the files folder "showcase". */
class ShowcaseRepo {
    fun deleteShowcaseRecords() {
        File(App.getInstance().filesDir, "showcase").deleteRecursively()
    }
}
