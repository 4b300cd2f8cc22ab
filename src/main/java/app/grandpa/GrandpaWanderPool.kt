package app.grandpa

// The scenes grandpa's wandering picks from (GrandpaWanderActivity), by the names of its pool.

typealias GrandpaVariantActivity = GrandpaWorkoutScene
typealias GrandpaSpotActivity = GrandpaBenchScene
typealias GrandpaSideActivity = ArtistScene
typealias GrandpaRareSpotActivity = GrandpaSingleActionScene
typealias GrandpaStrollActivity = GrandpaWanderScene
typealias GrandpaRestActivity = GrandpaSunbatheState
typealias GrandpaLookAroundActivity = WalkAroundHouseScene
typealias GrandpaChoreActivity = WoodcutterScene
typealias GrandpaErrandActivity = GrandpaMushrooms
typealias GrandpaPauseActivity = GrandpaCoffee
typealias GrandpaStretchActivity = PullUpsScene
typealias GrandpaSitActivity = GrandpaFishingScene
typealias GrandpaFavoriteActivity = AppleTreeScene
typealias GrandpaWaitActivity = FishingScene
typealias GrandpaGreetActivity = GrandpaShamanScene
typealias GrandpaYardActivity = GrandpaDiggingScene
typealias GrandpaWatchActivity = GrandpaKiteScene
typealias GrandpaGateActivity = GrandpaSwimmingState
typealias GrandpaFenceActivity = GrandpaMowScene
typealias GrandpaPorchActivity = GrandpaSnowmanScene
typealias GrandpaCheckActivity = GrandpaSki
