/*
 * Loads and shows one full-screen video ad from the kuaishou SDK, in the same flow as the draw
 * adapter. toLoadAd requests a single ad, and the load callback stores the first result in
 * mKsFullScreenVideoAd. toShowAd attaches the interaction listener before showing that ad in the
 * given activity. Win and loss reports go to the stored object, and destroyAd drops it.
 * Availability comes from the SDK's own isAdEnable flag instead of a local cache timer.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.kc.openset.ad.base.bridge.BaseFullBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.List;

public class KSFullAdapter extends BaseFullBridge {
    private final static String TAG = "KSFullAdapter";

    private final static String ADVERTISERS = "kuaishou";

    private final static String FRONT = "KS";

    private KsFullScreenVideoAd mKsFullScreenVideoAd;

    @Override
    public void bidFail(WinAdData adData, boolean isLoadFail) {
        // A loss that came from a load failure is not reported to the SDK at all.
        if (isLoadFail) {
            return;
        }
        // Without a loaded ad there is nothing to report the loss on, so an error is uploaded and
        // the method returns before touching the SDK.
        if (mKsFullScreenVideoAd == null) {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsFullScreenVideoAd=" + mKsFullScreenVideoAd,
                    getErrorTypeOther());
            return;
        }
        AdExposureFailedReason failedReason = KSInitAdapter.getBiddingFailReason(adData);
        // 广告仍可用时上报类型为2，否则为3
        int failedType = isUsable() ? 2 : 3;
        mKsFullScreenVideoAd.reportAdExposureFailed(failedType, failedReason);
        doBidFail(KSInitAdapter.getBidFailExtraInfo(failedReason, failedType));
        LogUtilsBridge.writeD(TAG, "竞败上报成功 " + "快手价格:" + getEcpm() + "  竞胜信息:" + adData + " isLoadFail:" + isLoadFail);
    }

    @Override
    public void bidSuccess(LossAdData adData) {
        if (mKsFullScreenVideoAd != null) {
            // The SDK and doBidSuccess receive the same price and computed second price, keeping
            // both win reports consistent.
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            mKsFullScreenVideoAd.setBidEcpm(getPrice(), secondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(), secondPrice));
            LogUtilsBridge.writeD(TAG, "竞胜上报成功 " + "快手价格:" + getEcpm() + " 上报二价:" + secondPrice);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsFullScreenVideoAd=" + mKsFullScreenVideoAd,
                    getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        mKsFullScreenVideoAd = null;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public int getEcpm() {
        if (mKsFullScreenVideoAd != null) {
            return mKsFullScreenVideoAd.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        // When the ad object is missing, an error is uploaded and the base default price is used
        // instead of throwing.
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getParentAdId() {
        return "ks_full";
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public boolean isUsable() {
        // Relies on the SDK's isAdEnable rather than a cache timer, so the type 2 or 3 chosen in
        // bidFail follows that flag too.
        return mKsFullScreenVideoAd != null && mKsFullScreenVideoAd.isAdEnable();
    }

    @Override
    public void toLoadAd() {
        try {
            // A non-numeric position id makes Long.parseLong throw, and that exception, like any
            // failure in building or loading, is turned into a load failure.
            loadAndSetAdLoadListener(new KsScene.Builder(Long.parseLong(getPosId())).adNum(1).build());
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }

    @Override
    public void toShowAd(Activity activity) {
        // Expects a completed load, as the stored ad is used without a null check. The listener is
        // set before showFullScreenVideoAd starts playback with a default KsVideoPlayConfig.
        setAdPlayEventListener(mKsFullScreenVideoAd);
        mKsFullScreenVideoAd.showFullScreenVideoAd(activity, new KsVideoPlayConfig.Builder().build());

    }

    private void loadAndSetAdLoadListener(KsScene ksScene) {
        KsAdSDK.getLoadManager().loadFullScreenVideoAd(ksScene, new KsLoadManager.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            @Override
            public void onFullScreenVideoAdLoad(@Nullable List<KsFullScreenVideoAd> list) {
                // Keeps only the first ad; a null or empty list is reported as a load failure
                // instead of a success.
                if (list != null && !list.isEmpty()) {
                    mKsFullScreenVideoAd = list.get(0);
                    doAdLoadSuccess();
                } else {
                    doAdLoadFailed(String.valueOf(70020), "快手全屏广告加载成功，但是返回对象为空。list=" + list);
                }
            }

            @Override
            public void onFullScreenVideoResult(@Nullable List<KsFullScreenVideoAd> list) {
                // This second result callback only logs, since the ad is already taken from
                // onFullScreenVideoAdLoad.
                LogUtilsBridge.writeD(TAG, "onFullScreenVideoResult list=" + list);
            }
        });
    }

    private void setAdPlayEventListener(KsFullScreenVideoAd ksFullScreenVideoAd) {
        ksFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new KsFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdClicked() {
                doAdClick();
            }

            @Override
            public void onPageDismiss() {
                // Dismissing the page is what reports the ad as closed.
                doAdClose();
            }

            @Override
            public void onSkippedVideo() {
                doAdSkip();
            }

            @Override
            public void onVideoPlayEnd() {
                doAdVideoEnd();
            }

            @Override
            public void onVideoPlayError(int code, int extra) {
                // Playback errors become a show failure, with the SDK's code and extra value
                // passed on as strings.
                doAdShowFail(String.valueOf(code), String.valueOf(extra));
            }

            @Override
            public void onVideoPlayStart() {
                // Playback start also counts as the impression, which is reported before the
                // video-start event.
                doAdImp();
                doAdVideoStart();
            }
        });
    }
}
