/*
 * Shows the actor standing by playing "stand" on track 0, or "walk/stay" when the spine has no
 * stand animation. A finite stay finishes at once. An infinite one never finishes itself, because
 * update does nothing.
 */
package actor.command;

import landscape.spine.AnimationParams;

public final class StayCommand extends ScriptCommand {
   private final boolean infinite;
   private final String label;

   public StayCommand(boolean infinite) {
      this.infinite = infinite;
      this.label = "stay(infinite=" + infinite + ")";
   }

   @Override
   public String describe() {
      return this.label;
   }

   @Override
   public void update(float deltaSeconds) {
   }

   @Override
   public void execute() {
      this.getScene().getActor().setVisible(true);
      String animationName;
      if (!this.getScene().getSpineObject().getState().hasAnimation("stand")) {
         animationName = "walk/stay";
      } else {
         animationName = "stand";
      }
      this.getScene().getActivityMixer().playAnimation(0, new AnimationParams(animationName, true));
      if (!this.infinite) {
         this.finish();
      }
   }
}
