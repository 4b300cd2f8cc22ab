package promos

import scene.ScriptedScene

/** An offer shown as a prompt of [scene]: at once when [immediate], else after the prompts waiting. */
abstract class Promo(private val scene: ScriptedScene, private val id: String) {
    @JvmField
    var immediate = false

    fun show() = scene.show(ScriptedScene.Prompt(id, null, null, null), immediate)
}

/** Offers to make a landscape of a photo. */
class PhotoLandscapePromo(scene: ScriptedScene) : Promo(scene, "photoLandscape")

/** Offers the subscription at a sale price. */
class SalePromo(scene: ScriptedScene) : Promo(scene, "sale")

/** Invites to the Easter egg hunt. */
class EasterEggPromo(scene: ScriptedScene) : Promo(scene, "easterEggHunt")
