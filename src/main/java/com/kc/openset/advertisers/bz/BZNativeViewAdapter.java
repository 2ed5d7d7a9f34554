/*
 * Wraps the BeiZi fusion NativeUnifiedAd self-rendered ad for the shared native-view bridge.
 * toLoadAd builds and loads the SDK ad; the listener keeps the response only for single-image or
 * video material. toShowAd then fills a caller-supplied ViewHolder from that response. The stored
 * response drives isUsable, getEcpm, the title and user-name getters and rendering, while the SDK
 * ad object gates the win and loss notices. Click, impression and close events carry the holder's
 * container view, so they report null until a holder has been shown.
 */
package com.kc.openset.advertisers.bz;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beizi.fusion.NativeUnifiedAd;
import com.beizi.fusion.NativeUnifiedAdListener;
import com.beizi.fusion.NativeUnifiedAdResponse;
import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseNativeViewBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.ImgLoadUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.util.LoadDrawableListener;

import java.util.HashMap;
import java.util.List;

/**
 * 贝资自渲染原生广告适配器
 */
public class BZNativeViewAdapter extends BaseNativeViewBridge {

    private static final String TAG = "BZNativeViewAdapter";

    /**
     * 广告源标识
     */
    private static final String FRONT = "BZ";
    /**
     * 广告商标识
     */
    private static final String ADVERTISERS = "adscope";

    /**
     * Replaced by each toLoadAd; only its presence decides whether bidSuccess and bidFail notify
     * the SDK or upload an error log.
     */
    private NativeUnifiedAd mNativeUnifiedAd;
    /**
     * Set only when onAdLoaded accepts the material; null before that, after a multi-image
     * rejection and after destroyAd.
     */
    private NativeUnifiedAdResponse mNativeUnifiedAdResponse;
    /**
     * The holder passed to the last toShowAd, even if null; event callbacks and the close click
     * read its container view.
     */
    private ViewHolderManager.ViewHolder mViewHolder;

    //记录下广告错误返回码，用于竞败上报
    private int mLoadErrorCode = -1;

    private NativeUnifiedAd createAndSetAdAllListener() {
        return new NativeUnifiedAd(getActivity(), getPosId(), new NativeUnifiedAdListener() {
            @Override
            public void onAdClick() {
                doAdClick(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onAdShown() {
                doAdImp(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onAdLoaded(NativeUnifiedAdResponse response) {
                List<String> images = response.getImgList();
                String image = response.getImageUrl();
                //单图为空而多图列表不为空，说明返回的是多图广告，当前不支持，按加载失败处理
                if (TextUtils.isEmpty(image) && images != null && !images.isEmpty()) {
                    // Example: an empty image URL with a three-entry list lands here with code
                    // 70025 and the response is not kept; an empty URL with an empty or null list
                    // takes the success branch instead.
                    doAdLoadFailed(String.valueOf(70025),
                            "倍孜自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有 单图，视频，当前返回的广告素材类型是多图");
                } else {
                    mNativeUnifiedAdResponse = response;
                    doAdLoadSuccess();
                }
            }

            @Override
            public void onAdFailed(int code) {
                // The same callback covers load and show; isLoadSuccess picks which one is
                // reported, and the code is kept for lossReason.
                mLoadErrorCode = code;
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(code), "播放失败");
                } else {
                    doAdLoadFailed(String.valueOf(code), "加载失败");
                }
            }
        }, getDefaultLoadTimeout(), 1);
    }

    @Override
    public boolean isUsable() {
        // Usability depends on the stored response and the cache window, not on any view.
        return mNativeUnifiedAdResponse != null
                && (SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime());
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mNativeUnifiedAd != null) {
            HashMap<String, String> map = new HashMap<>();
            // getEcpm reads the response, not the SDK ad, so an ad whose material was rejected
            // bids the base default price and also uploads a 70043 error log.
            int ecpm = getEcpm();
            map.put("winPrice", String.valueOf(ecpm));//竞胜方出价
            map.put("adnId", BZInItAdapter.getADNInfo(lossAdData.getAdvertisers()));//竞败方adn
            //这里就理解为，竞败方直接拿当前竞胜方的价格进行+1保证打败竞胜方就好了
            map.put("highestLossPrice", String.valueOf(Math.max(ecpm - 1, 0)));//最高的损失价格
            doBidSuccess(map.toString());
            //自渲染竞胜上报
            mNativeUnifiedAd.sendWinNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70016), " nativeUnifiedAd=" + mNativeUnifiedAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isBidding) {
        if (mNativeUnifiedAd != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("winPrice", String.valueOf(winAdData.getPrice()));//竞胜方的价格
            map.put("adnId", BZInItAdapter.getADNInfo(winAdData.getAdvertisers()));//竞胜方的adn
            // "1" when not bidding; when bidding, "2" only if the last error code was 9999, else
            // "999".
            map.put("lossReason", isBidding ? (mLoadErrorCode == 9999 ? "2" : "999") : "1");
            doBidFail(map.toString());
            mNativeUnifiedAd.sendLossNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " nativeUnifiedAd=" + mNativeUnifiedAd, getErrorTypeOther());
        }
    }

    @Override
    public void toLoadAd() {
        mNativeUnifiedAd = createAndSetAdAllListener();
        mNativeUnifiedAd.loadAd();
    }

