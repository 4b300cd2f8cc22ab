/*
 * Holds store ids and links for the app and picks which store page or share link fits the build,
 * using the store, license, domain and isSber settings read from AppContext. Each getter is a
 * chain of checks read in order, so the first match wins and anything unmatched falls back to the
 * PLAY_STORE URLs. Nothing is cached, and every call reads AppContext again.
 */
package yo.lib.mp.model;

import platform.AppContext;
import platform.PlatformType;
import platform.ProductLicense;

public final class StoreUtil {

    public final static String FREE_APP_ID = "yo.app.free";
    public final static String FREE_TV_APP_ID = "yo.app.tv.free";

    public final static String APPBAZAR_APP_ID = "YOUR_APPBAZAR_APP_ID";

    public static final String HUAWEI_FREE_APP_ID = "100106395";
    public final static String HUAWEI_FREE_URL = "https://appgallery.huawei.com/#/app/C" + HUAWEI_FREE_APP_ID;

    public static final String RUSTORE_FREE_URL = "https://www.rustore.ru/catalog/app/" + FREE_APP_ID;
    public static final String RU_STORE_CONSOLE_APP_ID = "YOUR_RU_STORE_CONSOLE_APP_ID";

    public static final String RUSTORE_TV_FREE_URL = "https://www.rustore.ru/catalog/app/" + FREE_TV_APP_ID;

    public static final String NASHSTORE_FREE_APP_ID = "6279ed964891a55fa037790e";
    public static final String NASHSTORE_FREE_URL = "https://store.nashstore.ru/store/" + NASHSTORE_FREE_APP_ID;

    public static final String RUMARKET_FREE_URL = "https://ruplay.market/apps/stil_zhizni/" + FREE_APP_ID;

    public static final String MY_TRACKER_RUSTORE_SDK_KEY = "YOUR_MY_TRACKER_RUSTORE_SDK_KEY";
    public static final String MY_TRACKER_RUSTORE_TV_SDK_KEY = "YOUR_MY_TRACKER_RUSTORE_TV_SDK_KEY";

    public static final String SBER_FREE_URL = "https://developers.sber.ru/link/OzgQjpG";
    private final static String SHARE_DOWNLOAD_FREE_URL = "https://y5729.app.goo.gl/kCdB";
    private final static String PLAY_STORE_FREE_URL = "https://play.google.com/store/apps/details?id=" + FREE_APP_ID;
    public final static String PLAY_STORE_UNLIMITED_URL_WITH_UTM = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free";
    public final static String MICROSOFT_APPCENTER_FREE_APP_SECRET = "YOUR_APPCENTER_FREE_APP_SECRET";
    public final static String MICROSOFT_APPCENTER_UNLIMITED_APP_SECRET = "YOUR_APPCENTER_UNLIMITED_APP_SECRET";
    public final static String IOS_FREE_APP_ID = "YOUR_IOS_FREE_APP_ID";
    private final static String SAMSUNG_FREE_URL = "samsungapps://ProductDetail/" + FREE_APP_ID;
    private final static String SAMSUNG_UNLIMITED_URL = "samsungapps://ProductDetail/yo.app";
    private final static String AMAZON_UNLIMITED_URL = "http://www.amazon.com/gp/mas/dl/android?p=yo.app";
    private final static String AMAZON_FREE_URL = "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free";
    private final static String AMAZON_FREE_URL_SHORT = "http://goo.gl/2M6zJI";

    public final static String RUSTORE_TEST_DAY_SUB_ID = "test_day_2";
    public final static String APPBAZAR_TEST_DAY_SUB_ID = "test_day_16";
    public final static String RUSTORE_TEST_INAPP_ID = "test_inapp_39";

    public static final StoreUtil INSTANCE = new StoreUtil();

    private StoreUtil() {
    }

    /**
     * Free builds get the free secret, and every other build gets the unlimited one.
     */
    public static final String getMicrosoftAppcenterAppSecret() {
        return AppContext.isFreeBuild() ? MICROSOFT_APPCENTER_FREE_APP_SECRET : MICROSOFT_APPCENTER_UNLIMITED_APP_SECRET;
    }

    /**
     * Only SAMSUNG_APPS and AMAZON get their own unlimited pages, and every other store gets the
     * PLAY_STORE link with the referrer parameter. The current license is not checked.
     */
    public static final String getUnlimitedStorePageUrl() {
        String result;
        if (AppContext.store == PlatformType.SAMSUNG_APPS) {
            result = SAMSUNG_UNLIMITED_URL;
        } else if (AppContext.store == PlatformType.AMAZON) {
            result = AMAZON_UNLIMITED_URL;
        } else {
            result = PLAY_STORE_UNLIMITED_URL_WITH_UTM;
        }
        return result;
    }

    /**
     * Store checks come first, then isSber, then the license. On HUAWEI, RUSTORE and RUSTORE_TV
     * the free page is returned even under an UNLIMITED license, and isSber is consulted only when
     * the store matched none of those. For example, store AMAZON with license UNLIMITED gives
     * AMAZON_UNLIMITED_URL, while store RUSTORE with UNLIMITED still gives RUSTORE_FREE_URL.
     */
    public static final String getProductPageUrl() {
        String result = "";
        if (AppContext.store == PlatformType.SAMSUNG_APPS) {
            if (AppContext.INSTANCE.getLicense() == ProductLicense.UNLIMITED) {
                result = SAMSUNG_UNLIMITED_URL;
            } else {
                result = SAMSUNG_FREE_URL;
            }
        } else if (AppContext.store == PlatformType.AMAZON) {
            if (AppContext.INSTANCE.getLicense() == ProductLicense.UNLIMITED) {
                result = AMAZON_UNLIMITED_URL;
            } else {
                result = AMAZON_FREE_URL;
            }
        } else if (AppContext.store == PlatformType.HUAWEI) {
            result = HUAWEI_FREE_URL;
        } else if (AppContext.store == PlatformType.RUSTORE) {
            result = RUSTORE_FREE_URL;
        } else if (AppContext.store == PlatformType.RUSTORE_TV) {
            result = RUSTORE_TV_FREE_URL;
        } else if (AppContext.INSTANCE.isSber()) {
            result = SBER_FREE_URL;
        } else {
            // For the remaining stores the license alone chooses between the unlimited page with
            // referrer and the free page.
            if (AppContext.INSTANCE.getLicense() == ProductLicense.UNLIMITED) {
                result = PLAY_STORE_UNLIMITED_URL_WITH_UTM;
            } else {
                result = PLAY_STORE_FREE_URL;
            }
        }
        return result;
    }

    /**
     * Rating reuses the product page, so any change to getProductPageUrl changes this result too.
     */
    public static final String getProductRatePageUrl() {
        return getProductPageUrl();
    }

    /**
     * Chooses the link to share for downloading the free app.
     */
    public static final String getShortDownloadFreeUrl() {
        String result = "";
        // HUAWEI and NASHSTORE return their own pages before the domain check, so a configured
        // domain is ignored for them.
        if (AppContext.store == PlatformType.HUAWEI) {
            return HUAWEI_FREE_URL;
        } else if (AppContext.store == PlatformType.NASHSTORE) {
            return NASHSTORE_FREE_URL;
        }
        if (AppContext.hasDomain()) {
            result = "http://" + AppContext.getDomain();
        } else if (AppContext.store == PlatformType.AMAZON) {
            result = AMAZON_FREE_URL_SHORT;
        } else {
            result = SHARE_DOWNLOAD_FREE_URL;
        }
        return result;
    }
}
