/*
 * Plays the actor's move-start animation and pushes the actor along its facing while that
 * animation runs. execute picks a start animation and plays it on track 0, using an angle-specific
 * variant for head-turning spines. update waits for the variant's frame limit, then applies force
 * on each update until the track completes or is gone.
 */
package actor.command;

import app.commands.HeadTurnActor;
import geom.Vec2;
import landscape.spine.AnimationParams;
import landscape.spine.Animator;
import landscape.spine.SpineActor;
import rs.lib.mp.spine.SpineTrackEntry;

public final class StartMoveCommand extends ScriptCommand {
   private final String name = "startMove";

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void update(float deltaSeconds) {
      SpineActor spineActor = this.getScene().getSpine();
      SpineTrackEntry trackEntry = this.getScene().getSpine().getTrackEntries()[0];
      Animator variant = this.getScene().getSpine().getVariant();
      Integer frameLimit = null;
      if (variant != null) {
         frameLimit = variant.getFrameLimit();
      }
      // The push waits only when the track, the variant and the frame limit all exist and the
      // limit is not yet reached; if any of them is missing, movement starts right away.
      if (trackEntry == null || frameLimit == null || trackEntry.getCurrentFrame() >= frameLimit) {
         float trackSpeed = this.getScene().getSpine().getCurrentTrackSpeed();
         float stepSize;
         // When the track barely plays (speed at or below 1e-8), a fixed step size of 6 replaces
         // the actor speed.
         if (trackSpeed > 1.0E-8F) {
            stepSize = this.getScene().getActorConfig().getSpeed();
         } else {
            stepSize = 6.0F;
         }
         Vec2 position = spineActor.getDirectionVector().scale(trackSpeed);
         this.getScene().getActorConfig().applyForce(position, stepSize, deltaSeconds);
         // The command keeps running while a named, unfinished animation plays on track 0 and
         // getStarted is false; otherwise it finishes after this push.
         if (trackEntry != null && !trackEntry.isComplete() && trackEntry.getAnimationName() != null && !this.getStarted()) {
            return;
         }
         this.finish();
      }
   }

   @Override
   public void execute() {
      this.getScene().getActor().setVisible(true);
      SpineActor spineActor = this.getScene().getSpine();
      spineActor.setDirectionSet(false);
      String defaultAnimationName = spineActor.resolveAnimationName("start");
      String animationName = defaultAnimationName;
      // The angle-specific name is tried only when the plain start animation is missing; if
      // neither exists, the plain name is played anyway.
      if (!this.getScene().getSpineObject().getState().hasAnimation(defaultAnimationName) && spineActor instanceof HeadTurnActor) {
         animationName = spineActor.resolveAnimationName(((HeadTurnActor)spineActor).getAngleSuffix() + "_start");
         if (!this.getScene().getSpineObject().getState().hasAnimation(animationName)) {
            animationName = defaultAnimationName;
         }
      }
      this.getScene().getActivityMixer().playAnimation(0, new AnimationParams(animationName, false));
   }
}
