/*
 * GrandpaActor is a spine villager that sets its assets and motion constants at construction, adds
 * sound events to its animations once the skeleton loads, and picks a skin the first time it is
 * activated from season, culture and an optional override. Scenes are not run directly: runScript2
 * waits for loading, cancels the current script, starts a fresh GrandpaWanderActivity and hands it
 * the scene, so he walks there first. HomeInScript plays his going-in animation paired with a door
 * animation, sometimes with a pig or grandma cameo. start() subscribes updateListener, refreshes
 * the controller and starts wandering; doDispose unsubscribes it. A finished, uncancelled script
 * refreshes his idle timer, and onTimeUpdate starts a new wander.
 */
package app.grandpa

import names.NameHashes
import app.commands.HeadTurnActor
import app.commands.ScriptHuman
import app.gesture.scroll.ActorView
import app.landscape.grandma.GrandmaBaseScript
import landscape.spine.SpineActor
import village.ScriptSpineActor
import nav.DebugFlags
import nav.DirectionUtil
import geom.EaseUtil
import geom.Vec2
import scripting.IdleScript
import app.grandpa.model.GrandpaController
import app.grandpa.model.GrandpaSkinSets
import landscape.context.CultureController
import color.ColorTransformUtils
import rs.lib.mp.pixi.FilledRect
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.random.Random
import app.scene2.DualActorScript
import script.ActivityEvent

/**
 * A HeadTurnActor whose mood and scene chance come from controller and whose skin can be cycled by
 * tapping while lazyRoot.skinCycling is on.
 */
class GrandpaActor(landscapeView: ActorView) : HeadTurnActor(landscapeView) {

    /**
     * Going-in step bound to one GrandpaActor; the actor's animationMode builds a new one on each
     * read.
     */
    class HomeInScript(private val grandpa: GrandpaActor) : ScriptHuman.HomeIn() {

