/*
 * Each subclass fixes only a prompt id and an English text. show() localizes the text at call time
 * and hands the prompt to the scene, either at once or queued, as immediate says.
 */
package promos

import i18n.Localizer
import scene.ScriptedScene

/**
 * An offer shown as a prompt of [scene], its [text] over the button that takes it up (the window
 * acts on the prompt's kind, [id]): at once when [immediate], else after the prompts waiting.
 */
abstract class Promo(private val scene: ScriptedScene, private val id: String, private val text: String) {
    /**
     * False unless set, so the prompt waits behind those already queued.
     */
    @JvmField
    var immediate = false

    fun show() = scene.show(ScriptedScene.Prompt(id, Localizer.get(text), null, null), immediate)
}

/** Offers to make a landscape of a photo. */
class PhotoLandscapePromo(scene: ScriptedScene) : Promo(scene, "photoLandscape", "Make a landscape of your photo")

/** Offers the subscription at a sale price. */
class SalePromo(scene: ScriptedScene) : Promo(scene, "sale", "Unlimited at a sale price")

/** Invites to the Easter egg hunt. */
class EasterEggPromo(scene: ScriptedScene) : Promo(scene, "easterEggHunt", "Easter egg hunt")
