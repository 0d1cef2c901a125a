/*
 * Keeps app-level settings for the SDK in one lazily created instance: store type, game client id
 * and secret key, app version, a first-install flag and a chat switch. Most values are cached in
 * fields and also written through SharedUtil. Getters fall back to the persisted copy while the
 * field is still null (or empty, for version and store type), so a value saved in an earlier run
 * is returned before any setter runs in this run. Two manifest flags are read once, in the
 * constructor. A static IDS store type, set from a channel id, overrides the instance store type
 * in getStoreType and stops the enum setStoreType from writing anything.
 */
package com.evraren.internal.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

public class SelvasAppInfoClass {
    /**
     * Built by the first getInstance call and reused by every later call.
     */
    private static SelvasAppInfoClass sInstance = null;
    /**
     * Static, so it can be set through setIDSStoreType before the instance exists, and it is
     * shared by all callers. It is never reset to null here: the setter returns early on null or
     * empty input and otherwise only assigns mapped labels.
     */
    private static String sIDSStoreType = null;

    /**
     * Cached store label. It is reloaded from SharedUtil whenever it is null or empty, which the
     * other cached strings do not all do.
     */
    private String mStoreType = null;
    /**
     * Null means the value has not been read from SharedUtil yet; it is filled on the first
     * getGameClientId call or by setGameClientId.
     */
    private String mGameClientId = null;
    /**
     * Null means not yet loaded; filled by getGameSecretKey or setGameSecretkey.
     */
    private String mGameSecretKey = null;
    private String mAppVersion = null;
    /**
     * Boxed so that null can mean "not loaded yet", which a stored false could not express.
     */
    private Boolean mIsFirstInstalled = null;
    /**
     * Kept only in memory. Unlike the other settings it is never written to SharedUtil, so it
     * starts false on every new instance.
     */
    private boolean mIsEnabledChat = false;
    /**
     * Set to true only by setAppVersion, when the resolved version differs from the stored one.
     * Nothing here sets it back to false, so once true it stays true for the life of the instance.
     */
    private boolean mIsVersionUp = false;

    /**
     * Both flags come from manifest meta-data, with false passed as the default. They are fixed
     * once the constructor has run.
     */
    private final boolean mIsFunPlus;
    private final boolean mIsCompatible;

    private SelvasAppInfoClass() {
        // The application context must already be available from InternalContext when getInstance
        // first runs, because the manifest flags are read here.
        Context context = InternalContext.getInstance().getApplicationContext();
        mIsFunPlus = Util.getMetatBoolData(context, "com.evraren.funplus", false);
        mIsCompatible = Util.getMetatBoolData(context, "com.evraren.compatible", false);
    }

