/*
 * Gives each name in grandpa's wander pool a scene type through aliases, so building by pool name
 * builds that scene. Three names are functions instead, because their scenes need a setting before
 * they run.
 */
package app.grandpa

// The scenes grandpa's wandering picks from (GrandpaWanderActivity), by the names of its pool.
// Those that would go on for as long as they run play one round, as the village's shots run
// scenes (setRepeatCount), or the ski's run across the village the shots play.

typealias GrandpaVariantActivity = GrandpaWorkoutScene
typealias GrandpaSpotActivity = GrandpaBenchScene
typealias GrandpaSideActivity = ArtistScene
typealias GrandpaRareSpotActivity = GrandpaSingleActionScene
typealias GrandpaStrollActivity = GrandpaWanderScene
typealias GrandpaRestActivity = GrandpaSunbatheState
/**
 * Named like a class, so the pool calls it the same way as the aliases; each call builds a new
 * scene already limited to one round.
 */
fun GrandpaLookAroundActivity() = WalkAroundHouseScene().apply { setRepeatCount(1) }
typealias GrandpaChoreActivity = WoodcutterScene
typealias GrandpaErrandActivity = GrandpaMushrooms
typealias GrandpaPauseActivity = GrandpaCoffee
typealias GrandpaStretchActivity = PullUpsScene
typealias GrandpaSitActivity = GrandpaFishingScene
typealias GrandpaFavoriteActivity = AppleTreeScene
typealias GrandpaWaitActivity = FishingScene
typealias GrandpaGreetActivity = GrandpaShamanScene
typealias GrandpaYardActivity = GrandpaDiggingScene
/**
 * Same as the look-around: a new kite scene, one round only.
 */
fun GrandpaWatchActivity() = GrandpaKiteScene().apply { setRepeatCount(1) }
typealias GrandpaGateActivity = GrandpaSwimmingState
typealias GrandpaFenceActivity = GrandpaMowScene
typealias GrandpaPorchActivity = GrandpaSnowmanScene
/**
 * A new ski scene in "run_through" mode on every call.
 */
fun GrandpaCheckActivity() = GrandpaSki().apply { setMode("run_through") }