        override fun onReady() {
            grandpa.direction = 1
            val holder = grandpa.lazyRoot
            // A cameo variant 0, 1 or 2 is rolled only when enabled, he holds nothing in an item
            // slot and no head turner is set; otherwise variant 0, the plain entry.
            val scene = if (enabled && !grandpa.hasAnyItemSlot() && grandpa.getHeadTurner() == null) {
                Random.nextInt(3)
            } else {
                0
            }
            val door = holder.doorController.door
            val doorPoint = door.worldPositionXZ
            // Pair is (grandpa animation, door animation), taken in this order: the head turner's
            // homeIn, then animPairValue, then chooseHomeInAnimation.
            val p = grandpa.getHeadTurner()?.homeIn ?: animPairValue ?: chooseHomeInAnimation(scene)
            // Without a head turner the wait follows the variant: 1 gives 3 s, 2 gives 286 / 30 ≈
            // 9.53 s, which is 286 frames at 30 fps, and anything else 1 s.
            val timeThreshold = grandpa.getHeadTurner()?.getDuration() ?: when (scene) {
                1 -> 3f
                2, 3 -> 286 / 30f
                else -> 1f
            }
            this.timeThreshold = timeThreshold
            // The local scene is the variant number, while this.scene is the script's scene object
            // holding the mixer, sound player, time scale and trackPairs.
            val e = this.scene.activityMixer.play(0, p.first, false)
            val appl = holder.doorController.playAnimation(p.second, this.scene.timeScale)
            // The grandpa and door tracks are paired only when both calls returned a track.
            if (e != null && appl != null) {
                this.scene.trackPairs.add(Pair(e, appl))
            }
            when (scene) {
                2 -> {
                    // The pig appears at grandpa's x and y, and one unit past the door's depth,
                    // which is coords[1] of its XZ position.
                    val pig = holder.pigActor
                    pig.setVisible(true)
                    pig.direction = 2
                    pig.isFlipX = false
                    pig.worldX = grandpa.worldX
                    pig.worldY = grandpa.worldY
                    pig.worldZ = doorPoint.getCoords()[1] + 1f
                    pig.spine.setPlaying(true)
                    val rnd = Random
                    // nextInt(3, 6) yields 3, 4 or 5, so the file is pig3.ogg to pig5.ogg, played
                    // after 120 * 1000 / 30 = 4000 ms.
                    val pigNumber = rnd.nextInt(3, 6)
                    // the pig sound starts at frame 120 of a 30 fps animation
                    this.scene.soundPlayer.playDelayed(120 * 1000L / 30L, "pig$pigNumber.ogg")
                    val anim = listOf("scene/open_door", "scene/open_door2").random(rnd)
                    val pigTrack = pig.spine.setAnimation(0, anim, false, true)
                    pigTrack.setTimeScale(this.scene.timeScale)
                    // The pig track does not loop, so the pig is hidden once its one pass
                    // completes.
                    pigTrack.runOnComplete {
                        pig.setVisible(false)
                    }
                    if (e != null) {
                        // The pig's track is paired with grandpa's own track e, not with the door
                        // track.
                        this.scene.trackPairs.add(Pair(e, pigTrack))
                    }
                    // A zero-length update applies the newly set animation's pose right away
                    // instead of waiting for the next frame's update.
                    pig.spine.update(0f)
                }
                3 -> {
                    val grandma = holder.grandma
                    grandma.direction = 2
                    // The grandma script queues a 4100 ms wait, then she is placed 5 units right
                    // of the door and 1 unit deeper, and her pan animation is queued.
                    grandma.runScript(object : GrandmaBaseScript("pan") {
                        override fun doStart() {
                            addWait(4100L)
                            grandma.activateSpine()
                            grandma.setWorldPositionXZ(Vec2(doorPoint.getCoords()[0] + 5f, doorPoint.getCoords()[1] + 1f))
                            addPlayAnimation("door_open/pan")
                            advanceScript()
                        }
                    })
                }
            }
            holder.doorController.playAnimation("idle", 1f, true)
        }

