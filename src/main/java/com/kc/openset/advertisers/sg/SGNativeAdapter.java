/*
 * Adapts the Sigmob native self-render ad SDK to the BaseNativeBridge lifecycle. toLoadAd builds a
 * WindNativeUnifiedAd and registers a load listener. That listener keeps the first returned
 * WindNativeAdData if its pattern type is supported. toShowAd then inflates the Sigmob layout
 * through ViewHolderManager and binds media, click, close and dislike callbacks. bidSuccess and
 * bidFail send win or loss price maps back through the same unified ad object, and destroyAd
 * releases it. Load must succeed before show, because createView reads mWindNativeAdData without a
 * null check.
 */
package com.kc.openset.advertisers.sg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kc.openset.ad.NativeViewConfig;
import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.sigmob.windad.WindAdBiddingLossReason;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.natives.NativeADEventListener;
import com.sigmob.windad.natives.WindNativeAdData;
import com.sigmob.windad.natives.WindNativeAdRequest;
import com.sigmob.windad.natives.WindNativeUnifiedAd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * description ：sigmob自渲染广告适配器
 */
public class SGNativeAdapter extends BaseNativeBridge {
    // tag日志统一用当前类名
    private static final String TAG = "SGNativeAdapter";

    // 广告商别名
    private static final String ADVERTISERS = "sigmob";

    // SG为sigmob平台id
    private static final String FRONT = "SG";

    // 广告api对象
    private WindNativeUnifiedAd mWindNativeUnifiedAd;

    // 广告数据对象
    private WindNativeAdData mWindNativeAdData;

    // 广告位展示视图
    private ViewHolderManager.ViewHolder mViewHolder;

    // 价格
    private String mEcpm;

    // 上次加载失败是否为超时，用于竞价失败上报原因
    private boolean mAdnLoadTimeout;

    @Override
    public boolean isInitBeforeLoad() {
        return false;
    }

