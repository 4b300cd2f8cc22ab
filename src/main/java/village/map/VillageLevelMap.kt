/*
 * Builds four levels from index 1 of the data values of fixed navigation nodes. They are stored in
 * backyard, bench, tree, road order, and firstLevel and getLevels rely on that order. Lookups go
 * by LevelId through getLevel or by name through findLevelByName.
 */
package village.map

import app.level.Level
import app.level.LevelMap
import landscape.Navigation

class VillageLevelMap(nav: Navigation) : LevelMap() {
    private val backyard = BackyardToBenchTransition(nav.getNode(11).data.values[1])
    private val bench = BenchLevel(nav.getNode(34).data.values[1])
    /**
     * The tree's value is raised by 1, so 0.5 becomes 1.5.
     */
    private val tree = TreeTransition(1f + nav.getNode(8).data.values[1])
    private val road = RoadToTreeTransition(nav.getNode(5).data.values[1])

    private val levels: Array<Level> = arrayOf(backyard, bench, tree, road)
    override fun getLevels(): Array<Level> = levels

    /**
     * The ids are collected once, on the first computeIds call, and the same array is returned
     * afterward.
     */
    private val ids = lazy { Array(levels.size) { i -> levels[i].getLevelId() } }

    fun computeIds(): Array<Level.LevelId> {
        return ids.value
    }

    fun getBackyardLevel(): BackyardToBenchTransition {
        return backyard
    }

    fun getBenchLevel(): BenchLevel {
        return bench
    }

    fun getVillageLevel(id: Level.LevelId): VillageLevel {
        // The cast throws if the level found for id is not a VillageLevel.
        return getLevel(id) as VillageLevel
    }


    fun getRoadLevel(): RoadToTreeTransition {
        return road
    }

    fun getLevelId(stringId: String): VillageLevel.LocationKind {
        // A name matching no VillageLevel makes checkNotNull throw an IllegalStateException naming
        // the string.
        val level = findLevelByName(stringId) as? VillageLevel

        checkNotNull(level) { "level not found for $stringId" }
        check(level.levelId2 != Level.LevelId.undefined)
        return level.levelId2
    }

    val firstLevel: VillageLevel
        get() = levels.first() as VillageLevel

    /** The level of [kind] ([getVillageLevel]). */
    fun getLocation(kind: VillageLevel.LocationKind): VillageLevel = getVillageLevel(kind)
}
