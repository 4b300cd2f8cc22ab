/*
 * Translates on every call by a resource lookup through the app's context. getIdentifier gives 0
 * when no such string exists, and then the key is returned unchanged.
 */
package localization

import base.App

/**
 * The app's texts in the device's language: a text is named by its English form, and its
 * translation is the string resource of that name in lower case with "_" for other characters
 * ("Error" is R.string.error); with none, the English form is shown.
 */
object Localization {
    fun translate(key: String): String {
        val context = App.getInstance()
        // Each character outside a-z and 0-9 becomes one underscore: "Sign in!" gives sign_in_.
        val name = key.lowercase().replace(Regex("[^a-z0-9]"), "_")
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) key else context.getString(id)
    }
}
