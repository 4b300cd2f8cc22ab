/*
 * Builds the village landscape in doInit and keeps it in step with play state, info changes,
 * scrolling, loading and disposal. doInit stacks layers in a season container under an ActorView
 * and puts the fence, house, tree, well and pond parts in a VillageArena, whose Spine manager id
 * the landscape reports as its own. The wind model and ambient sound manager made in doInit are
 * lateinit fields that doPlayChange and doDispose use, so doInit must run first. Loading chains a
 * UI atlas load after the context's preload result finishes successfully.
 */
package village

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import app.landscape.effects.AmbientSoundManager
import balloon.Balloons
import core.GlobalFlags
import garland.GarlandSprite
import app.scene2.DualActorScript
import house.House
import json.JsonUtils
import loading.LoadResult
import nav.WalkRange
import newyear.NewYearTree
import rs.core.task.ResultTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TaskList
import rs.lib.mp.pixi.TextureAtlasLoadTask
import scroll.ScrollConfig
import season.SeasonModel.Season
import sprite.AnimatedSprite
import sprite.Birds
import sprite.DisplayContainer
import sprite.Foreground
import sprite.Sprite
import weather.WeatherLayer
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

class VillageLandscape : Landscape() {
    private lateinit var balloons: Balloons;
    private lateinit var soundController: AmbientSoundManager
    private lateinit var windModel: WindModel
    lateinit var foreground: Foreground
    lateinit var house: House
    lateinit var newYearTree: NewYearTree
    lateinit var arena: VillageArena
    /**
     * Season actions are started in doInit and unsubscribed in doDispose, and getActions returns
     * their list.
     */
    private val actions = SeasonActionController(this);

    fun isForegroundShown(): Boolean {
        // Reads show_foreground from the landscape info's custom JSON and treats a missing value
        // as shown. doInfoChange rereads it on every info change.
        return JsonUtils.getBoolean(info.getCustomJson(), "show_foreground", true)
    }

    override fun getSpineManagerId(): Long {
        return arena.getSpineManagerId()
    }

    override fun doDispose() {
        // These lateinit fields are set only in doInit, so reading them before it throws.
        windModel.dispose()
        soundController.dispose()
        actions.unsubscribeFromContext()
        super.doDispose()
    }

