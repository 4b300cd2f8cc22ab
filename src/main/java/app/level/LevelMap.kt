/*
 * Holds an ordered array of levels and looks them up by id object or by name. A level's neighbours
 * are the entries just before and just after it in that order. renderAll also links each level
 * back to this map before rendering it.
 */
package app.level

import app.gesture.scroll.ActorView

abstract class LevelMap {

    abstract fun getLevels(): Array<Level>

    fun renderAll(view: ActorView) {
        for (level in this.getLevels()) {
            level.baseMap = this
            level.render(view)
        }
    }

    fun getLevel(id: Level.LevelId): Level {
        return checkNotNull(this.findLevel(id)) { "level not found id=${id.getName()}" }
    }

    fun findLevelByName(id: String): Level? {
        return this.getLevels().firstOrNull { it.getLevelId().getName() == id }
    }

    fun findLevel(id: Level.LevelId): Level? {
        return this.getLevels().firstOrNull { it.getLevelId() == id }
    }

    fun getNextLevel(id: Level.LevelId): Level? {
        val level = this.getLevels().firstOrNull { it.getLevelId() == id } ?: return null
        val index = getLevels().indexOf(level)
        // The last level has no next level. With three levels, index 2 gives null and index 1
        // gives the third level.
        if (index == getLevels().size - 1) return null
        return getLevels()[index + 1]
    }

    fun getPreviousLevel(id: Level.LevelId): Level? {
        val level = this.getLevels().firstOrNull { it.getLevelId() == id } ?: return null
        val index = getLevels().indexOf(level)
        if (index == 0) return null
        return getLevels()[index - 1]
    }

    fun getAdjacentLevelId(levelId: Level.LevelId, direction: Int): Level.LevelId? {
        when (direction) {
            // Direction 3 maps to the previous level and 4 to the next level. Any other value
            // throws IllegalStateException.
            3 -> {
                return this.getPreviousLevel(levelId)?.getLevelId()
            }
            4 -> {
                return this.getNextLevel(levelId)?.getLevelId()
            }
            else -> error("Unexpected direction=$direction")
        }
    }
}
