/*
 * Acts on an intent opened from a notification. It first logs a "notifications" event with the
 * promo id. Then it takes the first matching action: an update prompt when the installed version
 * code is below the "versionCode" extra, a landscape opened from the "landscape" extra, or an
 * action picked by promo id. That id may show the photo-landscape, sale or Easter egg promo at
 * once, or open the "url" extra through ACTION_VIEW. release() drops the host, and the handler is
 * not used after that.
 */
package app.ui;

import i18n.Localizer;

import report.EventLog;

import app.permission.AppUtils;

import logging.AppLog;

import promos.EasterEggPromo;
import promos.PhotoLandscapePromo;
import promos.SalePromo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import scene.ScriptedScene;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

public class PromoIntentHandler {
    /**
     * Promo id values compared with the promo id extra; "url" also names the extra read for the
     * link.
     */
    static private String promoPhotoLandscape = "photoLandscape";
    static private String promoEasterEggHunt = "easterEggHunt";
    static private String promoSale = "sale";
    static private String urlKey = "url";

    private HostFragment host;

    public PromoIntentHandler(HostFragment hostFragment) {
        host = hostFragment;
    }

    public void release() {
        host = null;
    }

    public void handleNotificationIntent(Intent intent) {
        String title = intent.getStringExtra(NotificationExtras.EXTRA_TITLE);
        String message = intent.getStringExtra(NotificationExtras.EXTRA_TEXT);
        String promoId = intent.getStringExtra(NotificationExtras.EXTRA_PROMO_ID);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", promoId);
        EventLog.logEvent("notifications", parameters);

        // -1 means no version rule; a missing extra makes parseInt throw NumberFormatException,
        // which is logged, and the value stays -1.
        int requiredVersionCode = -1;
        try {
            requiredVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            AppLog.exception(e);
        }
        // Example: required 500 and installed 480 means the update prompt is shown and nothing
        // else runs.
        boolean needUpdate = (requiredVersionCode != -1) && (AppUtils.getVersionCode(host.getActivity()) < requiredVersionCode);

        ScriptedScene settingsModel = (ScriptedScene) host.getMainWindow().getSettingsModel();
        if (needUpdate) {
            settingsModel.showUpdate(title);
            return;
        }
        String landscapeId = intent.getStringExtra("landscape");
        // A landscape extra wins over any promo id.
        if (landscapeId != null) {
            settingsModel.openLandscape(title, message, landscapeId);
            return;
        }
        if (promoId != null) {
            if (AppUtils.isEqual(promoId, promoPhotoLandscape)) {
                PhotoLandscapePromo promo = new PhotoLandscapePromo(settingsModel);
                promo.immediate = true;
                promo.show();
            }
            else {
                LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
                if (AppUtils.isEqual(promoId, promoSale)) {
                    // The sale promo is only for free-licence users who have not tried the
                    // introductory subscription; isTemporaryUnlimitedUnableToPayRu returning true
                    // ends the method silently.
                    if (licenseManager.isFree() && !YoModel.billingModel.getHasUserTriedIntroductorySubscription()) {
                        if (licenseManager.isTemporaryUnlimitedUnableToPayRu()) {
                            return;
                        }
                        SalePromo promo = new SalePromo(settingsModel);
                        promo.immediate = true;
                        promo.show();
                    }
                }
                else if (AppUtils.isEqual(promoId, promoEasterEggHunt)) {
                    EasterEggPromo promo = new EasterEggPromo(settingsModel);
                    promo.immediate = true;
                    promo.show();
                }
                else if (AppUtils.isEqual(promoId, urlKey)) {
                    String url = intent.getStringExtra("url");
                    if (url != null) {
                        Activity activity = host.getActivity();
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no activity can open the link, a short localized "Error" toast is
                        // shown; any other failure is only logged.
                        try {
                            activity.startActivity(webIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, Localizer.get("Error"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            AppLog.exception(e);
                        }
                    }
                }
            }
        }
    }
}