    override fun doInit() {
        actions.start()
        val view = ActorView(this)
        view.setDepthRange(15f, 2f)
        view.setAspectRatio(2.0833333f)
        view.setZoom(1f)
        view.setFocalLength(1200f)
        this.view = view


        val container = DisplayContainer()
        container.setFilter(null)
        container.setFolder("season")
        view.content.addChild(container)
        val windModel = WindModel()
        windModel.setContext(context)
        // Wind and ambient sound take the current play state here, and doPlayChange keeps both in
        // step afterwards.
        windModel.setPlay(isPlay())
        this.windModel = windModel
        val ui = NativeUi()
        ui.setDistance(2000f)
        container.addChild(ui)

        val firs = Sprite("firs", 800f)
        firs.setViewDistance(1200f)
        container.addChild(firs)

        // The arena is assigned before parts are added to it. getSpineManagerId, assetManager and
        // the shot and track runners all read it.
        arena = VillageArena()
        arena.setViewDistance(1200f)
        container.addChild(arena)

        val balloons = Balloons("balloons", "ground")
        // The width of 672 is multiplied by view.scale, as the scroll settings are.
        balloons.setWidth(672 * view.scale)
        balloons.setDistance(900f)
        container.addChild(balloons)
        this.balloons = balloons

        val birds = Birds(600f, "birds", "ground")
        birds.kind = "crow"
        birds.setFlightHeight(125f)
        birds.setDistance(850f)
        container.addChild(birds)

        val pondWater = PondWaterPart()
        // Placed at BASE_X + 420 = 1200, the same distance as the firs, arena and ground layers.
        pondWater.setViewDistance(BASE_X + 420f)
        pondWater.setSeason(Season.WINTER)
        container.addChild(pondWater)

        run {
            val ground = AnimatedSprite("ground", 700f, 2000f)
            ground.groundLevel = true
            ground.setViewDistance(1200f)
            container.addChild(ground)
            val road = Sprite("road", 700f)
            road.onGround = true
            road.setViewDistance(1200f)
            container.addChild(road)
            val groundFront = Sprite("ground_front", 700f)
            groundFront.onGround = true
            groundFront.setViewDistance(1200f)
            container.addChild(groundFront)
        }
        val fence = Sprite("fence", BOUNDS_WIDTH)
        arena.addChild(fence)
        // HOUSE_X is BASE_X + 440 = 1220. The fence, house and ground cover go into the arena
        // rather than the season container.
        var houseWidth = HOUSE_X
        val house = House(houseWidth)
        house.setPivotX(384.75f)
        house.setPivotY(595.85f)
        arena.addChild(house)
        this.house = house
        val houseGroundCover = Sprite("house_ground_cover", HOUSE_X)
        arena.addChild(houseGroundCover)
        run {
            val garland = GarlandSprite("garland_mc")
            garland.setDistance(HOUSE_X)
            arena.addChild(garland)
            // The tree stands 200 beyond the house, at 1420, drawn at 1.2 times its size.
            val newYearTree = NewYearTree(HOUSE_X + 200, "newyearTree", null)
            newYearTree.setPivotX(TREE_WIDTH)
            newYearTree.setPivotY(680f)
            newYearTree.scale = 1.2f
            arena.addChild(newYearTree)
            this.newYearTree = newYearTree
        }

        // The well rocks sit at 1220 - 270 = 950.
        val wellRocks = Sprite("well_rocks", HOUSE_X - 270f)
        arena.addChild(wellRocks)

        // The pond bottom sits at POND_X = 1220 - 260 = 960 and is drawn flat. The pond top sits
        // at 960 + 180 = 1140.
        val pondBottom = Sprite("pond_bottom", POND_X)
        pondBottom.setFlat(true)
        arena.addChild(pondBottom)

        val pondTop = Sprite("pond_top", POND_TOP_X)
        arena.addChild(pondTop)

        run {
            val foreground = Foreground("foreground")
            foreground.setDensity(0.9f)
            foreground.setMinGap(30f)
            foreground.setMinX(200f)
            foreground.setMaxX(600f)
            foreground.texturePath = "landscape/foreground/burdocks2"
            foreground.setViewDistance(2000f)
            foreground.setFilter(null)
            foreground.setVisible(isForegroundShown())
            // The foreground joins view.content directly, outside the season container, and its
            // visibility follows show_foreground.
            view.content.addChild(foreground)
            this.foreground = foreground
        }
        val weather = WeatherLayer()
        weather.leftRange = WalkRange(500f, 628f)
        weather.rightRange = WalkRange(1200f, 2000f)
        container.addChild(weather)
        // The ambient sound manager is given the wind model built above and is enabled only while
        // playing.
        soundController = AmbientSoundManager(context, windModel)
        soundController.setEnabled(isPlay())
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setEnabled(play)
    }

    override fun configureScroll() {
        val scrollConfig = ScrollConfig()

        // Scroll distances are in scene units times view.scale: a start pan of -130 and a pan
        // width of 760. The screen width is half the view width.
        val startPan = -130 * view.scale
        scrollConfig.setStartPan(startPan)
        val screenWidth = view.width / 2
        scrollConfig.setScreenWidth(screenWidth)
        scrollConfig.setPanWidth(760 * view.scale)
        scrollConfig.setAnchorY(570f)
        val maxDisplacementPx = 800.0f
        scrollConfig.setMaxDisplacement(maxDisplacementPx)
        view.setScrollConfig(scrollConfig)
    }

