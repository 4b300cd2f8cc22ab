/*
 * Plays an idle animation and holds the actor still for a set time. execute transitions to the
 * first idle animation that the spine state has. Each update then moves the actor with a zero
 * vector and counts the time down, finishing when it runs out.
 */
package actor.command;

import geom.Vec3;
import util.Arrays2;
import village.LandscapeScript;

import java.util.List;

import rs.core.MpLoggerKt;

public class IdleCommand extends ScriptCommand {
   private int remainingMs;
   private final String label;
   private float mixDuration;

   /** Idles until the script moves on. */
   public IdleCommand() {
      // Integer.MAX_VALUE ms, at no more than 50 ms per update, takes about 43 million updates to
      // run out.
      this(Integer.MAX_VALUE);
   }

   public IdleCommand(int durationMs) {
      this.remainingMs = durationMs;
      this.label = "idle(" + durationMs + " ms)";
      this.mixDuration = Float.NaN;
   }

   @Override
   public String describe() {
      return this.label;
   }

   @Override
   public void update(float deltaSeconds) {
      this.getScene().getActorConfig().move(new Vec3(0.0F), this.getScene().getActorConfig().getSpeed(), deltaSeconds);
      // Unlike the delay command, this countdown ignores the scene's time scale; each step is
      // still capped at 50 ms.
      this.remainingMs -= Math.min(50, (int)(deltaSeconds * 1000));
      if (this.remainingMs <= 0) {
         this.finish();
      }
   }

   @Override
   public void execute() {
      this.getScene().getActor().setVisible(true);

      // Candidates are tried in order: first the spine's resolved "idle" name, then the fixed
      // fallbacks. Only the first one present is played.
      for (String candidate : (List<String>) Arrays2.listOf(new String[]{
         this.getScene().getSpine().resolveAnimationName("idle"),
         "idle/default",
         "idle",
         "stand"
      })) {
         if (this.getScene().getSpineObject().getState().hasAnimation(candidate)) {
            this.getScene().runTransitionAnimations(
               this.getScene().getSpine().getAnimationNames()[0],
               candidate,
               true,
               this.mixDuration,
               finished -> kotlin.Unit.INSTANCE
            );
            return;
         }
      }

      // Reached only when no candidate exists; in that case no animation is played and the command
      // is not finished here.
      MpLoggerKt.severe(this.getScene().getActor().getName() + ".setState() Can't find animation for idle");
   }
}
