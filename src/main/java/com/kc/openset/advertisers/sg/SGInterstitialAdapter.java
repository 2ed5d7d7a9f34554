/*
 * Bridges a Sigmob WindNewInterstitialAd to BaseInterstitialBridge for interstitial placements.
 * toLoadAd builds the ad and hooks its listener to the bridge's do* events before loading. getEcpm
 * parses the SDK price, and bidSuccess or bidFail send the auction outcome to both the SDK and the
 * bridge. The ad object, the cached price text and the timeout flag are the shared state. All
 * price and bid methods expect toLoadAd to have run.
 */
package com.kc.openset.advertisers.sg;

import android.app.Activity;
import android.text.TextUtils;

import com.kc.openset.ad.base.bridge.BaseInterstitialBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.sigmob.windad.WindAdBiddingLossReason;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdListener;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdRequest;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SGInterstitialAdapter extends BaseInterstitialBridge {

    private static final String TAG = "SGInterstitialAdapter";
    private static final String ADVERTISERS = "sigmob";
    private static final String FRONT = "SG";
    /**
     * Records whether the most recent load error was a timeout according to
     * SGInitAdapter.isTimeout. bidFail reads it only when adnLoadNotBid is true.
     */
    private boolean mAdnLoadTimeout;

    private WindNewInterstitialAd mWindNewInterstitialAd;
    /**
     * Written only by getEcpm, and only when the SDK returns non-empty price text.
     */
    private String mEcpm;

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean adnLoadNotBid) {
        if (mWindNewInterstitialAd != null) {
            Map<String, Object> map = new HashMap<>();
            // A loss notice uses the winner's price, not this ad's, as AUCTION_PRICE.
            map.put("AUCTION_PRICE", winAdData.getPrice());
            map.put("CURRENCY", "CNY");

            // There are three outcomes: adnLoadNotBid with a recorded timeout gives
            // RETURN_TIMEOUT, adnLoadNotBid without one gives LOW_PRICE, and adnLoadNotBid false
            // gives RETURN_ERROR.
            WindAdBiddingLossReason reason = adnLoadNotBid
                    ? (mAdnLoadTimeout ? WindAdBiddingLossReason.LOSS_REASON_RETURN_TIMEOUT : WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE)
                    : WindAdBiddingLossReason.LOSS_REASON_RETURN_ERROR;
            map.put("LOSS_REASON", reason.getCode());
            // For example, a winner named "gromore" sends 2, and any unlisted name sends 10001.
            map.put("ADN_ID", SGInitAdapter.getADNID(winAdData));

            mWindNewInterstitialAd.sendLossNotificationWithInfo(map);
            doBidFail(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob插屏广告竞价失败 " + map);
        } else {
            // With no ad object, nothing is sent to the SDK and doBidFail is not called; only code
            // 70017 is logged.
            requestErrorLogUpLoad(String.valueOf(70017), "竞价失败上报异常，mWindNewInterstitialAd=null", getErrorTypeOther());
        }

    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mWindNewInterstitialAd != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("AUCTION_PRICE", getPrice());
            // The second price goes out as HIGHEST_LOSS_PRICE and is also set as the ad's bid eCPM
            // before the win notice.
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            map.put("HIGHEST_LOSS_PRICE", secondPrice);
            map.put("CURRENCY", "CNY");
            mWindNewInterstitialAd.setBidEcpm(secondPrice);
            mWindNewInterstitialAd.sendWinNotificationWithInfo(map);
            doBidSuccess(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob插屏竞价上报成功 = " + map);
        } else {
            // With a null ad, code 70016 is uploaded and doBidSuccess is skipped.
            requestErrorLogUpLoad(String.valueOf(70016), "竞价成功上报异常，mWindNewInterstitialAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void toLoadAd() {
        WindNewInterstitialAdRequest windRequest = new WindNewInterstitialAdRequest(getPosId(), getUserId(), null);
        mWindNewInterstitialAd = new WindNewInterstitialAd(windRequest);
        // Hooking up the listener before loadAd lets the load callbacks reach the bridge.
        setAdAllListener(mWindNewInterstitialAd);
        mWindNewInterstitialAd.loadAd();
    }

    @Override
    public String getRawEcpm() {
        if (mWindNewInterstitialAd != null) {
            String ecpm = mWindNewInterstitialAd.getEcpm();
            // mEcpm is the cached fallback.
            return TextUtils.isEmpty(ecpm) ? mEcpm : ecpm;
        }
        // With no ad object the result is null, even if a price was cached.
        return null;
    }

    @Override
    public int getEcpm() {
        if (mWindNewInterstitialAd != null) {
            try {
                String ecpmRaw = mWindNewInterstitialAd.getEcpm();
                if (!TextUtils.isEmpty(ecpmRaw)) {
                    // Only non-empty SDK text overwrites the cache, so an empty reading reuses the
                    // last good price.
                    mEcpm = ecpmRaw;
                }
                BigDecimal ecpmNumber = new BigDecimal(mEcpm);
                // Parsing "88.50" gives 88 because intValue truncates. A null or non-numeric cache
                // makes BigDecimal throw, and the catch block turns that into the exception
                // default price.
                return ecpmNumber.intValue();
            } catch (Exception e) {
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + mEcpm + "，ecpmRaw=" + mWindNewInterstitialAd.getEcpm() + " 异常信息=" + e);
                return getExceptionBidDefaultPrice();
            }
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            // A missing ad object logs code 70043 and returns its own default price.
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public String getParentAdId() {
        return "sigmob_interstitial";
    }

    @Override
    public void destroyAd() {
        if (mWindNewInterstitialAd != null) {
            mWindNewInterstitialAd.destroy();
            // Nulling the field makes isUsable return false and sends the price and bid calls into
            // their null-ad branches.
            mWindNewInterstitialAd = null;
        }
    }

    @Override
    public void toShowAd(Activity activity) {
        // show is called with null; the activity parameter is not used.
        mWindNewInterstitialAd.show(null);
    }

    @Override
    public boolean isUsable() {
        return mWindNewInterstitialAd != null && mWindNewInterstitialAd.isReady();
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public boolean isInitBeforeLoad() {
        return false;
    }

    private void setAdAllListener(WindNewInterstitialAd interstitialAd) {
        // Impression, click and close go straight to the bridge. Preload success is only logged,
        // while preload failure is reported as a load failure with code 70036.
        interstitialAd.setWindNewInterstitialAdListener(new WindNewInterstitialAdListener() {
            @Override
            public void onInterstitialAdShow(String placementId) {
                doAdImp();
            }

            @Override
            public void onInterstitialAdClicked(String placementId) {
                doAdClick();
            }

            @Override
            public void onInterstitialAdClosed(String placementId) {
                doAdClose();
            }

            @Override
            public void onInterstitialAdPreLoadSuccess(String placementId) {
                LogUtilsBridge.writeD(getLogTag(), "onInterstitialAdPreLoadSuccess");
            }

            @Override
            public void onInterstitialAdPreLoadFail(String placementId) {
                doAdLoadFailed(String.valueOf(70036), "sigmob插屏广告预加载失败");
            }

            @Override
            public void onInterstitialAdLoadSuccess(String placementId) {
                doAdLoadSuccess();
            }

            @Override
            public void onInterstitialAdLoadError(WindAdError windAdError, String placementId) {
                int errorCode = windAdError.getErrorCode();
                // The timeout flag is recorded before doAdLoadFailed, so it is already current
                // when bidFail runs later.
                mAdnLoadTimeout = SGInitAdapter.isTimeout(errorCode);
                doAdLoadFailed(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }

            @Override
            public void onInterstitialAdShowError(WindAdError windAdError, String placementId) {
                // The SDK's error code and message are passed unchanged to doAdShowFail.
                doAdShowFail(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }

        });
    }

}
