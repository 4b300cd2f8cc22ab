/*
 * Walks the actor for a number of half animation cycles. execute derives the cycle target from the
 * speed and starts a directional move animation on track 0. Each update counts half cycles of that
 * track and pushes the actor along the stored facing angle. The command finishes when the count
 * meets the target or the track is gone. The angle that playMoveAnimation records is the one
 * update uses for the motion.
 */
package actor.command;

import landscape.spine.AnimationParams;
import util.MathUtil;
import nav.DirectionUtil;
import geom.EaseUtil;
import geom.Vec2;
import geom.Vec3;
import rs.lib.mp.spine.SpineTrackEntry;

public final class MoveCycleCommand extends ScriptCommand {
   /**
    * Target in cycles, set in execute and compared with cycleCount in half-cycle units.
    */
   private float cycles;
   /**
    * Half cycles counted so far, rising in steps of 0.5.
    */
   private float cycleCount;
   /**
    * Track progress at the previous update, in cycles, including whole cycles already played.
    */
   private float lastPhase;
   /**
    * Facing angle in degrees, read from the current track when playback starts.
    */
   private int direction;
   private final float speed;

   public MoveCycleCommand(float speed) {
      this.speed = speed;
   }

   private final boolean playMoveAnimation() {
      this.getScene().getActor().setVisible(true);
      // With no entry on track 0 the angle defaults to 0, which counts as forward.
      int angle = this.getScene().getSpine().getTrackEntries()[0] != null ? this.getScene().getSpine().getAngleByTrack(this.getScene().getSpine().getCurrentTrackEntry()) : 0;
      this.direction = angle;
      boolean forward;
      if (angle >= 0) {
         forward = true;
      } else {
         forward = false;
      }

      String animationName = this.getScene().pickDirectionalAnimation(this.direction, forward);
      SpineTrackEntry trackEntry = this.getScene().getActivityMixer().playAnimation(0, new AnimationParams(animationName));
      if (trackEntry == null) {
         // A missing track entry is raised as an error instead of ending the command.
         throw new IllegalStateException("Required value was null.");
      } else {
         this.getScene().getSpine().adjustTrackTime(animationName, trackEntry);
         return true;
      }
   }

   // Counts half a cycle each time the looping track passes its start or its middle.
   private final void updateCycleTracking(SpineTrackEntry trackEntry) {
      // Example: a previous progress of 0.9 and a current one of 1.1 give cycleIndex 1, phase 0.1
      // and previousPhase -0.1, so the start is crossed. Going from 0.4 to 0.6 crosses the middle
      // instead. Either case adds 0.5.
      float progress = trackEntry.getTrackTime() / trackEntry.getTrackDuration();
      float cycleIndex = (float)Math.floor(progress);
      float phase = progress - cycleIndex;
      float previousPhase = this.lastPhase - cycleIndex;
      if (previousPhase < 0.0F && phase >= 0.0F || previousPhase < 0.5F && phase >= 0.5F) {
         this.cycleCount += 0.5F;
      }

      this.lastPhase = progress;
   }

   @Override
   public String describe() {
      return "moveCycle(cycles=" + this.cycles + ")";
   }

   @Override
   public void update(float deltaSeconds) {
      SpineTrackEntry track = this.getScene().getSpineObject().getState().getCurrent(0);
      // Both counts are compared doubled and rounded, so cycles 1.5 stops at the third half cycle.
      // A missing track also ends the command.
      if (track == null || Math.rint((double) (this.cycleCount * 2.0F)) == Math.rint((double) (this.cycles * 2.0F))) {
         this.finish();
         return;
      }

      this.updateCycleTracking(track);
      EaseUtil easing = EaseUtil.INSTANCE;
      // Degrees become radians through the π/180 factor, giving a unit step along the facing
      // angle.
      Vec2 direction = new Vec2((float)Math.cos(this.direction * 0.017453292F), (float)Math.sin(this.direction * 0.017453292F));
      Vec2 worldPosition = this.getScene().getWorldPosition();
      // The step is taken in image space and mapped back, so the world direction matches the
      // on-screen angle; only x and z of the result are used.
      Vec2 imagePosition = this.getScene().toImageSpace2d(worldPosition).add(direction);
      Vec3 targetWorld = this.getScene().imageToWorldSpace(imagePosition);
      // The world step is normalized and then scaled by the track's playback speed.
      Vec2 motion = new Vec2(targetWorld.getValues()[0], targetWorld.getValues()[2])
         .subtract(worldPosition)
         .normalize()
         .scale(this.getScene().getSpine().getCurrentTrackSpeed());
      float[] values = motion.getValues();
      values[0] *= DirectionUtil.sign(this.getScene().getSpine().getDirection());

      this.getScene().getActorConfig().applyForce(motion, this.getScene().getActorConfig().getSpeed(), deltaSeconds);
      this.getScene().getActorConfig().constrainToPath(deltaSeconds);
   }

   @Override
   public void execute() {
      // Moving an unspawned actor throws rather than finishing.
      if (!this.getScene().getSpine().isSpawned()) {
         String message = "Actor " + this.getScene().getSpine().getName() + " is not spawned";
         throw new IllegalArgumentException(message.toString());
      } else {
         this.cycles = MathUtil.cycleCountFor(this.speed * 2) / 2.0F;
         // Targets below half a cycle finish at once; 0.4999 leaves room for float error just
         // under 0.5.
         if (this.cycles < 0.4999F) {
            this.finish();
         } else {
            if (!this.playMoveAnimation()) {
               this.finish();
            }
         }
      }
   }

   /**
    * Int overload that widens the speed and delegates to the float constructor.
    */
   public MoveCycleCommand(int speed) {
      this((float) speed);
   }
}
