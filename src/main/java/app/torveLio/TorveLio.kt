package app.torveLio

import color.concat
import color.createColorTransform
import color.setColor
import decoration.GarlandSprite
import app.gesture.scroll.LandscapePart
import names.NameHashes
import rs.lib.mp.pixi.DisplayObject
import update.UpdateDelta
import text.SymbolFactory
import text.TextField

class TorveLio() : LandscapePart("torveLio") {

    private lateinit var txt: TextField

    private lateinit var body: DisplayObject

    private var snowLayer: DisplayObject? = null
    private val colorTransform = createColorTransform()

    companion object {

    }

    init {
        val garland = GarlandSprite("garland")
        garland.setPseudoZ(1200f)
        garland.setLampCount(4)
        garland.lampAlpha = 0.5f
        this.addPart(garland)
    }

    private fun updateLabel() {
        val labelText = context.getModel().getLocation().getName()

        // Scale the label so that its font is 12 units high
        txt.setText(labelText)
        val baseFontSize = txt.getStyle().getFontSize()
        val scale = getScale()
        // A scale factor: 12 * scale divided by the style's font size.
        // With a style size of 24 and scale 1 it is 0.5.
        val labelScale = 12 * scale / baseFontSize

        txt.setText(labelText)
        txt.setScaleX(labelScale)
        txt.setScaleY(labelScale)
        // The width is multiplied by the scale factor here, and the split test below compares it
        // as it is.
        val fullLineWidth = (txt.getWidth() * labelScale).toInt()

        val lines = ArrayList<String>()
        var maxLineWidth = 0
        // Prefer splitting at a space, then after a hyphen
        val spaceIndex = labelText.indexOf(" ")

        if (spaceIndex != -1) {
            lines.add(labelText.substring(0, spaceIndex))
            lines.add(labelText.substring(spaceIndex + 1))
        } else {
            val hyphenIndex = labelText.indexOf("-")
            if (hyphenIndex != -1) {
                // Keep the hyphen on the first line
                lines.add(labelText.substring(0, hyphenIndex + 1))
                lines.add(labelText.substring(hyphenIndex + 1))
            } else if (fullLineWidth > 62 * scale) {
                // No space or hyphen: split in half
                val half = (labelText.length / 2f).toInt()
                lines.add(labelText.substring(0, half))
                lines.add(labelText.substring(half))
            } else {
                lines.add(labelText)
            }
        }

        // Join the lines with newlines and find the widest one
        var finalText = ""
        for (i in lines.indices) {
            if (i != 0) finalText += "\n"
            txt.setText(lines[i])
            // Each line is measured on its own, so the widest line, not the joined text, picks the
            // font size.
            val lineWidth = (txt.getWidth() * labelScale).toInt()
            if (lineWidth > maxLineWidth) maxLineWidth = lineWidth
            finalText += lines[i]
        }

        // Smaller font for wider lines
        var fontSize = 14
        if (maxLineWidth.toFloat() > 36f * scale) fontSize = 12
        if (maxLineWidth.toFloat() > 50f * scale) fontSize = 10
        // The 120 check sits in the else branch of the 60 check, so it runs only when the width is
        // 60 or less and can never pass; widths above 60 always end at size 8.
        if (maxLineWidth.toFloat() > 60f * scale) fontSize = 8
        else if (maxLineWidth.toFloat() > 120f * scale) fontSize = 4

        // Apply final scale based on font size
        val finalScale = labelScale * fontSize / 14f
        txt.setScaleX(finalScale)
        txt.setScaleY(finalScale)

        // Center the label
        val centerX = 40 * scale
        val centerY = 43 * scale
        // The joined text must be set before centring, because the width and height read below
        // come from the current text.
        txt.setText(finalText)

        // The label is centred on the point (40, 43) times the part's scale.
        txt.setX(centerX - txt.getWidth() * finalScale / 2f)
        txt.setY(centerY - txt.getHeight() * finalScale / 2f)

        updateColors()
    }

    private fun updateColors() {
        context.computeColorTransform(colorTransform, 1200f)
        body.setColorTransform(colorTransform)

        // The transform is computed again because the body has just been given the same object,
        // and it is about to be combined into the label's.
        context.computeColorTransform(colorTransform, 1200f)
        val f = txt.requestColorTransform()
        setColor(f, 0)
        concat(f, colorTransform)
        txt.applyColorTransform()
        txt.setAlpha(0.4f)

        // The snow layer is optional; without one only the body and label are tinted.
        if (snowLayer != null) {
            context.computeColorTransform(colorTransform, 1200f, "snow")
            snowLayer!!.setColorTransform(colorTransform)
        }
    }

    override fun onDetach() {
        // The label is added on attach, so it is removed here so that a later attach does not add
        // a second one.
        getContainer().removeChild(txt)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A full update rebuilds the label, which also recolours, so the light branch is skipped.
        if (delta.all) {
            updateLabel()
            return
        }
        if (delta.light) {
            updateColors()
        }
    }

    override fun onAttachShallow() {
        body = getContainer().getChildByName("body")
        val snowHash = NameHashes.hash("snow")
        snowLayer = getContainer().children.firstOrNull { it.nameHash == snowHash }

        // The label cannot be built without a text style, so a missing style fails attachment.
        val labelStyle = context.textStyle ?: error("Required value was null.")
        txt = SymbolFactory.createTextField(labelStyle)
        txt.setName("label")
        txt.setMultColor(0)
        txt.setAlignment(2)
        getContainer().addChild(txt)

        updateLabel()
    }
}
