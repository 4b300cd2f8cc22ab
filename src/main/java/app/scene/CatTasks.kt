package app.scene

/** The cat keeps busy where it sits: it yawns and asks the others to play ([CatYawning]). */
typealias BusyTask = CatYawning

/** The cat goes about the village, resting and walking ([CatRestBehavior]). */
typealias VillagerTask = CatRestBehavior
