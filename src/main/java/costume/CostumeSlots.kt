/*
 * Returns the tint slot names that GrandpaSkinSets defines.
 */
package costume

import app.grandpa.model.GrandpaSkinSets

/** The slots of the people's costumes that take a colour of their own. */
object CostumeSlots {
    fun names(): Array<String> = GrandpaSkinSets.getTintSlots()
}
