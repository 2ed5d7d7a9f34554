/*
 * Registers GroMore with the shared adapter registry and forwards SDK lifecycle calls. initialize
 * adds one init-config bean with the name, tag, minimum version, check class and a log name whose
 * suffix depends on whether the short-video content SDK class can be loaded. addAdapter adds nine
 * load-config beans, each pairing an ad type with the adapter class that serves it.
 * getCurrentVersion, init, start and startTestTool each forward to the object that
 * BaseInit.getInstance returns for GMInitAdapter.class.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;

import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.advertisers.bash.AdvertisersConfigBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.advertisers.bash.OriginalInitConfigBeanBridge;
import com.kc.openset.advertisers.bash.OriginalLoadConfigBeanBridge;

public class GMConfig extends BaseConfig {
    private static final String TAG = "GMConfig";
    public static final String ADVERTISERS_NAME = "GroMore";//广告名称
    /**
     * Also the tag that every load-config bean carries and the stem of the log name, e.g.
     * "gromore-ct" or "gromore-ad".
     */
    public static final String ADVERTISERS = "gromore";//广告标志
    public static final String FRONT = "GM";//广告前缀
    private static final String MINI_SUPPORT_VERSION = "5.6.1.6";//最小支持版本
    /**
     * Fully qualified name of the SDK's TTAdSdk class, the same class GMBannerAdapter imports,
     * given as the only entry of the check list.
     */
    private static final String CHECK_PACKAGE = "com.bytedance.sdk.openadsdk.TTAdSdk";//检测包名，包名存在才代表运行项目中存在当前配置类

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        // Builds one init-config bean. The log name is fixed when this runs, because isCt probes
        // the class path once for each call.
        LogUtilsBridge.writeD(TAG, "GroMore广告调用了配置");
        /**
         * 配置广告类型
         */
        AdvertisersConfigBridge.addOriginalInitConfigBeanList(
                new OriginalInitConfigBeanBridge.Builder()
                        .setSdkConfigClass(GMConfig.class)//广告对应的初始化配置类
                        .setAdvertisers(ADVERTISERS)//广告标志
                        .setAdvertisersName(ADVERTISERS_NAME)//广告名称
                        .setMiniSupportVersion(MINI_SUPPORT_VERSION)//最小支持版本
                        .setCheckPackageList(CHECK_PACKAGE)//检测包名，包名存在才代表运行项目中存在当前配置类
                        .setAdapterVersion(BuildConfig.ADVERTISERS_ADAPTER_VERSION)
                        .setLogName(ADVERTISERS + (isCt() ? "-ct" : "-ad"))
                        .build()
        );
    }

    /**
     * 是否存在穿山甲短视频内容SDK
     */
    private boolean isCt() {
        // Class.forName also initializes the class when it is found. A missing class is logged as
        // an error but is an expected outcome and gives the "-ad" suffix.
        try {
            Class.forName("com.bytedance.sdk.djx.DJXSdk");
            return true;
        } catch (ClassNotFoundException e) {
            LogUtilsBridge.writeE(TAG, "没有配置穿山甲短视频内容SDK，如果不使用穿山甲短视频请忽略，exception-->" + e);
        }
        return false;
    }

    /**
     * 添加广告
     */
    @Override
    public void addAdapter() {
        // Banner ads are served by GMBannerAdapter, which renders feed ads itself. The standard
        // and horizontal interstitial types share GMInterstitialAdapter.
        LogUtilsBridge.writeD(TAG, "GroMore广告初始化适配器");
        /**
         * 横幅广告（Banner Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_BANNER)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMBannerAdapter.class)
                        .build()
        );

        /**
         * 开屏广告（Splash Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_SPLASH)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMSplashAdapter.class)
                        .build()
        );

        /**
         * 插屏广告（interstitial Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMInterstitialAdapter.class)
                        .build()
        );

        /**
         * 横版插屏广告（interstitial horizontal Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL_HORIZONTAL)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMInterstitialAdapter.class)
                        .build()
        );

        /**
         * 全屏视频广告（Full Video Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_FULL_VIDEO)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMFullAdapter.class)
                        .build()
        );

        /**
         * 激励式视频广告（Reward Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_REWARD)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMRewardAdapter.class)
                        .build()
        );

        /**
         * 原生信息流广告（Native Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMNativeAdapter.class)
                        .build()
        );

        /**
         * 原生短视频流广告（Draw Native Ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_DRAW_NATIVE)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMDrawNativeAdapter.class)
                        .build()
        );

        /**
         * 原生广告（view）（Native ad）
         */
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE_VIEW)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GMNativeViewAdapter.class)
                        .build()
        );
    }

    @Override
    public String getCurrentVersion() {
        // Each lifecycle method looks up the instance again on every call instead of caching it in
        // this class.
        return BaseInit.getInstance(GMInitAdapter.class).getCurrentVersion();
    }

    @Override
    public void init(String appId, String appKey) {
        BaseInit.getInstance(GMInitAdapter.class).init(appId, appKey);
    }

    /**
     * 启动方法
     */
    @Override
    public void start(String appId, String appKey) {
        BaseInit.getInstance(GMInitAdapter.class).start(appId, appKey);
    }

    /**
     * 调试模式方法
     */
    @Override
    public void startTestTool(Activity activity) {
        // Forwards the activity to the init adapter's debug tool.
        BaseInit.getInstance(GMInitAdapter.class).startTestTool(activity);
    }
}
