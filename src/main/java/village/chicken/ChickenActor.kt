/*
 * Sets up a Spine actor for a chicken, with its asset, default walk animation, scale,
 * non-interactive flag and movement speeds. Once the skeleton has loaded, it tints the "circle"
 * attachment with the arena background colour and hands control to a ScriptChicken.
 */
package village.chicken

import app.gesture.scroll.ActorView
import landscape.spine.SpineActor
import village.VillageLandscape

class ChickenActor(landscapeView: ActorView): SpineActor(landscapeView) {
    private val villageLandscape = landscapeView.landscape as VillageLandscape
    /**
     * The arena is read lazily, on first access such as in onActorLoaded, not while the
     * constructor runs.
     */
    private val village by lazy { villageLandscape.arena }

    init {
        name = "chicken"

        assetName = "chicken"
        assetFolder = "chicken"
        assetNames = arrayOf("chicken.skel")
        animationOverride = "walk"
        directionIndex = 1

        scale = 0.1f
        interactive = false

        slowSpeed = 1f
        walkSpeed = 45f
        runSpeed = 300f

        rotateSpeed = 1f
        turnRate = 1f
        angleSpeed = 1f
    }

    override fun onActorLoaded() {
        spine.setAttachmentColor("circle", village.backgroundColor)
        runScript(ScriptChicken())
    }

}
