/*
 * Answers questions about the build and the device. Store and edition are constants, and the
 * tablet and TV checks read the app's resource configuration. The server domain lives in
 * OptionsStorage under one key, so a setDomain is seen by every later getDomain, hasDomain and
 * getServerHost. It also owns one AppAssets, and getSpriteTree fails until that atlas's sprite
 * factory is set.
 */
package platform

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import app.Edition
import base.App
import java.util.Locale
import yo.core.options.OptionsStorage

/**
 * What the app knows of its build and the device it runs on: the free edition, made for the Play
 * store; whether the device is a tablet; the domain its servers are under, a setting ("host" or
 * "host:port", this machine by default) that every server host is built from ("ml." + domain...).
 */
object AppContext {
    /** The store this build is made for. */
    @JvmField
    val store = PlatformType.PLAY_STORE

    val platformType: PlatformType
        get() = store

    val platform: PlatformType
        get() = store

    val environment = Environment()

    fun getEdition(): Edition = Edition.FREE

    /**
     * getEdition always returns FREE here, so this is always FREE and isFreeBuild is always true.
     */
    fun getLicense(): ProductLicense = if (getEdition() == Edition.UNLIMITED) ProductLicense.UNLIMITED else ProductLicense.FREE

    @JvmStatic
    fun isFreeBuild(): Boolean = getEdition() == Edition.FREE

    /**
     * smallestScreenWidthDp does not change with rotation, so a device counts as a tablet
     * whichever way it is turned.
     */
    fun isTablet(): Boolean = App.getInstance().resources.configuration.smallestScreenWidthDp >= 600

    /** Whether screens hide the system bars: on TVs, which show none. */
    fun isImmersive(): Boolean =
        App.getInstance().resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** Whether the device is a Sber one (its own TV boxes and smart displays). */
    fun isSber(): Boolean = Build.MANUFACTURER.equals("SberDevices", ignoreCase = true)

    /**
     * When unset, the domain reads as localhost; hasDomain tells an unset domain apart from one
     * set to localhost.
     */
    @JvmStatic
    fun getDomain(): String = OptionsStorage.getString(DOMAIN) ?: "localhost"

    @JvmStatic
    fun setDomain(domain: String) = OptionsStorage.setString(DOMAIN, domain)

    /** Whether a domain was set: until then the app's links name none. */
    @JvmStatic
    fun hasDomain(): Boolean = OptionsStorage.getString(DOMAIN) != null

    /** The domain the app's own servers are under. */
    fun homeDomain(): String = getDomain()

    /**
     * The host is the stored domain as it stands, with the port included when one was set.
     */
    @JvmStatic
    fun getServerHost(): String = getDomain()

    /**
     * The one OptionsStorage key shared by getDomain, setDomain and hasDomain.
     */
    private const val DOMAIN = "server_domain"

    private val assets = AppAssets()

    /** The context, as the HUD reaches it. */
    fun get(): AppContext = this

    fun getAssets(): AppAssets = assets

    /** The sprites of the app's UI atlas. */
    fun getSpriteTree(): SpriteFactory = checkNotNull(assets.getMainAtlas().spriteFactory)

    /** The device's surroundings: whether Play billing is blocked where it is, whether RuStore is installed. */
    class Environment {
        /** Play billing does not serve Russia; the country is the device's locale's. */
        fun isPlayBlocked(): Boolean = Locale.getDefault().country == "RU"

        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that case returns false.
        fun isRuStoreSupported(): Boolean = try {
            App.getInstance().packageManager.getPackageInfo("ru.vk.store", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
