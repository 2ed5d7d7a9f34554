/*
 * Loads a splash ad through KsAdSDK's load manager, keeps the returned KsSplashScreenAd in a
 * field, and later renders that ad's view into a container the caller passes in. toLoadAd builds a
 * KsScene from the numeric position id and the sensor setting, and the load listener stores the ad
 * and signals success or failure to the base bridge. bidSuccess, bidFail, getEcpm and isUsable all
 * read the same stored ad, so they only reach the SDK after a successful load. toShowAd
 * dereferences that ad, so it must come after a successful load; destroyAd drops the ad and
 * empties the weakly held container.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.kc.openset.ad.base.bridge.BaseSplashBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.kwad.sdk.api.model.SplashAdExtraData;

import java.lang.ref.WeakReference;

/**
 * 快手开屏广告
 */
public class KSSplashAdapter extends BaseSplashBridge {

    /**
     * Returned unchanged by getAdvertisers, getAdFront and getLogTag; TAG also prefixes every
     * debug log here.
     */
    private static final String ADVERTISERS = "kuaishou";
    private static final String FRONT = "KS";
    private static final String TAG = "KSSplashAdapter";


    /**
     * 开屏广告对象
     */
    private KsSplashScreenAd mKsSplashScreenAd;

    /**
     * 广告显示的容器
     */
    private WeakReference<ViewGroup> mContainerWeakReference = null;

