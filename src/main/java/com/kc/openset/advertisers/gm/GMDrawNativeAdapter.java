/*
 * Adapts a single draw-feed ad from the TTAdSdk mediation layer to the BaseDrawNativeBridge
 * lifecycle. toLoadAd builds a screen-sized AdSlot on a worker through ThreadUtils and requests
 * one ad. The load listener keeps the first result in mTtDrawFeedAd only if it carries a mediation
 * manager, then reports success or failure to the base bridge. toShowAd must follow a successful
 * load: it attaches render and dislike listeners, renders, and hands the ad view to the base class
 * while keeping a weak reference that the click and impression callbacks read. The price,
 * readiness and request-id getters all read through the ad's mediation manager and its show eCPM
 * info.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.kc.openset.ad.base.bridge.BaseDrawNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.ScreenUtilBridge;
import com.kc.openset.util.ThreadUtils;
import com.kc.openset.util.TrackUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;

/**
 * GroMore Draw 信息流适配器
 */
public class GMDrawNativeAdapter extends BaseDrawNativeBridge {

    private static final String TAG = "GMDrawNativeAdapter";
    /**
     * Set only by a load callback whose first ad has a non-null mediation manager, and cleared by
     * destroyAd; every getter below treats null as nothing loaded.
     */
    private TTDrawFeedAd mTtDrawFeedAd;
    private static final String FRONT = "GM";
    private static final String ADVERTISERS = "gromore";
    /**
     * Held weakly so this adapter does not keep the rendered view alive; the click and impression
     * callbacks forward whatever view is still reachable, or null.
     */
    private WeakReference<View> mNativeView;

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public void destroyAd() {
        // Dropping both references makes isUsable return false and getEcpm fall back to the
        // null-ad default price until another load succeeds.
        if (mTtDrawFeedAd != null) {
            mTtDrawFeedAd.destroy();
            mTtDrawFeedAd = null;
        }
        mNativeView = null;
    }

    @Override
    public void toLoadAd() {
        // Slot building and the load request run through ThreadUtils.runOnThread; the outcome
        // arrives later through the listener in loadAndSetAdLoadListener.
        ThreadUtils.runOnThread(() -> {
            DisplayMetrics metrics = ScreenUtilBridge.getMetrics(getContext());
            // The accepted image size is the full screen in pixels, e.g. a 1080x2400 display asks
            // for 1080x2400, and only one ad is requested, matching the list.get(0) in the load
            // callback.
            AdSlot adSlot = new AdSlot.Builder().setCodeId(getPosId())
                    .setImageAcceptedSize(metrics.widthPixels, metrics.heightPixels)
                    .setAdCount(1).build();
            loadAndSetAdLoadListener(adSlot);
        });
    }

    @Override
    public void toShowAd(Activity act) {
        // Listeners are attached before render() so render results and later show and click events
        // reach the bridge; mTtDrawFeedAd must already be set by a successful load.
        setAdRenderListener(mTtDrawFeedAd);
        //设置dislike回调
        setAdDisLikeListener(act, mTtDrawFeedAd);
        //调用render，开始渲染模板广告。
        mTtDrawFeedAd.render();
        // The view is read after render() and stored weakly before drawNativeLoadToShow, so the
        // impression and click callbacks can pass it on.
        View view = mTtDrawFeedAd.getAdView();
        mNativeView = new WeakReference<>(view);
        //开始在信息流上展示广告
        drawNativeLoadToShow(view);
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isSecondTo) {
    }

