/*
 * Ends a script: it empties the scene's command queue and removes the scene if it is removable,
 * and its empty update means it never finishes itself.
 */
package actor.command;

import village.CommandQueue;

public class FinishCommand extends ScriptCommand {
   private final String name = "finish";

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void update(float deltaSeconds) {
   }

   @Override
   public void execute() {
      this.getScene().getCommandQueue().clear();
      if (this.getScene().removable) {
         this.getScene().remove();
      }
   }
}