    /**
     * The first call constructs the instance and so reads the manifest. Later calls only return
     * the cached reference.
     */
    public static SelvasAppInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasAppInfoClass();
        }
        return sInstance;
    }

    public boolean isFunPlus() {
        return mIsFunPlus;
    }

    public boolean isCompatible() {
        return mIsCompatible;
    }

    /**
     * Persists first and then updates the cache, so later getGameSecretKey calls in this run and
     * in later runs see the same value.
     */
    public void setGameSecretkey(String secretKey) {
        SharedUtil sharedUtil = SharedUtil.getInstance();
        sharedUtil.putGameSeceretKey(secretKey);
        mGameSecretKey = secretKey;
    }

    public String getGameClientId() {
        // Only a null field triggers the SharedUtil read, so an empty string set earlier is
        // returned as is. If the read gives null, the field stays null and the next call reads
        // again.
        if (mGameClientId == null) {
            SharedUtil sharedUtil = SharedUtil.getInstance();
            mGameClientId = sharedUtil.getGameClientId();
        }
        return mGameClientId;
    }

    /**
     * Writes the id to SharedUtil as well as the field, so it survives a restart without being set
     * again.
     */
    public void setGameClientId(String clientId) {
        SharedUtil sharedUtil = SharedUtil.getInstance();
        sharedUtil.putGameClientId(clientId);
        mGameClientId = clientId;
    }

    public String getGameSecretKey() {
        // Same lazy pattern as getGameClientId: the SharedUtil read happens only while the field
        // is null.
        if (mGameSecretKey == null) {
            SharedUtil sharedUtil = SharedUtil.getInstance();
            mGameSecretKey = sharedUtil.getGameSecretKey();
        }
        return mGameSecretKey;
    }

    public boolean isEnabledChat() {
        return mIsEnabledChat;
    }

    public void setEnabledChat(boolean enabledChat) {
        mIsEnabledChat = enabledChat;
    }

    public boolean getIsFirstInstalled() {
        // The first call loads the persisted flag. Later calls return the cached value and do not
        // see changes made to SharedUtil directly; setIsFirstInstalled updates both.
        if (mIsFirstInstalled == null) {
            SharedUtil sharedUtil = SharedUtil.getInstance();
            mIsFirstInstalled = sharedUtil.getIsFirstInstalled();
        }
        return mIsFirstInstalled;
    }

    /**
     * Updates the cache and the persisted flag together, so getIsFirstInstalled never needs to
     * reload after this call.
     */
    public void setIsFirstInstalled(boolean isFirst) {
        SharedUtil sharedUtil = SharedUtil.getInstance();
        mIsFirstInstalled = isFirst;
        sharedUtil.putIsFirstInstalled(isFirst);
    }


    public String getAppVersion() {
        // An empty cached version also triggers a reload, unlike the client id, so an empty value
        // stored in the field is replaced by whatever SharedUtil holds.
        if (mAppVersion == null || mAppVersion.isEmpty()) {
            SharedUtil sharedUtil = SharedUtil.getInstance();
            mAppVersion = sharedUtil.getAppVersion();
        }
        return mAppVersion;
    }

    /**
     * Resolves the version, compares it with the persisted one to set the version-up flag, then
     * persists and caches it. The order matters: the comparison has to read the old stored value
     * before putAppVersion overwrites it.
     */
    public void setAppVersion(String appVersion) {
        Context context = InternalContext.getInstance().getApplicationContext();
        SharedUtil sharedUtil = SharedUtil.getInstance();

        // Null or empty input is replaced by the package's versionName from PackageManager. If the
        // lookup throws NameNotFoundException, the trace is printed and appVersion keeps the null
        // or empty value it was called with.
        if (appVersion == null || appVersion.length() < 1) {
            try {
                // Flag 0 requests no extra package details; only versionName is used.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Read before the new value is stored. Example: stored "1.0.0" and resolved "1.1.0" set
        // mIsVersionUp; resolved "1.0.0" leaves it as it was.
        String prevAppVersoin = sharedUtil.getAppVersion();
        // A null version never sets the flag, because the null check short-circuits before equals
        // is called.
        if(appVersion != null && !appVersion.equals(prevAppVersoin) ) {
            mIsVersionUp = true;
        }

        // Stores the resolved value even when it is null or empty after a failed lookup.
        // getAppVersion treats such a value as missing and reloads it from SharedUtil on each
        // call.
        sharedUtil.putAppVersion(appVersion);
        mAppVersion = appVersion;
    }

    public boolean isVersionUp() {
        return mIsVersionUp;
    }

    public String getStoreType() {
        // The static IDS type wins whenever it is set, whatever either setStoreType overload
        // stored.
        if (sIDSStoreType != null) {
            return sIDSStoreType;
        }

        // Falls back to the persisted label when nothing is cached, for example in a new process
        // before setStoreType is called.
        if (mStoreType == null || mStoreType.isEmpty()) {
            SharedUtil sharedUtil = SharedUtil.getInstance();
            mStoreType = sharedUtil.getStoreType();
        }
        return mStoreType;
    }

    /**
     * Maps the enum to a store label and persists it. While an IDS store type is set, it does
     * nothing at all and leaves both mStoreType and the stored value unchanged. A null argument
     * gets the same label as the default branch.
     */
    public void setStoreType(Selvas.STORE_TYPE storeType) {
        if (sIDSStoreType == null) {
            if (storeType == null) {
                mStoreType = "googleplaystore";
            } else {
                switch (storeType) {
                    // The only case that depends on the device. When
                    // DeviceUtils.isInstalledGooglePlayStore returns true, it picks the same label
                    // as the null case; otherwise it picks the alternate market label.
                    case GOOGLE: {
                        DeviceUtils deviceUtils = DeviceUtils.getInstance();
                        if (deviceUtils.isInstalledGooglePlayStore()) {
                            mStoreType = "googleplaystore";
                        } else {
                            mStoreType = "selvasmarket";
                        }
                    }
                    break;
                    case ONESTORE:
                        mStoreType = "onestore";
                        break;
                    case TSTORE:
                        mStoreType = "tStore";
                        break;
                    case NSTORE:
                        mStoreType = "nStore";
                        break;
                    case OLLEH:
                        mStoreType = "ollehmarket";
                        break;
                    case UPLUS:
                        mStoreType = "uPlus";
                        break;
                    case QIHOO:
                        mStoreType = "360";
                        break;
                    case ND:
                        mStoreType = "nd";
                        break;
                    case UC:
                        mStoreType = "uc";
                        break;
                    case GFAN:
                        mStoreType = "gfan";
                        break;
                    case BAIDU:
                        mStoreType = "baidu";
                        break;
                    case XIAOMI:
                        mStoreType = "xiaomi";
                        break;
                    case IAPPPAY:
                        mStoreType = "iapppay";
                        break;
                    case LENOVO:
                        mStoreType = "lenovo";
                        break;
                    // The IDS_* constants have fixed labels here. These labels are separate from
                    // sIDSStoreType, which can still hide them in getStoreType once it is set.
                    case IDS_ANDROID_PUBLIC:
                        mStoreType = "ids_android_public";
                        break;
                    case IDS_360:
                        mStoreType = "ids_android_360";
                        break;
                    case IDS_BAIDU:
                        mStoreType = "ids_android_baidu";
                        break;
                    case IDS_XIAOMI:
                        mStoreType = "ids_android_xiaomi";
                        break;
                    case IDS_UC:
                        mStoreType = "ids_android_uc";
                        break;
                    case IDS_YINGYONGBAO:
                        mStoreType = "ids_android_yingyongbao";
                        break;
                    case IDS_OPPO:
                        mStoreType = "ids_android_oppo";
                        break;
                    case IDS_HUAWEI:
                        mStoreType = "ids_android_huawei";
                        break;
                    case IDS_VIVO:
                        mStoreType = "ids_android_vivo";
                        break;
                    case IDS_4399:
                        mStoreType = "ids_android_4399";
                        break;
                    case IDS_ANDROID_PACKAGE:
                        mStoreType = "ids_android_package";
                        break;
                    case IDS_ANDROID_QUICK_PACKAGE:
                        mStoreType = "ids_android_quick_package";
                        break;
                    case IDS_ANDROID_KUAIFA_PACKAGE:
                        mStoreType = "ids_android_kuaifa_package";
                        break;
                    case PUB_LINE:
                        mStoreType = "line";
                        break;
                    case PUB_NETMARBLE:
                        mStoreType = "netmarble";
                        break;
                    case PUB_433:
                        mStoreType = "433";
                        break;
                    case PUB_NEXON:
                        mStoreType = "nexon";
                        break;
                    case PUB_NCSOFT:
                        mStoreType = "ncsoft";
                        break;
                    case PUB_WEBZEN:
                        mStoreType = "webzen";
                        break;
                    case PUB_KAKAO:
                        mStoreType = "kakao";
                        break;
                    case PUB_FGT:
                        mStoreType = "fgt";
                        break;
                    case PUB_ENTERMATE:
                        mStoreType = "entermate";
                        break;
                    case PUB_NEXTFLOOR:
                        mStoreType = "nextfloor";
                        break;
                    case PUB_BARUNSONENA:
                        mStoreType = "barunsonena";
                        break;
                    case PUB_DEVSISTERS:
                        mStoreType = "Devsisters";
                        break;
                    case PUB_LONGTU:
                        mStoreType = "longtu";
                        break;
                    case PUB_GAMEVIL:
                        mStoreType = "gamevil";
                        break;
                    // Any enum constant without its own case falls back to the same label as a
                    // null argument, so mStoreType is never left null on this path.
                    default: {
                        mStoreType = "googleplaystore";
                    }
                    break;
                }
            }
            // Reached only when no IDS type was set. Persisting here lets getStoreType find the
            // label after a restart even if setStoreType is not called again.
            SharedUtil sharedUtil = SharedUtil.getInstance();
            sharedUtil.putStoreType(mStoreType);
        }
    }

    /**
     * Stores the label exactly as given, with no mapping. Unlike the enum overload it does not
     * check sIDSStoreType, but getStoreType still returns the IDS type while one is set. Null or
     * empty input is ignored, so this overload cannot clear a stored label.
     */
    public void setStoreType(String storeType) {
        if (storeType == null || storeType.isEmpty()) {
            return;
        }
        mStoreType = storeType;
        SharedUtil sharedUtil = SharedUtil.getInstance();
        sharedUtil.putStoreType(mStoreType);
    }

    /**
     * Instance accessor for static state. It returns null until setIDSStoreType has matched a
     * known id.
     */
    public String getIDSStoreType() {
        return sIDSStoreType;
    }

    /**
     * Turns a channel id into an IDS store label by exact, case-sensitive comparison against a
     * fixed list, checked from top to bottom; the first match wins. Null or empty ids return after
     * the first log line. An id that matches nothing leaves the earlier value in place, so the
     * field changes only on a match.
     */
    public static void setIDSStoreType(String idsChannelId) {
        final String TAG = "SelvasAppInfoClass";
        SelvasLog.d(TAG, "[setIDSStoreType] idsChannelId : " + idsChannelId);

        // Returns before any comparison, so an empty id cannot overwrite a label set by an earlier
        // call.
        if (idsChannelId == null || idsChannelId.isEmpty()) {
            return;
        }

        // Each check calls equals on the constant, not on the argument, so the comparison itself
        // would not throw even on a null id.
        if ("YB0S0N10001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yingyongbao";
        }
        else if ("UC0S0N00001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_uc";
        }
        else if ("DU0S0N00004".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_baidu";
        }
        else if ("QH0S0N10001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_360";
        }
        else if ("XM0S0N00001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_xiaomi";
        }
        else if ("SJ0S0N50201".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_4399";
        }
        else if ("BG0S0N00001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_vivo";
        }
        else if ("OP0S0N00002".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_oppo";
        }
        else if ("HW0S0N00015".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_huawei";
        }
        else if ("JI0S0N00002".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_jinli";
        }
        else if ("MZ0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_meizu";
        }
        else if ("KP0S0N00201".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_coolpad";
        }
        else if ("MZ0S0N00000".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_37wan";
        }
        else if ("SJ0S0N70101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_49you";
        }
        else if ("YK0S0N10101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_youku";
        }
        else if ("PS0S0N10102".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_pps";
        }
        else if ("YW0S0N10000".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yiwan";
        }
        else if ("WD0S0N01001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_wandoujia";
        }
        else if ("ZY0S0N30201".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_zhangyue";
        }
        else if ("LS0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_leshi";
        }
        else if ("ZS0S0N00001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yingyonghui";
        }
        else if ("KP0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_kaopu";
        }
        else if ("OW0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_ouwan";
        }
        else if ("CH0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_caohuahudong";
        }
        else if ("JF0S0N00000".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_jifeng";
        }
        else if ("AZ0S0N00002".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_anzhi";
        }
        else if ("DL0S0N00001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_dangle";
        }
        else if ("MW0S0N00002".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_muzhiwan";
        }
        else if ("CC0S0N30101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_guopan";
        }
        else if ("SG0S0N40101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_sougou";
        }
        else if ("PY0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_pengyouwan";
        }
        else if ("YY0S0N08101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_shouyouba";
        }
        else if ("XY0S0N01201".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_xinyouhulian";
        }
        else if ("YL0S0N40101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_youlong";
        }
        else if ("HM0S0N1000".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_haima";
        }
        else if ("YX0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yixin";
        }
        else if ("LX0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_lenovo";
        }
        else if ("PP0S0N10101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_pptv";
        }
        else if ("XY0S0N80101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_xy";
        }
        else if ("ND0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_ndoumarket";
        }
        else if ("SY0S0N40101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_07073sy";
        }
        else if ("YY0S0N04101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yygame";
        }
        else if ("SX0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_samsung";
        }
        else if ("XL0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_sina";
        }
        else if ("YY0S0N00001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_youyimarket";
        }
        else if ("DQ0S0N20000".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_ptbus";
        }
        else if ("XL0S0N60101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_sinaphone";
        }
        else if ("BS0S0N50101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_busonline";
        }
        else if ("SW0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_shunwang";
        }
        else if ("KW0S0N10101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_kuwo";
        }
        else if ("HS0S0N00000".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_sohu";
        }
        else if ("HS0S0N40101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_huashou";
        }
        else if ("NB0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_nubiya";
        }
        else if ("QQ0S0N60101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_7723onlinegame";
        }
        else if ("SM0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_shoumeng";
        }
        else if ("ZY0S0N50101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_zhuoyimarket";
        }
        else if ("YW0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yuwanhudong";
        }
        else if ("PJ0S0N00201".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_paojiaowang";
        }
        else if ("HL0S0N30101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_hulizhushou";
        }
        else if ("YY0S0N30101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yayawan";
        }
        else if ("DD0S0N30101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_shengda";
        }
        else if ("JD0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_jiudukeji";
        }
        else if ("AY0S0N60101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_aiyingyong";
        }
        else if ("BF0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_baofengyouxi";
        }
        else if ("DD0S0N50101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_wellaza";
        }
        else if ("LB0S0N50101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_taolibao";
        }
        else if ("QL0S0N20101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_qiqile";
        }
        else if ("SQ0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_shenqi";
        }
        else if ("YY0S0N05101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_youyou";
        }
        else if ("LY0S0N01101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_leyu";
        }
        else if ("YW0S0N80101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yaowan";
        }
        else if ("TQ0S0N90101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_taqi";
        }
        else if ("TT0S0N30107".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_tangteng";
        }
        else if ("YZ0S0N40101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yizhuo";
        }
        else if ("XB0S0N09001".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_xiongbingwangluo";
        }
        else if ("XN0S0N00101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_xunlei";
        }
        else if ("YY0S0N07101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_yiyu";
        }
        else if ("LZ0S0N10101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_liangzi";
        }
        else if ("HM0S0N30101".equals(idsChannelId)) {
            sIDSStoreType = "ids_android_haomeng";
        }

        // Logs the resulting field. After an id that matched nothing, this is the earlier label or
        // null, not a value derived from this call.
        SelvasLog.d(TAG, "[setIDSStoreType] sIDSStoreType : " + sIDSStoreType);
    }

}
