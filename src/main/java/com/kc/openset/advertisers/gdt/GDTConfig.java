/*
 * Registers the GDT SDK with the shared AdvertisersConfigBridge registry and forwards lifecycle
 * calls to its init adapter. initialize adds one description of the SDK: this config class, the
 * class name used to detect the SDK, the minimum supported SDK version and the adapter version.
 * addAdapter then maps each supported ad type to the adapter class that serves it. init, start,
 * getCurrentVersion and startTestTool pass their arguments unchanged to the GDTInitAdapter that
 * BaseInit.getInstance returns.
 */
package com.kc.openset.advertisers.gdt;

import android.app.Activity;

import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.advertisers.bash.AdvertisersConfigBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.advertisers.bash.OriginalInitConfigBeanBridge;
import com.kc.openset.advertisers.bash.OriginalLoadConfigBeanBridge;
import com.kc.openset.advertisers.bash.OriginalVideoContentConfigBeanBridge;

/**
 * 广点通SDK服务加载适配类
 */
public class GDTConfig extends BaseConfig {

    /**
     * Used only to tag this class's log lines.
     */
    private static final String TAG = "GDTConfig";

    /**
     * flag
     */
    public static final String ADVERTISERS = "guangdiantong";
    /**
     * flag - 完整
     */
    public static final String ADVERTISERS_NAME = "广点通";
    /**
     * 联盟标志，仅供内部识别使用
     */
    public static final String FRONT = "GDT";
    /**
     * 广点通最低支持版本号
     */
    private static final String MINI_SUPPORT_GDT_VERSION = "4.500.1370";
    /*用于检测广告平台SDK是否存在的类名*/
    private static final String CHECK_PACKAGE = "com.qq.e.comm.managers.GDTAdSdk";
    /*当前适配器版本号*/
    private static final String ADAPTER_VERSION = BuildConfig.ADVERTISERS_ADAPTER_VERSION;

    /**
     * Adds exactly one init config bean, keyed by ADVERTISERS and carrying the display name, the
     * minimum SDK version, CHECK_PACKAGE and the adapter version taken from BuildConfig.
     */
    @Override
    public void initialize() {
        LogUtilsBridge.writeD(TAG, "广点通调用了配置");

        // Each setter returns the builder, so the whole bean is assembled and built in one
        // expression before it is added.
        AdvertisersConfigBridge.addOriginalInitConfigBeanList(
                new OriginalInitConfigBeanBridge.Builder()
                        .setSdkConfigClass(GDTConfig.class)
                        .setAdvertisers(ADVERTISERS)
                        .setAdvertisersName(ADVERTISERS_NAME)
                        .setMiniSupportVersion(MINI_SUPPORT_GDT_VERSION)
                        .setCheckPackageList(CHECK_PACKAGE)
                        .setAdapterVersion(ADAPTER_VERSION)
                        .build()
        );
    }

    /**
     * Adds nine load configs and one video-content config, all under ADVERTISERS; both the normal
     * and the horizontal interstitial types map to GDTInterstitialAdapter, and the video-content
     * tube type goes into its own list.
     */
    @Override
    public void addAdapter() {
        LogUtilsBridge.writeD(TAG, "广点通初始化适配器");

        // 开屏类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_SPLASH)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTSplashAdapter.class)
                        .build()
        );

        // banner 类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_BANNER)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTBannerAdapter.class)
                        .build()
        );

        // 插屏 类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTInterstitialAdapter.class)
                        .build()
        );
        // 横屏插屏类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_INTERSTITIAL_HORIZONTAL)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTInterstitialAdapter.class)
                        .build()
        );


        // 全屏类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_FULL_VIDEO)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTFullAdapter.class)
                        .build()
        );


        // 激励类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_REWARD)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTRewardAdapter.class)
                        .build()
        );

        // 信息流类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTNativeAdapter.class)
                        .build()
        );
        // 信息流 自渲染 类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_NATIVE_VIEW)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTNativeViewAdapter.class)
                        .build()
        );
        // Draw信息流 类型
        AdvertisersConfigBridge.addOriginalLoadConfigBeanList(
                new OriginalLoadConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_DRAW_NATIVE)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTDrawNativeAdapter.class)
                        .build()
        );
        // 信息流 影视频 类型
        AdvertisersConfigBridge.addOriginalVideoContentConfigBeanList(
                new OriginalVideoContentConfigBeanBridge.Builder()
                        .setAdapterType(AdapterType.ADAPTER_TYPE_VIDEO_CONTENT_TUBE)
                        .setAdvertisers(ADVERTISERS)
                        .setSdkAdapterClass(GDTVideoContentTubeAdapter.class)
                        .build()
        );
    }

    /**
     * Makes no call of its own beyond the lookup; the appId and appName go straight to the init
     * adapter.
     */
    @Override
    public void init(String appId, String appName) {
        BaseInit.getInstance(GDTInitAdapter.class).init(appId, appName);
    }

    /**
     * Forwards appId and appName unchanged, in the same way as init.
     */
    @Override
    public void start(String appId, String appName) {
        BaseInit.getInstance(GDTInitAdapter.class).start(appId, appName);
    }

    /**
     * The version string comes from the init adapter, not from the constants in this class.
     */
    @Override
    public String getCurrentVersion() {
        return BaseInit.getInstance(GDTInitAdapter.class).getCurrentVersion();
    }

    /**
     * The activity goes straight to the init adapter's test tool.
     */
    @Override
    public void startTestTool(Activity activity) {
        BaseInit.getInstance(GDTInitAdapter.class).startTestTool(activity);
    }

}
