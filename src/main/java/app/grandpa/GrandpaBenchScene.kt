/*
 * Runs grandpa's bench scene by queuing script commands for one of four variants: 0 idles or naps,
 * 1 plays guitar, 2 plays balalaika, 3 reads. onStart sits him down, queues the variant's start
 * clip, subscribes to bus events and announces grandpa_bench. Each onEnter call then queues either
 * a new round of clips or, once leaving is set, the finish clip, getting up and the walk home. The
 * inner commands start a clip on track 0 in execute and call updateWaitTrack(0, dt) in update.
 * They share the music handle and bookOnTable with the scene, and onExit stops the music and the
 * broadcasts.
 */
package app.grandpa

import actor.command.DelayCommand
import actor.command.FinishCommand
import actor.command.PlayAnimationAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import app.commands.HeadTurnActor as HeadAnimator
import app.dog.DogActor
import events.EventBus
import geom.Vec2
import kotlin.random.Random
import landscape.spine.AnimationParams
import rs.lib.mp.gl.actor.Actor
import script.ActivityEvent
import sound.SoundHandle
import util.Arrays2
import util.RandomUtil
import village.BaseTarget
import village.Owner
import village.LandscapeScript as ScriptSpineActor
import village.ScriptTarget

class GrandpaBenchScene(private val variant: Int) : BaseScene("grandpa_bench"), EventBus.EventListener {
	/**
	 * Set by the time limit in onEnter or by rain; once true, onEnter queues the exit sequence and
	 * canInteract returns false.
	 */
	private var leaving: Boolean = false
	/**
	 * Looping track started by the first guitar or balalaika loop clip. It is updated in onUpdate
	 * and stopped by a finish clip or onExit.
	 */
	private var music: SoundHandle? = null
	/**
	 * Cleared when the fear reaction starts and set again once its drop time passes, so book_fall
	 * is sent once per fear reaction.
	 */
	private var bookOnTable = true

	/**
	 * Clips in ignoredAnimations never count as plain walks; all others defer to the base rule.
	 */
	override fun isPlainWalkAnim(baseAnim: String): Boolean {
		if (ignoredAnimations.contains(baseAnim)) return false
		return super.isPlainWalkAnim(baseAnim)
	}

	/**
	 * Lazy, so BenchActor, whose init reads gameContext, is built on the first read of
	 * linkedScript.
	 */
	private val lazyActor by lazy { BenchActor() }

	override val linkedScript: ScriptTarget get() {
		return lazyActor
	}

	override fun onEnter() {
		// The balalaika session is short, the others last three minutes
		val maxTime = if (variant == 2) 30f else 180f
		// Example: variant 2 at 31 s active exceeds 30 and leaves, while variant 0 at 100 s stays.
		if (activeTime > maxTime) {
			leaving = true
		}
		// Exit order is finish clip, get up, pose 2, wait for the door, go home, finish; the
		// return stops a new round from being queued.
		if (leaving) {
			when (variant) {
				0 -> addCommand(AnimationAction("bench/bench_sleep_finish"))
				1 -> addCommand(AnimationAction("guitar/guitar_finish"))
				2 -> addCommand(AnimationAction("balalayika/balalayka_finish"))
				3 -> addCommand(AnimationAction("reading/book_finish"))
			}
			addCommand(GetUpAction())
			addCommand(PoseAction(2))
			addCommand(WaitDoorCommand())
			addCommand(createGoHomeCommand())
			addCommand(FinishCommand())
			return
		}
		when (variant) {
			0 -> {
				// 20% chance of the whole sleep sequence instead of a single idle.
				if (Random.nextFloat() < 0.2f) {
					playSleepSequence()
					return
				}
				// Of the remaining 80%, 80% pick a random idle and 20% the apple clip, so overall
				// 64% idle and 16% apple.
				val name = if (Random.nextFloat() < 0.8f) RandomUtil.randomElement(idleAnimations) else "bench/bench_idle_apple"
				addCommand(AnimationAction(name))
			}
			1 -> {
				val name = if (Random.nextFloat() < 0.5) "guitar/guitar" else "guitar/guitar2"
				val n = random.nextIntInRange(2, 5)
				// Queues n + 1 copies of the clip, so n = 2 gives three loops.
				repeat(n + 1) {
					addCommand(AnimationAction(name))
				}
			}
			2 -> {
				val n = random.nextIntInRange(2, 5)
				repeat(n + 1) {
					addCommand(AnimationAction("balalayika/balalayka"))
				}
			}
			3 -> {
				val n = random.nextIntInRange(7, 10)
				repeat(n + 1) {
					addCommand(AnimationAction("reading/book_idle"))
					addCommand(BookLeafThroughAction())
					// nextInt(16) yields 0..15: 0 is a fear reaction (1 in 16), 1–2 a surprise,
					// 3–4 an extra leaf-through, and 5–15 add nothing.
					when (random.nextInt(16)) {
						0 -> addCommand(BookFearAction())
						1, 2 -> addCommand(BookSurpriseAction())
						3, 4 -> addCommand(AnimationAction("reading/leaf_through"))
					}
				}
			}
		}
	}

