/*
 * Animates a pond water sheet whose speed and alpha follow windModel.wind. createSheets clips the
 * sheet root to the 330 by 40 bounds times scale and adds one sheet, plus a reflection when
 * hasReflection is set. updateSheet and refreshSheet then re-derive speed and alpha. onLoaded uses
 * a sibling named "topReflection" as the reflection when one exists.
 */
package village

import curve.Curve
import curve.CurvePoint
import names.NameHashes
import kotlin.math.abs
import landscape.LandscapeStage
import nav.Interpolator
import part.SheetPart
import part.PartDefaults
import part.Sheet
import rs.lib.mp.pixi.TextureBounds

class PondWaterPart : SheetPart("pond_water/water_part", null) {

    companion object {
        private val bounds = TextureBounds(0F, 0F, 330F, 40F)
    }
    private val amplitudeCurve = Curve(
        CurvePoint(0F, 0.002F),
        CurvePoint(10F, 0.004F),
        CurvePoint(15F, 0.001F),
    )

    init {
        setAlignment(PartDefaults.DEFAULT)
    }

    /**
     * Returns zero when the part is disabled. Otherwise the curve is sampled at the wind's
     * magnitude, so wind 10 or -10 gives 0.004 * 0.03 = 0.00012.
     */
    private fun computeAmplitude(): Float {
        val w = windModel.wind
        if (isDisabled) return 0f
        val amp = amplitudeCurve.sample(abs(w)) as Float
        return amp * 0.03f
    }

    private fun computeAlpha(): Float {
        return Interpolator.interpolate(windModel.wind, 0f, 20f, 0.4f, 0.7f)
    }

    override fun createSheets() {
        val scale = getScale()
        // At scale 2 the clip becomes 660 by 80.
        val scaledBounds = TextureBounds(
            bounds.x * scale,
            bounds.y * scale,
            bounds.width * scale,
            bounds.height * scale,
        )
        sheetRoot.setClip(scaledBounds)

        setSize(1040f, 1140f)
        val texture = LandscapeStage.getInstance().repo.textures.reflection
        val sheet = Sheet(texture)
        sheetRoot.addSheet(sheet)
        sheet.setPadding(5f * scale)
        sheet.cycleMillis = 1800L
        sheet.phase = 120f
        sheet.setWidth(120f)
        sheet.setHeight(210f * scale)
        sheet.x = 165f * scale
        sheet.length = 330f * scale
        sheet.baseY = 300f
        sheet.range = 920f


        if (hasReflection) {
            val reflection = createReflection(sheet)
            reflection.setLength(40f * scale)
            reflection.range = 920f
            reflection.phase = 20f
            sheetRoot.addReflection(reflection)
        }
    }

    override fun updateSheet(msheet: Sheet) {
        // Runs 2.5 times faster than refreshSheet: wind 10 gives a speed of 0.0003 here.
        msheet.speed = computeAmplitude() * 2.5f
        msheet.alpha = computeAlpha()
    }

    override fun refreshSheet() {
        // Requires createSheets to have added a sheet; a missing one throws IllegalStateException.
        val sheet = checkNotNull(sheetRoot.sheet)
        sheet.speed = computeAmplitude()
        sheet.alpha = computeAlpha()
    }

    override fun onLoaded() {
        super.onLoaded()
        val child = checkNotNull(displayObject)
        val parent = child.requireParent()
        val hash = NameHashes.getHash("topReflection")
        val topReflection = parent.children.firstOrNull { it.nameHash == hash}
        if (topReflection != null) {
            sheetRoot.setReflection(topReflection)
            // 1140 matches the height given to setSize.
            setReflectionTop(1140f)
        }
    }


}
