package village

import animal.Animal
import app.level.Level.LevelId
import geom.Vec2
import nav.DirectionUtil
import navigation.Navigation
import rs.lib.mp.gl.actor.Actor
import kotlin.math.abs

/**
 * A place for a script actor to go: a navigation node, a world x and optional z, or an x plus a
 * level. NaN x or z and nodeId -1 mean unset.
 */
open class ScriptTarget {
    var xOffset = 0f

    var zOffset = 0f

    /**
     * When set, index 0 is the offset for approaching from the left (direction 2) and index 1 from
     * the right (direction 1).
     */
    var offsets: Array<Float>? = null

    var direction: Int = 0
        get() {
            return field
        }

    var directionLocked = false

    var forceDirection = false

    protected var resolved = false

    var levelId: LevelId = LevelId.undefined

    var nodeId = -1

    var x: Float = Float.NaN

    var z: Float = Float.NaN

    var nodeRanges = arrayOf<NodeRange>()

    var enabled = true

    /** The target's node ([nodeId]). */
    var targetId: Int
        get() = nodeId
        set(value) {
            nodeId = value
        }

    val startNodeId: Int
        get() = nodeId

    /** The offset from the node ([xOffset], [zOffset]). */
    var targetPoint: Vec2
        get() = Vec2(xOffset, zOffset)
        set(value) = setOffset(value)

    /** The way the actor turns to at the target, in degrees. */
    var rotation = 0f

    /** How far along x from its node the target lies ([xOffset]). */
    var distance: Float
        get() = xOffset
        @JvmName("putDistance")
        set(value) {
            xOffset = value
        }

    fun setDistance(value: Float) {
        xOffset = value
    }

    /** The walk there ends with the actor stopped (GoCommand's stop). */
    var isStop = false

    /** The walk there ends at the end of a walk cycle (GoCommand's waitCycle). */
    var isWaitCycle = false

    /** The actor is put exactly on the target at the end (GoCommand's exact). */
    var isExact = false

    /** Whether other actors bump into an actor standing at the target, and whether it can be walked to. */
    var isCollidable = false
    var isReachable = false

    constructor()

    constructor(nodeId: Int) {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) {
        this.x = x
        this.z = z
    }

    constructor(x: Float) {
        this.x = x
    }

    constructor(x: Float, levelId: LevelId) {
        this.x = x
        this.levelId = levelId
    }

    fun setOffset(value: Vec2) {
        xOffset = value.data[0]
        zOffset = value.data[1]
    }

    /**
     * Level is applied only to animals. A positioned target moves the actor and sets the resolved
     * facing; otherwise only a fixed direction, if any, is applied.
     */
    fun applyTo(actor: Actor) {
        if (levelId != LevelId.undefined) {
            if (actor is Animal) {
                actor.levelId = levelId
            }
        }
        if (isPositioned()) {
            // Assumes the actor's current script is a ScriptSpineActor; any other script throws
            // ClassCastException.
            val script = actor.script as ScriptSpineActor
            val position = resolveWorldPosition(script)
            actor.setWorldPositionXZ(position.first)
            actor.direction = position.second
        } else if (direction != 0) {
            actor.direction = direction
        }
    }

    // Direction 2 faces towards larger x, direction 1 towards smaller x
    fun resolveTarget(s: ScriptSpineActor): Pair<Float, Int> {
        val x0 = s.actor.worldX
        // A node id takes priority over x; without a node, x must be set or check throws.
        val x = if (nodeId == -1) {
            check(!x.isNaN())
            this.x
        } else {
            val node = s.nav.getNode(nodeId)
            node.position.data[0] + xOffset
        }

        // A fixed direction skips the nearest side choice and uses that direction's offset.
        if (direction != 0) {
            return Pair(x + getOffset(direction), direction)
        }
        var offsets = this.offsets
        if (offsets == null) {
            // Without offsets the actor faces the target from where it stands, e.g. at x0=100 and
            // x=300 it faces direction 2.
            return Pair(x, if (x0 < x) 2 else 1)
        }
        val xLeft = x + offsets[0]
        val xRight = x + offsets[1]
        // Picks the closer approach side; on a tie the right side wins.
        if (abs(x0 - xLeft) < abs(x0 - xRight)) {
            return Pair(xLeft, 2)
        }
        else {
            return Pair(xRight, 1)
        }
    }

