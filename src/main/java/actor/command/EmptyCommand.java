/*
 * A no-op step that finishes as soon as it runs and describes itself as "empty".
 */
package actor.command;

public final class EmptyCommand extends ScriptCommand {
   private final String name = "empty";

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void execute() {
      this.finish();
   }
}
