/*
 * Static entry point that configures the hub SDK and then hands out the Selvas singleton. Server
 * selection goes through Constants: setApiDomainName picks a HUB_SRV, setHubURL stores an explicit
 * domain, and getSelvas applies that domain or the manifest's com.evraren.domain value. A
 * non-empty value there replaces the server type. setIntent records campaign data from a launch
 * URI once the package flag from setIsCalledOpenUrl is on. Run these setters before getSelvas and
 * before Constants.getInstance, whose constructor persists or loads the domain only once.
 */
package com.evraren.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

public class SelvasManager {
    private static String TAG = "SelvasManager";
    /**
     * Gate for setIntent; only code in this package can turn it on.
     */
    private static boolean sIsCalledOpenUrl = false;
    private static String sHubServer;
    /**
     * Explicit domain from setHubURL; while it is null, getSelvas falls back to manifest metadata.
     */
    private static String sHubDomain = null;

    public static boolean getDebugLog() {
        return SelvasLog.getDebugMode();
    }

    public static void setDebugLog(boolean debug) {
        SelvasLog.setDebugMode(debug);
    }

    public static String getGameClientId() {
        return SelvasAppInfoClass.getInstance().getGameClientId();
    }

    public static String getGameSecretKey() {
        return SelvasAppInfoClass.getInstance().getGameSecretKey();
    }

    @Deprecated
    public static void setSystemPopupListener(Selvas.SelvasResponseListener listener) {
    }

    static boolean getIsCalledOpenUrl() {
        return sIsCalledOpenUrl;
    }

    static void setIsCalledOpenUrl(boolean isCalled) {
        sIsCalledOpenUrl = isCalled;
    }

    public static void setIntent(Context context, Intent intent) {
        // Without the flag the intent is ignored entirely, including the context update.
        if (sIsCalledOpenUrl) {
            InternalContext.getInstance().setApplicationContext(context);
            if (intent != null) {
                Uri dataUri = intent.getData();
                SelvasLog.d(TAG, "[setIntent] dataUri : " + dataUri);
                if (dataUri != null) {
                    SelvasUserInfoClass.getInstance().setIsCalledOpenUrl();

                    String utm_campaign = dataUri.getQueryParameter("utm_campaign");
                    String referrer = dataUri.getQueryParameter("referrer");
                    SelvasLog.d(TAG, "[setIntent] referrer : " + referrer);
                    if (referrer != null && !referrer.isEmpty()) {
                        // The referrer is read as key=value: "utm_source=abc" yields abc, "a=b=c"
                        // yields b, and text with no "=" yields null, so nothing is stored.
                        String[] tempStr = referrer.split("=");
                        String utm_source = tempStr.length > 1 ? tempStr[1] : null;
                        SelvasLog.d(TAG, "[setIntent] utm_source : " + utm_source);
                        if (utm_source != null && !utm_source.isEmpty()) {
                            SelvasUserInfoClass.getInstance().setUtmSource(utm_source);
                        }
                    }
                    SelvasLog.d(TAG, "[setIntent] utm_campaign : " + utm_campaign);
                    // Empty campaign values are skipped, so a previously stored campaign stays.
                    if (utm_campaign != null && !utm_campaign.isEmpty()) {
                        SelvasUserInfoClass.getInstance().setUtmCampaign(utm_campaign);
                    }
                }
            }
        }
    }

    public static String getHubServer() {
        return sHubServer;
    }

    public static void setIDSChannelID(String idsChannelId) {
        SelvasAppInfoClass.setIDSStoreType(idsChannelId);
    }

    public static void setApiDomainName(String domain) {
        setApiDomainName(null, domain);
    }

    public static void setApiDomainName(Activity activity, String domainName) {
        SelvasLog.d(TAG, "[setApiDomainName] domain : " + domainName);
        // Stored before matching, so getHubServer returns the name even when it matches no server
        // and nothing else changes.
        sHubServer = domainName;
        // Names match case-insensitively. Each branch takes effect only if Constants has no URL
        // yet, since setHubSrvType ignores the call otherwise.
        if ("kr-obt".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.KR_OBT);
        } else if ("hp-api".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_API);
        } else if ("hp-idstest".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_IDS_TEST);
            // These test servers also show a toast with their name.
            Util.toast(activity, "hp-idstest");
        } else if ("hp-dev".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_DEV);
            Util.toast(activity, "hp-dev");
        } else if ("hp-qa".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_QA);
            Util.toast(activity, "hp-qa");

        } else if ("hp-review".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_PANHU_REVIEW);

        } else if ("hp-apple".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_APPLE_REVIEW);
        } else if ("hp-intercbt".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_INTER_CBT);
        } else if ("hp-interpub".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_INTER_PUB);
        } else if ("hp-koreacbt".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.HP_KR_CBT);
        } else if ("fr-kr-cbt".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.FR_KR_CBT);
        } else if ("dev".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.DEV);
        } else if ("tt-korea".equalsIgnoreCase(domainName)) {
            Constants.setHubSrvType(HUB_SRV.TT_KR);
        }
    }

    public static void setHubURL(String domain) {
        // Read only by getSelvas, so it must be set before that call.
        sHubDomain = domain;
    }

    public static void setHubStatUrl(String url) {
        SelvasStatisticsV2.setHubStatUrl(url);
    }

    public static Selvas getSelvas(Context context, String gameClientID, String gamePrivateKey) {
        InternalContext.getInstance().setApplicationContext(context);
        // setHubSrvDomain ignores null or empty values, so a missing metadata entry keeps whatever
        // setApiDomainName chose.
        if(sHubDomain == null)
            Constants.setHubSrvDomain(Util.getMetatStringData(context, "com.evraren.domain"));
        else
            Constants.setHubSrvDomain(sHubDomain);

        Constants.setIsMultiLang(Util.getMetatBoolData(context, "com.evraren.lang.multi", false));

        SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();

        // gameClientID must be non-null, since equals is called on it. When it differs from the
        // stored id, all SharedUtil data is cleared before the new id is saved, so values kept for
        // another client id are not reused.
        if(!gameClientID.equals(appInfoClass.getGameClientId())) {
            SharedUtil sharedUtil =  SharedUtil.getInstance();
            sharedUtil.clear();
        }
        appInfoClass.setGameClientId(gameClientID);
        appInfoClass.setGameSecretkey(gamePrivateKey);
        // Only creates the DeviceUtils instance; the returned value is discarded.
        DeviceUtils.getInstance();

        return Selvas.getInstance();
    }
}
