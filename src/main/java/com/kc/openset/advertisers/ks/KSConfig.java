/*
 * Registers the kuaishou ad network with the shared advertiser tables. initialize adds one
 * init-config bean that names this class, the minimum supported SDK version, the class used to
 * detect the SDK and a log name. addAdapter adds load-config beans that map each AdapterType to
 * the adapter class that loads it. Version lookup, init and start are forwarded to the object
 * BaseInit.getInstance returns for KSInitAdapter.class, so this class keeps no SDK state of its
 * own. The content page and the developer test tool are both optional, are detected with
 * Class.forName, and are skipped when their classes are absent.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;

import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.config.AdType;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.advertisers.bash.AdvertisersConfigBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.advertisers.bash.OriginalInitConfigBeanBridge;
import com.kc.openset.advertisers.bash.OriginalLoadConfigBeanBridge;

public class KSConfig extends BaseConfig {

    /**
     * 当前广告商版本的最低版本
     */
    private final static String MINI_SUPPORT_KS_VERSION = "3.3.31";

    /**
     * Fully qualified SDK entry class passed to setCheckPackageList in initialize; it is the same
     * class the adapters import as KsAdSDK.
     */
    private final static String CHECK_PACKAGE = "com.kwad.sdk.api.KsAdSDK";

    /**
     * 当前广告商的名称
     */
    public final static String ADVERTISERS_NAME = "快手";

    /**
     * 当前广告商的唯一标示
     */
    public final static String ADVERTISERS = "kuaishou";

    /**
     * Short prefix for this network; the adapter classes keep their own copy of the same "KS"
     * value in FRONT and return it from getAdFront.
     */
    public final static String FRONT = "KS";

    /**
     * 把适配器添加到适配器列表
     */
    @Override
    public void addAdapter() {
        LogUtilsBridge.writeD(TAG, "快手广告初始化适配器");
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_SPLASH).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSSplashAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_BANNER).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSBannerAdapter.class).build());
        // ADAPTER_TYPE_INTERSTITIAL is registered twice: here with sub type AD_TYPE_INTERSTITIAL,
        // and in the last entry with KSInterstitialNativeAdapter and sub type AD_TYPE_NATIVE, so
        // the sub ad type is what tells the two interstitial sources apart.
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_INTERSTITIAL).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSInterstitialAdapter.class).setSubAdType(AdType.AD_TYPE_INTERSTITIAL).build());
        // The horizontal interstitial reuses KSInterstitialAdapter but sets no sub ad type, unlike
        // the entry above.
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_INTERSTITIAL_HORIZONTAL).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSInterstitialAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_FULL_VIDEO).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSFullAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_REWARD).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KsRewardAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_NATIVE).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSNativeAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_DRAW_NATIVE).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSDrawNativeAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_NATIVE_VIEW).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSNativeViewAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder().setAdapterType(
                AdapterType.ADAPTER_TYPE_INTERSTITIAL).setAdvertisers(ADVERTISERS).setSdkAdapterClass(
                KSInterstitialNativeAdapter.class).setSubAdType(AdType.AD_TYPE_NATIVE).build());
    }

    @Override
    public String getCurrentVersion() {
        return BaseInit.getInstance(KSInitAdapter.class).getCurrentVersion();
    }

    @Override
    public void init(String appId, String appKey) {
        BaseInit.getInstance(KSInitAdapter.class).init(appId, appKey);
    }

    /**
     * 当前版本对应的广告商的信息
     */
    @Override
    public void initialize() {
        LogUtilsBridge.writeD(TAG, "快手广告调用了配置");
        // The log name depends on isCt: "kuaishou-ct" when the content page class loads and
        // "kuaishou-ad" otherwise. The adapter version is a fixed literal, separate from the SDK
        // version that getCurrentVersion returns.
        AdvertisersConfigBridge.addOriginalInitConfigBeanList(new OriginalInitConfigBeanBridge.Builder().setSdkConfigClass(
                KSConfig.class).setAdvertisers(ADVERTISERS).setAdvertisersName(ADVERTISERS_NAME).setMiniSupportVersion(
                MINI_SUPPORT_KS_VERSION).setCheckPackageList(CHECK_PACKAGE).setLogName(
                ADVERTISERS + (isCt() ? "-ct" : "-ad")).setAdapterVersion("4.4.20.1.2").build());
    }

    @Override
    public void start(String appId, String appKey) {
        BaseInit.getInstance(KSInitAdapter.class).start(appId, appKey);
    }

    @Override
    public void startTestTool(Activity activity) {
        // The tool starts only when isSafe accepts the activity and the tools activity class can
        // be loaded. Class.forName serves only as a presence probe, and a missing class just
        // prints the stack trace.
        if (GlobalConfigBridge.isSafe(activity)) {
            try {
                Class.forName("com.kwad.devTools.ToolsActivity");
                KSToolsManager.startTestTool(activity);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断是否集成了快手内容SDK
     */
    private boolean isCt() {
        // Catches every Exception, not just ClassNotFoundException, so any failure while loading
        // the content page class is logged and treated as absent.
        try {
            Class.forName("com.kwad.sdk.api.KsContentPage");
            return true;
        } catch (Exception e) {
            LogUtilsBridge.writeE(TAG, "没有配置快手短视频内容SDK，如果不使用快手短视频请忽略，exception-->" + e);
        }
        return false;
    }

    /**
     * A compile-time constant, so its place after the methods that log with it does not matter.
     */
    private static final String TAG = "KSConfig";

}
