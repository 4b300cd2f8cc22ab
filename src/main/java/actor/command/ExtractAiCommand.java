/*
 * Runs the scene's extractAI once and finishes straight away, so the step takes no script time.
 */
package actor.command;

public final class ExtractAiCommand extends ScriptCommand {
   private final String name = "extractAI";

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void execute() {
      this.getScene().extractAI();
      this.finish();
   }
}
