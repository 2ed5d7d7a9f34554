/*
 * Adapts a full-screen video ad from the mediation SDK to the BaseInterstitialBridge lifecycle.
 * toLoadAd builds an AdSlot inside ThreadUtils.runOnThread and requests the ad. The callback that
 * delivers the cached ad stores it in mTtFullScreenVideoAd and reports success; every other method
 * reads that field. toShowAd attaches the interaction listener that forwards show, click, close
 * and skip to the bridge, then shows the ad, so it depends on an earlier successful load.
 * isUsable, getEcpm, getRawEcpm and getParentAdId each walk from the ad to its mediation manager
 * to the show ECPM info, and destroyAd releases the manager and clears the field.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationFullScreenManager;
import com.kc.openset.ad.base.bridge.BaseInterstitialBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.bean.Orientation;
import com.kc.openset.util.ThreadUtils;
import com.kc.openset.util.TrackUtils;

import java.math.BigDecimal;

public class GMInterstitialAdapter extends BaseInterstitialBridge {

    private static final String TAG = "GMInterstitialAdapter";
    private static final String ADVERTISERS = "gromore";
    private static final String FRONT = "GM";

    /**
     * Set only by the cached-ad callback and cleared by destroyAd; while it is null there is
     * nothing to show, price or identify.
     */
    private TTFullScreenVideoAd mTtFullScreenVideoAd;

    @Override
    public void toLoadAd() {
        ThreadUtils.runOnThread(() -> {
            // Any orientation other than HORIZONTAL, including null, gives the portrait value in
            // the slot below.
            Orientation oriType = getOrientation();

            // 横屏为2，竖屏为1
            AdSlot.Builder build = new AdSlot.Builder()
                    .setCodeId(getPosId())
                    .setOrientation(oriType == Orientation.HORIZONTAL ? 2 : 1)
                    .setMediationAdSlot(new MediationAdSlot.Builder().setMuted(false).setVolume(1f).setBidNotify(true).build());

            // 创建TTAdNative对象,用于调用广告请求接口
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(getActivity());

            // The ad native is created from getActivity(), and the slot carries unmuted
            // full-volume playback with bid notification turned on.
            loadAndSetAdLoadListener(mTTAdNative,build.build());
        });
    }

    private void loadAndSetAdLoadListener(TTAdNative adNative, AdSlot adSlot){
        // 请求广告
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            // This overload has no ad argument and only logs; the overload that receives the ad
            // completes the load.
            @Override
            public void onFullScreenVideoCached() {
                LogUtilsBridge.writeD(getLogTag(), "onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                LogUtilsBridge.writeD(getLogTag(), "onFullScreenVideoCached ttFullScreenVideoAd=" + ttFullScreenVideoAd);
                // The ad is stored before doAdLoadSuccess so that anything the bridge calls in
                // response, such as isUsable or getEcpm, already sees it.
                mTtFullScreenVideoAd = ttFullScreenVideoAd;
                doAdLoadSuccess();
            }

            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            // This callback only logs, so success is reported only once the video is cached, not
            // when it first loads.
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                LogUtilsBridge.writeD(getLogTag(), "onFullScreenVideoAdLoad ttFullScreenVideoAd=" + ttFullScreenVideoAd);
            }
        });
    }

    /**
     * Maps SDK interaction callbacks onto bridge events; video completion is only logged and
     * raises no bridge event.
     */
    private void setAdPlayEventListener(TTFullScreenVideoAd ttFullScreenVideoAd){
        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                doAdImp();
            }

            @Override
            public void onAdVideoBarClick() {
                doAdClick();
            }

            @Override
            public void onAdClose() {
                doAdClose();
            }

            @Override
            public void onVideoComplete() {
                LogUtilsBridge.writeD(getLogTag(), "onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                doAdSkip();
            }
        });
    }

    /**
     * Must follow a successful load; the listener is attached before showing so the first onAdShow
     * already reaches doAdImp.
     */
    @Override
    public void toShowAd(Activity activity) {
        // 设置广告监听
        setAdPlayEventListener(mTtFullScreenVideoAd);
        // 展示广告
        mTtFullScreenVideoAd.showFullScreenVideoAd(activity);
    }

    /**
     * Usable only when the ad and its mediation manager both exist and the manager reports ready;
     * any missing link gives false.
     */
    @Override
    public boolean isUsable() {
        if(mTtFullScreenVideoAd == null){
            return false;
        }else{
            MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
            if(mediationManager == null){
                return false;
            }

            return mediationManager.isReady();
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {

    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isAuction) {

    }

    /**
     * Parses the show ECPM string with BigDecimal.intValue, which drops the fraction, so "123.9"
     * yields 123. A null ad uploads code 70043 and returns the null-object default price. A
     * missing manager or ECPM info, or a string that BigDecimal rejects (null, empty,
     * non-numeric), uploads 70035 and returns the exception default price.
     */
    @Override
    public int getEcpm() {
        if(mTtFullScreenVideoAd == null){
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }else{
            MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
            if(mediationManager == null){
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，mediationManager=null");
                return getExceptionBidDefaultPrice();
            }

            MediationAdEcpmInfo mediationAdEcpmInfo = mediationManager.getShowEcpm();
            if(mediationAdEcpmInfo == null){
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，MediationAdEcpmInfo=null");
                return getExceptionBidDefaultPrice();
            }else{
                // Starts as an empty string so the catch message can still print a value when
                // getEcpm itself throws.
                String ecpm = "";
                try{
                    ecpm = mediationAdEcpmInfo.getEcpm();
                    return new BigDecimal(ecpm).intValue();
                }catch(Exception e){
                    requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + ecpm + " 异常信息="+ TrackUtils.getTrackStr(e));
                    return getExceptionBidDefaultPrice();
                }
            }
        }
    }


    /**
     * Same lookup chain as getEcpm, but it returns the unparsed string, or null for any missing
     * link, instead of a default price.
     */
    @Override
    public String getRawEcpm(){
        if(mTtFullScreenVideoAd == null){
            return null;
        }else{
            MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
            if(mediationManager == null){
                return null;
            }

            MediationAdEcpmInfo mediationAdEcpmInfo = mediationManager.getShowEcpm();
            if(mediationAdEcpmInfo == null){
                return null;
            }else{
                return mediationAdEcpmInfo.getEcpm();
            }
        }
    }

    /**
     * 父广告ID，即当前展示广告的请求ID
     */
    @Override
    public String getParentAdId(){
        // Returns an empty string rather than null when the ad, manager or ECPM info is missing,
        // unlike getRawEcpm.
        if(this.mTtFullScreenVideoAd == null){
            return "";
        }else{
            MediationBaseManager mediationBaseManager = this.mTtFullScreenVideoAd.getMediationManager();
            if(mediationBaseManager == null){
                return "";
            }

            MediationAdEcpmInfo mediationAdEcpmInfo = mediationBaseManager.getShowEcpm();
            if(mediationAdEcpmInfo == null){
                return "";
            }else{
                return mediationAdEcpmInfo.getRequestId();
            }
        }
    }

    @Override
    public void destroyAd() {
        // Destroys the mediation manager and then nulls the field, so afterwards isUsable is false
        // and getEcpm takes the null-ad path; a second call does nothing.
        if(this.mTtFullScreenVideoAd != null) {
            MediationFullScreenManager manager = this.mTtFullScreenVideoAd.getMediationManager();
            if(manager != null) {
                manager.destroy();
            }

            this.mTtFullScreenVideoAd = null;
        }
    }

    /**
     * 对外提供日志tag，用于查问题
     */
    @Override
    public String getLogTag(){
        return TAG;
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }
}
