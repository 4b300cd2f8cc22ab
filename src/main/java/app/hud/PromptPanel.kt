/*
 * Builds the whole prompt in its constructor and adds itself centred on the screen, so creating it
 * shows it. close removes it from whatever parent holds it and does nothing when there is none.
 */
package app.hud

import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.FilledRect
import rs.lib.mp.pixi.TextureBounds
import text.TextField
import uikit.Button
import kotlin.math.max

/**
 * A prompt in the middle of the HUD [screen], until [close]: [text] on a dark box, and under it a
 * button for each of [labels]; a press on one calls [onPress] with its index.
 */
class PromptPanel(screen: BaseHudScreen, text: String, labels: List<String>, onPress: (Int) -> Unit) : FilledRect() {
    init {
        val styles = screen.requireStage().getUiManager().getFontStyles()
        val gap = screen.hudPadding
        val textField = TextField(styles.large)
        textField.setText(text)
        // Four gaps narrower than the screen. That leaves one gap of padding inside each side of
        // the panel and one gap of margin outside it.
        textField.setMaxWidth(screen.width - 4 * gap)
        textField.setPosition(gap, gap)
        addChild(textField)
        // The buttons start one gap under the text.
        val top = textField.height + 2 * gap
        var x = gap
        var bottom = top
        labels.forEachIndexed { i, label ->
            val field = TextField(styles.regular)
            field.setText(label)
            field.setPosition(gap, gap)
            val button = Button()
            button.setSize(field.width + 2 * gap, field.height + 2 * gap)
            button.addChild(ColorBox().apply { setSize(button.width, button.height); setColor(0x2E6DB4) })
            button.addChild(field)
            button.hitRect = TextureBounds(0f, 0f, button.width, button.height)
            button.setPosition(x, top)
            button.onClick.add { onPress(i) }
            addChild(button)
            // x ends one gap past the last button: gap 8 with buttons 60 and 80 wide gives 8 + 60
            // + 8 + 80 + 8 = 164.
            x += button.width + gap
            bottom = top + button.height + gap
        }
        setColor(0x202020)
        // With no labels, x stays at gap, so the text alone sets the width and the height equals
        // top.
        width = max(x, textField.width + 2 * gap)
        height = bottom
        setPosition((screen.width - width) / 2, (screen.height - height) / 2)
        screen.addChild(this)
    }

    fun close() {
        parent?.removeChild(this)
    }
}
