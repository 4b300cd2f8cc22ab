/*
 * Two editions, declared free first, so FREE has ordinal 0.
 */
package app

/** The edition of the app a build is: the free one, or the paid unlimited one. */
enum class Edition {
    FREE,
    UNLIMITED,
}
