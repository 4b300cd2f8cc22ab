/*
 * A plain holder: the screen fills in the fields beside resultCode, and the caller reads the ones
 * its code calls for. Until set, surpriseId is empty, the ids are null and the three flags are
 * false.
 */
package yo.lib.mp.model.ui

/**
 * What the landscape organizer screen returns: [resultCode] the action picked (14 a surprise,
 * [surpriseId]; 15 and 16 the primary and secondary actions; 17 to 19 the horizon, pan and sky
 * edge pages of [landscapeId]), the landscape selected, if any, the geo binding and what was done
 * to landscapes there.
 */
class LandscapeOrganizerResult(val resultCode: Int) {
    var surpriseId: String = ""
    var landscapeId: String? = null
    var selectedLandscapeId: String? = null
    var geoLandscapeBinding: String? = null
    var isLandscapeModified = false
    var isLandscapeUnlocked = false
    var isLandscapeCreated = false
}
