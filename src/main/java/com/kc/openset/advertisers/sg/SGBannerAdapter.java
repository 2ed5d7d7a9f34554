/*
 * Adapts a Sigmob self-rendered native ad into the framework's banner slot. toLoadAd creates a
 * fresh WindNativeUnifiedAd with a load listener, and that listener keeps the first returned ad,
 * rejects pattern types 0 and 3, and reports success or failure. toShowAd then inflates the banner
 * layout, fills it from that ad, and wires SDK click, exposure, error and dislike callbacks to the
 * base class's do* methods before passing the view to bannerLoadToShow. Auction outcomes go back
 * to the SDK as win or loss maps, and a timeout seen while loading changes the loss reason.
 * destroyAd releases both SDK objects.
 */
package com.kc.openset.advertisers.sg;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kc.openset.ad.base.bridge.BaseBannerBridge;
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

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SGBannerAdapter extends BaseBannerBridge {
    private static final String TAG = "SGNativeViewAdapter";
    private static final String FRONT = "SG";
    private static final String ADVERTISERS = "sigmob";

    /**
     * Weak handle to the banner root built in createView. Callbacks read it so that click,
     * exposure and close reports carry that view, or null if no view was built or it has been
     * collected.
     */
    private WeakReference<View> mWeakReferenceView;
    /**
     * First ad from the last successful load. createView and the title, user-name and usability
     * getters read it, and destroyAd releases and clears it.
     */
    private WindNativeAdData mWindNativeAdData;
    /**
     * SDK loader created anew by every toLoadAd call. Bid reports and price getters need it, and
     * they fall back to error logging or default prices while it is null.
     */
    private WindNativeUnifiedAd mWindNativeUnifiedAd;

    /**
     * Last non-empty price string the SDK returned, kept so the price getters can still answer
     * when a later SDK read comes back empty.
     */
    private String mEcpm;
    // 是否超时 默认没有超时
    private boolean mTimeout;

    /**
     * Registers the root, the clickable views, the creative views and the close button with the
     * SDK. Its click, exposure and render-error events are forwarded to the base class, while
     * detail-page open and dismiss are only logged.
     */
    private void bindViewAndListener(WindNativeAdData adData, View view, ImageView closeView, List<View> clickViews, List<View> creativeViews) {
        adData.bindViewForInteraction(view, clickViews, creativeViews, closeView, new NativeADEventListener() {
            @Override
            public void onAdClicked() {
                doAdClick(mWeakReferenceView == null ? null : mWeakReferenceView.get());
            }

            @Override
            public void onAdExposed() {
                doAdImp(mWeakReferenceView == null ? null : mWeakReferenceView.get());
            }

            @Override
            public void onAdError(WindAdError windAdError) {
                doAdShowFail(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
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

    /**
     * 绑定负反馈
     *
     * @param activity      上下文
     * @param windNativeAd  广告数据
     */
    private void bindDisLike(Activity activity, WindNativeAdData windNativeAd) {
        // Picking any dislike option closes the banner through doAdClose; showing or cancelling
        // the dislike dialog only logs.
        windNativeAd.setDislikeInteractionCallback(activity, new WindNativeAdData.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                LogUtilsBridge.writeD(getLogTag(), "onShow");
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                LogUtilsBridge.writeD(getLogTag(), ADVERTISERS + "原生广告负反馈选项 position=" + position + " value=" + value + " enforce=" + enforce);
                doAdClose(mWeakReferenceView == null ? null : mWeakReferenceView.get());
            }

            @Override
            public void onCancel() {
                LogUtilsBridge.writeD(getLogTag(), "onCancel");
            }
        });
    }

    /**
     * Reads mWindNativeAdData without a null check, so a load must have succeeded first. Pattern
     * type 1 shows the video container with the SDK media view bound into it; every other type
     * shows the image view filled by bindImageViews.
     */
    private void createView(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.oset_sg_banner, null);

        ImageView closeView = view.findViewById(R.id.iv_sg_banner_close);
        ImageView imgView = view.findViewById(R.id.iv_sg_banner_img);
        FrameLayout videoView = view.findViewById(R.id.fl_sg_banner_video);
        TextView clickButton = view.findViewById(R.id.btn_sg_banner_act);
        TextView contentView = view.findViewById(R.id.tv_sg_banner_content);
        TextView titleView = view.findViewById(R.id.tv_sg_banner_title);

        mWeakReferenceView = new WeakReference<>(view);

        // 素材类型 1 为视频
        boolean isVideo = mWindNativeAdData.getAdPatternType() == 1;

        String titleString = mWindNativeAdData.getTitle();
        String descString = mWindNativeAdData.getDesc();
        //设置数据
        clickButton.setText(mWindNativeAdData.getCTAText());
        titleView.setText(titleString);
        contentView.setText(descString);

        List<ImageView> imageViews = new ArrayList<>();
        imageViews.add(imgView);


        if (isVideo) {
            if (imgView != null) {
                imgView.setVisibility(View.GONE);
            }
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setClipToOutline(true);
                mWindNativeAdData.bindMediaView(videoView, null);
                // Only the first child of the container, the view added by bindMediaView, is
                // recoloured with the default background.
                if (videoView.getChildCount() > 0) {
                    View playerView = videoView.getChildAt(0);
                    if (playerView != null) {
                        playerView.setBackgroundColor(Color.parseColor(getDefaultBg()));
                    }
                }
            }
        } else {
            if (imgView != null) {
                imgView.setVisibility(View.VISIBLE);
                mWindNativeAdData.bindImageViews(imageViews, 0);
                ViewParent parent = imgView.getParent();
                if (parent instanceof ViewGroup) {
                    View parentView = (ViewGroup) parent;
                    // The image's parent takes the media background drawable and is clipped to its
                    // outline, so the image follows that background's shape.
                    parentView.setBackgroundResource(R.drawable.oset_sg_media_bg);
                    parentView.setClipToOutline(true);
                }
            }

            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }
        }

        //受点击区域
        List<View> clickableViews = new ArrayList<>();
        //创意区域（行动按钮）
        List<View> creativeViews = new ArrayList<>();

        // The root view is in the click list too, so a tap anywhere on the banner counts; the
        // action button alone is registered as a creative view.
        clickableViews.add(imgView);
        clickableViews.add(videoView);
        clickableViews.add(contentView);
        clickableViews.add(titleView);
        clickableViews.add(view);

        creativeViews.add(clickButton);

        bindViewAndListener(mWindNativeAdData, view, closeView, clickableViews, creativeViews);
        bindDisLike(activity, mWindNativeAdData);
        bannerLoadToShow(view);
    }

    private void setAdLoadListener(WindNativeUnifiedAd windNativeUnifiedAd) {
        windNativeUnifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
            @Override
            public void onAdLoad(List<WindNativeAdData> list, String s) {
                // An empty or null list counts as a failed load; otherwise only the first ad is
                // used.
                if (list == null || list.isEmpty()) {
                    doAdLoadFailed(String.valueOf(70020), ADVERTISERS + "原生广告加载成功，但是返回对象为空");
                    return;
                }
                mWindNativeAdData = list.get(0);
                int type = mWindNativeAdData.getAdPatternType();
                // Types 0 and 3 fail the load; the message names 1 (video) and 2 (large image) as
                // the types createView renders.
                if (type == 0 || type == 3) {
                    doAdLoadFailed(String.valueOf(70025), ADVERTISERS + "自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有" +
                            "\"NativeAdPatternType.NATIVE_BIG_IMAGE_AD=2、" +
                            "NativeAdPatternType.NATIVE_VIDEO_AD=1，" +
                            "当前返回的广告素材类型是" + "\"" + type + "\"");
                    return;
                }
                doAdLoadSuccess();
            }

            @Override
            public void onAdError(WindAdError windAdError, String s) {
                // Remembered so that a later price loss is reported to the SDK as a timeout rather
                // than a low price.
                mTimeout = SGInitAdapter.isTimeout(windAdError.getErrorCode());
                doAdLoadFailed(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }
        });
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isPriceLoss) {
        if (mWindNativeUnifiedAd != null) {
            Map<String, Object> lossMap = new HashMap<>();
            //需要正确设置请求参数里的price 字段
            lossMap.put("AUCTION_PRICE", winAdData.getPrice());
            lossMap.put("CURRENCY", "CNY");
            WindAdBiddingLossReason reason;
            if (isPriceLoss) {
                reason = mTimeout ? WindAdBiddingLossReason.LOSS_REASON_RETURN_TIMEOUT : WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE;
            } else {
                reason = WindAdBiddingLossReason.LOSS_REASON_RETURN_ERROR;
            }
            lossMap.put("LOSS_REASON", reason.getCode());
            lossMap.put("ADN_ID", SGInitAdapter.getADNID(winAdData));
            mWindNativeUnifiedAd.sendLossNotificationWithInfo(lossMap);
            doBidFail(SGInitAdapter.getBidExtraInfo(lossMap));
            LogUtilsBridge.writeD(TAG, "SigMob原生广告竞价失败上报成功 " + lossMap);
        } else {
            requestErrorLogUpLoad(String.valueOf(70017), "竞价失败上报异常，mWindNativeUnifiedAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mWindNativeUnifiedAd != null) {
            Map<String, Object> winMap = new HashMap<>();
            //需要正确设置请求参数里的price 字段
            winMap.put("AUCTION_PRICE", getPrice());
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            winMap.put("HIGHEST_LOSS_PRICE", secondPrice);
            winMap.put("CURRENCY", "CNY");
            mWindNativeUnifiedAd.setBidEcpm(secondPrice);
            mWindNativeUnifiedAd.sendWinNotificationWithInfo(winMap);
            doBidSuccess(SGInitAdapter.getBidExtraInfo(winMap));
            LogUtilsBridge.writeD(TAG, "SigMob原生广告竞价上报成功 = " + winMap);
        } else {
            requestErrorLogUpLoad(String.valueOf(70016), "竞价成功上报异常，mWindNativeUnifiedAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        if (mWindNativeUnifiedAd != null) {
            mWindNativeUnifiedAd.destroy();
            mWindNativeUnifiedAd = null;
        }
        if (mWindNativeAdData != null) {
            mWindNativeAdData.destroy();
            mWindNativeAdData = null;
        }
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public String getAdTitle() {
        return mWindNativeAdData != null ? mWindNativeAdData.getTitle() : "";
    }

    @Override
    public String getAdUserName() {
        if (mWindNativeAdData == null) {
            return "";
        }
        return mWindNativeAdData.getAdAppInfo() != null ? mWindNativeAdData.getAdAppInfo().getAppName() : "";
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public int getEcpm() {
        if (mWindNativeUnifiedAd != null) {
            try {
                String ecpm = mWindNativeUnifiedAd.getEcpm();
                if (!TextUtils.isEmpty(ecpm)) {
                    mEcpm = ecpm;
                }
                return new BigDecimal(mEcpm).intValue();
            } catch (Exception e) {
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + mEcpm + "，ecpmRaw=" + mWindNativeUnifiedAd.getEcpm() + " 异常信息=" + e);
            }
            return getExceptionBidDefaultPrice();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getParentAdId() {
        return "sigmob_native_view";
    }

    @Override
    public String getRawEcpm() {
        if (mWindNativeUnifiedAd != null) {
            String ecpm = mWindNativeUnifiedAd.getEcpm();
            if (TextUtils.isEmpty(ecpm)) {
                return mEcpm;
            }
            return ecpm;
        } else {
            return null;
        }
    }

    @Override
    public boolean isInitBeforeLoad() {
        return SGConfig.IS_INIT_BEFORE_LOAD;
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public boolean isUsable() {
        // Usable only while ad data exists and the time since caching, on elapsedRealtime, is
        // below the default cache time. For example, cached at 10000 with a cache time of 30000
        // means usable until just before 40000.
        return mWindNativeAdData != null && SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime();
    }

    @Override
    public void toLoadAd() {
        // Each load replaces the previous loader, so bid reports and prices refer to the latest
        // request.
        WindNativeAdRequest adRequest = new WindNativeAdRequest(getPosId(), getUserId(), null);
        mWindNativeUnifiedAd = new WindNativeUnifiedAd(adRequest);
        setAdLoadListener(mWindNativeUnifiedAd);
        mWindNativeUnifiedAd.loadAd(1);
    }

    @Override
    public void toShowAd(Activity activity) {
        // Only builds and shows the view; the ad must already have loaded.
        createView(activity);
    }
}
