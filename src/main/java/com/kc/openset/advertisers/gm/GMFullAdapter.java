/*
 * Adapts a full-screen video ad from the TTAdSdk mediation layer to the BaseFullBridge lifecycle.
 * toLoadAd builds an AdSlot with the configured orientation and unmuted, full-volume mediation
 * settings, then requests the ad on a worker through ThreadUtils. The ad is stored and success
 * reported only when the SDK says it is cached, not when it first loads, so toShowAd, which
 * attaches the interaction listener and plays the video, needs that cached callback first. The
 * price, readiness and request-id getters read through the stored ad's mediation manager, and
 * destroyAd releases that manager.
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
import com.kc.openset.ad.base.bridge.BaseFullBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.bean.Orientation;
import com.kc.openset.util.ThreadUtils;
import com.kc.openset.util.TrackUtils;

import java.math.BigDecimal;

/**
 * 全屏视频
 */
public class GMFullAdapter extends BaseFullBridge {

    private static final String TAG = "GMFullAdapter";
    /**
     * Assigned only in onFullScreenVideoCached(TTFullScreenVideoAd) and cleared in destroyAd; null
     * means no playable ad.
     */
    private TTFullScreenVideoAd mTtFullScreenVideoAd;
    private static final String FRONT = "GM";
    private static final String ADVERTISERS = "gromore";

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public void destroyAd() {
        if (null != mTtFullScreenVideoAd) {

            // Destruction goes through the mediation manager and is skipped when the ad has none;
            // the field is cleared either way so the getters fall back to their empty results.
            MediationFullScreenManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
            if (null != mediationManager) {
                mediationManager.destroy();
            }

            mTtFullScreenVideoAd = null;
        }
    }

    @Override
    public void toLoadAd() {
        ThreadUtils.runOnThread(() -> {
            // Any orientation other than HORIZONTAL, null included, maps to 1.
            Orientation orientation = getOrientation();
            // 2 = 横屏, 1 = 竖屏
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(getPosId())
                    .setOrientation(orientation == Orientation.HORIZONTAL ? 2 : 1)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(false)
                            .setVolume(1f)
                            .setBidNotify(true)
                            .build())
                    .build();

            // A new TTAdNative is created for each load from the current activity.
            loadAndSetAdLoadListener(TTAdSdk.getAdManager().createAdNative(getActivity()), adSlot);
        });
    }

    @Override
    public void toShowAd(Activity act) {
        // The listener is set before showFullScreenVideoAd so onAdShow and later events reach the
        // bridge; mTtFullScreenVideoAd must already have been set by the cached callback.
        setAdPlayEventListener(mTtFullScreenVideoAd);
        mTtFullScreenVideoAd.showFullScreenVideoAd(act);
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isSecondTo) {
    }

    private void loadAndSetAdLoadListener(TTAdNative adNative, AdSlot adSlot) {
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            // Only logs; the ad is kept and success reported once the video is cached.
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                LogUtilsBridge.writeD(getLogTag(), "onFullScreenVideoAdLoad ttFullScreenVideoAd=" + ttFullScreenVideoAd);


            }

            // The no-argument cached variant is only logged; the overload below carries the ad
            // object.
            @Override
            public void onFullScreenVideoCached() {
                LogUtilsBridge.writeD(getLogTag(), "onFullScreenVideoCached");

            }


            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                LogUtilsBridge.writeD(getLogTag(), "onFullScreenVideoCached ttFullScreenVideoAd=" + ttFullScreenVideoAd);

                // Stored before doAdLoadSuccess so code reacting to the success already sees a
                // usable ad through the getters.
                mTtFullScreenVideoAd = ttFullScreenVideoAd;
                doAdLoadSuccess();
            }
        });
    }


    private void setAdPlayEventListener(TTFullScreenVideoAd ttFullScreenVideoAd) {

        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {

                // One show event yields both the video-start and the impression event, in that
                // order.
                doAdVideoStart();
                doAdImp();
            }

            @Override
            public void onAdVideoBarClick() {

                // A click on the video bar is what the bridge counts as an ad click.
                doAdClick();
            }

            @Override
            public void onAdClose() {

                doAdClose();
            }

            @Override
            public void onVideoComplete() {

                // Completion reports the video end to the bridge before logging.
                doAdVideoEnd();
                LogUtilsBridge.writeD(getLogTag(), "onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {

                doAdSkip();
            }

        });
    }

    /**
     * Parses the show eCPM string with BigDecimal and truncates toward zero, e.g. "88.9" gives 88.
     * A null ad returns the null-ad default price; a missing manager or info, or a null or
     * unparsable string, uploads an error log and returns the exception default price.
     */
    @Override
    public int getEcpm() {
        if (null == mTtFullScreenVideoAd) {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }

        MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
        if (mediationManager == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，mediationManager=null");
            return getExceptionBidDefaultPrice();
        }

        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
        if (showEcpm == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，MediationAdEcpmInfo=null");
            return getExceptionBidDefaultPrice();
        }

        // Declared outside the try so the catch can log the raw string; it stays empty if reading
        // it throws.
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
     * Null at the first missing link, otherwise the unparsed SDK string.
     */
    @Override
    public String getRawEcpm() {
        if (null == mTtFullScreenVideoAd) {
            return null;
        }

        MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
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
     * Ready only when the ad exists, it has a mediation manager, and that manager reports ready.
     */
    @Override
    public boolean isUsable() {
        if (mTtFullScreenVideoAd == null) {
            return false;
        }
        MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
        if (mediationManager == null) {
            return false;
        }
        return mediationManager.isReady();
    }

    /**
     * Empty string when any link is missing, otherwise the request id from the show eCPM info.
     */
    @Override
    public String getParentAdId() {
        if (mTtFullScreenVideoAd == null) {
            return "";
        }

        MediationBaseManager mediationManager = mTtFullScreenVideoAd.getMediationManager();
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
