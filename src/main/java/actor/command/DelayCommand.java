/*
 * Counts a delay down on each update, scaled by the scene's time scale, and finishes the command
 * once the remaining time reaches zero or below.
 */
package actor.command;

public final class DelayCommand extends ScriptCommand {
   private long remainingMs;
   private final String label;

   public DelayCommand(long delayMs) {
      this.remainingMs = delayMs;
      this.label = "delay(" + delayMs + "ms)";
   }

   @Override
   public String describe() {
      return this.label;
   }

   @Override
   public void update(float deltaSeconds) {
      // Each step subtracts at most 50 ms. A 16 ms frame at time scale 1 takes 16 off, while a 200
      // ms frame takes only 50.
      this.remainingMs = this.remainingMs - (long)Math.min(50, (int)(deltaSeconds * this.getScene().getTimeScale() * 1000));
      if (this.remainingMs <= 0L) {
         this.finish();
      }
   }

   @Override
   public void markStarted() {
      super.markStarted();
      this.remainingMs = 0L;
      this.finish();
   }

   @Override
   public void execute() {
   }
}
