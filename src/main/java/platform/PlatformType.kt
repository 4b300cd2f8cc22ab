/*
 * Every target store a build can name; AppContext fixes its own to PLAY_STORE.
 */
package platform

/** The store (or channel) a build of the app is made for. */
enum class PlatformType {
    PLAY_STORE,
    BETA,
    SAMSUNG_APPS,
    AMAZON,
    HUAWEI,
    RUSTORE,
    RUSTORE_TV,
    NASHSTORE,
    APPBAZAR,
}
