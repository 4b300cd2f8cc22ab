package yo.lib.mp.model.landscape

/** The landscapes of the app's landscape server: photo landscapes, named on the server by a short id. */
object LandscapeServer {
    /** The app's id of the server's photo landscape [shortId]. */
    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String = "photo:$shortId"
}
