/*
 * Sets up the TTAdSdk mediation SDK in two steps that report progress to BaseInit under the
 * "gromore" name. init configures the SDK with the config from getTTAdConfig and reports success
 * as soon as TTAdSdk.init returns. start then starts the SDK and reports success or failure from
 * its callback. The test tool opens only when GlobalConfigBridge allows it for the activity and
 * the tool class can be loaded.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.util.ContextUtils;

public class GMInitAdapter extends BaseInit {

    private static final String TAG = "GMInitAdapter";

    @Override
    public String getCurrentVersion() {
        return TTAdSdk.getAdManager().getSDKVersion();
    }


    @Override
    public void init(String appId, String appKey) {
        startInit("gromore");
        TTAdSdk.init(ContextUtils.getContext(), getTTAdConfig(appId));
        // Success here means only that TTAdSdk.init returned; whether the SDK actually runs is
        // reported later by the start callback.
        initSuccess("gromore");
    }

    @Override
    public void start(String appId, String appKey) {
        starting("gromore");
        TTAdSdk.start(new TTAdSdk.Callback() {

            @Override
            public void success() {
                // Logs the SDK version together with success, read through getCurrentVersion.
                LogUtilsBridge.d(TAG, "GroMore初始化成功 " + getCurrentVersion());
                startSuccess("gromore");
            }

            @Override
            public void fail(int code, String msg) {
                LogUtilsBridge.e(TAG, "GM初始化失败 code=" + code + "-message=" + msg);
                startFail("gromore");
            }
        });
    }


    @Override
    public void startTestTool(Activity activity) {
        if (GlobalConfigBridge.isSafe(activity)) {
            if (isHasAdapter()) {
                GMToolsManager.startTestTool(activity);
            }
        }
    }

    /**
     * Probes the classpath by class name; when the class is missing the stack trace is printed and
     * false is returned instead of failing.
     */
    private boolean isHasAdapter() {
        try {
            Class.forName("com.bytedance.mtesttools.api.TTMediationTestTool");
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Builds a new config on each call, so debug mode follows GlobalConfigBridge.isDebug at the
     * moment it is called.
     */
    public static TTAdConfig getTTAdConfig(String appId) {

        TTAdConfig.Builder builder = new TTAdConfig.Builder()
                .appId(appId)
                .debug(GlobalConfigBridge.isDebug()).allowShowNotify(true)
                .useMediation(true).supportMultiProcess(true)
                .customController(new GMController());

        return builder.build();
    }

}