	override fun onStart() {
		// Movement is switched off so the seated actor is not moved by walking logic.
		movement.setEnabled(false)
		trackedActors.add(gameContext.interactionTarget)
		direction = 1
		addCommand(SitAction())
		// Variant 0 has no start clip and goes straight from sitting to the first onEnter round.
		when (variant) {
			1 -> addCommand(AnimationAction("guitar/guitar_start"))
			2 -> addCommand(AnimationAction("balalayika/balalayka_start"))
			3 -> addCommand(AnimationAction("reading/book_start"))
		}
		eventBus.register("rain", this)
		eventBus.register("appear", this)
		eventBus.register("disappear", this)
		eventBus.register("dog_bark", this)
		eventBus.register("beware_road", this)
		eventBus.register("interaction_request", this)
		// Registers grandma at range 100 so her approach reaches onApproach.
		addApproachData(ScriptSpineActor.ApproachData("grandma", null, 100f))

		// Announces the scene on the bus; onExit stops this event.
		eventBus.send(EventBus.Event("grandpa_bench", this, 0, true))
	}

	override fun onUpdate(timeMillis: Long) {
		super.onUpdate(timeMillis)

		music?.let {
			soundPlayer.update(it)
		}
	}

	/**
	 * A distinct class so isSleeping can tell the sleep loop apart from other clips; each run
	 * starts a snore sound.
	 */
	inner class SleepAction : PlayAnimationAction("bench/bench_sleep") {
		private val animationName = "bench/bench_sleep"
		override fun describe(): String {
			return animationName
		}

		override fun execute() {
			soundPlayer.play("snore.ogg")
			super.execute()
		}
	}

	private fun playSleepSequence() {
		addCommand(AnimationAction("bench/bench_sleep_start"))
		// Start clip, n + 1 sleep loops, then finish; n = 8 gives nine loops.
		val n = random.nextIntInRange(8, 12)
		repeat(n + 1) {
			addCommand(SleepAction())
		}
		addCommand(AnimationAction("bench/bench_sleep_finish"))
	}

	private fun isSleeping (): Boolean {
		val c = commandQueue.currentCommand
		// && binds before ||, so this is true during the sleep start clip or any SleepAction, but
		// not during the finish clip.
		return c is AnimationAction && c.actionName == "bench/bench_sleep_start" || c is SleepAction
	}

	private fun canInteract(): Boolean {
		// Only variant 0 can accept an interaction, and only while staying and not already
		// interacting.
		return variant == 0 && !leaving && this.interaction == null
	}

	inner class BookFearAction : ScriptCommand() {
		private val label = "bookFear"
		override fun describe(): String {
			return label
		}

		override fun update(dt: Float) {
			val entry = spine.trackEntries[0]
			// bookOnTable is false only between execute and the drop, so the event fires once.
			if (!bookOnTable && entry != null) {
				// The book drops at frame 121 of the 30 fps animation
				if (entry.trackTime >= 121/30f) {
					bookOnTable = true
					eventBus.send(EventBus.Event("book_fall", this@GrandpaBenchScene))
				}
			}
			updateWaitTrack(0, dt)
			advance(dt)
			// Each frame, sets worldZ to the nearest nav node's coords[1] plus 1.
			actor.worldZ = nav.nearest(worldPosition).coords[1] + 1f
		}

		override fun execute() {
			bookOnTable = false
			activityMixer.playAnimationNamed(0, "reading/reaction_fear", false)
		}
	}

	inner class BookSurpriseAction : ScriptCommand() {
		private val label = "bookSurprise"
		override fun describe(): String {
			return label
		}

		/**
		 * Only waits on track 0, without the advance call the other commands make.
		 */
		override fun update(dt: Float) {
			updateWaitTrack(0, dt)
		}

		override fun execute() {
			val name = RandomUtil.randomElement(arrayOf("nu_i_nu", "yo_mayo"))
			soundPlayer.play("ru/$name.ogg")
			activityMixer.playAnimationNamed(0, "reading/reaction_surprise", false)
		}
	}