    @Override
    public void toShowAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        createNativeAd(activity, viewHolder);
    }

    /**
     * 获取广告的ecpm，用于竞价
     */
    @Override
    public int getEcpm() {
        // Null before a load is accepted, after a multi-image rejection and after destroyAd.
        if (mNativeUnifiedAdResponse != null) {
            return mNativeUnifiedAdResponse.getECPM();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public void destroyAd() {
        // The holder is destroyed first, then the SDK ad, and the response is dropped last so
        // isUsable turns false.
        if (mViewHolder != null) {
            mViewHolder.destroy();
            mViewHolder = null;
        }
        if (mNativeUnifiedAd != null) {
            mNativeUnifiedAd.destroy();
            mNativeUnifiedAd = null;
        }
        mNativeUnifiedAdResponse = null;
    }

    /**
     * 日志tag
     */
    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * 广告源标识
     */
    @Override
    public String getAdFront() {
        return FRONT;
    }

    /**
     * 广告商标识
     */
    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    /**
     * 父ad_id
     */
    @Override
    public String getParentAdId() {
        return "bz_native_view";
    }

    @Override
    public String getAdTitle() {
        // Empty string until a load is accepted, and again after destroyAd.
        if (mNativeUnifiedAdResponse == null) {
            return "";
        }
        return mNativeUnifiedAdResponse.getTitle();
    }

    @Override
    public String getAdUserName() {
        if (mNativeUnifiedAdResponse == null) {
            return "";
        }
        // The user name is taken from the response description.
        return mNativeUnifiedAdResponse.getDescription();
    }

    /**
     * Needs an accepted response, which it reads without a null check; a null holder is stored and
     * nothing is rendered.
     */
    private void createNativeAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        mViewHolder = viewHolder;
        if (mViewHolder == null) {
            return;
        }
        //广告标题
        String title = mNativeUnifiedAdResponse.getTitle();
        //用户名称
        String description = mNativeUnifiedAdResponse.getDescription();
        //是否视频
        boolean isVideo = mNativeUnifiedAdResponse.isVideo();
        //图标
        String icon = mNativeUnifiedAdResponse.getIconUrl();
        //单图
        String image = mNativeUnifiedAdResponse.getImageUrl();
        //多图
        List<String> images = mNativeUnifiedAdResponse.getImgList();
        //操作按钮文字
        String actionText = mNativeUnifiedAdResponse.getActionText();
        //获取素材类型
        mNativeUnifiedAdResponse.getMaterialType();
        //点击容器

        ViewGroup clickContainer = mNativeUnifiedAdResponse.getViewContainer();
        // Only a FrameLayout container is resized to full width and content height and emptied, so
        // a repeated show does not stack an earlier holder layout inside it.
        if (clickContainer instanceof FrameLayout) {
            clickContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            clickContainer.removeAllViews();
        }
        View videoView = mNativeUnifiedAdResponse.getVideoView();
        mViewHolder.setTitle(title);
        mViewHolder.setIcon(activity, icon);
        mViewHolder.setContent(description);
        Button act = mViewHolder.getAct();
        // actionText is loaded as an image. On success the button shows only that drawable with its
        // text cleared; on failure it shows actionText as its label, or is hidden when that is empty.
        ImgLoadUtilsBridge.getDrawable(activity, actionText, new LoadDrawableListener() {
            @Override
            public void onSuccess(Drawable drawable) {
                // act is null when the holder has no action button; both outcomes then change
                // nothing.
                if (act != null) {
                    act.setText("");
                    act.setBackground(drawable);
                }
            }

            @Override
            public void onFail() {
                if (act != null) {
                    act.setText(actionText);
                    if (TextUtils.isEmpty(actionText)) {
                        act.setVisibility(View.GONE);
                    }
                }
            }
        });
        ViewGroup mediaView = mViewHolder.getMediaView();
        // The holder's source image, source label and app info are hidden, as this adapter fills
        // none of them.
        mViewHolder.hideSourceImg();
        mViewHolder.hideAdSource();
        mViewHolder.setAppInfoVisibility(false);
        if (mediaView != null) {
            // Video material goes in as the SDK's own view; otherwise a stretched ImageView is
            // built.
            if (isVideo) {
                mediaView.addView(videoView);
            } else {
                ImageView imageLayout = new ImageView(activity);
                imageLayout.setScaleType(ImageView.ScaleType.FIT_XY);
                imageLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //加载自渲染广告大图示例
                if (!TextUtils.isEmpty(image)) {
                    ImgLoadUtilsBridge.loadImage(getContext(), image, imageLayout);
                } else if (images != null && !images.isEmpty()) {
                    //加载自渲染广告大图示例
                    ImgLoadUtilsBridge.loadImage(getContext(), images.get(0), imageLayout);
                }
                // The single URL is preferred over the first list entry; with neither, the
                // ImageView is still added, empty.
                mediaView.addView(imageLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        //可以传递多个view，也可以只传递广告的容器view
        List<View> clickViews = mViewHolder.getClickViews();
        //点击容器view
        clickViews.add(clickContainer);
        // The close view reports doAdClose itself, since this listener has no SDK close callback.
        mViewHolder.setClickListener(mViewHolder.getCloseView(), view -> doAdClose(mViewHolder == null ? null : mViewHolder.getContainerView()));
        if (clickContainer != null) {
            // The holder's layout becomes a child of the SDK container, and it is that container,
            // not the holder view, that viewLoadToShow receives.
            clickContainer.addView(mViewHolder.getContainerView());
        }
        viewLoadToShow(clickContainer);
        // Registration runs last, once the click views sit inside the container just handed to
        // viewLoadToShow.
        mNativeUnifiedAdResponse.registerViewForInteraction(clickViews);
    }
}
