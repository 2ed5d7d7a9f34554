/*
 * Adapts one self-rendered native ad from KsAdSDK to the BaseNativeViewBridge contract. toLoadAd
 * requests a single ad for the position id. The listener keeps the first ad only if its material
 * type and interaction type pass its checks; it then stores the ad in mKsNativeAd and signals
 * success, and every other outcome reports a load failure. toShowAd fills the caller's ViewHolder
 * from that stored ad and registers its click views with the SDK. The SDK callbacks feed clicks
 * and impressions back to the bridge. Bid results are pushed to the same ad object, and destroyAd
 * drops both the ad and the holder.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kc.openset.activity.OSETNativeViewAdAppInfoWebViewActivity;
import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseNativeViewBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.ImgLoadUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.HashMap;
import java.util.List;

public class KSNativeViewAdapter extends BaseNativeViewBridge implements View.OnClickListener {
    private static final String TAG = "KSNativeViewAdapter";
    private static final String ADVERTISERS = "kuaishou";
    private static final String FRONT = "KS";

    private ViewHolderManager.ViewHolder mViewHolder;

    private KsNativeAd mKsNativeAd;

    @Override
    public String getParentAdId() {
        return "ks_native_view";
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

    /**
     * Prefers the app name and falls back to the product name when the app name is null or empty.
     * Returns "" before a load or after destroyAd.
     */
    @Override
    public String getAdTitle() {
        if (mKsNativeAd == null){
            return "";
        }
        if (TextUtils.isEmpty(mKsNativeAd.getAppName())) {
            return mKsNativeAd.getProductName();
        } else {
            return mKsNativeAd.getAppName();
        }
    }

    @Override
    public String getAdUserName() {
        if (mKsNativeAd == null){
            return "";
        }
        // Returns the ad description, not a person or account name.
        return mKsNativeAd.getAdDescription();
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    /**
     * Without an ad object, an error is logged and the bridge's default bid price is returned in
     * place of the ad's ECPM.
     */
    @Override
    public int getEcpm() {
        if (mKsNativeAd != null){
            return mKsNativeAd.getECPM();
        }else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLoadFail) {
        // A load failure means there is no ad to report against, so nothing is sent.
        if (isLoadFail){
            return;
        }
        if (mKsNativeAd == null){
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsNativeAd=" + mKsNativeAd, getErrorTypeOther());
            return;
        }
        AdExposureFailedReason adExposureFailedReason = KSInitAdapter.getBiddingFailReason(winAdData);
        // Type 2 means the ad is still loaded and within its cache time, and type 3 means
        // otherwise. The same type goes both to the ad and into the extra info, so the two reports
        // agree.
        int reportType = isUsable() ? 2 : 3;
        mKsNativeAd.reportAdExposureFailed(reportType, adExposureFailedReason);
        doBidFail(KSInitAdapter.getBidFailExtraInfo(adExposureFailedReason, reportType));
        LogUtilsBridge.writeD(TAG, "竞败上报成功"
                + " 快手价格:" + getEcpm()
                + "  竞胜信息:" + winAdData
                + " isLoadFail:" + isLoadFail);
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mKsNativeAd != null) {
            // The second price is derived from this ad's own bid price by BaseConfig. Both prices
            // are set on the ad before the bridge records the win.
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            mKsNativeAd.setBidEcpm(getPrice(), secondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(), secondPrice));
            LogUtilsBridge.writeD(TAG, "竞胜上报成功 快手价格:" + getEcpm()
                    + " 上报二价:" + secondPrice);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsNativeAd=" + mKsNativeAd, getErrorTypeOther());
        }
    }

    /**
     * Opens the page with isHtml set to true.
     */
    private void returnWebPage(Context context, String url, int urlType) {
        returnWebPage(context, url, urlType, true);
    }

    /**
     * Passes the URL, the isHtml flag, the app name and the urlType to the web view activity.
     * mAppName is the value captured by the last createNativeAd, so it is null before any show.
     */
    private void returnWebPage(Context context, String url, int urlType, boolean isHtml) {
        Intent intent = new Intent();
        intent.setClass(context, OSETNativeViewAdAppInfoWebViewActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("isHtml",isHtml);
        intent.putExtra("appName",mAppName);
        intent.putExtra("urlType", urlType);
        context.startActivity(intent);
    }

    /**
     * These URLs are filled by createNativeAd only for app-download ads and are read by onClick
     * when an app-info link is tapped.
     */
    private String mPermissionInfoUrl;
    private String mIntroductionInfoUrl;
    private String mAppName;
    private String mAppPrivacyUrl;

    /**
     * Called at show time; assumes a successful load left mKsNativeAd non-null, otherwise the first
     * getter throws.
     */
    private void createNativeAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        mViewHolder = viewHolder;
        if (mViewHolder == null) {
            return;
        }

        String description = mKsNativeAd.getAdDescription();
        String adProductName = mKsNativeAd.getProductName();
        String imageUrl = mKsNativeAd.getAppIconUrl();
        String logoUrl = mKsNativeAd.getAdSourceLogoUrl(1);
        String source = mKsNativeAd.getAdSource();
        // The video view is fetched for every material type but is added to the layout only when
        // isVideo is true.
        View videoView = mKsNativeAd.getVideoView(getContext(), new KsAdVideoPlayConfig.Builder().build());
        String actionDescription = mKsNativeAd.getActionDescription();
        KsImage image = null;
        boolean isVideo = false;

        // 素材类型：1、8 为视频，2 为图片
        switch (mKsNativeAd.getMaterialType()) {
            case 1:
                isVideo = true;
                break;
            case 8:
                isVideo = true;
                break;
            case 2:
                List<KsImage> imageList = mKsNativeAd.getImageList();
                if (imageList != null) {
                    // Only the first image is shown. The load listener has already rejected an
                    // empty list for type 2.
                    image = imageList.get(0);
                }
                break;
        }

        // 交互类型 1 为应用下载
        boolean isAppAd = mKsNativeAd.getInteractionType() == 1;

        // The app name is stored for every ad, because the web page extras read it even when the
        // app-info section is hidden.
        mAppName = mKsNativeAd.getAppName();
        if (isAppAd) {
            String mAuthorName = mKsNativeAd.getCorporationName();// 开发者名称
            mPermissionInfoUrl = mKsNativeAd.getPermissionInfoUrl();// 权限信息url
            mIntroductionInfoUrl = mKsNativeAd.getIntroductionInfoUrl();// 功能介绍url
            mAppPrivacyUrl = mKsNativeAd.getAppPrivacyUrl();// 隐私政策url
            String mVersion = mKsNativeAd.getAppVersion();// 应用版本
            mViewHolder.setAppInfoVisibility(true);
            mViewHolder.setAppName(mAppName);
            mViewHolder.setAppAuthorName(mAuthorName);
            mViewHolder.setAppVersion(mVersion);
            // The three app-info links and the close view all route to this adapter's onClick,
            // which tells them apart by view identity.
            mViewHolder.setClickListener(mViewHolder.getPermission(),this);
            mViewHolder.setClickListener(mViewHolder.getAppPrivacy(),this);
            mViewHolder.setClickListener(mViewHolder.getAppFunction(),this);
        } else {
            mViewHolder.setAppInfoVisibility(false);
        }
        mViewHolder.setAct(actionDescription);
        mViewHolder.setSource(source);
        mViewHolder.setSourceImg(activity, logoUrl);
        mViewHolder.setClickListener(mViewHolder.getCloseView(), this);
        if (isAppAd) {
            mViewHolder.setTitle(mAppName);
        } else {
            mViewHolder.setTitle(adProductName);
        }
        mViewHolder.setContent(description);
        mViewHolder.setIcon(activity, imageUrl);
        // 媒体配置
        ViewGroup mediaView = mViewHolder.getMediaView();
        // Without a media view, the video, the image and the rotate view are all skipped. The text
        // fields and the click registration still proceed.
        if (mediaView != null){
            if (isVideo){
                mediaView.addView(videoView);
            }else {
                if (image != null) {
                    String imgUrl = image.getImageUrl();
                    ImageView imageView = mViewHolder.getAdImgView(activity);
                    ImgLoadUtilsBridge.loadImage(activity, imgUrl, imageView);
                    mediaView.addView(imageView);
                }
            }

        }
        // 旋转
        if (mKsNativeAd.enableRotate()) {
            View rotateView = mKsNativeAd.getRotateView(getContext());
            if (rotateView != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                if (mediaView != null){
                    mediaView.addView(rotateView, params);
                }
            }
        }

        // The container is both the view registered with the SDK and the view passed to the
        // load-to-show, click, impression and close events.
        ViewGroup packageView = (ViewGroup) mViewHolder.getContainerView();
        HashMap<View, Integer> clickView = new HashMap<>();
        for (View v : mViewHolder.getClickViews()) {
            // Every click view gets the same value: 2 for app-download ads and 1 for all others.
            // The value is handed to the SDK per view.
            clickView.put(v, isAppAd ? 2 : 1);
        }

        // Registration happens before viewLoadToShow, so the SDK is already tracking the container
        // when the bridge is told it is ready to show.
        registerView(mKsNativeAd, activity, packageView, clickView);
        viewLoadToShow(packageView);
    }

    private void loadAndSetAdLoadListener(KsScene scene) {
        KsAdSDK.getLoadManager().loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            @Override
            public void onNativeAdLoad(@Nullable List<KsNativeAd> list) {
                // A null list, an empty list and a null first element are all treated as a failed
                // load with code 70020.
                if (list == null || list.isEmpty() || list.get(0) == null) {
                    doAdLoadFailed(String.valueOf(70020),"快手原生自渲染加载成功，但是返回的广告集合为空，list="+list);
                    return;
                }
                KsNativeAd ksNativeAd = list.get(0);
                int materialType = ksNativeAd.getMaterialType();
                // These checks match what createNativeAd relies on. Types 1 and 8 need a non-null
                // video view and type 2 needs a non-empty image list. Any other type fails with
                // 70025.
                switch (materialType) {
                    case 1:
                    case 8:
                        if (ksNativeAd.getVideoView(getContext(),
                                new KsAdVideoPlayConfig.Builder().build()) == null) {
                            doAdLoadFailed(String.valueOf(70020),"快手自渲染广告加载成功，视频view对象返回空");
                            return;
                        }
                        break;
                    case 2:
                        List<KsImage> imageList = ksNativeAd.getImageList();
                        if (imageList == null || imageList.isEmpty()) {
                            doAdLoadFailed(String.valueOf(70020),"快手自渲染广告加载成功，图片集合返回空");
                            return;
                        }
                        break;
                    default:
                        doAdLoadFailed(String.valueOf(70025),"快手自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，" +
                                "目前支持的广告类型有\"1、8、2\"，当前返回的广告素材类型是\"" + materialType + "\"");
                        return;
                }
                int interactionType = ksNativeAd.getInteractionType();
                // Only interaction type 0 is rejected here. Any other value is accepted.
                if (interactionType == 0) {
                    doAdLoadFailed(String.valueOf(70025),"快手自渲染广告加载成功，但是返回的广告素材交互类型不是当前所支持的类型，返回的广告交互类型是 interactionType=" + interactionType);
                    return;
                }
                // The ad is stored only after every check passes, so a rejected ad leaves isUsable
                // false and the getters empty.
                mKsNativeAd = ksNativeAd;
                doAdLoadSuccess();
            }
        });
    }

    @Override
    public void toLoadAd() {
        try {
            // A non-numeric position id makes Long.parseLong throw. The exception is caught below
            // and reported as load failure 70015. adNum(1) matches the listener reading only the
            // first element.
            KsScene ksScene = new KsScene.Builder(Long.parseLong(getPosId())).adNum(1).build();
            loadAndSetAdLoadListener(ksScene);
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }

    @Override
    public void toShowAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        createNativeAd(activity, viewHolder);
    }

    @Override
    public boolean isUsable() {
        // Both values are on the elapsedRealtime clock, which ignores wall-clock changes. For
        // example, with a cache start of 5,000 and a cache time of 60,000, the ad stays usable
        // until the clock reaches 65,000.
        return mKsNativeAd != null
                && SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime();
    }

    @Override
    public void destroyAd() {
        // Clearing the ad makes isUsable false and makes the title getters return "".
        mKsNativeAd = null;
        if (mViewHolder != null){
            mViewHolder.destroy();
            mViewHolder = null;
        }
    }

    private void registerView(KsNativeAd ksNativeAd, Activity activity, ViewGroup container, HashMap<View, Integer> clickView) {
        ksNativeAd.registerViewForInteraction(activity, container, clickView, new KsNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, KsNativeAd ksNativeAd) {
                // Both callbacks read the holder at event time, so an event after destroyAd passes
                // a null container.
                doAdClick(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onAdShow(KsNativeAd ksNativeAd) {
                doAdImp(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
                LogUtilsBridge.writeD(TAG, "handleDownloadDialog");
                // Returns false. This and the two tips-dialog callbacks only log and change no
                // adapter state.
                return false;
            }

            @Override
            public void onDownloadTipsDialogShow() {
                LogUtilsBridge.writeD(TAG, "onDownloadTipsDialogShow");
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
                LogUtilsBridge.writeD(TAG, "onDownloadTipsDialogDismiss");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps after destroyAd are ignored. The first matching view wins: close fires doAdClose,
        // and the three info links open their URL with url types 101, 100 and 102 respectively.
        if (mViewHolder != null) {
            if (v.equals(mViewHolder.getCloseView())) {
                doAdClose(mViewHolder.getContainerView());
            } else if (v.equals(mViewHolder.getPermission())) {// 权限说明
                returnWebPage(v.getContext(), mPermissionInfoUrl,101);
            } else if (v.equals(mViewHolder.getAppPrivacy())) {// 隐私协议
                returnWebPage(v.getContext(), mAppPrivacyUrl,100);
            } else if (v.equals(mViewHolder.getAppFunction())) {// 功能介绍
                returnWebPage(v.getContext(), mIntroductionInfoUrl,102);
            }
        }
    }
}
