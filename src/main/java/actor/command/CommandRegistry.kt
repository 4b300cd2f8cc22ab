/*
 * Keeps creator callbacks per ClassRef and builds commands from them; several creators may share
 * one id, and create tries them in the order they were registered.
 */
package actor.command

import app.callback.Callback2
import app.reflect.ClassRef
import java.util.NoSuchElementException

class CommandRegistry {

    private val creators = mutableMapOf<ClassRef, MutableList<Callback2>>()

    fun register(id: ClassRef, creatorFunc: Callback2) {
        creators.getOrPut(id) { mutableListOf() }.add(creatorFunc)
    }

    fun create(id: ClassRef, vararg args: Any): ScriptCommand {
        val list = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")
        for (creator in list) {
            // A creator that throws, or returns something that is not a ScriptCommand, is skipped;
            // the first success is tagged with its id.
            try {
                return (creator.invoke(args) as ScriptCommand).apply {
                    this.clazz = id
                }
            } catch (t: Throwable) {
                // Try the next one
            }
        }
        throw NoSuchElementException("Unregistered constructor for $id")
    }

}
