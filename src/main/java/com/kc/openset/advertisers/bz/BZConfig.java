/*
 * Registers the BeiZi SDK with the advertiser framework under the key "adscope". initialize
 * records how the SDK is set up: this config class, the display name, the minimum SDK version, a
 * class name to check and the adapter version. addAdapter records which adapter class serves each
 * ad type. start, init and getCurrentVersion forward to the BZInItAdapter instance obtained from
 * BaseInit.getInstance, so initialization work and its callbacks happen there rather than here.
 */
package com.kc.openset.advertisers.bz;

import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.advertisers.bash.AdvertisersConfigBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.advertisers.bash.OriginalInitConfigBeanBridge;
import com.kc.openset.advertisers.bash.OriginalLoadConfigBeanBridge;

public class BZConfig extends BaseConfig {
    public static final String FRONT = "BZ";
    public static final String ADVERTISERS = "adscope";
    public static final String ADVERTISERS_NAME = "倍孜";
    private static final String TAG = "BZConfig";
    /**
     * Handed to the init config as the lowest SDK version this adapter declares support for.
     */
    private static final String MINI_SUPPORT_BZ_VERSION = "4.90.1.22";
    private static final String ADAPTER_VERSION = BuildConfig.ADVERTISERS_ADAPTER_VERSION;
    /**
     * Class names handed to setCheckPackageList; the single entry is the SDK entry class that
     * BZInItAdapter calls for initialization and version lookup.
     */
    private static final String[] CHECK_PACKAGE_ARR = {"com.beizi.fusion.BeiZis"};

    /**
     * Delegates to BZInItAdapter, which starts the SDK asynchronously and reports success or
     * failure from the SDK callback.
     */
    @Override
    public void start(String appId, String appKey) {
        BaseInit.getInstance(BZInItAdapter.class).start(appId, appKey);
    }

    @Override
    public void init(String appId, String appKey) {
        BaseInit.getInstance(BZInItAdapter.class).init(appId, appKey);
    }

    @Override
    public String getCurrentVersion() {
        return BaseInit.getInstance(BZInItAdapter.class).getCurrentVersion();
    }

    @Override
    public void addAdapter() {
        LogUtilsBridge.writeD(TAG, "倍孜初始化适配器");
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_SPLASH)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZSplashAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZInterstitialAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL_HORIZONTAL)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZInterstitialAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZNativeAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE_VIEW)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZNativeViewAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_BANNER)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZBannerAdapter.class).build());
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(new OriginalLoadConfigBeanBridge.Builder()
                .setAdapterType(AdapterType.ADAPTER_TYPE_REWARD)
                .setAdvertisers(ADVERTISERS)
                .setSdkAdapterClass(BZRewardAdapter.class).build());
    }

    @Override
    public void initialize() {
        LogUtilsBridge.writeD(TAG, "倍孜调用了配置");
        AdvertisersConfigBridge.addOriginalInitConfigBeanList(new OriginalInitConfigBeanBridge.Builder()
                .setSdkConfigClass(BZConfig.class)
                .setAdvertisers(ADVERTISERS)
                .setAdvertisersName(ADVERTISERS_NAME)
                .setMiniSupportVersion(MINI_SUPPORT_BZ_VERSION)
                .setCheckPackageList(CHECK_PACKAGE_ARR)
                .setAdapterVersion(ADAPTER_VERSION)
                .build());
    }
}