	inner class BookLeafThroughAction : ScriptCommand() {
		private val label = "bookLeafThrough"
		override fun describe(): String {
			return label
		}

		override fun update(dt: Float) {
			updateWaitTrack(0, dt)
		}

		override fun execute() {
			// The array holds one name, so the sound is always leaf_through1, started 1200 ms
			// after the call.
			val leafThrough = RandomUtil.randomElement(arrayOf("leaf_through1"))
			soundPlayer.playDelayed(1200L, "$leafThrough.ogg")
			activityMixer.playAnimationNamed(0, "reading/leaf_through", false)
		}
	}

	inner class GetUpAction : ScriptCommand() {
		private val label = "getup"
		override fun describe(): String {
			return label
		}

		override fun update(dt: Float) {
			updateWaitTrack(0, dt)
			advance(dt)
		}

		override fun execute() {
		// Plays bench/bench_sit again, but through AnimationParams rather than playAnimationNamed
		// as SitAction does.
		activityMixer.playAnimation(
			0,
			AnimationParams(
				"bench/bench_sit",
				false,
				false,
				true
			)
		)
		}
	}

	inner class SitAction: ScriptCommand() {
		private val label = "sit"
		override fun describe(): String {
			return label
		}

		override fun update(dt: Float) {
			updateWaitTrack(0, dt)
			advance(dt)
		}

		override fun execute() {
			activityMixer.playAnimationNamed(0, "bench/bench_sit", false)
		}
	}

