/*
 * Builds the view for a Kuaishou native ad in one of three layouts (single image, three images,
 * video), binds the ad's text, images and click areas, and forwards ad SDK callbacks to a
 * KSMixNativeAdInteractionListener. Each get...ItemView method inflates its layout and wraps it in
 * a view holder that looks up the child views shared by all layouts. It then attaches an optional
 * rotate view and calls bindCommonData. bindCommonData registers the clickable views with the SDK,
 * fills the icon, title, description and button, and for interaction type 1 ads makes the button
 * follow download state. Only the single-image builder stores its holder in the static weak
 * reference, so the static destroy() only ever clears that holder.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kc.openset.ad.base.bridge.utils.ImgLoadUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsApkDownloadListener;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSMixAdViewUtil {
    private static final String TAG = "KSMixAdViewUtil";

    /**
     * Held weakly so the static field does not keep a holder, its views and through them the
     * Activity alive. It is set only by getSingleImageItemView and cleared by destroy().
     */
    private static WeakReference<AdSingleImageViewHolder> mViewHolder;

    /**
     * Looks up the shared child views by id. bindCommonData calls methods on most of them without
     * null checks, so each of the three layouts needs all of these ids.
     */
    public static class AdBaseViewHolder {
        public AdBaseViewHolder(View rootView) {
            mAdIcon = rootView.findViewById(R.id.oset_ks_app_icon);
            mAdName = rootView.findViewById(R.id.oset_ks_app_title);
            mAdDesc = rootView.findViewById(R.id.oset_ks_app_desc);
            mAdConvertBtn = rootView.findViewById(R.id.oset_ks_app_download_btn);
            mDislikeBtn = rootView.findViewById(R.id.oset_ks_ad_dislike);
            mAdLogoIcon = rootView.findViewById(R.id.oset_ks_ksad_logo_icon);
            mAdSourceDesc = rootView.findViewById(R.id.oset_ks_ksad_logo_text);
            mAdContainer = rootView.findViewById(R.id.oset_ks_ad_container);
            mAdVideoContainer = rootView.findViewById(R.id.oset_ks_video_container);
        }

        ImageView mAdIcon;
        TextView mAdName;
        TextView mAdDesc;
        TextView mAdConvertBtn;
        ImageView mDislikeBtn;
        ImageView mAdLogoIcon;
        TextView mAdSourceDesc;
        ViewGroup mAdContainer;
        FrameLayout mAdVideoContainer;

        /**
         * Only drops the holder's references. The inflated views, and any listeners already
         * registered on them, are left as they are.
         */
        public void destroy() {
            mAdIcon = null;
            mAdName = null;
            mAdDesc = null;
            mAdConvertBtn = null;
            mDislikeBtn = null;
            mAdLogoIcon = null;
            mAdSourceDesc = null;
            mAdContainer = null;
            mAdVideoContainer = null;
        }
    }

    public static class AdSingleImageViewHolder extends AdBaseViewHolder {
        ImageView mAdImage;

        public AdSingleImageViewHolder(View rootView) {
            super(rootView);
            mAdImage = rootView.findViewById(R.id.oset_ks_ad_image);
        }
    }

    /**
     * Three fixed image slots, filled from indices 0, 1 and 2 of the ad's image list.
     */
    public static class AdGroupImageViewHolder extends AdBaseViewHolder {
        ImageView mAdImageLeft;
        ImageView mAdImageMid;
        ImageView mAdImageRight;

        public AdGroupImageViewHolder(View rootView) {
            super(rootView);
            mAdImageLeft = rootView.findViewById(R.id.oset_ks_ad_image_left);
            mAdImageMid = rootView.findViewById(R.id.oset_ks_ad_image_mid);
            mAdImageRight = rootView.findViewById(R.id.oset_ks_ad_image_right);
        }

        @Override
        public void destroy() {
            super.destroy();
            mAdImageLeft = null;
            mAdImageMid = null;
            mAdImageRight = null;
        }
    }

    /**
     * Adds no views of its own; the video and the rotate view go into the base holder's video
     * container.
     */
    public static class AdVideoViewHolder extends AdBaseViewHolder {
        public AdVideoViewHolder(View rootView) {
            super(rootView);
        }
    }

    /**
     * 摧毁
     */
    public static void destroy() {
        // Has an effect only after getSingleImageItemView has run and while its holder is still
        // reachable. The field is cleared either way, so a second call does nothing.
        if (mViewHolder != null && mViewHolder.get() != null) {
            mViewHolder.get().destroy();
        }
        mViewHolder = null;
    }


    /**
     * 获取单图的布局
     */
    public static View getSingleImageItemView(Activity activity, KsNativeAd ad, KSMixNativeAdInteractionListener adInteractionListener) {
        // Inflated without a parent so the caller decides where the returned view is attached. As
        // a result, layout params from the XML root are not applied.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.oset_ks_native_item_single_image, null, false);
        // The local keeps the holder alive while this method builds the view; the static field only
        // holds it weakly, and the root view does not keep it alive.
        AdSingleImageViewHolder viewHolder = new AdSingleImageViewHolder(rootView);
        mViewHolder = new WeakReference<>(viewHolder);
        // The rotate view is centred in the video container at wrap-content size. A null rotate
        // view from the SDK is skipped.
        if (ad.enableRotate()) {
            View rotateView = ad.getRotateView(activity);
            if (rotateView != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                viewHolder.mAdVideoContainer.addView(rotateView, layoutParams);
            }
        }

        bindCommonData(activity, (ViewGroup) rootView, viewHolder, ad, adInteractionListener);

        // Only the first image is used. A null or invalid first image leaves the image view empty,
        // and no later image is tried in its place.
        if (ad.getImageList() != null && !ad.getImageList().isEmpty()) {
            KsImage image = ad.getImageList().get(0);
            if (image != null && image.isValid()) {
                loadImage(activity, image.getImageUrl(), viewHolder.mAdImage);
            }
        }
        return rootView;
    }


    /**
     * 获取三图的布局
     */
    public static View getGroupImageItemView(Activity activity, KsNativeAd ad, KSMixNativeAdInteractionListener adInteractionListener) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.oset_ks_native_item_group_image, null, false);
        AdGroupImageViewHolder adViewHolder = new AdGroupImageViewHolder(rootView);
        if (ad.enableRotate()) {
            View rotateView = ad.getRotateView(activity);
            if (rotateView != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                adViewHolder.mAdVideoContainer.addView(rotateView, layoutParams);
            }
        }

        bindCommonData(activity, (ViewGroup) rootView, adViewHolder, ad, adInteractionListener);

        // Walks the whole list, but only indices 0 to 2 map to slots. A list of 5 fills left, mid
        // and right and ignores 3 and 4; a list of 2 leaves the right slot empty. An invalid image
        // at index 1 leaves the middle slot empty without shifting index 2 into it.
        List<KsImage> imageList = ad.getImageList();
        if (imageList != null && !imageList.isEmpty()) {
            for (int i = 0; i < imageList.size(); i++) {
                KsImage image = ad.getImageList().get(i);
                if (image != null && image.isValid()) {
                    if (i == 0) {
                        loadImage(activity, image.getImageUrl(), adViewHolder.mAdImageLeft);
                    } else if (i == 1) {
                        loadImage(activity, image.getImageUrl(), adViewHolder.mAdImageMid);
                    } else if (i == 2) {
                        loadImage(activity, image.getImageUrl(), adViewHolder.mAdImageRight);
                    }
                }
            }
        }
        return rootView;
    }

    /**
     * 获取视频的布局
     */
    public static View getVideoItemView(Activity activity, KsNativeAd ad, KSMixNativeAdInteractionListener adInteractionListener) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.oset_ks_native_item_video, null, false);
        AdVideoViewHolder adViewHolder = new AdVideoViewHolder(rootView);
        // Only playback errors are forwarded, reported as a show failure with code 70031 and the
        // two SDK codes as "code, extra".
        ad.setVideoPlayListener(new KsNativeAd.VideoPlayListener() {
            @Override
            public void onVideoPlayStart() {

            }

            @Override
            public void onVideoPlayPause() {

            }

            @Override
            public void onVideoPlayResume() {

            }

            @Override
            public void onVideoPlayComplete() {

            }

            @Override
            public void onVideoPlayError(int code, int extra) {
                if (adInteractionListener != null) {
                    adInteractionListener.onAdShowFail(String.valueOf(70031), code + ", " + extra);
                }
            }

            @Override
            public void onVideoPlayReady() {

            }
        });
        View videoView = ad.getVideoView(activity, new KsAdVideoPlayConfig.Builder().videoSoundEnable(true).videoAutoPlayType(1).build());
        // Added only when the view has no parent, since adding a view that already has one throws
        // IllegalStateException. The container is emptied first so it holds a single video.
        if (videoView != null && videoView.getParent() == null) {
            adViewHolder.mAdVideoContainer.removeAllViews();
            adViewHolder.mAdVideoContainer.addView(videoView);
        }
        // Added after the video, so the FrameLayout draws the rotate view on top of it.
        if (ad.enableRotate()) {
            View rotateView = ad.getRotateView(activity);
            if (rotateView != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                adViewHolder.mAdVideoContainer.addView(rotateView, layoutParams);
            }
        }

        // Runs after the video and rotate views are attached because bindCommonData registers the
        // container's first child as a click area for video holders.
        bindCommonData(activity, (ViewGroup) rootView, adViewHolder, ad, adInteractionListener);

        return rootView;
    }

    /**
     * 绑定通用的字段，注册点击事件
     */
    private static void bindCommonData(Activity activity, ViewGroup adContainer, AdBaseViewHolder viewHolder, KsNativeAd ad, KSMixNativeAdInteractionListener adInteractionListener) {
        // 注册点击事件
        List<View> clickViewList = new ArrayList<>();
        // The root container, button, icon, title and description are clickable in every layout.
        // The single image or the video child is added by holder type. The three images of the
        // group layout are not added on their own.
        clickViewList.add(viewHolder.mAdContainer);
        clickViewList.add(viewHolder.mAdConvertBtn);
        clickViewList.add(viewHolder.mAdIcon);
        clickViewList.add(viewHolder.mAdName);
        clickViewList.add(viewHolder.mAdDesc);
        if (viewHolder instanceof AdSingleImageViewHolder) {
            clickViewList.add(((AdSingleImageViewHolder) viewHolder).mAdImage);
        }
        if (viewHolder instanceof AdVideoViewHolder) {
            // Child 0 of the video container: the video view when getVideoItemView attached it,
            // otherwise whatever the container holds first.
            clickViewList.add(viewHolder.mAdVideoContainer.getChildAt(0));
        }

        // Keyed by view, so a view listed twice ends up registered once.
        Map<View, Integer> clickTypeMap = new HashMap<>();
        for (View view : clickViewList) {
            // 所有可点击的 View 使用同一点击类型
            clickTypeMap.put(view, 2);
        }

        // The inflated root is passed as the ad container. Each SDK callback below reaches the
        // caller's listener only when that listener is not null.
        ad.registerViewForInteraction(activity, adContainer, clickTypeMap,
                new KsNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, KsNativeAd ad) {
                        // 广告点击
                        if (adInteractionListener != null) {
                            adInteractionListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdShow(KsNativeAd ad) {
                        if (adInteractionListener != null) {
                            adInteractionListener.onAdShow();
                        }
                    }

                    // 不自行处理下载弹窗
                    @Override
                    public boolean handleDownloadDialog(DialogInterface.OnClickListener clickListener) {
                        return false;
                    }

                    // 广告关闭下载合规弹窗
                    @Override
                    public void onDownloadTipsDialogDismiss() {
                        LogUtilsBridge.writeD(TAG, "广告关闭下载合规弹窗: ");
                    }

                    // 广告展示下载合规弹窗
                    @Override
                    public void onDownloadTipsDialogShow() {
                        LogUtilsBridge.writeD(TAG, "广告展示下载合规弹窗: ");
                    }
                });

        String appIconUrl = ad.getAppIconUrl();
        // With no icon URL the icon is set to GONE rather than INVISIBLE, so it takes no space in
        // the layout.
        if (!TextUtils.isEmpty(appIconUrl)) {
            loadImage(activity, appIconUrl, viewHolder.mAdIcon);
            viewHolder.mAdIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mAdIcon.setVisibility(View.GONE);
        }
        viewHolder.mAdConvertBtn.setText(ad.getActionDescription());
        loadImage(activity, ad.getAdSourceLogoUrl(1), viewHolder.mAdLogoIcon);

        // 交互类型 1 为下载类广告
        if (ad.getInteractionType() == 1) {
            // app 标题
            viewHolder.mAdName.setText(ad.getAppName());
            // 绑定下载监听
            bindDownloadListener(viewHolder, ad);
        } else {
            // Ads with any other interaction type show the product name instead of the app name
            // and get no download listener.
            viewHolder.mAdName.setText(ad.getProductName());
        }

        viewHolder.mAdDesc.setText(ad.getAdDescription());
        // 点击不喜欢仅打印日志
        viewHolder.mDislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtilsBridge.writeD(TAG, "点击不喜欢广告" + ad.getAppName());
            }
        });
        String adSource = ad.getAdSource();
        // An empty source string leaves whatever text the layout already shows.
        if (!TextUtils.isEmpty(adSource)) {
            viewHolder.mAdSourceDesc.setText(adSource);
        }
    }

    /**
     * 绑定下载监听
     */
    private static void bindDownloadListener(AdBaseViewHolder adBaseViewHolder, KsNativeAd ad) {
        // The button is taken now, so the listener still has it after destroy() clears the holder.
        TextView convertBtn = adBaseViewHolder.mAdConvertBtn;
        // For material type 8, every state shows the action description. For other types, started,
        // progress, finished, installed and paused show fixed labels. Idle and failed always
        // revert to the action description.
        ad.setDownloadListener(new KsApkDownloadListener() {
            @Override
            public void onIdle() {
                convertBtn.setText(ad.getActionDescription());
            }

            @Override
            public void onDownloadStarted() {
                if (ad.getMaterialType() == 8) {
                    convertBtn.setText(ad.getActionDescription());
                } else {
                    convertBtn.setText("开始下载");
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                if (ad.getMaterialType() == 8) {
                    convertBtn.setText(ad.getActionDescription());
                } else {
                    // Shows the SDK's progress value over 100; progress 45 becomes "45/100".
                    convertBtn.setText(String.format("%s/100", progress));
                }

            }

            @Override
            public void onDownloadFinished() {
                if (ad.getMaterialType() == 8) {
                    convertBtn.setText(ad.getActionDescription());
                } else {
                    convertBtn.setText("立即安装");
                }
            }

            @Override
            public void onInstalled() {
                if (ad.getMaterialType() == 8) {
                    convertBtn.setText(ad.getActionDescription());
                } else {
                    convertBtn.setText("立即打开");
                }
            }

            @Override
            public void onDownloadFailed() {
                convertBtn.setText(ad.getActionDescription());
            }

            @Override
            public void onPaused(int progress) {
                if (ad.getMaterialType() == 8) {
                    convertBtn.setText(ad.getActionDescription());
                } else {
                    convertBtn.setText("恢复下载");
                }
            }
        });
    }

    private static void loadImage(Context context, String url, ImageView imageView) {
        // All image loads in this class pass through here to the bridge image loader, including
        // the source logo, which has no empty-URL check.
        ImgLoadUtilsBridge.loadImage(context, url, imageView);
    }

    /**
     * onAdShowFail is called only for video playback errors. onAdShow and onAdClicked come from
     * the SDK interaction callbacks registered in bindCommonData.
     */
    public interface KSMixNativeAdInteractionListener {
        void onAdShow();

        void onAdShowFail(String code, String msg);

        void onAdClicked();
    }
}
