/*
 * Initializes the BeiZi SDK for the framework and maps advertiser keys to the network codes the
 * banner and interstitial adapters put in their bid win and loss reports.
 */
package com.kc.openset.advertisers.bz;

import android.text.TextUtils;

import com.beizi.fusion.BeiZiInitCallBack;
import com.beizi.fusion.BeiZis;
import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.util.ContextUtils;

public class BZInItAdapter extends BaseInit {

    private static final String TAG = "BZInItAdapter";

    /**
     * Returns a fixed code string for each listed advertiser key and "9999" for any other key; for
     * example "kuaishou" gives "1019". A null key throws NullPointerException from the string
     * switch.
     */
    public static String getADNInfo(String advertisers) {
        switch (advertisers) {
            case "adscope":
                return "6666";
            case "gromore":
                return "1022";
            case "kuaishou":
                return "1019";
            case "baidu":
                return "1018";
            case "guangdiantong":
                return "1012";
            case "hailiang":
                return "1030";
            default:
                return "9999";
        }
    }

    @Override
    public void start(String appId, String appKey) {
        String oaid = GlobalConfigBridge.getOAID();
        // An empty OAID from the global config is passed to asyncInit as null.
        if (TextUtils.isEmpty(oaid)) {
            oaid = null;
        }
        BeiZis.asyncInit(ContextUtils.getContext(), appId, new BZController(), null, oaid, new BeiZiInitCallBack() {
            @Override
            public void success() {
                startSuccess("adscope");
            }

            @Override
            public void fail(int code, String msg) {
                LogUtilsBridge.d(TAG, "倍孜初始化失败 errorCode=" + code + ",errorMessage=" + msg);
                startFail("adscope");
            }
        });
    }

    @Override
    public void init(String appId, String appKey) {
        // Marks initialization as started and succeeded immediately, without waiting on the SDK,
        // then applies the personalized-ad switch from the global config.
        startInit("adscope");
        initSuccess("adscope");
        BeiZis.setSupportPersonalized(GlobalConfigBridge.isOpenPersonalizedAd());
    }

    @Override
    public String getCurrentVersion() {
        return BeiZis.getSdkVersion();
    }
}
