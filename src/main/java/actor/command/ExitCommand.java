/*
 * Makes the actor leave. It sends a "disappear" event, empties the scene's command queue, removes
 * the scene if it is removable, and then tells the actor it has exited.
 */
package actor.command;

import events.EventBus;
import rs.core.MpLoggerKt;
import village.CommandQueue;

public final class ExitCommand extends ScriptCommand {
   private final String name = "exit";
   private boolean removeOnExit = true;

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void execute() {
      MpLoggerKt.p("CommandExit for " + this.getScene().getSpine().getName());
      this.getScene().getEventBus().dispatch(new EventBus.Event("disappear", this.getScene(), 0, false, false));
      this.getScene().getCommandQueue().clear();
      // Removal needs both flags to be true; a non-removable scene stays, and the actor is still
      // notified below.
      if (this.removeOnExit && this.getScene().removable) {
         this.getScene().remove();
      }
      this.getScene().getActor().exited();
   }
}
