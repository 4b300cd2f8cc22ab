/*
 * Passes its flag to the scene's setActivated in a single step and finishes at once, so the script
 * moves on within the same call.
 */
package actor.command;

public final class DisableTurnsCommand extends ScriptCommand {
   private final boolean enabled;
   private final String label;

   public DisableTurnsCommand(boolean enabled) {
      this.enabled = enabled;
      this.label = "disableTurns(" + enabled + ")";
   }

   @Override
   public String describe() {
      return this.label;
   }

   @Override
   public void execute() {
      this.getScene().setActivated(this.enabled);
      this.finish();
   }
}