    /**
     * Builds the ad view for the current context and maps SDK events onto base-bridge callbacks. A
     * show error becomes doAdShowFail with the int code turned to a string, show start an
     * impression, show end a close, and a skip a skip; the download-tips dialog events are only
     * logged.
     */
    private View getViewAndSetAdPlayEventListener(KsSplashScreenAd ksSplashScreenAd) {
        return ksSplashScreenAd.getView(getContext(), new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdShowError(int code, String extra) {
                doAdShowFail(String.valueOf(code),extra);
            }

            @Override
            public void onAdClicked() {
                doAdClick();
            }

            @Override
            public void onAdShowStart() {
                doAdImp();
            }

            @Override
            public void onAdShowEnd() {
                doAdClose();
            }

            @Override
            public void onSkippedAd() {
                doAdSkip();
            }

            @Override
            public void onDownloadTipsDialogShow() {
                LogUtilsBridge.writeD(TAG, "onDownloadTipsDialogShow");
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
                LogUtilsBridge.writeD(TAG, "onDownloadTipsDialogDismiss");
            }

            @Override
            public void onDownloadTipsDialogCancel() {
                LogUtilsBridge.writeD(TAG, "onDownloadTipsDialogCancel");
            }
        });
    }

    /**
     * 加载及设置加载监听器
     */
    private void loadAndSetAdLoadListener(KsScene ksScene) {
        // The result arrives asynchronously through this listener, so mKsSplashScreenAd stays null
        // until onSplashScreenAdLoad runs with a non-null ad.
        KsAdSDK.getLoadManager().loadSplashScreenAd(ksScene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code),msg);
            }

            @Override
            public void onSplashScreenAdLoad(@Nullable KsSplashScreenAd ksSplashScreenAd) {
                // A load callback carrying a null ad is turned into load failure 70020, so success
                // is never signalled without a stored ad.
                if (ksSplashScreenAd != null) {
                    // Stored before doAdLoadSuccess so that anything triggered by that call
                    // already finds the ad for isUsable, getEcpm or the bid calls.
                    mKsSplashScreenAd = ksSplashScreenAd;
                    doAdLoadSuccess();
                    LogUtilsBridge.writeD(TAG, "快手广告信息="+ksSplashScreenAd.getMediaExtraInfo());
                } else {
                    doAdLoadFailed(String.valueOf(70020),"toShowAd");
                }
            }

            @Override
            public void onRequestResult(int adNumber) {
                LogUtilsBridge.writeD(TAG, String.format("onRequestResult number=%s",adNumber));
            }
        });
    }

    @Override
    public String getParentAdId() {
        return "ks_splash";
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        // Reports this adapter's own price from getPrice() as the winning price together with a
        // second price from BaseConfig.getSecondPrice, and passes the same pair to doBidSuccess.
        // Without an ad it only logs and uploads error 70017.
        if (mKsSplashScreenAd != null) {
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            mKsSplashScreenAd.setBidEcpm(getPrice(), secondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(), secondPrice));
            LogUtilsBridge.writeD(TAG, "竞胜上报成功 快手价格:" + getEcpm() + " 上报二价:" + secondPrice);
        }else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsSplashScreenAd=" + mKsSplashScreenAd,getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLoadFail) {
        // When isLoadFail is true the method returns at once: nothing is reported to the SDK,
        // passed to doBidFail or logged.
        if (isLoadFail) {
            return;
        }
        if (mKsSplashScreenAd != null) {
            AdExposureFailedReason failedReason = KSInitAdapter.getBiddingFailReason(winAdData);
            // The failure code depends on the ad's state: 2 while isUsable() is true, 3 once it is
            // not. The same code goes to doBidFail, so the extra info matches what the SDK
            // received.
            if (isUsable()) {
                mKsSplashScreenAd.reportAdExposureFailed(2, failedReason);
                doBidFail(KSInitAdapter.getBidFailExtraInfo(failedReason, 2));
            } else {
                mKsSplashScreenAd.reportAdExposureFailed(3, failedReason);
                doBidFail(KSInitAdapter.getBidFailExtraInfo(failedReason, 3));
            }
            LogUtilsBridge.writeD(TAG, "竞败上报成功 快手价格:" + getEcpm() + "  竞胜信息:" + winAdData + " isLoadFail:" + isLoadFail);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsSplashScreenAd=" + mKsSplashScreenAd,getErrorTypeOther());
        }
    }

    @Override
    public void toLoadAd() {
        try {
            SplashAdExtraData splashAdExtraData = new SplashAdExtraData();
            // Shake, rotate and slide interactions are all disabled exactly when
            // GlobalConfigBridge.canUseSensor() returns false.
            splashAdExtraData.setDisableShakeStatus(!GlobalConfigBridge.canUseSensor());
            splashAdExtraData.setDisableRotateStatus(!GlobalConfigBridge.canUseSensor());
            splashAdExtraData.setDisableSlideStatus(!GlobalConfigBridge.canUseSensor());
            // The position id must parse as a long; a non-numeric id throws NumberFormatException,
            // which the catch below reports as load failure 70015. adNum(1) asks for a single ad.
            KsScene ksScene = new KsScene.Builder(Long.parseLong(getPosId())).screenOrientation(1).setSplashExtraData(splashAdExtraData).adNum(1).build();
            loadAndSetAdLoadListener(ksScene);
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }

    @Override
    public boolean isUsable() {
        // Both a stored ad and the SDK's own isAdEnable are required; bidFail relies on this to
        // pick its failure code.
        return mKsSplashScreenAd != null && mKsSplashScreenAd.isAdEnable();
    }

    @Override
    public void destroyAd() {
        // After this, isUsable returns false and getEcpm falls back to the default price.
        mKsSplashScreenAd = null;
        if (mContainerWeakReference != null) {
            ViewGroup viewGroup = mContainerWeakReference.get();
            if (viewGroup != null) {
                // Removes every child of the container, not only the ad view added by toShowAd.
                viewGroup.removeAllViews();
            }
        }
        mContainerWeakReference = null;
    }

    @Override
    public void toShowAd(Activity activity, ViewGroup viewGroup) {
        // Kept weakly so destroyAd can clear the container later without this adapter holding the
        // view tree alive.
        mContainerWeakReference = new WeakReference<>(viewGroup);
        View adView = getViewAndSetAdPlayEventListener(mKsSplashScreenAd);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.addView(adView);
    }



    @Override
    public int getEcpm() {
        // Returns the SDK's ECPM for the loaded ad. Without one, it uploads error 70043 and
        // returns the base default price. The bid logs print this SDK value, while the bid reports
        // send getPrice().
        if (mKsSplashScreenAd != null) {
            return mKsSplashScreenAd.getECPM();
        }else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }
}