    protected override fun addLoadTasks(parent: TaskList) {
        val context = context
        // Without a preload result no load task is added, so the UI atlas is never loaded.
        val result = context.preloadTask ?: return
        val loadTask: Task2 = ResultTask(result)
        // When the result task finishes, addUiLayer may append an atlas load to the same task
        // list.
        loadTask.setOnFinishCallbackFun { addUiLayer(result, this, parent, it) }
        parent.add(loadTask)
    }

    override fun runShot(shotId: String, callback: () -> Unit) {
        arena.getTaskRunnerHolder().runShot(shotId)
        // The callback is called as soon as runShot returns.
        callback.invoke()
    }

    override fun runTrack(trackId: String) {
        arena.getTaskRunnerHolder().runTrack(trackId)
    }

    override fun doInfoChange(delta: LandscapeInfoDelta) {
        foreground.setVisible(isForegroundShown())
    }

    override fun getActions(): Array<LandscapeAction> {
        return actions.actions
    }

    companion object {
        val BASE_X = 780f
        /**
         * Derived positions: HOUSE_X 1220, HOUSE_EDGE_X 1218, HOUSE_FRONT_X 1090.
         */
        val HOUSE_X = BASE_X + 440
        val HOUSE_EDGE_X = HOUSE_X - 2
        val HOUSE_FRONT_X = HOUSE_X - 130
        val BOUNDS_WIDTH = 1700f
        private val POND_X = HOUSE_X - 260
        private val POND_TOP_X = POND_X + 180
        private val TREE_WIDTH = 580f

        private fun addUiLayer(result: LoadResult, landscape: VillageLandscape, parent: TaskList, event: TaskEvent) {
            // A failed preload adds nothing. On success, the atlas in dirPath/ui is loaded and
            // handed to the landscape.
            if (!result.isSuccess()) {
                return
            }
            val atlasTask: TextureAtlasLoadTask = TextureAtlasLoadTask(landscape.renderer, landscape.dirPath + "/ui", 2)
            parent.add(atlasTask)
            landscape.setUiAtlasLoadTask(atlasTask)
        }

        /** Depth of the house door, on the house front. */
        fun getDoorZ(): Float = HOUSE_FRONT_X

        /** Depth just before the house front: an actor there is drawn over the door. */
        val frontPseudoZ = HOUSE_FRONT_X - 1f

        /** Depth of the house and its roof. */
        fun basePseudoZ(): Float = HOUSE_X

        /** The stand-in's names of the depths, as the scripts call them. */
        val shedX get() = HOUSE_FRONT_X
        val houseEdgeX get() = HOUSE_EDGE_X
        val homePseudoZ get() = HOUSE_EDGE_X
        val baseX get() = BASE_X
        val boundsWidth get() = BOUNDS_WIDTH

        /** The depth actors in front of the house may not pass: the house's front. */
        @JvmStatic
        fun getBoundaryZ(): Float = HOUSE_FRONT_X
    }

    /**
     * The arena goes with the landscape: nothing more joins it, and the door stops following the
     * culture. A shot's screenshot mode, which holds the light it posed, ends with it.
     */
    override fun doBeforeChildrenDispose() {
        // The global flag is cleared before the children go, so screenshot mode does not outlive
        // this landscape.
        GlobalFlags.isScreenshotMode = false
        arena.disposed = true
        // The door control may be null, in which case nothing is unsubscribed.
        arena.doorControl?.unsubscribeCultureChanges()
        super.doBeforeChildrenDispose()
    }

    /** The folder of the landscape's files, the view and the Spine manager, as the village's spines name them. */
    val basePath: String
        get() = folderPath

    val actorView: ActorView
        get() = view

    /**
     * This reads the arena's Spine manager id, so it throws if read before doInit assigns the
     * arena.
     */
    val assetManager: Long
        get() = getSpineManagerId()

    /** The pair scene grandma is taking part in (her head target), if any. */
    val interaction: DualActorScript?
        get() = arena.grandma.getHeadTarget()
}
