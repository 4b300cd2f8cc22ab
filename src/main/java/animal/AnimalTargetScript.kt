/*
 * Base for animal movement targets: stores the given location kind as levelId and shows its name
 * in toString.
 */
package animal

import village.BaseTarget
import village.map.VillageLevel

/**
 * Базовый класс движения животных.
 */
abstract class AnimalTargetScript(level: VillageLevel.LocationKind) : BaseTarget() {

    init {
        this.levelId = level
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=${levelId.getName()})"
    }
}