        /**
         * Variant clips are tried only when he holds nothing; variants 2 and 3 share grandpa's
         * clip but use different door clips. Any clip missing from the skeleton falls back to
         * home_in/direct, or to home_in if that is missing too, with the door's open_home_in.
         */
        private fun chooseHomeInAnimation(scene: Int): Pair<String, String> {
            val state = grandpa.spine.state
            if (!grandpa.hasAnyItemSlot()) {
                when (scene) {
                    1 -> if (state.hasAnimation("home_in/scene")) {
                        return Pair("home_in/scene", "open_home_in_scene")
                    }
                    2 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_scene_pig2")
                    }
                    3 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_with_pan")
                    }
                }
            }
            val animName = if (state.hasAnimation("home_in/direct")) "home_in/direct" else "home_in"
            return Pair(animName, "open_home_in")
        }
    }

    /**
     * Consulted only in onActivated, and only when no skin is chosen yet and neither the winter
     * nor the WEST case applies.
     */
    private var skinOverride: String? = null
    /**
     * Position in getSkinsForContext(), advanced and wrapped by cycleSkin.
     */
    private var skinIndex = 0
    /**
     * Returned by getWalkEndMin as the lower end of the walk-end range; nothing in this class
     * changes it.
     */
    private var endMin = 0f

    val controller = GrandpaController(landscapeView)
    private val startLimit = 0.13333334f
    private val endMax = 0.6f

    /**
     * Held in a field so that the same function instance added in start() is the one removed in
     * doDispose, since a fresh lambda would not match on removal.
     */
    private val updateListener: (Any?) -> Unit = { resetController() }

    init {
        setName("grandpa")
        assetName = "grandpa"
        assetFolder = "grandpa"
        // Two skeletons are listed, mapped by skeletonSlotIndex to slots 1 and 2.
        assetNames = arrayOf("grandpa.skel", "fisherman.skel")
        skeletonSlotIndex = mapOf("grandpa" to 1, "fisherman" to 2)
        animationOverride = "walk/0"
        directionIndex = 1
        setScale(0.78124994f)
        rotateSpeed = 54.687496f
        turnRate = 17.187498f
        angleSpeed = 15.624999f
        defaultScale = 1.3f
    }

    private fun addHoleSoundEvents() {
        val eventData = spine.stateData
        // Two events at frames 30 and 60 of diging/hole_shovel, each named with the snd_ prefix.
        eventData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        eventData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    private fun addDigHoleSoundEvents() {
        val eventData = spine.stateData
        // Each of the nine start frames f gets a spade tick at f + 20 and a ground drop at f + 50,
        // so the first cycle sounds at 20 and 50 and the last at 635 and 665, the same offsets
        // addDigSoundEvents uses.
        for (f in arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)) {
            eventData.addEvent("diging/dig_hole", f + 20, "snd_spade_tick")
            eventData.addEvent("diging/dig_hole", f + 50, "snd_ground_drop")
        }
    }

    private fun addDigSoundEvents() {
        val eventData = spine.stateData
        eventData.addEvent("diging/dig", 20, "snd_spade_tick")
        eventData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    /**
     * Debug-only bar added to the root's actor container: a 100 × 5 frame centred by x = -50 and
     * raised by 1.3 times the hit-rect height, or left at 0 when there is no hit rect.
     */
    private fun addMoodIndicator() {
        val frame = FilledRect()
        frame.setWidth(100f)
        frame.setHeight(5f)
        frame.setX(-50f)
        val hitRect = getHitRect()
        frame.setY(-1.3f * (hitRect?.getHeight() ?: 0f))
        // black frame color
        val channel = (255 * 0f).toInt()
        // The channel is packed into the blue, red and green bytes; with channel 0 the colour is
        // 0.
        frame.setColor(minOf(channel, 255) or (minOf(channel, 255) shl 16 or (minOf(channel, 255) shl 8)))
        lazyRoot.actorContainer.addChild(frame)
        // A white stripe named mood_indicator, the frame's size and at its origin, is added as the
        // frame's child.
        val stripe = FilledRect()
        stripe.setName("mood_indicator")
        stripe.setWidth(frame.getWidth())
        stripe.setHeight(frame.getHeight())
        stripe.setX(0f)
        stripe.setY(0f)
        stripe.setColor(0xffffff)
        frame.addChild(stripe)
        isVisible = false
    }

    private fun addPattyCakeSoundEvents() {
        val eventData = spine.stateData
        // Claps are set at fixed frames of the default and confused clips; consolation2 gets one
        // after_candy_pass event at frame 300.
        eventData.addEvent("patty_cake/default", 5, "clap")
        eventData.addEvent("patty_cake/default", 22, "clap_double")
        eventData.addEvent("patty_cake/default", 40, "clap")
        eventData.addEvent("patty_cake/default", 56, "clap_double")
        eventData.addEvent("patty_cake/default", 72, "clap")
        eventData.addEvent("patty_cake/default", 92, "clap_double")
        eventData.addEvent("patty_cake/confused", 20, "clap_double")
        eventData.addEvent("patty_cake/confused", 34, "clap")
        eventData.addEvent("patty_cake/confused", 50, "clap_double")
        eventData.addEvent("patty_cake/confused", 61, "clap_double")
        eventData.addEvent("patty_cake/confused", 72, "clap")
        eventData.addEvent("patty_cake/confused", 95, "clap")
        eventData.addEvent("patty_cake/confused", 111, "clap")
        eventData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addThrowOutShovelSoundEvents() {
        val eventData = spine.stateData
        eventData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        eventData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    override fun onActorLoaded() {
        // Events are added to the loaded skeleton's state data, so these frame-keyed sounds are in
        // place before any of these clips plays.
        val eventData = spine.stateData
        eventData.addEvent("woodcutter/choop_wood", 160, "snd")
        eventData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        eventData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        eventData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        eventData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        eventData.addEvent("apple/shake_apple_tree", 16, "snd")
        eventData.addEvent("apple/shake_apple_tree", 39, "snd")
        eventData.addEvent("apple/shake_apple_tree", 62, "snd")
        eventData.addEvent("apple/shake_apple_tree", 82, "snd")
        eventData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        eventData.addEvent("dog/whistle", 15, "snd")
        eventData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        this.addPattyCakeSoundEvents()
        this.addDigSoundEvents()
        this.addDigHoleSoundEvents()
        this.addThrowOutShovelSoundEvents()
        this.addHoleSoundEvents()
        // The holiday skin and colour transforms are set at load; onActivated replaces the skin
        // later.
        spine.skeleton.setSkin("holiday")
        spine.setSlotColorTransform("hat", ColorTransformUtils.createTransform(0f))
        spine.setSlotColorTransform("hat_1", ColorTransformUtils.createTransform(0f))
        spine.setSlotColorTransform("wite", ColorTransformUtils.createTransform(0f))
        spine.setAttachmentColor("fx_0003_glare_1", this.lazyRoot.glareColor)
        updateBounds()
        // The root's actor trace for him follows the landscape's show_actor_trace flag.
        this.lazyRoot.setActorTrace(this, landscape.info.getBoolean("show_actor_trace"))
    }

    override fun onActivated() {
        val region = landscape.context.culture.culture
        // The skin is chosen only while skinName is null, so later activations keep the first
        // choice. Winter wins over culture, WEST over the override, and the override over the
        // holiday check: a WEST winter gives winter_american even with an override set.
        if (skinName == null) {
            skinName = when {
                landscape.context.seasonModel.seasonId == "winter" ->
                    if (region == CultureController.Culture.WEST) "winter_american" else "winter2"
                region == CultureController.Culture.WEST -> "american"
                skinOverride != null -> skinOverride
                else -> if (context.seasonModel.isHoliday) "holiday" else "normal"
            }
        }
        animationNames[0] = ""
        // The skin is applied and the skeleton reset to its setup pose so that attachments of the
        // earlier skin do not linger.
        spine.skeleton.setSkin(skinName ?: error("Required value was null."))
        spine.skeleton.setToSetupPose()
        // The night tint is on only for skins listed in SKIN_NAMES, for example winter2, and off
        // for normal.
        applyNightSlotTint(SKIN_NAMES.contains(skinName))
        if (isBusy) {
            releasePending()
        }
    }

    override val animationMode: ScriptHuman.HomeIn
        get() = HomeInScript(this)

    /**
     * Mood 1 picks the happy clip, 2 the sad one, anything else home_out/home_out, with home_out
     * as the fallback when the skeleton lacks it. The door clip is chosen by matching the first
     * two entries of GrandpaSkinSets.getHomeOutAnimations() and falls back to open_home_out when
     * the door lacks it.
     */
    override fun getAnimRange(index: Int): Pair<String, String> {
        val stage = controller.getMood()
        var mainAnimRange = when (stage) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        if (!spine.state.hasAnimation(mainAnimRange)) {
            mainAnimRange = "home_out"
        }
        val outAnimRange = when (mainAnimRange) {
            GrandpaSkinSets.getHomeOutAnimations()[0] -> "open_home_out_happy"
            GrandpaSkinSets.getHomeOutAnimations()[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        val actualAnimRange = if (lazyRoot.doorController.hasAnimation(outAnimRange)) outAnimRange else "open_home_out"
        return Pair(mainAnimRange, actualAnimRange)
    }

    /**
     * Counts chickens by script state. check throws when the flock is empty. maxBy keeps the first
     * entry with the top count, so with counts {25: 3, 7: 2} state 25 wins and
     * GrandpaSingleActionScene(1) is returned; any other winner gives GrandpaBenchChickenFeed.
     */
    fun chooseMostFrequentScene(): BaseScene {
        val scenesCount = mutableMapOf<Int, Int>()
        lazyRoot.getChickenFlock().forEachChicken { chickenScript ->
            scenesCount[chickenScript.state] = 1 + (scenesCount[chickenScript.state] ?: 0)
        }
        check(scenesCount.isNotEmpty())
        val max = scenesCount.entries.maxBy { it.value }
        return if (max.key == 25) GrandpaSingleActionScene(1) else GrandpaBenchChickenFeed()
    }

    override fun getAnimationBias(animName: String): Float {
        // For end clips the name falls back step by step: the given name, then the angle suffix
        // plus _end, then end_left, then end_right. The scaled duration of the clip found is
        // multiplied by 4.
        if (animName.endsWith("end")) {
            val timeScale = EaseUtil.interpolate(Vec2(getWalkEndMin(), walkSpeed), Vec2(getWalkEndMax(), 0f))
            var endLeftAnimName = animName
            if (!spine.state.hasAnimation(endLeftAnimName)) {
                endLeftAnimName = resolveAnimationName(getAngleSuffix() + "_end")
            }
            if (!spine.state.hasAnimation(endLeftAnimName)) {
                endLeftAnimName = resolveAnimationName("end_left")
            }
            val endRightAnimName = if (spine.state.hasAnimation(endLeftAnimName)) {
                endLeftAnimName
            } else {
                resolveAnimationName("end_right")
            }
            return getScaledAnimDuration(endRightAnimName, effectiveScale * walkSpeed, timeScale) * 4f
        } else {
            return super.getAnimationBias(animName)
        }
    }

    /**
     * False in the special season, when no root child has the chicken name hash and is a
     * SpineActor, or when its spine is not loaded yet.
     */
    fun isChickenLoaded(): Boolean {
        if (isSpecialSeason()) return false
        val chickenHash = NameHashes.hash("chicken")
        val chickenView = lazyRoot.actorContainer.children.firstOrNull { it.nameHash == chickenHash } as? SpineActor
        return chickenView?.spine?.isLoaded() ?: false
    }

    override fun doDispose() {
        super.doDispose()
        landscape.context.onChange.remove(updateListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Kotlin bound references to the same function on the same receiver compare equal, so the
        // remove in doStageRemoved matches this add.
        onTap.add(this::cycleSkin)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(this::cycleSkin)
    }

    override fun getWalkEndMax(): Float {
        return endMax
    }

    override fun getWalkEndMin(): Float {
        return endMin
    }

    override fun getWalkStartLimit(): Float {
        return startLimit
    }

    // tapping the actor switches to the next skin of the current culture
    private fun cycleSkin(e: RsMotionEvent) {
        // Taps do nothing unless the root allows skin cycling.
        if (!lazyRoot.skinCycling) return
        // The index is advanced before use, so starting from 0 the first tap shows the second
        // skin. In the WEST list of five skins, index 4 becomes 5, which wraps to 0, american.
        skinIndex++
        val skinsForContext = getSkinsForContext()
        skinIndex %= skinsForContext.size
        spine.skeleton.setSkin(skinsForContext[skinIndex])
        // Resetting to the setup pose shows the new skin's attachments at once.
        spine.skeleton.setToSetupPose()
    }

    /**
     * Ignored while busy. At level 0 the randomized chance picks scene 3 when above 0.5, else
     * scene 0; at other levels the special season picks 5, else 4.
     */
    fun playNextScene() {
        if (isBusy) return
        var nextScene = if (controller.getLevel() == 0) {
            if (EaseUtil.randomize(controller.getChance(), 0.1f, 0f) > 0.5f) {
                GrandpaSingleActionScene(3)
            } else {
                GrandpaSingleActionScene(0)
            }
        } else {
            if (isSpecialSeason()) {
                GrandpaSingleActionScene(5)
            } else {
                GrandpaSingleActionScene(4)
            }
        }
        // The chance is read for the choice before it changes: level 0 resets it to 0.05, other
        // levels lower it by 0.1 down to 0.05, so 0.3 becomes 0.2 and 0.1 becomes 0.05.
        if (controller.getLevel() == 0) {
            controller.setChance(0.05f)
        } else {
            controller.setChance(maxOf(0.05f, controller.getChance() - 0.1f))
        }
        runScript2(nextScene)
    }

    private fun resetController() {
        controller.refresh()
    }

    /**
     * Plays one named clip as a SingleAnimationScene through runScript2, so he walks to it first.
     */
    fun playAnimation(animation: String, flags: Int = 0) {
        val scene = SingleAnimationScene(animation)
        scene.flags = flags
        runScript2(scene)
    }

    fun playPresetScript(flags: Int = 0) {
        val scene = GrandpaTestbedScene(controller)
        scene.flags = flags
        runScript2(scene)
    }

    /**
     * The current script is cancelled first, so only the new wander runs; it is returned for the
     * caller to drive.
     */
    fun createIdleScript(): GrandpaWanderActivity {
        cancelScript()
        val script = GrandpaWanderActivity()
        runScript(script)
        return script
    }

    /**
     * The actor is set at once, while everything else waits for loading. The old script is
     * cancelled, the scene's state reset, and a new wander activity goes to the scene and runs it,
     * with onFinish passed along.
     */
    fun runScript2(script: ScriptSpineActor, onFinish: ((Any?) -> Unit)? = null) {
        script.actor = this
        loadAsync {
            cancelScript()
            script.resetState()
            val activity = GrandpaWanderActivity()
            runScript(activity)
            activity.goAndRunScript(script, onFinish)
        }
    }

    /** The scene with another villager grandpa is on his way to (a visit to the dog), or null. */
    fun setCurrentScript(script: DualActorScript?) = setHeadTarget(script)

    /** The visit is over: grandpa's activity is let go of. */
    fun clearScript() {
        resetActivity()
    }

    /** Whether grandpa is in the house: not out in the scene ([isSpawned] tells he is out). */
    fun isAtHome(): Boolean = !isSpawned

    /** Dresses grandpa in the skin [skin] ([setSkinName]). */
    fun setOutfit(skin: String?) = setSkinName(skin)

    /** Grandpa is in the middle of a jump on the ice: not culled while he flies. */
    fun setJumping(jumping: Boolean) {
        spine.setUseCulling(!jumping)
    }

    /**
     * Takes effect only at the next onActivated while skinName is still null.
     */
    fun setSkinOverride(skin: String?) {
        skinOverride = skin
    }

    fun applyNightSlotTint(night: Boolean) {
        // Eight values, all fixed except the fourth, which is 1 at night and 0 otherwise, applied
        // alike to every tint slot from GrandpaSkinSets.
        val colorTransform = floatArrayOf(1f, 1f, 1f, if (night) 1f else 0f, 0f, 0f, 0f, 0f)
        for (slotName in GrandpaSkinSets.getTintSlots()) {
            spine.setSlotColorTransform(slotName, colorTransform)
        }
    }

    /**
     * Idle means not busy and either no script at all or an IdleScript whose idle flag is set.
     */
    fun isScriptIdle(): Boolean {
        if (isBusy) return false
        val script = script ?: return true
        return script is IdleScript && script.idle
    }

    private fun getSkinsForContext(): List<String> {
        return if (landscape.context.culture.culture == CultureController.Culture.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    private fun isSpecialSeason(): Boolean {
        // Mode 4 is the one the class treats as special: it picks scene 5 in playNextScene and
        // makes isChickenLoaded false.
        return context.mode == 4
    }

    /**
     * True only for a non-idle BaseScene whose current command is a gun or peep-out action of a
     * GrandpaSingleActionScene, or a going-in or coming-out step.
     */
    fun isInSpecialScript(): Boolean {
        if (isScriptIdle()) return false
        val script = script ?: return false
        if (script !is BaseScene) return false

        if (script is GrandpaSingleActionScene) {
            if (listOf(GrandpaSingleActionScene.GunAction::class, GrandpaSingleActionScene.PeepOutAction::class, GrandpaSingleActionScene.PeepOutCandleAction::class)
                    .contains(script.commandQueue.currentCommandType)) {
                return true
            }
        }
        return listOf(HomeInScript::class, ScriptHuman.HomeOut::class)
            .contains(script.commandQueue.currentCommandType)
    }

    fun start() {
        // The mood indicator is added only with debug on and quiet off.
        if (DebugFlags.enabled && !DebugFlags.quiet) {
            this.addMoodIndicator()
        }
        // The listener is subscribed before the controller's first refresh, and doDispose removes
        // it.
        landscape.context.onChange.add(updateListener)
        resetController()
        loadAsync {
            // He starts in the house as after going in, so a scene of his wandering that ends
            // before he is out ends the wandering too, and his idle time starts it again.
            cancelScript()
            val script = GrandpaWanderActivity()
            runScript(script)
            script.triggerRandomEvent()
        }
    }

    /** His wandering ended by itself (he went home): as the horse, he waits his idle time. */
    override fun doScriptFinish(script: ActivityEvent) {
        // Cancelled scripts, such as those replaced in runScript2 or createIdleScript, do not
        // restart the idle timer.
        if (!script.isCancelled) refreshIdleTimer()
    }

    /** His idle time is up with nothing to do: he wanders again, as at the start. */
    override fun onTimeUpdate(secondsDelta: Float) {
        val script = GrandpaWanderActivity()
        runScript(script)
        script.triggerRandomEvent()
    }

    companion object {

        /**
         * Skins that get the night slot tint in onActivated.
         */
        private val SKIN_NAMES = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")

        /**
         * Returns the array itself, so callers share one instance.
         */
        fun getJoySkins() = JOY_SKINS

        private val JOY_SKINS = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        /** Grandpa's reactions to a game that went wrong. */
        fun reactionAnimations() = REACTIONS

        private val REACTIONS = arrayOf("reaction/nevermind", "mini_scene/scratch_head")
    }

    /** Stands beside [other]: [dx] further along the way grandpa faces, [dz] deeper. */
    fun moveNextTo(other: SpineActor, dx: Float, dz: Float) {
        worldX = other.worldX + DirectionUtil.sign(direction) * dx
        worldZ = other.worldZ + dz
    }

    /** Faces [other]. */
    fun turnTo(other: SpineActor) {
        direction = DirectionUtil.fromDeltaX(other.worldX - worldX)
    }

    /** Runs [callback] once the scene grandpa plays now ([playAnimation]) is over. */
    fun setFinishCallback(callback: () -> Unit) {
        // The callback is attached after loading to the script current at that moment; if there is
        // none, nothing is attached.
        loadAsync { script?.onFinishSignal?.add { callback() } }
    }

    /** Whether grandpa sits (on the bench, on the porch): his animation is a sitting one. */
    val isSitting: Boolean
        get() = spine.state.getCurrent(0)?.animationName?.startsWith("sit") == true

    /** Whether he does nothing in particular ([isScriptIdle]). */
    val isIdle: Boolean
        get() = isScriptIdle()

    /** Whether he is out in the village on his feet: placed in the scene ([isSpawned]) and not sitting. */
    val isStanding: Boolean
        get() = isSpawned && !isSitting

    /** He stops what he does: his script is cancelled. */
    fun stop() = cancelScript()

    /** He goes back to idling about: his wandering ([createIdleScript]). */
    fun playIdle() = runScript(createIdleScript())
}
