/*
 * Initializes and starts the shared Sigmob WindAds SDK, and provides static helpers that the
 * Sigmob ad adapters use for bid reporting. init reports through startInit and then initSuccess or
 * initFail, and start reports through starting and then startSuccess or startFail, both from the
 * SDK callbacks. isTimeout, getADNID and getBidExtraInfo keep no state and are called from the
 * adapters' load-error and bid-result paths.
 */
package com.kc.openset.advertisers.sg;

import android.text.TextUtils;

import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.util.ContextUtils;
import com.sigmob.windad.OnInitializationListener;
import com.sigmob.windad.OnStartListener;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sigmob初始化
 */
public class SGInitAdapter extends BaseInit {

    private static final String TAG = "SGInitAdapter";

    @Override
    public String getCurrentVersion() {
        return WindAds.getVersion();
    }

    /**
     * A non-empty app id on the shared instance counts as already initialized: the method returns
     * right after startInit, so neither initSuccess nor initFail is reported for that call.
     * Otherwise an SGController is installed as the custom controller before ads.init is called.
     */
    @Override
    public void init(String appId, String appKey) {
        startInit("sigmob");
        WindAds ads = WindAds.sharedAds();
        if (!TextUtils.isEmpty(ads.getAppId())) {
            return;
        }
        WindAdOptions options = new WindAdOptions(appId, appKey);
        options.setCustomController(new SGController());
        ads.init(ContextUtils.getContext(), options, new OnInitializationListener() {
            @Override
            public void onInitializationSuccess() {
                initSuccess("sigmob");
                LogUtilsBridge.d(TAG, "SigMob init 成功 " + getCurrentVersion());
            }

            @Override
            public void onInitializationFail(String error) {
                initFail("sigmob");
                LogUtilsBridge.e(TAG, "SigMob init 失败 error=" + error);
            }
        });
    }

    /**
     * The personalized-ad and debug flags from GlobalConfigBridge are applied to the shared
     * instance before start is called.
     */
    @Override
    public void start(String appId, String appKey) {
        starting("sigmob");
        WindAds ads = WindAds.sharedAds();
        ads.setPersonalizedAdvertisingOn(GlobalConfigBridge.isOpenPersonalizedAd());
        ads.setDebugEnable(GlobalConfigBridge.isDebug());
        ads.start(new OnStartListener() {
            @Override
            public void onStartSuccess() {
                startSuccess("sigmob");
                LogUtilsBridge.d(TAG, "SigMob start 成功 " + getCurrentVersion());
            }

            @Override
            public void onStartFail(String error) {
                startFail("sigmob");
                LogUtilsBridge.e(TAG, "SigMob start 失败 error=" + error);
            }
        });
    }

    /**
     * 判断是否请求超时
     *
     * @param errorCode 错误码
     * @return true：超时，false：非超时
     */
    public static boolean isTimeout(int errorCode) {
        // Exactly these three SDK error codes count as timeouts; for any other code, bidFail falls
        // back to the low-price reason.
        return errorCode == 600100 || errorCode == 600105 || errorCode == 620001;
    }

    /**
     * 获取ADNID
     *
     * @param winAdData 胜出方广告平台信息
     * @return 对应 SG 要求的广告平台标识
     */
    public static int getADNID(WinAdData winAdData) {
        // Any name outside the four listed cases falls through to 10001.
        String advertisers = winAdData.getAdvertisers();
        switch (advertisers) {
            case "sigmob":
                return 1;
            case "baidu":
                return 5;
            case "guangdiantong":
                return 3;
            case "gromore":
                return 2;
            default:
                return 10001;
        }
    }

    /**
     * Sigmob bidding额外参数
     * @param map 上报参数
     * @return json字符串
     */
    public static String getBidExtraInfo(Map<String, Object> map) {
        // Each entry is copied into a JSONObject. If put throws for a key, the error is printed
        // and only that key is left out. Key order follows the HashMap's iteration order, which is
        // not fixed.
        Set<String> set = map.keySet();
        JSONObject obj = new JSONObject();
        for (String key : set) {
            try {
                obj.put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj.toString();
    }

}
