/*
 * Takes the actor out at once: it empties the command queue and removes the scene without checking
 * removable, then hides the spine and marks it unspawned and detached.
 */
package actor.command;

import rs.core.MpLoggerKt;
import village.CommandQueue;

public final class GoneCommand extends ScriptCommand {
   private final String name = "gone";
   private boolean active = true;

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void execute() {
      MpLoggerKt.p("CommandGone for " + this.getScene().getSpine().getName());
      this.getScene().getCommandQueue().clear();
      this.getScene().remove();
      this.getScene().getSpine().setVisible(false);
      this.getScene().getSpine().setSpawned(false);
      this.getScene().getSpine().setDetached(true);
   }
}
