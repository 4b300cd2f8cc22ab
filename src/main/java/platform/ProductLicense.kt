/*
 * AppContext.getLicense picks UNLIMITED only for the unlimited edition, and FREE otherwise.
 */
package platform

/** The licence a build of the app is sold under: the free app, or the paid unlimited one. */
enum class ProductLicense {
    FREE,
    UNLIMITED,
}
