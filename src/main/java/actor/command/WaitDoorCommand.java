/*
 * Holds the script until the game context reports the door open. The check runs on every update,
 * and the command finishes at the first update that sees the door open.
 */
package actor.command;

public final class WaitDoorCommand extends ScriptCommand {
   private final String name = "waitDoor";

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void update(float deltaSeconds) {
      if (this.getScene().getGameContext().getDoorState().isOpen()) {
         this.finish();
      }
   }

   @Override
   public void execute() {
   }
}
