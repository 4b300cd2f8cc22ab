package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The landscapes in the folder the user gave the app ([YoStorage.getLandscapeStorageAccess]). */
fun YoStorage.getLandscapeStorage(): LandscapeStorage = LandscapeStorage(getLandscapeStorageAccess())
