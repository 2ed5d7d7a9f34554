/*
 * Registers the Sigmob network with the ad framework. initialize adds one init entry with the
 * minimum SDK version, the classes to check for and the adapter version. addAdapter maps eight ad
 * types to their adapter classes, and both interstitial types share SGInterstitialAdapter. init,
 * start and getCurrentVersion all delegate to the shared SGInitAdapter instance obtained through
 * BaseInit.getInstance.
 */
package com.kc.openset.advertisers.sg;

import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.advertisers.bash.AdvertisersConfigBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.advertisers.bash.OriginalInitConfigBeanBridge;
import com.kc.openset.advertisers.bash.OriginalLoadConfigBeanBridge;

public class SGConfig extends BaseConfig {
    public static final String ADVERTISERS = "sigmob";
    public static final String FRONT = "SG";
    public static final String ADVERTISERS_NAME = "SigMob";
    /**
     * Returned by the adapters' isInitBeforeLoad, as SGBannerAdapter does.
     */
    public static final boolean IS_INIT_BEFORE_LOAD = false;
    private static final String TAG = "SMConfig";

    /**
     * Passed as the minimum supported version in initialize.
     */
    private static final String MINI_SUPPORT_SG_VERSION = "4.8.2";

    @Override
    public void addAdapter() {
        LogUtilsBridge.writeD(TAG, "sigMob初始化适配器");
        //开屏展示
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_SPLASH)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGSplashAdapter.class)
                .build());
        //插屏展示
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGInterstitialAdapter.class)
                .build());
        //横版插屏展示，使用插屏适配器
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL_HORIZONTAL)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGInterstitialAdapter.class)
                .build());
        //激励视频展示
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_REWARD)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGRewardAdapter.class)
                .build());
        //原生模板信息流
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGNativeAdapter.class)
                .build());
        //原生自渲染信息流
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE_VIEW)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGNativeViewAdapter.class)
                .build());
        //全屏视频
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_FULL_VIDEO)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGFullAdapter.class)
                .build());
        //banner
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_BANNER)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(SGBannerAdapter.class)
                .build());
    }

    @Override
    public String getCurrentVersion() {
        // Each delegating method fetches the same SGInitAdapter instance, so state set by init or
        // start is what getCurrentVersion sees.
        return BaseInit.getInstance(SGInitAdapter.class).getCurrentVersion();
    }

    @Override
    public void init(String appId, String appKey) {
        BaseInit.getInstance(SGInitAdapter.class).init(appId, appKey);
    }

    @Override
    public void initialize() {
        LogUtilsBridge.writeD(TAG, "sigMob调用了配置");
        // Marks the network for pre-initialisation and lists two fully qualified SDK class names
        // as the package-check list. The adapter version comes from the generated BuildConfig.
        AdvertisersConfigBridge.addOriginalInitConfigBeanList(new OriginalInitConfigBeanBridge.Builder()
                .setSdkConfigClass(SGConfig.class)
                .setAdvertisers(ADVERTISERS)
                .setAdvertisersName(ADVERTISERS_NAME)
                .setMiniSupportVersion(MINI_SUPPORT_SG_VERSION)
                .setPreInit(true)
                .setCheckPackageList("com.sigmob.windad.WindAds", "com.czhj.sdk.common.ClientMetadata")
                .setAdapterVersion(BuildConfig.ADVERTISERS_ADAPTER_VERSION)
                .build());
    }

    @Override
    public void start(String appId, String appKey) {
        BaseInit.getInstance(SGInitAdapter.class).start(appId, appKey);
    }
}
