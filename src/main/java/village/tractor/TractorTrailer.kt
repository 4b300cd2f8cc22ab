/*
 * Drives a Tractor across the village at a chosen location level as a script, optionally towing a
 * cistern or a cart. onStart resets the tractor's look, fixes the variant and cistern skin, and
 * places the actor off-viewport on the entry side. It then queues a GoCommand to beyond the far
 * edge followed by an ExitCommand, starts the engine loop and posts a persistent "beware_road"
 * event, which onDispose removes. onSetup loads the trailer asynchronously for variants 1 and 2.
 * onUpdate keeps the trailer behind the tractor, drives the lights from darkness while moving and
 * plays the sounds.
 */
package village.tractor

import collection.Playlist
import color.ColorTransformUtils
import rs.lib.mp.gl.actor.Actor as Controller
import actor.command.ExitCommand
import actor.command.FinishCommand
import actor.command.GoCommand
import actor.command.MoveAction
import geo.GeoPosition
import geom.Vec2
import kotlin.random.Random
import village.map.VillageLevel as LocationInfo
import nav.DirectionUtil
import sound.SoundLoop
import sound.SoundManager
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import events.EventBus
import village.ScriptSpineActor

class TractorTrailer(
    /** Called with this script when it starts */
    private val onInit: ((TractorTrailer) -> Unit)? = null,
) : ScriptSpineActor("tractor") {
    private var trailer: SpineActor? = null
    /**
     * Assigned only in onStart; onUpdate and onDispose read it, so reaching them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var soundLoop: SoundLoop
    private var nextSoundTime = 0L
    /**
     * Starts at -1 and is drawn as 0, 1 or 2 in onStart. Variant 1 tows a cistern, 2 tows a cart
     * and any other value tows nothing.
     */
    private var variant: Int = -1
    /**
     * Cistern skin name, chosen in onStart only for variant 1 and kept once set.
     */
    private var skin = ""

    var location = LocationInfo.LocationKind.ROAD

    init {
        actorConfig.speed = 4f
    }

    /**
     * Looked up on every read, so it follows any later change to location.
     */
    val locationInfo: LocationInfo
        get() = spineConfig.getVillageLevel(location)

    val tractor: Tractor
        get() = this.actor as Tractor

    override fun onFinish() {
        addCommand(FinishCommand())
    }

    override fun getAnimationSpeedFor(trackIndex: Int, name: String): Float {
        // Every track plays at the tractor's rotateSpeed. The pig variant sets this to 0.5, which
        // halves animation speed.
        return tractor.rotateSpeed
    }

    override fun attach(v: Controller) {
        super.attach(v)
        activityMixer.setAnimation(1, AnimationParams(Tractor.slotNames[1]))
    }

    override fun onActiveChanged(value: Boolean) {
        // The passed value is ignored; the sound is refreshed only when the script reports itself
        // activated.
        if (this.activated) {
            updateSoundLoop()
        }
    }

    fun randomizeLocation() {
        // Picks from Playlist over the two kinds; direction is then an even coin flip.
        location = Playlist(arrayOf(
            0.5f to LocationInfo.LocationKind.BACKYARD,
            0.9f to LocationInfo.LocationKind.ROAD,
        )).pick()
        tractor.direction = if (Random.nextBoolean()) 1 else 2
        // About one drive in ten gets the pig driver at half animation speed. onStart resets both,
        // so they survive only if set after onStart.
        if (Random.nextFloat() < 0.1f) {
            tractor.setSkinName("man/pig")
            tractor.rotateSpeed = 0.5f
        }
    }

    override fun onSetup() {
        super.onSetup()
        when(variant) {
            1 -> {
                val trailer = SpineActor(landscapeView)
                trailer.assetName = "tractor"
                trailer.assetFolder = "cistern"
                trailer.assetNames = arrayOf("cistern.skel")
                trailer.animationOverride = "move"
                trailer.setScale(actor.scale)
                // Attaches only once loading completes; until then trailer stays null and onUpdate
                // skips following it.
                trailer.loadAsync { attachCistern(trailer) }
            }
            2 -> {
                val trailer = SpineActor(landscapeView)
                trailer.assetName = "tractor"
                trailer.assetFolder = "cart"
                trailer.assetNames = arrayOf("cart.skel")
                trailer.animationOverride = "move"
                trailer.setScale(actor.scale)
                trailer.loadAsync { attachCart(trailer) }
            }
        }
    }

    private fun attachCistern(trailer: SpineActor) {
        applyShadowColors(trailer)
        // Only the cistern takes the chosen skin; the cart keeps its default.
        trailer.spine.skeleton.setSkin(this@TractorTrailer.skin)
        trailer.spine.setAnimation(0, "move", true, false)
        this.container.addChild(trailer)
        trailer.setVisible(true)
        this.trailer = trailer
    }

    private fun attachCart(trailer: SpineActor) {
        applyShadowColors(trailer)
        trailer.spine.setAnimation(0, "move", true, false)
        this.container.addChild(trailer)
        trailer.setVisible(true)
        this.trailer = trailer
    }

    private fun applyShadowColors(trailer: SpineActor) {
        val s = trailer.spine
        s.setAttachmentColor("shadow_cart", this.gameContext.getShadowColor())
        s.setAttachmentColor("shadow_cart2", this.gameContext.getShadowColor())
    }

    override fun onDispose() {
        // Releases the tractor state, trailer and sound, and removes the persistent event posted
        // in onStart.
        tractor.resetState()
        trailer?.dispose()
        soundLoop.dispose()
        this.eventBus.remove("beware_road")
    }

    private fun updateSoundLoop() {
        soundLoop.setEnabled(!this.suspended)
    }

    override fun onStart() {
        tractor.setStateName("default_big_dirt")
        tractor.setSkinName("man/blue")
        tractor.rotateSpeed = 1f
        stopActor()
        onInit?.invoke(this)
        if (variant == -1) {
            // Drawn only while unset, so a variant fixed earlier is kept.
            variant = random.nextInt(3)
        }
        if (variant == 1){
            val side = villageLandscape.context.getGeo().getSide()
            if (skin == "") {
                // Entering with direction 1, on the west side, or under restricted options forces
                // "Cistern_2"; otherwise one of the three is picked uniformly.
                skin = (if (direction == 1 || side == GeoPosition.Side.WEST || villageLandscape.context.model.getOptions().isRestricted()) listOf("Cistern_2")
                else listOf("Cistern_1", "Cistern_3", "Cistern_2"))
                    .random(Random)
            }
        }
        // Starts off-viewport on the side opposite the travel direction, pushed back another 400
        // when dark and another 1000 without flag 1. For example, if toSign gives 1 and the edge
        // is -200, dark without the flag gives -1600.
        actor.worldX = spine.getOffViewportWorldX(DirectionUtil.flip(direction), targetWorldX)
        if (landscapeView.landscapeContext.light.isDark()) {
            actor.worldX = actor.worldX - DirectionUtil.toSign(direction) * 400f
        }
        if (!this.hasFlag(1)) {
            actor.worldX = actor.worldX - DirectionUtil.toSign(direction) * 1000f
        }

        // Depth comes from targetWorldX: a level scale of 300 gives 250.
        actor.worldZ = targetWorldX
        // Goal is 1000 beyond the exit-side viewport edge, so the tractor fully leaves view before
        // ExitCommand.
        addCommand(GoCommand(Vec2(spine.getOffViewportWorldX(direction, targetWorldX) + DirectionUtil.toSign(direction) * 1000f, targetWorldX)))
        addCommand(ExitCommand())
        offset = Vec2(approachTime * DirectionUtil.toSign(direction), 0f)
        val context = villageLandscape.context
        soundLoop = SoundManager.instance.load(context.soundContext, "village/village_tractor_loop.ogg")
        soundLoop.play()
        updateSoundLoop()
        for (name in Tractor.lightAttachmentNames) {
            // Light slots start with a zero-intensity colour transform until onUpdate sets them.
            this.spineObject.setSlotColorTransform(name, ColorTransformUtils.create(0f), true)
        }
        this.eventBus.post(EventBus.Event(
            "beware_road", this, persistent = true
        ))
    }

    private val targetWorldX: Float
        get() {
            return this.locationInfo.getScale() - 50f
        }

    override fun onUpdate(timeMs: Long) {
        if (this.spine.isSpawned) {
            // Lights track darkness only while a MoveAction is running. Slots get 0.75 intensity
            // when lit and 0 when unlit.
            if (this.commandQueue.currentCommand is MoveAction) {
                tractor.setLightsOn(this.landscapeView.landscapeContext.light.isDark())
                tractor.updateLightAttachments()
                val colorTransform = ColorTransformUtils.create(if (tractor.getLightsOn()) 0.75f else 0f)
                for (name in Tractor.lightAttachmentNames) {
                    this.spineObject.setSlotColorTransform(name, colorTransform, true)
                }
            }

            val trailer = trailer
            if (trailer != null) {
                // The trailer sits 130 units behind along the travel direction, one unit further
                // in Z. An actor at 1000 with sign 1 puts it at 870.
                val directionOffset = DirectionUtil.toSign(actor.direction)
                trailer.direction = actor.direction
                trailer.worldX = actor.worldX - directionOffset * 130f
                trailer.worldY = actor.worldY
                trailer.worldZ = actor.worldZ + 1f
            }
            soundPlayer.updateLoop(soundLoop)
            if (tractor.getSkinName() == "man/pig") {
                // Pig sounds pick index 1 to 5. The next one is due 1000 to 2999 later, because
                // nextLong excludes its upper bound.
                if (elapsedTime > nextSoundTime) {
                    var index = Random.nextInt(5) + 1
                    soundPlayer.playSound("pig$index.ogg", volume = 1f)
                    nextSoundTime = elapsedTime + Random.nextLong(1000, 3000)
                }
            }
        }
    }

    companion object
}