	inner class AnimationAction (val actionName: String): ScriptCommand() {
		private val label = "action($actionName)"

		override fun describe(): String {
			return label
		}

		override fun execute() {
			// Start clips announce music_play on the bus; the matching finish clip stops it.
			if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
				eventBus.send(EventBus.Event("music_play", this@GrandpaBenchScene, 0, true))
			}
			// Only the first loop clip starts the sound, because later ones find music set; a
			// guitar round of four clips starts one loop.
			if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
				music = soundPlayer.play("village_guitar_loop.ogg", true)
			} else if (music == null && actionName == "balalayika/balalayka") {
				music = soundPlayer.play("balalaika.ogg", true)
			} else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
				eventBus.stop("music_play")
				music?.stop()
			}
			activityMixer.playAnimationNamed(0, actionName, false)
		}

		override fun update(dt: Float) {
			updateWaitTrack(0, dt)
			advance(dt)
		}
	}

	/**
	 * Does nothing unless track 0 is in the sleep start or sleep loop. Otherwise it turns the head
	 * toward the given actor for 8000, clears the queue (dropping the remaining sleep loops), then
	 * queues the finish clip and three plays of the first idle clip.
	 */
	private fun startSleepWithGrandma (grandma: Actor) {
		if (spine.animationNames[0] !in arrayOf("bench/bench_sleep_start", "bench/bench_sleep")) return
		human.setHeadVariationFor(HeadAnimator.HeadMode.TARGET, grandma, 8000)
		commandQueue.clear()
		addCommand(AnimationAction("bench/bench_sleep_finish"))
		addCommand(AnimationAction(idleAnimations[0]))
		addCommand(AnimationAction(idleAnimations[0]))
		addCommand(AnimationAction(idleAnimations[0]))
	}

	override fun onApproach(data: ScriptSpineActor.ApproachData) {
		// An approach without a cached actor throws; only grandma has an effect.
		val actor = data.cachedActor ?: throw IllegalStateException("Required value was null.")
		when (actor.name) {
			"grandma" -> {
				startSleepWithGrandma(actor)
			}
		}
	}

	fun handleSceneEvent (event: EventBus.Event) {
		when (event.name) {
			"rain" -> {
				leaving = true
				// Drops queued loop clips listed in benchAnimations. Start and finish clips are
				// not in that list and stay queued, and the next onEnter queues the exit.
				commandQueue.removeCommands { a -> a is AnimationAction && benchAnimations.contains(a.actionName) }
				addCommand(SetModeCommand("run"))
			}
			"appear" -> {
				val actor = event.actor ?: throw IllegalStateException("Required value was null.")
				if (actor.actor.name == "tractor") {
					human.setHeadVariation(HeadAnimator.HeadMode.TARGET, actor.actor)
				}
			}
			"disappear" -> {
				val actor = event.actor ?: throw IllegalStateException("Required value was null.")
				// The head goes back to random only if it was still aimed at this tractor.
				if (actor.actor.name == "tractor" && human.getTargetActor() == actor.actor) {
					human.setHeadVariation(HeadAnimator.HeadMode.RANDOM)
				}
			}
			"beware_road", "dog_bark" -> {
				val actor = event.actor?.actor ?: throw IllegalStateException("Required value was null.")
				startSleepWithGrandma(actor)
			}
			"interaction_request" -> {
				val actor = event.actor ?: throw IllegalStateException("Required value was null.")
				if (actor.actor == gameContext.interactionTarget) {
					// Answers 1 only while the interaction target is ready and grandpa is in the
					// sleep start clip or a sleep loop; otherwise it answers 0.
					eventBus.send(EventBus.Event("interaction_response", this, if (gameContext.interactionTarget.isInteractionReady && isSleeping()) 1 else 0))
				} else if (actor.actor == gameContext.secondaryActor && actor is DogActor && actor.owner == Owner.GRANDPA) {
					eventBus.send(EventBus.Event("interaction_response", this, if (canInteract()) 1 else 0))
				}
			}
		}
	}

	override fun onExit() {
		// The music is stopped before the base exit, then the bus events are ended and the
		// listener removed.
		music?.stop()
		super.onExit()
		eventBus.stop("music_play")
		eventBus.stop("grandpa_bench")
		eventBus.unregister(this)
	}

	override fun getRotationAnim(walkAnim: String, isForward: Boolean): String? {
		when (walkAnim) {
			"bench/bench_sit" -> {
				// Sitting forward uses rotation/0; backward has no rotation clip.
				return if (isForward) "rotation/0" else null
			}
		}
		return super.getRotationAnim(walkAnim, isForward)
	}

	private inner class  BenchActor : BaseTarget() {
		override fun buildScript(): ActivityEvent {
			return this@GrandpaBenchScene
		}

		init {
			// Node 34. The offset x is the world map position of actor, and y is 65.
			nodeId = 34
			setOffset(Vec2(gameContext.worldMap.toWorld(actor), 65f))
			direction = 1
		}
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		// Repeating bench/bench_sit blends in 0.1 s, and the apple clip cuts in with no blend.
		if (cur == next && cur == "bench/bench_sit") {
			return 0.1f
		}
		if (next == "bench/bench_idle_apple") {
			return 0f
		}
		return super.getTransitionDuration(cur, next)
	}

	override fun isReady(): Boolean =
		run {
			return mapTools.isReady
		}

	override fun onEvent(event: Any?) {
		// Any event that is not an EventBus.Event, null included, makes this cast throw.
		handleSceneEvent(event as EventBus.Event)
	}

	companion object {
		/**
		 * onEnter picks randomly from these idle clips, and startSleepWithGrandma always uses the
		 * first.
		 */
		private val idleAnimations = Arrays2.numbered("bench/idle_", 3, 1)
		val sleepReactionAnimations = arrayOf(
			"bench/bench_sleep_reaction",
			"bench/bench_sleep_reaction2",
			"bench/bench_sleep_reaction3",
			"bench/bench_sleep_reaction4"
		)

		/**
		 * The loop clips that rain removes from the queue.
		 */
		private val benchAnimations = arrayOf(
			"bench/bench_sit"
		) + idleAnimations + arrayOf(
			"bench/bench_idle_apple",
			"bench/bench_idle_feed_chicken",
			"bench/bench_sleep",
			"balalayika/balalayka",
			"guitar/guitar",
			"guitar/guitar2",
			"reading/book_idle",
			"reading/reaction_fear",
			"reading/reaction_surprise"
		)

		/**
		 * Clips never treated as plain walks by isPlainWalkAnim.
		 */
		private val ignoredAnimations = arrayOf(
			"bench/bench_sleep_start",
			"bench/bench_sleep_finish",
			"bench/bench_sleep",
			"reading/book_idle",
			"reading/reaction_fear",
			"reading/reaction_surprise",
			"reading/reaction_thought",
		) + sleepReactionAnimations

		/** The clips grandpa plays on the bench, sitting down first. */
		fun benchAnimations(): Array<String> = benchAnimations
	}

	/** Plays the bench clip [name] ([AnimationAction]). */
	fun AnimationCommand(name: String): ScriptCommand = AnimationAction(name)

	/** Waits a moment, for a partner's turn. */
	fun WaitCommand(): ScriptCommand = DelayCommand(100L)
	/** Plays [name] once on the bench ([AnimationAction]). */
	fun PlayAnimation(name: String): ScriptCommand = AnimationAction(name)
}
