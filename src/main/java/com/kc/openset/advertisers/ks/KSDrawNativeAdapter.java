/*
 * Loads and shows one vertical draw video ad from the kuaishou SDK and reports its events and
 * bidding outcome to the base bridge. toLoadAd requests a single ad by numeric position id. The
 * load callback keeps the first returned KsDrawAd in mKsDrawAd, and toShowAd attaches the
 * interaction listener, builds the view and hands it to drawNativeLoadToShow. The bid methods
 * report win or loss on that same object. Once destroyAd clears it, getEcpm falls back to a
 * default price and isUsable returns false.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;

import com.kc.openset.ad.base.bridge.BaseDrawNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.List;

public class KSDrawNativeAdapter extends BaseDrawNativeBridge {

    private final static String TAG = "KSNativeAdapter";

    private final static String ADVERTISERS = "kuaishou";

    private final static String FRONT = "KS";

    private KsDrawAd mKsDrawAd;

    private View mDrawView;

    @Override
    public void bidFail(WinAdData adData, boolean isLoadFail) {
        if (isLoadFail) {
            return;
        }
        if (mKsDrawAd == null) {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsDrawAd=" + mKsDrawAd,
                    getErrorTypeOther());
            return;
        }
        AdExposureFailedReason failedReason = KSInitAdapter.getBiddingFailReason(adData);
        // 广告仍可用时上报类型为2，否则为3
        int failedType = isUsable() ? 2 : 3;
        mKsDrawAd.reportAdExposureFailed(failedType, failedReason);
        doBidFail(KSInitAdapter.getBidFailExtraInfo(failedReason, failedType));
        LogUtilsBridge.writeD(TAG, "竞败上报成功 " + "快手价格:" + getEcpm() + "  竞胜信息:" + adData + " isLoadFail:" + isLoadFail);
    }

    @Override
    public void bidSuccess(LossAdData adData) {
        if (mKsDrawAd != null) {
            // The winning price goes to the SDK together with a second price computed from it, and
            // the same pair is passed to doBidSuccess so both reports carry matching figures.
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            mKsDrawAd.setBidEcpm(getPrice(), secondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(), secondPrice));
            LogUtilsBridge.writeD(TAG, "竞胜上报成功 " + "快手价格:" + getEcpm() + " 上报二价:" + secondPrice);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsDrawAd=" + mKsDrawAd,
                    getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        mKsDrawAd = null;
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
        // With no ad object the price cannot be read, so an error is uploaded and the base default
        // price is returned instead of throwing.
        if (mKsDrawAd != null) {
            return mKsDrawAd.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getParentAdId() {
        return "ks_draw";
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public boolean isUsable() {
        // Usable means loaded and still inside the cache window, measured on the monotonic
        // elapsedRealtime clock. For example, an ad cached at 10,000 ms and checked at 70,000 ms
        // has 60,000 ms elapsed, which passes only if getDefaultCacheTime exceeds 60,000.
        return mKsDrawAd != null && SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime();
    }

    @Override
    public void toLoadAd() {
        try {
            // Long.parseLong throws for a non-numeric position id. That exception, or any other
            // raised while building the scene or starting the load, becomes a load failure instead
            // of escaping.
            loadAndSetAdLoadListener(new KsScene.Builder(Long.parseLong(getPosId())).adNum(1).build());
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }

    @Override
    public void toShowAd(Activity activity) {
        // Expects a completed load, since mKsDrawAd is dereferenced without a check. The
        // listener's callbacks read mDrawView at the moment they fire, after the next line has
        // assigned it.
        setAdPlayEventListener(mKsDrawAd);
        mDrawView = mKsDrawAd.getDrawView(activity);
        drawNativeLoadToShow(mDrawView);
    }

    private void loadAndSetAdLoadListener(KsScene ksScene) {
        KsAdSDK.getLoadManager().loadDrawAd(ksScene, new KsLoadManager.DrawAdListener() {
            @Override
            public void onDrawAdLoad(@Nullable List<KsDrawAd> list) {
                // Only the first ad is kept, matching adNum(1); a null or empty list counts as a
                // load failure rather than a success.
                if (list != null && !list.isEmpty()) {
                    mKsDrawAd = list.get(0);
                    doAdLoadSuccess();
                } else {
                    doAdLoadFailed(String.valueOf(70020), "快手banner广告加载成功，但是返回对象为空。list=" + list);
                }
            }


            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }
        });
    }

    private void setAdPlayEventListener(KsDrawAd ksDrawAd) {
        ksDrawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                doAdClick(mDrawView);
            }

            @Override
            public void onAdShow() {
                doAdImp(mDrawView);
            }

            @Override
            public void onVideoPlayEnd() {
                doAdVideoComplete(mDrawView);
            }

            @Override
            public void onVideoPlayError() {
                doAdShowFail(String.valueOf(70031), "快手draw信息流广告视频播放失败");
            }

            @Override
            public void onVideoPlayPause() {
                doAdVideoPause(mDrawView);
            }

            @Override
            public void onVideoPlayResume() {
                doAdVideoContinuePlay(mDrawView);
            }

            @Override
            public void onVideoPlayStart() {
                doAdVideoStart(mDrawView);
            }
        });
    }
}
