/*
 * Sets up the Kuaishou ad SDK for this ad framework and builds the data that Kuaishou bid reports
 * need. init starts SDK initialization once per app id and first stores any previous app id in
 * KsIDManager. It reports progress to the BaseInit hooks under the name "kuaishou", both from the
 * direct call and from the SDK callbacks. start must follow init to run KsAdSDK.start. The static
 * helpers turn a winning ad's data into an AdExposureFailedReason and write win or loss details as
 * JSON strings for the ad adapters.
 */
package com.kc.openset.advertisers.ks;

import android.text.TextUtils;

import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseInit;
import com.kc.openset.hook.KsIDManager;
import com.kc.openset.util.ContextUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.SdkConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KSInitAdapter extends BaseInit {
    private static final String TAG = "KSInitAdapter";

    @Override
    public String getCurrentVersion() {
        return KsAdSDK.getSDKVersion();
    }

    @Override
    public void init(String appId, String appKey) {
        // Returns early when the SDK already holds this app id, so no second init and no init
        // callbacks. A null appId throws here.
        if (appId.equals(KsAdSDK.getAppId())) {
            return;
        }
        // When the SDK already held a different app id, that id is stored in KsIDManager with
        // false before init replaces it. An empty or null current id is skipped.
        if (!TextUtils.isEmpty(KsAdSDK.getAppId())) {
            KsIDManager.getInstance().putAppId(KsAdSDK.getAppId(),false);
        }
        // Both callbacks go into the config, so init results arrive later through
        // initSuccess/initFail and start results through startSuccess/startFail, apart from the
        // boolean that init returns.
        SdkConfig sdkConfig = new SdkConfig.Builder().appId(appId)
                .customController(new KsController()).showNotification(true)
                .debug(GlobalConfigBridge.isDebug()).setInitCallback(getInitCallBack())
                .setStartCallback(getStartCallBack()).build();
        // Personal and programmatic recommendation both follow the same global personalized-ad
        // switch, and both are set before KsAdSDK.init.
        KsAdSDK.setPersonalRecommend(GlobalConfigBridge.isOpenPersonalizedAd());
        KsAdSDK.setProgrammaticRecommend(GlobalConfigBridge.isOpenPersonalizedAd());
        boolean suc = KsAdSDK.init(ContextUtils.getContext(), sdkConfig);

        // startInit is called whatever init returned; the boolean only chooses between the debug
        // and error log.
        startInit("kuaishou");

        if (suc){
            LogUtilsBridge.d(TAG,"快手初始化方法调用成功 "+KsAdSDK.getSDKVersion());
        }else {
            LogUtilsBridge.e(TAG,"快手初始化方法调用失败 "+KsAdSDK.getSDKVersion());
        }
    }

    @Override
    public void start(String appId,String appKey) {
        starting("kuaishou");

        // startSuccess is reported as soon as KsAdSDK.start returns, and the start callback given
        // in init may report success or failure again later.
        KsAdSDK.start();

        startSuccess("kuaishou");
    }


    private KsInitCallback getInitCallBack(){
        return new KsInitCallback() {
            @Override
            public void onFail(int errorCode, String errorMessage) {
                initFail("kuaishou");
                LogUtilsBridge.e(TAG,"快手初始化返回失败，errorCode:"+errorCode+",errorMessage="+errorMessage);
            }

            @Override
            public void onSuccess() {
                initSuccess("kuaishou");
                LogUtilsBridge.d(TAG,"快手初始化返回成功");
            }
        };
    }

    private KsInitCallback getStartCallBack(){
        return new KsInitCallback() {
            @Override
            public void onFail(int errorCode, String errorMessage) {
                startFail("kuaishou");
                LogUtilsBridge.e(TAG,"快手初始化start失败，errorCode:"+errorCode+",errorMessage="+errorMessage);
            }

            @Override
            public void onSuccess() {
                startSuccess("kuaishou");
                LogUtilsBridge.d(TAG,"快手初始化start成功");
            }
        };
    }



    /**
     * 获取快手竞败上报信息
     * @param failedReason AdExposureFailedReason
     * @param failedType int
     * @return String
     */
    public static String getBidFailExtraInfo(AdExposureFailedReason failedReason, int failedType){
        // The reason key holds the failure type and the other keys are copied from failedReason. A
        // JSONException is only printed, and whatever was put before it is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("reason", failedType);
            json.put("adnType", failedReason.adnType);
            json.put("adnName", failedReason.adnName);
            json.put("winEcpm", failedReason.winEcpm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 获取快手竞胜上报信息
     * @param price int
     * @param secondPrice int
     * @return String
     */
    public static String getBidSuccessExtraInfo(int price,int secondPrice){
        // For example, price 100 and secondPrice 90 give {"price":100,"secondPrice":90}.
        JSONObject json = new JSONObject();
        try{
            json.put("price",price);
            json.put("secondPrice",secondPrice);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 快手获取最优广告竞价失败
     *
     * @return reason
     */
    public static AdExposureFailedReason getBiddingFailReason(WinAdData winAdData) {
        AdExposureFailedReason reason = new AdExposureFailedReason();
        reason.winEcpm = winAdData.getPrice();
        // A Kuaishou win gets adnType 1 and no adnName; any other winner gets adnType 2 and a name
        // chosen by the switch below.
        if (Objects.equals(winAdData.getAdvertisers(), "kuaishou")) {
            //快手自己的广告
            reason.setAdnType(1);
        } else {
            //其他平台的广告
            reason.setAdnType(2);
            // Only three names are mapped: gromore is reported as chuanshanjia, guangdiantong and
            // baidu as themselves, and every other advertiser as other.
            switch (winAdData.getAdvertisers()) {
                case "gromore":
                    reason.setAdnName("chuanshanjia");
                    break;
                case "guangdiantong":
                    reason.setAdnName("guangdiantong");
                    break;
                case "baidu":
                    reason.setAdnName("baidu");
                    break;
                default:
                    reason.setAdnName("other");
                    break;
            }
        }
        //上报竞胜广告信息
        reason.adTitle = winAdData.getAdTitle();
        reason.adUserName = winAdData.getAdUserName();
        reason.isShow = 1;
        return reason;
    }
}
