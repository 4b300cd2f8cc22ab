/*
 * Names the info that changed and flags which part did; the flags start false.
 */
package yo.lib.mp.model.landscape

/** What changed in a [LandscapeInfo]: its custom JSON. */
class LandscapeInfoDelta(@JvmField val info: LandscapeInfo) {
    @JvmField
    var customJson = false
}
