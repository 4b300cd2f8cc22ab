/*
 * Runs a Spine-animated tractor actor and the idle loop that keeps it busy. Its skin is a
 * composite of a base tractor skin, a driver skin and a season-dependent dirt skin, and the actor
 * owns that composite and destroys it when it is replaced. start() runs an ActivityScript of
 * random length. When that script finishes without being cancelled, scheduleIdleScript either
 * plays another one or loads the actor and runs a TractorTrailer drive in the backyard, depending
 * on the horse's canRunIdleScript(). Light attachments follow lightsOn.
 */
package village.tractor

import kotlin.random.Random
import kotlin.random.nextLong
import app.gesture.scroll.ActorView
import village.map.VillageLevel as LocationInfo
import nav.DebugFlags
import rs.core.event.SignalListener
import rs.lib.mp.pixi.TextureBounds
import rs.lib.mp.spine.CppSpineCompositeSkin
import script.ActivityScript
import rs.lib.mp.gl.actor.ActorScript as Script
import rs.lib.mp.gl.actor.ActorScriptEvent
import landscape.spine.SpineActor
import village.VillageArena
import village.VillageLandscape

class Tractor(private val view: ActorView) : SpineActor(view) {
    /**
     * Resolved on first use, so the cast to VillageLandscape happens only then; any other
     * landscape type throws ClassCastException at that point.
     */
    private val villageLandscape: VillageArena by lazy { (view.getLandscape() as VillageLandscape).arena }
    private var lightsOn = true
    private var skinName = "man/blue"
    private var compositeSkin: CppSpineCompositeSkin? = null
    private var stateName = "default"

    init {
        this.animationOverride = "default"
        this.setName("tractor")
        this.assetName = "tractor"
        this.assetFolder = "tractor"
        this.assetNames = arrayOf("tractor.skel")
        this.directionIndex = 2
        this.setScale(0.17187499f)
        this.slowSpeed = 1.0f
        this.walkSpeed = 600.0f
        this.rotateSpeed = 1.0f
        this.turnRate = 1.0f
        this.angleSpeed = 1.0f
    }

    /**
     * The getter ignores this initializer and always returns stateName, which setStateName
     * updates.
     */
    override var baseAnimation: String = "default"
        get() = stateName

    /**
     * Returns early when the value is unchanged, so attachments are reapplied only on a real
     * change.
     */
    fun setLightsOn(value: Boolean) {
        if (this.lightsOn == value) return
        this.lightsOn = value
        updateLightAttachments()
    }

    fun getLightsOn(): Boolean {
        return lightsOn
    }

    /**
     * A skin rebuild runs only when the name actually changes.
     */
    fun setSkinName(value: String) {
        if (skinName == value) return
        skinName = value
        rebuildSkin()
    }

    fun getSkinName(): String {
        return skinName
    }

    fun setStateName(value: String) {
        stateName = value
    }

    /**
     * Poses the skeleton for measuring: lights off and the default animation looping on track 0.
     * update(0f) applies that pose without advancing time, and the track is cleared afterwards so
     * the measuring pose does not linger. The explicit updateLightAttachments covers the case
     * where setLightsOn returned early because the lights were already off.
     */
    override fun measureBounds(): TextureBounds {
        setLightsOn(false)
        spine.state.setAnimation(0, "default", true)
        updateLightAttachments()
        spine.update(0f)
        val bounds = spine.getBounds(0)
        spine.state.clearTrack(0)
        spine.state.setEmptyAnimations(0f)
        return bounds
    }

    override fun onActorLoaded() {
        spine.setAttachmentColor("shadow_tractor", villageLandscape.getShadowColor())
    }

    /**
     * Every name in lightAttachmentNames gets the light line attachment while lights are on, and
     * the other value when they are off.
     */
    fun updateLightAttachments() {
        for (name in lightAttachmentNames) {
            spine.setAttachment(name, if (lightsOn) "Light_2/light_line" else "")
        }
    }

    /**
     * The composite skin is owned here. Passing the same instance is a no-op, so a skin in use is
     * never destroyed. Passing null, as doDispose does, destroys the current skin.
     */
    private fun setCompositeSkin(value: CppSpineCompositeSkin?) {
        if (compositeSkin == value) return
        compositeSkin?.destroy()
        compositeSkin = value
    }

    /**
     * Layers three skins in order: tractor base, driver (skinName) and dirt. A "winter" season
     * picks "dirt/snow" and any other season picks "dirt/summer". checkNotNull throws
     * IllegalStateException if a skin is missing. The skeleton switches to the new composite
     * before the old one is destroyed.
     */
    private fun rebuildSkin() {
        val skeleton = spine.skeleton
        val composite = CppSpineCompositeSkin("current")
        composite.addSkin(checkNotNull(skeleton.findSkin("tractor/blue")))
        composite.addSkin(checkNotNull(skeleton.findSkin(skinName)))
        val seasonSkinName = if (landscape.context.seasonModel.seasonId == "winter") "dirt/snow" else "dirt/summer"
        composite.addSkin(checkNotNull(skeleton.findSkin(seasonSkinName)))
        skeleton.setSkin(composite)
        setCompositeSkin(composite)
    }

    /**
     * Stops the idle loop when disposed or when the debug flag cancels scheduling.
     */
    private fun scheduleIdleScript() {
        if (isDisposed || DebugFlags.scheduleCancelled) return
        if (villageLandscape.getHorse().canRunIdleScript()) {
            playScript()
        } else {
            loadAsync {
                // Even odds of direction 1 or 2 before the backyard drive runs.
                direction = if (Random.nextFloat() < 0.5f) 1 else 2
                val script = TractorTrailer()
                script.location = LocationInfo.LocationKind.BACKYARD
                runScript(script)
            }
        }
    }

    private fun playScript() {
        if (isDisposed) return
        // The length comes from the inclusive range and is divided by the debug time scale. For
        // example, a draw of 480000 with timeScale 2 gives 240000.
        val script = ActivityScript(
            Random.nextLong(idleScriptInterval).div(
                DebugFlags.timeScale
            ).toLong()
        )
        script.setTicker(view.stageRenderer.ticker)
        script.finishSignal.addListener(scriptListener)
        runScript(script)
    }

    private val scriptListener = object : SignalListener<ActorScriptEvent> {
        override fun onEvent(value: ActorScriptEvent) {
            // A cancelled script ends the idle loop instead of scheduling another one.
            if (value.script.isCancelled) return
            scheduleIdleScript()
        }
    }

    override fun onActivated() {
        // Rebuilding on each activation picks up the current season and skinName.
        rebuildSkin()
    }

    override fun doDispose() {
        setCompositeSkin(null)
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        playScript()
    }

    companion object {
        private val idleScriptInterval = 30000L..480000L
        /**
         * Index 1, "lights", is the animation TractorTrailer plays on track 1.
         */
        val slotNames = arrayOf("default", "lights")
        val lightAttachmentNames = arrayOf("light_line2", "light_line")
    }

    /**
     * Entry point of the idle loop; it does nothing once the actor is disposed.
     */
    fun start() {
        if (isDisposed) return
        playScript()
    }
}