    /**
     * Loading uses only the position and user ids, not an Activity.
     */
    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public int getEcpm() {
        // Without an ad object (never loaded, or destroyed) this skips to error 70043 and the
        // null-object default price.
        if (mWindNativeUnifiedAd != null) {
            try {
                String ecpmRaw = mWindNativeUnifiedAd.getEcpm();
                // An empty SDK price keeps the last cached mEcpm, so a price read earlier is
                // reused.
                if (!TextUtils.isEmpty(ecpmRaw)) {
                    mEcpm = ecpmRaw;
                }
                // BigDecimal truncates the fraction, e.g. "12.9" becomes 12. A null mEcpm or
                // non-numeric text throws, which is caught and turned into the exception default
                // price.
                return new BigDecimal(mEcpm).intValue();
            } catch (Exception e) {
                requestErrorLogUpLoad(String.valueOf(70035),
                        "价格返回异常，原始价格 ecpm=" + mEcpm + "，ecpmRaw=" + mWindNativeUnifiedAd.getEcpm() + " 异常信息=" + e);
                return getExceptionBidDefaultPrice();
            }
        }
        requestErrorLogUpLoad(String.valueOf(70043),
                "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public String getRawEcpm() {
        if (mWindNativeUnifiedAd != null) {
            String ecpmRaw = mWindNativeUnifiedAd.getEcpm();
            // Falls back to the cached mEcpm when the SDK returns an empty string. It returns null
            // once the ad object is gone.
            return TextUtils.isEmpty(ecpmRaw) ? mEcpm : ecpmRaw;
        }
        return null;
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
    public String getParentAdId() {
        return "sigmob_native";
    }

    /**
     * 广告数据存在且缓存未过期时可用
     *
     * @return true 有广告填充
     */
    @Override
    public boolean isUsable() {
        // elapsedRealtime is monotonic, so clock changes don't extend the cache. For example, with
        // a cache start of 10000 ms and a 1800000 ms lifetime, the ad stays usable until 1810000
        // ms.
        return mWindNativeAdData != null && (SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime());
    }

    @Override
    public void toLoadAd() {
        // The request carries the position id, the user id and no extra options.
        WindNativeAdRequest adRequest = new WindNativeAdRequest(getPosId(), getUserId(), null);
        mWindNativeUnifiedAd = new WindNativeUnifiedAd(adRequest);
        // The listener is attached before loadAd so no load callback can arrive unhandled.
        setAdLoadListener(mWindNativeUnifiedAd);
        mWindNativeUnifiedAd.loadAd(1);
    }

    @Override
    public void toShowAd(Activity activity) {
        createView(activity);
    }

    private void createView(Activity activity) {
        NativeViewConfig nativeViewConfig = getNativeViewConfig();
        mViewHolder = ViewHolderManager.getInstance().getViewHolder(activity, nativeViewConfig);
        // A missing holder ends the show silently, with no show-failure report.
        if (mViewHolder == null) {
            return;
        }
        int nType = mWindNativeAdData.getAdPatternType();
        // 1 为视频素材
        boolean isVideo = (nType == 1);
        String title = mWindNativeAdData.getTitle();
        String content = mWindNativeAdData.getDesc();
        String actText = mWindNativeAdData.getCTAText();
        Bitmap logo = mWindNativeAdData.getAdLogo();
        mViewHolder.setAct(actText);
        ImageView nativeIcon = mViewHolder.getIconView();
        if (nativeIcon != null) {
            nativeIcon.setImageBitmap(logo);
        }
        mViewHolder.setTitle(title);
        mViewHolder.setContent(content);
        List<ImageView> imageViews = new ArrayList<>();
        // The image view comes from the bridge's getActivity(), not from the activity argument.
        ImageView imageView = mViewHolder.getAdImgView(getActivity());
        imageViews.add(imageView);
        ViewGroup mediaView = mViewHolder.getMediaView();
        if (isVideo) {
            // Video ads render into the media container directly through the SDK.
            mWindNativeAdData.bindMediaView(mediaView, null);
        } else {
            // Image ads need the ImageView placed into the media container before binding. Index 0
            // binds the first image of the ad.
            mediaView.addView(imageView);
            mWindNativeAdData.bindImageViews(imageViews, 0);
        }
        // 可点击view
        List<View> clickViews = mViewHolder.getClickViews();
        List<View> actViews = new ArrayList<>();
        actViews.add(mViewHolder.getAct());
        bindViewAndListener(mWindNativeAdData, mViewHolder, clickViews, actViews);
        bindDisLike(activity, mWindNativeAdData);
        // The filled container is handed to the base class for display.
        viewLoadToShow(mViewHolder.getContainerView());
    }

    private NativeViewConfig getNativeViewConfig() {
        // Maps the Sigmob-specific layout and view ids that ViewHolderManager uses to inflate and
        // find each view.
        return new NativeViewConfig.Builder()
                .setLayoutId(com.kc.openset.R.layout.oset_sigmob_native_layout)
                .setTitleId(com.kc.openset.R.id.tv_sigmob_native_title)
                .setContentId(com.kc.openset.R.id.tv_sigmob_native_content)
                .setActBtnId(com.kc.openset.R.id.btn_sigmob_native_act)
                .setCloseImgId(com.kc.openset.R.id.iv_sigmob_native_close)
                .setAdIconId(com.kc.openset.R.id.iv_sigmob_native_icon)
                .setAdMediaId(com.kc.openset.R.id.iv_sigmob_native_video)
                .builder();
    }

    private void setAdLoadListener(WindNativeUnifiedAd windNativeUnifiedAd) {
        windNativeUnifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
            @Override
            public void onAdLoad(List<WindNativeAdData> list, String s) {
                if (list != null && !list.isEmpty()) {
                    // Only the first ad of the list is kept. Later entries are ignored.
                    mWindNativeAdData = list.get(0);
                    int nType = mWindNativeAdData.getAdPatternType();
                    // Pattern types 0 and 3 are rejected with 70025. Any other type, including 1
                    // (video) and 2 (big image), counts as a success.
                    if (nType != 0 && nType != 3) {
                        doAdLoadSuccess();
                    } else {
                        doAdLoadFailed(String.valueOf(70025),
                                "sigmob自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有\"NativeAdPatternType.NATIVE_BIG_IMAGE_AD=2、NativeAdPatternType.NATIVE_VIDEO_AD=1，当前返回的广告素材类型是\""
                                        + nType + "\"");
                    }
                } else {
                    // A null or empty list is reported as failure 70020 even though the SDK called
                    // onAdLoad.
                    doAdLoadFailed(String.valueOf(70020),
                            "sigmob原生广告加载成功，但是返回对象为空");
                }
            }

            @Override
            public void onAdError(WindAdError windAdError, String s) {
                // Remembers whether this error was a timeout so a later bidFail can report the
                // matching loss reason.
                mAdnLoadTimeout = SGInitAdapter.isTimeout(windAdError.getErrorCode());
                doAdLoadFailed(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }
        });
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mWindNativeUnifiedAd != null) {
            HashMap<String, Object> map = new HashMap<>();
            // The map reports this ad's winning price. HIGHEST_LOSS_PRICE is the second price that
            // BaseConfig derives from it.
            map.put("AUCTION_PRICE", getPrice());
            int lossPrice = BaseConfig.getSecondPrice(getPrice());
            map.put("HIGHEST_LOSS_PRICE", lossPrice);
            map.put("CURRENCY", "CNY");
            // The SDK's bid ecpm is set to the second price, not the auction price, before the win
            // notice is sent.
            mWindNativeUnifiedAd.setBidEcpm(lossPrice);
            mWindNativeUnifiedAd.sendWinNotificationWithInfo(map);
            // Base success is reported only after the SDK notification, with extra info built from
            // the same map.
            doBidSuccess(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob原生广告竞价上报成功 = " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70016),
                    "竞价成功上报异常，mWindNativeUnifiedAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLoss) {
        if (mWindNativeUnifiedAd != null) {
            HashMap<String, Object> map = new HashMap<>();
            // AUCTION_PRICE here is the winner's price, not this ad's.
            map.put("AUCTION_PRICE", winAdData.getPrice());
            map.put("CURRENCY", "CNY");
            // isLoss true with a prior load timeout gives RETURN_TIMEOUT, isLoss true otherwise
            // gives LOW_PRICE, and isLoss false gives RETURN_ERROR.
            WindAdBiddingLossReason lossReason = isLoss ? (mAdnLoadTimeout ? WindAdBiddingLossReason.LOSS_REASON_RETURN_TIMEOUT :
                    WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE) : WindAdBiddingLossReason.LOSS_REASON_RETURN_ERROR;
            map.put("LOSS_REASON", lossReason.getCode());
            // Identifies the winning network from the winner data.
            map.put("ADN_ID", SGInitAdapter.getADNID(winAdData));
            mWindNativeUnifiedAd.sendLossNotificationWithInfo(map);
            doBidFail();
            LogUtilsBridge.writeD(TAG, "SigMob原生广告竞价失败上报成功 " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70017),
                    "竞价失败上报异常，mWindNativeUnifiedAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        // Clearing both references makes isUsable false and sends getEcpm to its null-object
        // branch. mEcpm itself is kept.
        if (mWindNativeUnifiedAd != null) {
            mWindNativeUnifiedAd.destroy();
            mWindNativeUnifiedAd = null;
        }
        mWindNativeAdData = null;
    }

    private void bindViewAndListener(WindNativeAdData windNativeAdData, ViewHolderManager.ViewHolder viewHolder, List<View> clickViews, List<View> creativeViews) {
        windNativeAdData.bindViewForInteraction(viewHolder.getContainerView(), clickViews, creativeViews,
                viewHolder.getCloseView(), new NativeADEventListener() {
                    @Override
                    public void onAdError(WindAdError windAdError) {
                        // SDK render or interaction errors become show failures.
                        doAdShowFail(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
                    }

                    @Override
                    public void onAdExposed() {
                        // The null check reads the field, but the container comes from the
                        // captured viewHolder parameter.
                        doAdImp(mViewHolder == null ? null : viewHolder.getContainerView());
                    }

                    @Override
                    public void onAdClicked() {
                        // Passes null once mViewHolder is unset, so the base class gets no view
                        // for the click.
                        doAdClick(mViewHolder == null ? null : mViewHolder.getContainerView());
                    }

                    @Override
                    public void onAdDetailShow() {
                        LogUtilsBridge.writeD(getLogTag(), "onAdDetailShow");
                    }

                    @Override
                    public void onAdDetailDismiss() {
                        LogUtilsBridge.writeD(getLogTag(), "onAdDetailDismiss");
                    }
                });
    }

    private void bindDisLike(Activity activity, WindNativeAdData windNativeAdData) {
        windNativeAdData.setDislikeInteractionCallback(activity, new WindNativeAdData.DislikeInteractionCallback() {
            @Override
            public void onCancel() {
                LogUtilsBridge.writeD(getLogTag(), "onCancel");
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                LogUtilsBridge.writeD(getLogTag(), "sigmob原生广告负反馈选项 position=" + position + " value=" + value + " enforce=" + enforce);
                // Picking any dislike option closes the ad. Cancel and show only log.
                doAdClose(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onShow() {
                LogUtilsBridge.writeD(getLogTag(), "onShow");
            }
        });
    }
}