    fun getOffset(desiredDirection: Int): Float {
        var offsets = this.offsets ?: return 0f
        // Falls back to the fixed direction when the requested one does not match it.
        val actualDirection = if (matchesDirection(desiredDirection)) desiredDirection else direction
        return offsets[DirectionUtil.toIndex(actualDirection) - 1]
    }

    fun isPositioned(): Boolean {
        return nodeId != -1 || !x.isNaN() || !z.isNaN()
    }

    /**
     * True when the target lies ahead in the actor's current facing, using the offset for that
     * facing.
     */
    fun isMovingToward(s: ScriptSpineActor): Boolean {
        val targetX = navX(s.nav, s.direction)
        val currentX = s.actor.worldX
        return DirectionUtil.getSign(s.direction) * (targetX - currentX) > 0
    }

    fun matchesDirection(direction: Int): Boolean {
        if (this.direction == 0) return true
        return direction == this.direction
    }

    fun getWorldPosition(s: ScriptSpineActor): Vec2 {
        return resolveWorldPosition(s).first
    }

    fun resolveWorldPosition(s: ScriptSpineActor): Pair<Vec2, Int> {
        val target = resolveTarget(s)
        return Pair(
            Vec2(
                target.first,
                resolveZ(s)
            ),
            target.second
        )
    }

    override fun toString(): String {
        return "Target, nodeId=$nodeId, x=$x, z=$z, levelId=${levelId.getName()}, xOffset=$xOffset, zOffset=$zOffset"
    }

    /**
     * Z comes from the node, then explicit z, then this target's level, then the animal's own
     * level; with none of these it throws.
     */
    fun resolveZ(s: ScriptSpineActor): Float {
        if (nodeId != -1) {
            return navZ(s.nav)
        }
        if (!z.isNaN()) return z
        var levelId = this.levelId
        if (levelId == LevelId.undefined) {
            val actor = s.actor
            if (actor is Animal) {
                levelId = actor.levelId
            }
        }
        if (levelId == LevelId.undefined) {
            throw IllegalStateException("No way to resolve z")
        }
        val level = s.spineConfig.getLevel(levelId)
        return level.getScale()
    }

    fun navX(nav: Navigation, direction: Int): Float {
        val x0 = if (nodeId == -1) {
            check(!x.isNaN())
            x
        } else {
            val node = nav.getNode(nodeId)
            node.position.data[0]
        }

        return x0 + getOffset(direction)
    }

    fun navZ(nav: Navigation): Float {
        if (nodeId == -1) {
            check(!z.isNaN())
            return z
        }
        val node = nav.getNode(nodeId)
        // Only the z offset is added here; navX adds the direction offset instead of xOffset.
        return node.position.data[1] + zOffset
    }

    /**
     * A direction of 0 matches any direction.
     */
    class NodeRange(val nodeId: Int, val direction: Int = 0) {

        fun matches(direction: Int) : Boolean {
            return this.direction == 0 || return direction == this.direction
        }
    }

    companion object {
        fun resolveX(s: ScriptSpineActor, target: ScriptTarget): Float {
            if (target.nodeId == -1) {
                check(!target.x.isNaN())
                return target.x
            }
            val node = s.nav.getNode(target.nodeId)
            // Unlike navX, this adds both xOffset and the offset for the actor's current facing.
            return node.position.data[0] + target.xOffset + target.getOffset(s.direction)
        }
    }

    /** The target's node ([nodeId]), as the pair scenes place their spots. */
    var terrainOffset: Int
        get() = nodeId
        set(value) {
            nodeId = value
        }
    var layer: Int
        get() = nodeId
        set(value) {
            nodeId = value
        }
    val spotId: Int
        get() = nodeId
    val owner: Int
        get() = nodeId

    /** The way the actor faces there ([direction]), which picks the spot in the pair scenes. */
    val index: Int
        get() = direction

    /** The target's depth from its node ([zOffset]). */
    var baseY: Float
        get() = zOffset
        set(value) {
            zOffset = value
        }
    var y: Float
        get() = zOffset
        set(value) {
            zOffset = value
        }
    /** Puts the target on the spot [index]: the walk graph's node ([nodeId]). */
    fun setSpotIndex(index: Int) {
        nodeId = index
    }

    fun getSpotIndex(): Int = nodeId

    /** Whether the walk there ends with the actor stopped on the target ([isStop]). */
    open fun setStrict(value: Boolean) {
        isStop = value
    }
}
