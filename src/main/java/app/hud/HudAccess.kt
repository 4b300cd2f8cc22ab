/*
 * Gives the HUD screens getter-style names for properties of the view, window, stage, renderer and
 * landscape. A few of them derive values. The horizon level needs the landscape view to be an
 * ActorView, or the cast throws. The land's y converts through the container: a view 800 high with
 * the container at y 200 and scale 2 gives 300. setHudIcon sets a button's HUD look in one call.
 */
package app.hud

import app.AppView
import app.display.ScreenController
import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapePart
import app.gesture.scroll.LandscapeView
import app.gesture.scroll.LandscapeNest
import app.gesture.scroll.LandscapeTouchController
import app.gesture.scroll.ActorView
import app.display.Scene
import app.window.AppWindow
import animation.Animator
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Texture
import rs.lib.mp.ui.UiManager

// The forms the HUD screens read the view, window, stage and landscape in.

fun AppView.getScreenController(): ScreenController = screenController

/** What hosts the HUD: the view's stage. */
fun AppView.getHost(): Stage = stage

fun AppView.getWindow(): AppWindow = appWindow

fun AppWindow.getMode(): AppWindow.Mode = mode

/**
 * Looks the UI manager up for this stage through UiManager.of on every call.
 */
fun Stage.getUiManager(): UiManager = UiManager.of(this)

/** The key events the stage receives. */
fun Stage.getKeySignal(): Signal<RsKeyEvent> = getUiManager().keySignal

fun Stage.getRenderer(): Renderer = renderer

fun Renderer.getRenderTexture(): Texture = renderTexture

/** Dispatches a value-less signal. */
fun Signal<Any?>.dispatch() = dispatch(null)

/** The nest of the stage's scene. */
fun LandscapeNest(model: Scene): LandscapeNest = model.landscapeHolder

/** The part's display object; the root part's is the landscape, its container. */
fun LandscapePart.getDisplayObject(): DisplayObject = displayObject ?: getContainer()

/** The horizon's y in the content's units: the camera's, at the view's scale. */
fun LandscapeView.getHorizonLevel(): Float = (this as ActorView).camera.horizonY * scale

/** The y of the land's bottom edge in the content's units: what the view's bottom shows. */
fun LandscapeView.getLandY(): Float = (height - container.y) / container.scale

/** The scale the landscape's vector art is drawn at. */
fun LandscapeView.getVectorScale(): Float = scale

/** An animation of the object's alpha toward a target. */
fun DisplayObject.getAlphaAnimator(): Animator = Animator({ alpha }, { alpha = it })

/** What takes the touches on the nest: its touch controller. */
fun LandscapeNest.getView(): LandscapeTouchController = touchController

/** Shows the UI atlas' image [name] on the button, with room around it: a HUD button's look. */
fun uikit.Button.setHudIcon(name: String) {
    // Creates a new sprite from the app context's sprite tree on each call, so every button gets
    // its own sprite.
    setIcon(platform.AppContext.get().getSpriteTree().createSprite(name))
    // Four units of padding on each side of the icon.
    setHorizontalPadding(4f)
    setVerticalPadding(4f)
}
