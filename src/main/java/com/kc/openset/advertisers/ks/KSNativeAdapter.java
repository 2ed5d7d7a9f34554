/*
 * Adapts the Kuaishou feed ad to the BaseNativeBridge lifecycle. toLoadAd requests one ad for the
 * numeric position id and keeps the first result; toShowAd creates its feed view, renders it and
 * forwards render and interaction callbacks to the bridge's do* methods. mKsFeedAd is shared by
 * loading, showing, bidding and the cache check, so toShowAd must follow a successful load, and
 * destroyAd clears it. Bid wins and losses are reported back to the SDK, with prices and fail
 * reasons built by KSInitAdapter.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;

import com.kc.openset.ad.base.bridge.BaseNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.lang.ref.WeakReference;
import java.util.List;

public class KSNativeAdapter extends BaseNativeBridge {
    private static final String ADVERTISERS = "kuaishou";
    private static final String TAG = "KSNativeAdapter";

    private KsFeedAd mKsFeedAd;
    /**
     * Held weakly so the adapter does not keep the feed view and its Activity alive. Callbacks
     * pass null when the view was collected, never stored or cleared by destroyAd.
     */
    private WeakReference<View> mWeakReferenceNativeView;

    private static final String FRONT = "KS";

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public boolean isUsable() {
        // Fresh while less time than the default cache time has passed since caching, on the
        // elapsedRealtime clock. With start 10000 and cache time 30000, at 35000 the gap is 25000
        // and the ad is usable; at 41000 it is not.
        return mKsFeedAd != null && (SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime());
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public void toLoadAd() {
        try {
            // getPosId must parse as a long. A NumberFormatException, or any other exception while
            // building the scene or starting the load, becomes load failure 70015 instead of
            // propagating.
            KsScene scene = new KsScene.Builder(Long.parseLong(getPosId()))
                    .adNum(1)
                    .build();
            loadAndSetAdLoadListener(scene);
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }


    @Override
    public void toShowAd(Activity activity) {
        // Needs a prior successful load; with mKsFeedAd null this call throws
        // NullPointerException. The view is stored before render and listeners are set, so their
        // callbacks can report it.
        View view = mKsFeedAd.getFeedView(activity);
        mWeakReferenceNativeView = new WeakReference<>(view);
        setAdRenderListener(mKsFeedAd);
        setAdPlayEventListener(mKsFeedAd);
    }

    @Override
    public String getParentAdId() {
        return "ks_native";
    }

    @Override
    public int getEcpm() {
        // Without a loaded ad, an error is logged and the bridge's default price for a missing ad
        // object is returned.
        if (mKsFeedAd != null) {
            return mKsFeedAd.getECPM();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mKsFeedAd != null) {
            //二价计算等多个参数
            int bidSecondPrice = BaseConfig.getSecondPrice(getPrice());
            // Reports the bridge price together with the second price derived from it by
            // BaseConfig.
            mKsFeedAd.setBidEcpm(getPrice(), bidSecondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(), bidSecondPrice));
            LogUtilsBridge.writeD(TAG, "竞胜上报成功 快手价格:" + getEcpm() + " 上报二价:" + bidSecondPrice);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsFeedAd=" + mKsFeedAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLoadFail) {
        // Load failures return with no report, so the log at the end always prints isLoadFail
        // false.
        if (isLoadFail) {
            return;
        }
        if (mKsFeedAd == null) {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsFeedAd=" + mKsFeedAd, getErrorTypeOther());
            return;
        }
        AdExposureFailedReason reason = KSInitAdapter.getBiddingFailReason(winAdData);
        // Type 2 while the cached ad is still fresh, 3 once its cache time has passed.
        int failType = isUsable() ? 2 : 3;
        mKsFeedAd.reportAdExposureFailed(failType, reason);
        doBidFail(KSInitAdapter.getBidFailExtraInfo(reason, failType));
        LogUtilsBridge.writeD(TAG, "竞败上报成功 快手价格:" + getEcpm() + "  竞胜信息:" + winAdData + " isLoadFail:" + false);
    }

    @Override
    public void destroyAd() {
        // After this, isUsable returns false and toShowAd would throw. Callbacks still pending
        // pass a null view.
        mKsFeedAd = null;
        mWeakReferenceNativeView = null;
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * 加载广告并设置广告加载的回调监听
     */
    private void loadAndSetAdLoadListener(KsScene scene) {
        KsAdSDK.getLoadManager().loadConfigFeedAd(scene, new KsLoadManager.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            @Override
            public void onFeedAdLoad(@Nullable List<KsFeedAd> list) {
                // The scene asks for one ad, so only the first element is kept. A null or empty
                // list counts as load failure 70020.
                if (list == null || list.isEmpty()) {
                    doAdLoadFailed(String.valueOf(70020), "快手信息流广告加载成功，但是返回对象为空。list=" + list);
                    return;
                }
                mKsFeedAd = list.get(0);
                doAdLoadSuccess();
            }
        });


    }

    /**
     * 渲染监听
     */
    private void setAdRenderListener(KsFeedAd ksFeedAd) {
        ksFeedAd.render(new KsFeedAd.AdRenderListener() {
            @Override
            public void onAdRenderFailed(int code, String msg) {
                // Render failure reports the stored feed view, while success reports the view the
                // SDK hands back.
                doAdRenderFail(mWeakReferenceNativeView == null ? null : mWeakReferenceNativeView.get(), String.valueOf(code), msg);
            }

            @Override
            public void onAdRenderSuccess(View view) {
                doAdRenderSuccess(view);
            }
        });
    }

    /**
     * 设置广告播放状态监听
     */
    private void setAdPlayEventListener(KsFeedAd ksFeedAd) {
        ksFeedAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                // 广告被点击
                doAdClick(mWeakReferenceNativeView == null ? null : mWeakReferenceNativeView.get());
            }

            @Override
            public void onAdShow() {
                // 广告展示
                doAdImp(mWeakReferenceNativeView == null ? null : mWeakReferenceNativeView.get());
            }

            // 点击信息流广告的"不喜欢"按钮时调用
            @Override
            public void onDislikeClicked() {
                // A dislike click is reported to the bridge as closing the ad.
                doAdClose(mWeakReferenceNativeView == null ? null : mWeakReferenceNativeView.get());
            }

            // 广告关闭下载合规弹窗
            @Override
            public void onDownloadTipsDialogDismiss() {
                LogUtilsBridge.writeD(getLogTag(), "onDownloadTipsDialogDismiss");
            }

            // 广告展示下载合规弹窗
            @Override
            public void onDownloadTipsDialogShow() {
                LogUtilsBridge.writeD(getLogTag(), "onDownloadTipsDialogShow");
            }
        });
    }
}
