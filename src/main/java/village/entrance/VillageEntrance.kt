/*
 * Builds a village entrance landscape, passing 310 to its base class and to its garlands and
 * clock. The constructor aligns it and adds a static two-step garland, an animated four-step
 * garland with period 0.5 and a clock. buildLayout then wires nodes of the root rig by name, links
 * several pairs and attaches two doors to node w14. door1 and door2 are lateinit, so reading them
 * before buildLayout has run throws.
 */
package village.entrance

import clock.ClockActor
import geom.Vec2
import layout.Placement
import node.NodeAction
import part.Door
import part.LandscapeBase
import sprite.GarlandSprite

class VillageEntrance(path: String): LandscapeBase(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        Placement.align(this, 228f, 6f, bounds)


        val garlandStatic = GarlandSprite("garlandStatic")
        garlandStatic.setDistance(310f);
        garlandStatic.setStepCount(2)
        addActor(garlandStatic)

        val garland = GarlandSprite("garland")
        garland.setDistance(310f);
        garland.setStepCount(4)
        garland.period = 0.5f
        addActor(garland)


        addActor(ClockActor("clock", 310f))
    }

    override fun buildLayout() {
        val rig = root.rig
        val w1 = rig.findNode("w1");


        val node1 = NodeAction(w1, "w2")
        w1.add(node1)

        rig.findNode("w3")
        rig.getNode("w4")
        rig.link(rig.getNode("w5"), "w6")
        val w7 = rig.getNode("w7")
        rig.link(w7, "w8")
        rig.link(w7, "w9")
        rig.link(rig.getNode("w10"), "w11")
        rig.link(rig.getNode("w12"), "w13")

        val w14 = rig.getNode("w14")


        val door = Door(w14,"door1")
        door1 = door
        door.openAnim = "door_open-02"
        door.closeAnim = "door_close-01"
        // Coordinates are multiplied by baseScale, and the two doors sit 42 units apart at the
        // same height.
        door.setPosition(Vec2(552* baseScale, 1030f* baseScale));
        door.depth = 8
        door.motion.setPriority(2)
        w14.add(door)

        val door2 = Door(w14,"door2")
        this.door2 = door2
        door2.openAnim = "door_open-02"
        door2.closeAnim = "door_close-01"
        door2.setPosition(Vec2(594* baseScale, 1030f * baseScale));
        // Unlike door1, door2 uses depth 4 and a motion speed of 120; both doors share the same
        // animations and motion priority 2.
        door2.depth = 4
        door2.motion.setSpeed(120f)
        door2.motion.setPriority(2)
        w14.add(door2)

        rig.link(rig.getNode("w15"), "w16")
    }
}