    private void loadAndSetAdLoadListener(AdSlot adSlot) {

        // A new TTAdNative is created for each load from the current activity.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(getActivity());
        mTTAdNative.loadDrawFeedAd(adSlot, new TTAdNative.DrawFeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            @Override
            public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {

                // A null or empty list counts as a load failure with a fixed internal code, so
                // each response path reports exactly one outcome to the bridge.
                if (list == null || list.isEmpty()) {
                    String errorMsg = "GroMore Draw广告加载成功，但是返回对象为空。list=" + list;
                    doAdLoadFailed(String.valueOf(70020), errorMsg);
                    return;
                }

                TTDrawFeedAd ttDrawFeedAd = list.get(0);

                // An ad without a mediation manager is rejected here because getEcpm, getRawEcpm,
                // isUsable and getParentAdId all read through it.
                if (ttDrawFeedAd.getMediationManager() == null) {
                    doAdLoadFailed(String.valueOf(70020), "GroMore Draw广告加载成功，但是返回对象为空。mediationManager=null");
                    return;
                }

                // Stored before doAdLoadSuccess so code reacting to the success already sees the
                // ad through the getters.
                mTtDrawFeedAd = ttDrawFeedAd;
                doAdLoadSuccess();
            }
        });
    }

    /**
     * Dislike events are only logged; the selection index, reason text and flag are written out as
     * received.
     */
    private void setAdDisLikeListener(Activity act, TTDrawFeedAd ttDrawFeedAd) {

        //设置dislike回调
        ttDrawFeedAd.setDislikeCallback(act, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                LogUtilsBridge.writeD(getLogTag(), "onShow");
            }

            @Override
            public void onSelected(int i, String s, boolean b) {
                LogUtilsBridge.writeD(getLogTag(), "i=" + i + " s=" + s + " b=" + b);
            }

            @Override
            public void onCancel() {
                LogUtilsBridge.writeD(getLogTag(), "onCancel");
            }
        });
    }

    /**
     * Maps the express-render callbacks onto the bridge: show and click become impression and
     * click events with the stored view, a render failure becomes a show failure with the SDK code
     * as text, and render success is only logged.
     */
    private void setAdRenderListener(TTDrawFeedAd ttDrawFeedAd) {
        ttDrawFeedAd.setExpressRenderListener(new MediationExpressRenderListener() {
            @Override
            public void onAdClick() {

                // mNativeView is null before toShowAd and after destroyAd, and its view may
                // already be collected, so null can be forwarded.
                doAdClick(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onAdShow() {

                doAdImp(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {

                doAdShowFail(String.valueOf(code), msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isMediationRender) {

                LogUtilsBridge.writeD(getLogTag(), "onRenderSuccess view=" + view + " width=" + width + " height=" + height + " 是否是模板=" + isMediationRender);

            }
        });


    }


    /**
     * Converts the show eCPM string to an int by BigDecimal truncation toward zero, e.g. "1234.56"
     * gives 1234 and "-0.9" gives 0. A missing ad returns the null-ad default price; a missing
     * manager, missing eCPM info, or a null or unparsable string each upload an error log and
     * return the exception default price.
     */
    @Override
    public int getEcpm() {
        if (null == mTtDrawFeedAd) {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }

        MediationBaseManager mediationManager = mTtDrawFeedAd.getMediationManager();
        if (mediationManager == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，mediationManager=null");
            return getExceptionBidDefaultPrice();
        }

        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
        if (showEcpm == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，MediationAdEcpmInfo=null");
            return getExceptionBidDefaultPrice();
        }

        // Declared before the try so the catch can include the raw value in its log; it stays
        // empty if reading it throws.
        String ecpm = "";
        try {
            ecpm = showEcpm.getEcpm();
            return new BigDecimal(ecpm).intValue();
        } catch (Exception e) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + ecpm + " 异常信息=" + TrackUtils.getTrackStr(e));
            return getExceptionBidDefaultPrice();
        }
    }

    /**
     * Same lookup chain as getEcpm but without logging or conversion: any missing link gives null,
     * otherwise the SDK string as it is.
     */
    @Override
    public String getRawEcpm() {
        if (null == mTtDrawFeedAd) {
            return null;
        }

        MediationBaseManager mediationManager = mTtDrawFeedAd.getMediationManager();
        if (mediationManager == null) {
            return null;
        }

        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
        if (showEcpm == null) {
            return null;
        }

        return showEcpm.getEcpm();
    }

    /**
     * True only when an ad is loaded, it has a mediation manager, and that manager reports ready.
     */
    @Override
    public boolean isUsable() {
        if (mTtDrawFeedAd == null) {
            return false;
        }

        MediationBaseManager mediationManager = mTtDrawFeedAd.getMediationManager();
        if (mediationManager == null) {
            return false;
        }

        return mediationManager.isReady();
    }

    /**
     * Returns the request id from the show eCPM info, or an empty string when the ad, manager or
     * info is missing.
     */
    @Override
    public String getParentAdId() {
        if (mTtDrawFeedAd == null) {
            return "";
        }

        MediationBaseManager mediationManager = mTtDrawFeedAd.getMediationManager();
        if (mediationManager == null) {
            return "";
        }

        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
        if (showEcpm == null) {
            return "";
        }

        return showEcpm.getRequestId();
    }


    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }


}
