/*
 * Adapts the BeiZi native unified ad SDK to the banner bridge by building the banner view itself
 * from the ad's material. toLoadAd creates a NativeUnifiedAd whose listener keeps the response
 * only if it is a single image or a video. toShowAd then inflates a layout, fills it from that
 * response and places it in the container the SDK supplies. The SDK object, the response and a
 * weak reference to the inflated view are shared by loading, showing, the bid reports and
 * destroyAd, which clears all three.
 */
package com.kc.openset.advertisers.bz;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beizi.fusion.NativeUnifiedAd;
import com.beizi.fusion.NativeUnifiedAdListener;
import com.beizi.fusion.NativeUnifiedAdResponse;
import com.kc.openset.ad.base.bridge.BaseBannerBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.ImgLoadUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BZBannerAdapter extends BaseBannerBridge {

    private static final String ADVERTISERS = "adscope";
    private static final String TAG = "BZBannerAdapter";
    private static final String FRONT = "BZ";
    // 自渲染广告对象
    private NativeUnifiedAd nativeUnifiedAd;
    // 自渲染广告对象信息
    private NativeUnifiedAdResponse nativeUnifiedAdResponse;
    /**
     * Weak handle on the inflated banner layout, passed to the impression, click and close
     * callbacks; it is null before the first show and after destroyAd, and those callbacks then
     * receive null.
     */
    private WeakReference<View> weakReferenceView;
    /**
     * Last error code from onAdFailed, -1 until a failure arrives; bidFail compares it with 9999
     * to pick a loss reason.
     */
    private int mLoadErrorCode = -1;

    /**
     * Requires nativeUnifiedAdResponse to have been stored by an accepted onAdLoaded, since every
     * value below is read from it.
     */
    private void createNativeAd(Activity activity) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.oset_bz_banner, null);
        weakReferenceView = new WeakReference<>(view);
        FrameLayout fl = view.findViewById(R.id.fl_bz_banner_video);
        TextView tvContent = view.findViewById(R.id.tv_bz_banner_content);
        TextView tvTitle = view.findViewById(R.id.tv_bz_banner_title);
        ImageView ivAct = view.findViewById(R.id.iv_bz_banner_act);
        ImageView ivClose = view.findViewById(R.id.iv_bz_banner_close);
        String text = nativeUnifiedAdResponse.getActionText();
        String desc = nativeUnifiedAdResponse.getDescription();
        boolean isNativeRender = nativeUnifiedAdResponse.isVideo();
        String title = nativeUnifiedAdResponse.getTitle();
        String iconUrl = nativeUnifiedAdResponse.getIconUrl();
        String imgUrl = nativeUnifiedAdResponse.getImageUrl();
        List<String> imgList = nativeUnifiedAdResponse.getImgList();
        nativeUnifiedAdResponse.getMaterialType();
        // The SDK supplies the container the banner must live in; a FrameLayout container is set
        // to full width and wrap content and emptied, so a repeated show does not stack an old
        // layout under the new one.
        ViewGroup adContainer = nativeUnifiedAdResponse.getViewContainer();
        if (adContainer instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adContainer.setLayoutParams(layoutParams);
            adContainer.removeAllViews();
        }
        View adView = nativeUnifiedAdResponse.getVideoView();
        tvTitle.setText(title);
        tvContent.setText(desc);
        ImgLoadUtilsBridge.loadImage(getContext(), iconUrl, ivAct);
        // A video response gets the SDK's video view; otherwise an ImageView loads imageUrl, falls
        // back to the first entry of the image list, and stays blank if both are absent.
        if (isNativeRender) {
            fl.addView(adView);
        } else {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(imageLayoutParams);
            if (!TextUtils.isEmpty(imgUrl)) {
                ImgLoadUtilsBridge.loadImage(getContext(), imgUrl, image);
            } else if (imgList != null && !imgList.isEmpty()) {
                ImgLoadUtilsBridge.loadImage(getContext(), imgList.get(0), image);
            }
            fl.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        fl.setClipToOutline(true);

        // Every view in this list is registered with the SDK below as a click target, so taps on
        // the container, the whole layout, the media frame, the texts or the icon count as an ad
        // click; the close button is not in it.
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(adContainer);
        clickViewList.add(view);
        clickViewList.add(fl);
        clickViewList.add(tvContent);
        clickViewList.add(tvTitle);
        clickViewList.add(ivAct);

        // Reads the field when the click happens, so a close after destroyAd reports null.
        ivClose.setOnClickListener(v -> {
            WeakReference<View> reference = weakReferenceView;
            doAdClose(reference == null ? null : reference.get());
        });
        // The layout is attached and the container handed to bannerLoadToShow before the click
        // views are registered with the SDK.
        adContainer.addView(view);
        bannerLoadToShow(adContainer);
        nativeUnifiedAdResponse.registerViewForInteraction(clickViewList);
    }

    private NativeUnifiedAd createAndSetAdAllListener() {
        return new NativeUnifiedAd(getActivity(), getPosId(), new NativeUnifiedAdListener() {
            @Override
            public void onAdFailed(int code) {
                // A failure after a successful load is reported as a show failure, an earlier one
                // as a load failure; the code is kept for bidFail either way.
                mLoadErrorCode = code;
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(code), "播放失败");
                } else {
                    doAdLoadFailed(String.valueOf(code), "加载失败");
                }
            }

            @Override
            public void onAdLoaded(NativeUnifiedAdResponse response) {
                List<String> imgList = response.getImgList();
                // 多图素材不支持，按加载失败处理
                if (TextUtils.isEmpty(response.getImageUrl()) && imgList != null && !imgList.isEmpty()) {
                    String errorMsg = "倍孜自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有 单图，视频，当前返回的广告素材类型是多图";
                    // Example: an empty imageUrl with three list images is rejected with 70025 and
                    // the response is not stored, so isUsable stays false; a set imageUrl, or an
                    // empty or null list, passes.
                    doAdLoadFailed(String.valueOf(70025), errorMsg);
                    return;
                }
                nativeUnifiedAdResponse = response;
                doAdLoadSuccess();
            }

            @Override
            public void onAdShown() {
                LogUtilsBridge.d(TAG, "倍孜banner show");
                doAdImp(weakReferenceView == null ? null : weakReferenceView.get());
            }

            @Override
            public void onAdClick() {
                doAdClick(weakReferenceView == null ? null : weakReferenceView.get());
            }
        }, getDefaultLoadTimeout(), 1);
    }

    @Override
    public void toLoadAd() {
        nativeUnifiedAd = createAndSetAdAllListener();
        nativeUnifiedAd.loadAd();
    }

    @Override
    public void toShowAd(Activity activity) {
        createNativeAd(activity);
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean lossToWin) {
        if (nativeUnifiedAd != null) {
            HashMap<String, String> info = new HashMap<>();
            info.put("winPrice", String.valueOf(winAdData.getPrice()));
            info.put("adnId", BZInItAdapter.getADNInfo(winAdData.getAdvertisers()));
            info.put("lossReason", lossToWin ? (mLoadErrorCode == 9999 ? "2" : "999") : "1");
            doBidFail(info.toString());
            nativeUnifiedAd.sendLossNotificationWithInfo(info);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " nativeUnifiedAd=" + nativeUnifiedAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (nativeUnifiedAd != null) {
            HashMap<String, String> winInfo = new HashMap<>();
            int ecpm = getEcpm();
            winInfo.put("winPrice", String.valueOf(ecpm));
            winInfo.put("adnId", BZInItAdapter.getADNInfo(lossAdData.getAdvertisers()));
            winInfo.put("highestLossPrice", String.valueOf(Math.max(ecpm - 1, 0)));
            doBidSuccess(winInfo.toString());
            nativeUnifiedAd.sendWinNotificationWithInfo(winInfo);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70016), " nativeUnifiedAd=" + nativeUnifiedAd, getErrorTypeOther());
        }
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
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
    public void destroyAd() {
        if (nativeUnifiedAd != null) {
            nativeUnifiedAd.destroy();
            nativeUnifiedAd = null;
        }
        nativeUnifiedAdResponse = null;
        weakReferenceView = null;
    }

    @Override
    public boolean isUsable() {
        return nativeUnifiedAdResponse != null && (SystemClock.elapsedRealtime() - getStartCacheTime()) < getDefaultCacheTime();
    }

    @Override
    public String getParentAdId() {
        return "bz_banner";
    }

    @Override
    public int getEcpm() {
        // Without a response it uploads error 70043 and returns the bridge's default bid price
        // instead of throwing.
        if (nativeUnifiedAdResponse != null) {
            return nativeUnifiedAdResponse.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public String getAdTitle() {
        // Returns an empty title when no response is held.
        if (nativeUnifiedAdResponse == null) {
            return "";
        }
        return nativeUnifiedAdResponse.getTitle();
    }

    @Override
    public String getAdUserName() {
        // The user name is the response's description, or empty when no response is held.
        if (nativeUnifiedAdResponse == null) {
            return "";
        }
        return nativeUnifiedAdResponse.getDescription();
    }
}
