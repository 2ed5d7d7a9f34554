/*
 * Adapts one template-rendered feed ad from the mediation SDK to the BaseNativeBridge lifecycle.
 * toLoadAd requests a single ad sized to the screen width. The load callback keeps the first ad
 * only if its mediation manager reports express, and otherwise reports a load failure. toShowAd
 * attaches the render and dislike listeners and then calls render. The view obtained on render
 * success is held weakly in mNativeView so that impression, click and dislike-close events can
 * hand it to the bridge. Readiness and pricing follow ad, then mediation manager, then show ECPM
 * info, and destroyAd drops both the ad and the view reference.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.kc.openset.ad.base.bridge.BaseNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.ScreenUtilBridge;
import com.kc.openset.util.ThreadUtils;
import com.kc.openset.util.TrackUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;

public class GMNativeAdapter extends BaseNativeBridge {

    private static final String TAG = "GMNativeAdapter";

    private static final String ADVERTISERS = "gromore";

    private static final String FRONT = "GM";

    /**
     * Set only when a loaded ad is express; read by showing, readiness, pricing and destroy.
     */
    private TTFeedAd mTtFeedAd;

    /**
     * A weak reference, so the adapter does not keep the rendered view alive; get() can return
     * null, and that null is passed on to the bridge unchanged.
     */
    private WeakReference<View> mNativeView;

    @Override
    public void toLoadAd() {
        ThreadUtils.runOnThread(() -> {
            DisplayMetrics metrics = ScreenUtilBridge.getMetrics(getContext());

            // Both size settings pass 0 as the height and match only the width: on a
            // 1080-pixel-wide screen the request asks for 1080 by 0. setAdCount(1) matches the
            // single element read in onFeedAdLoad.
            AdSlot adSlot = new AdSlot.Builder()
                    //广告代码位ID
                    .setCodeId(getPosId())
                    //期望的图片尺寸，宽度为屏幕宽度
                    .setImageAcceptedSize(metrics.widthPixels, 0)
                    //期望模板广告view的尺寸，宽度为屏幕宽度
                    .setExpressViewAcceptedSize(metrics.widthPixels,0f)
                    .setMediationAdSlot(new MediationAdSlot.Builder().build())
                    .setAdCount(1)
                    .build();

            loadAndSetAdLoadListener(adSlot);
        });
    }

    private void loadAndSetAdLoadListener(AdSlot adSlot){
        // Each load creates a new ad native bound to getActivity().
        TTAdSdk.getAdManager().createAdNative(getActivity()).loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // A null or empty list counts as a failed load with code 70020, even though the
                // SDK reported success.
                if(list == null || list.isEmpty()){
                    doAdLoadFailed(String.valueOf(70020), "GroMore原生广告加载成功，但是返回对象为空。list="+list);
                    return;
                }else{
                    // Only the first ad is taken; any extra elements are ignored.
                    TTFeedAd ttFeedAd = list.get(0);
                    MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
                    if (mediationManager == null) {
                        doAdLoadFailed(String.valueOf(70020), "GroMore原生广告加载成功，但是返回对象为空。mediationManager="+mediationManager);
                        return;
                    } else {
                        //判断该广告返回类型，只接受模板广告
                        if (mediationManager.isExpress()) {
                            mTtFeedAd = ttFeedAd;
                            doAdLoadSuccess();
                            return;
                        } else {
                            // A non-express (self-rendered) ad is rejected with code 70033 and is
                            // not stored, so mTtFeedAd is left unchanged.
                            doAdLoadFailed(String.valueOf(70033), "GroMore原生广告加载成功，广告返回类型错误。请求的是原生广告，但是可能广告位配置错误或者广告位使用错误，导致返回的广告类型是自渲染广告。isExpress=" + mediationManager.isExpress());
                        }
                    }
                }
            }
        });
    }

    /**
     * Choosing a dislike option closes the ad through the bridge with the rendered view, or with
     * null if nothing has rendered yet; show and cancel only log.
     */
    private void setAdDislikeListener(Activity activity, TTFeedAd ttFeedAd){
        ttFeedAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                LogUtilsBridge.writeD(getLogTag(), "onShow");
            }

            @Override
            public void onSelected(int i, String s, boolean b) {
                LogUtilsBridge.writeD(getLogTag(), "i="+i+" s="+s+" b="+b);
                doAdClose(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onCancel() {
                LogUtilsBridge.writeD(getLogTag(), "onCancel");
            }
        });
    }

    /**
     * On render success the view comes from ttFeedAd.getAdView(), not from the callback's view
     * argument. It is stored weakly before viewLoadToShow, so later impression and click events
     * can find it. A render failure is reported as a show failure with the SDK code.
     */
    private void setAdRenderListener(TTFeedAd ttFeedAd){
        MediationExpressRenderListener adRenderListener = new MediationExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isMediationRender) {
                LogUtilsBridge.writeD(getLogTag(), "onRenderSuccess view="+view+" width="+width+" height="+height+" 是否是模板="+isMediationRender);
                View adView = ttFeedAd.getAdView();
                mNativeView = new WeakReference<>(adView);
                viewLoadToShow(adView);
            }

            @Override
            public void onAdShow() {
                // Impression and click pass the stored view, which is null if onRenderSuccess has
                // not run or the view has been collected.
                doAdImp(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onAdClick() {
                doAdClick(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                doAdShowFail(String.valueOf(code), msg);
            }
        };
        ttFeedAd.setExpressRenderListener(adRenderListener);
    }

    /**
     * Requires a successful load. Both listeners are set before render() so that the render result
     * and dislike choices reach this adapter.
     */
    @Override
    public void toShowAd(Activity activity) {
        // 设置渲染监听
        setAdRenderListener(mTtFeedAd);
        // 设置不喜欢监听
        setAdDislikeListener(activity, mTtFeedAd);

        // 调用render开始渲染广告
        mTtFeedAd.render();
    }

    /**
     * Usable only when the ad and its mediation manager exist and the manager reports ready.
     */
    @Override
    public boolean isUsable() {
        if(mTtFeedAd == null){
            return false;
        }else{
            MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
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
     * Parses the show ECPM string with BigDecimal.intValue, dropping the fraction, so "88.5"
     * becomes 88. A null ad uploads code 70043 and returns the null-object default price. A
     * missing manager or ECPM info, or an unparsable string, uploads 70035 and returns the
     * exception default price.
     */
    @Override
    public int getEcpm() {
        if(mTtFeedAd == null){
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }else{
            MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
            if(mediationManager == null){
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，mediationManager=null");
                return getExceptionBidDefaultPrice();
            }

            MediationAdEcpmInfo mediationAdEcpmInfo = mediationManager.getShowEcpm();
            if(mediationAdEcpmInfo == null){
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，MediationAdEcpmInfo=null");
                return getExceptionBidDefaultPrice();
            }else{
                // Empty to start with so the failure message has something to print if getEcpm
                // throws before assignment.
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
     * Returns the unparsed ECPM string, or null wherever getEcpm would fall back to a default
     * price.
     */
    @Override
    public String getRawEcpm(){
        if(mTtFeedAd == null){
            return null;
        }else{
            MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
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
        // Gives an empty string for any missing link and otherwise the request ID of the shown ad.
        if(this.mTtFeedAd == null){
            return "";
        }else{
            MediationBaseManager mediationBaseManager = this.mTtFeedAd.getMediationManager();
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
        // Destroys the feed ad itself rather than its manager. mNativeView is cleared whether or
        // not an ad existed, so any later event passes a null view.
        if(mTtFeedAd != null) {
            mTtFeedAd.destroy();
            mTtFeedAd = null;
        }

        mNativeView = null;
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
