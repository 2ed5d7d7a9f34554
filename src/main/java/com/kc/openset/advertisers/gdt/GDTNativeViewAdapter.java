/*
 * Connects the GDT native unified ad SDK to the BaseNativeViewBridge lifecycle. toLoadAd builds a
 * NativeUnifiedAD whose listener keeps the first returned ad data and reports load success or
 * failure. toShowAd then registers the SDK event listener and binds that data into the caller's
 * view holder, wrapping its container in a NativeAdContainer and choosing video or image media by
 * pattern type. The loaded data and the holder live in fields shared by bidding reports, click
 * handling, getters and destroyAd, so showing assumes a prior successful load. Clicks on the
 * app-info views open a web view activity with URLs saved while binding.
 */
package com.kc.openset.advertisers.gdt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kc.openset.activity.OSETNativeViewAdAppInfoWebViewActivity;
import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseNativeViewBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener, so the close, permission, privacy and function views set up
 * while binding all route to onClick below.
 */
public class GDTNativeViewAdapter extends BaseNativeViewBridge implements View.OnClickListener {
    private static final String TAG = "GDTNativeViewAdapter";
    private static final String FRONT = "GDT";
    private static final String ADVERTISERS = "guangdiantong";

    /**
     * Set in onADLoaded and cleared in destroyAd; null means nothing loaded or already destroyed,
     * which most getters and the bid methods check before use.
     */
    private NativeUnifiedADData mNativeUnifiedADData;
    private ViewHolderManager.ViewHolder mViewHolder;

    /**
     * These four fields are filled only when an app ad with app info is bound; otherwise they keep
     * earlier values or null and are passed on unchanged to the web page.
     */
    String mAppName;
    String mPermissionsUrl;
    String mDescriptionUrl;
    String mPrivacyAgreement;

    @Override
    public void toLoadAd() {
        NativeUnifiedAD nativeUnifiedAD = createAndSetAdLoadListener();
        createAndSetAdLoadListener();
        // Requests a single ad; onADLoaded keeps only element 0 of the returned list anyway.
        nativeUnifiedAD.loadData(1);
    }

    @Override
    public void toShowAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        // The listener is attached to the loaded data before the views are bound, and both steps
        // dereference mNativeUnifiedADData, so this needs a successful load with no destroyAd in
        // between.
        setAdPlayEventListener();
        createNativeAd(activity, viewHolder);
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isSendDownWinLossesNotificationActively) {
        // The loss info is built before the null check, so it is computed even when there is no ad
        // to notify.
        Map<String, Object> ecpmInfo = GDTInitAdapter.getBidFailExtraInfo(isSendDownWinLossesNotificationActively,
                winAdData);
        if (mNativeUnifiedADData != null) {
            mNativeUnifiedADData.sendLossNotification(ecpmInfo);
            doBidFail(GDTInitAdapter.getBidSendInfo(ecpmInfo));
            LogUtilsBridge.w(TAG, "广点通自渲染竞败上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通自渲染竞败上报调用失败");
            // Without ad data the SDK cannot be told of the loss, so an error log is uploaded
            // instead and doBidFail is not called.
            requestErrorLogUpLoad(String.valueOf(70017),
                    " mNativeUnifiedADData=" + mNativeUnifiedADData, getErrorTypeOther());
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mNativeUnifiedADData != null) {
            // The win notice carries this adapter's own price from getPrice(); the same map is
            // then converted by GDTInitAdapter for the bridge report.
            HashMap<String, Object> ecpmInfo = GDTInitAdapter.getBidSuccessExtraInfo(getPrice());
            mNativeUnifiedADData.sendWinNotification(ecpmInfo);
            doBidSuccess(GDTInitAdapter.getBidSendInfo(ecpmInfo));
            LogUtilsBridge.w(TAG, "广点通自渲染竞胜上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通自渲染竞胜上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017),
                    " mNativeUnifiedADData=" + mNativeUnifiedADData, getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        // Destroying the SDK data and nulling the field makes isUsable return false and getEcpm
        // fall back to the default bid price afterwards.
        if (mNativeUnifiedADData != null) {
            mNativeUnifiedADData.destroy();
            mNativeUnifiedADData = null;
        }
        if (mViewHolder != null) {
            mViewHolder.destroy();
            mViewHolder = null;
        }
    }

    @Override
    public boolean isUsable() {
        if (mNativeUnifiedADData != null) {
            return mNativeUnifiedADData.isValid();
        }
        return false;
    }

    @Override
    public int getEcpm() {
        // With no ad data an error log is uploaded and the base class's default price for a
        // missing ad object is returned instead of a real eCPM.
        if (mNativeUnifiedADData != null) {
            return mNativeUnifiedADData.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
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
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public String getParentAdId() {
        // A null ad, null extra info or a non-String request_id all throw inside the try, and the
        // exception text is returned in place of an id.
        try {
            Map<String, Object> extraInfo = mNativeUnifiedADData.getExtraInfo();
            String rid = (String) extraInfo.get("request_id");
            LogUtilsBridge.writeD(getLogTag(), "广点信息流广告唯一id=" + rid);
            return rid;
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    public String getAdTitle() {
        if (mNativeUnifiedADData == null) {
            return "";
        }
        return mNativeUnifiedADData.getTitle();
    }

    @Override
    public String getAdUserName() {
        if (mNativeUnifiedADData == null) {
            return "";
        }
        // The user name is the app name from the app info, so ads without that info, including
        // non-app ads, yield an empty string.
        NativeUnifiedADAppMiitInfo appInfo = mNativeUnifiedADData.getAppMiitInfo();

        if (appInfo == null) {
            return "";
        }
        return appInfo.getAppName();
    }


    private NativeUnifiedAD createAndSetAdLoadListener() {
        return new NativeUnifiedAD(getContext(), getPosId(), new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                if (list != null && !list.isEmpty()) {
                    // The item is stored before the type check, so an ad rejected below still
                    // occupies mNativeUnifiedADData.
                    mNativeUnifiedADData = list.get(0);
                    int adPatternType = mNativeUnifiedADData.getAdPatternType();
                    // Pattern type 3 is reported as a load failure; any other type counts as a
                    // successful load.
                    if (adPatternType == 3) {
                        doAdLoadFailed(String.valueOf(70025),
                                "广点通自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有\"4、1、2\"，当前返回的广告素材类型是\""
                                        + adPatternType + "\"");
                    } else {
                        //加载成功
                        doAdLoadSuccess();
                    }
                } else {
                    doAdLoadFailed(String.valueOf(70020),
                            "广点通自渲染广告加载成功，但是返回对象为空。list=" + list);
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                // The same SDK error callback serves both phases: after a successful load it is
                // reported as a show failure, before it as a load failure.
                if (isLoadSuccess()) {
                    //展示失败
                    doAdShowFail(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                } else {
                    //加载失败
                    doAdLoadFailed(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                }
            }
        });
    }

    private void setAdPlayEventListener() {
        mNativeUnifiedADData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADClicked() {
                //广告点击
                doAdClick(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onADError(AdError adError) {
                //播放异常
                doAdShowFail(String.valueOf(adError.getErrorCode())
                        , adError.getErrorMsg());
            }

            @Override
            public void onADExposed() {
                //展示成功
                doAdImp(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onADStatusChanged() {
                //广告状态改变
                if (mViewHolder != null && mNativeUnifiedADData != null) {
                    // Re-reads the button text so the action view follows the ad's current status;
                    // skipped when either the holder or the ad data is gone.
                    mViewHolder.setAct(mNativeUnifiedADData.getButtonText());
                }
                LogUtilsBridge.writeD(TAG, "onADStatusChanged");
            }
        });
    }

    private void returnWebPage(Context context, String url, int type) {
        // Defaults isHtml to true; the privacy and function pages use this overload, while the
        // permissions page passes false.
        returnWebPage(context, url, type, true);
    }

    private void returnWebPage(Context context, String url, int type, boolean isHtml) {
        // The web view activity receives the URL, the isHtml flag, the saved app name and the page
        // type code chosen in onClick (100 privacy, 101 permissions, 102 function).
        Intent intent = new Intent(context, OSETNativeViewAdAppInfoWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isHtml", isHtml);
        intent.putExtra("appName", mAppName);
        intent.putExtra("urlType", type);
        context.startActivity(intent);
    }


    private void createNativeAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        // The holder is stored before the null check, so a null holder replaces any previous one
        // and the method returns without binding or calling viewLoadToShow.
        this.mViewHolder = viewHolder;
        if (this.mViewHolder == null) {
            return;
        }
        // The holder's container view is wrapped in a wrap_content NativeAdContainer; this wrapper
        // becomes the holder's content view, is bound by the SDK and is finally handed to
        // viewLoadToShow.
        NativeAdContainer container = new NativeAdContainer(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        container.addView(this.mViewHolder.getContainerView());

        this.mViewHolder.setContentView(container);

        String desc = mNativeUnifiedADData.getDesc();
        String title = mNativeUnifiedADData.getTitle();
        String iconUrl = mNativeUnifiedADData.getIconUrl();

        boolean isAppAd = mNativeUnifiedADData.isAppAd();
        NativeUnifiedADAppMiitInfo adAppMiitInfo = mNativeUnifiedADData.getAppMiitInfo();

        String buttonText = mNativeUnifiedADData.getButtonText();
        String ctaText = mNativeUnifiedADData.getCTAText();

        // App details are shown only when the ad is an app ad and its app info exists; otherwise
        // the info row is hidden and its three views get no click listeners.
        if (isAppAd && adAppMiitInfo != null) {
            mAppName = adAppMiitInfo.getAppName();
            String authorName = adAppMiitInfo.getAuthorName();
            mPermissionsUrl = adAppMiitInfo.getPermissionsUrl();
            mDescriptionUrl = adAppMiitInfo.getDescriptionUrl();
            mPrivacyAgreement = adAppMiitInfo.getPrivacyAgreement();
            String appVersion = adAppMiitInfo.getVersionName();

            this.mViewHolder.setAppInfoVisibility(true);
            this.mViewHolder.setAppName(mAppName);
            this.mViewHolder.setAppAuthorName(authorName);
            this.mViewHolder.setAppVersion(appVersion);
            this.mViewHolder.setClickListener(this.mViewHolder.getPermission(), this);
            this.mViewHolder.setClickListener(this.mViewHolder.getAppPrivacy(), this);
            this.mViewHolder.setClickListener(this.mViewHolder.getAppFunction(), this);
        } else {
            this.mViewHolder.setAppInfoVisibility(false);
        }


        // 素材类型为 2 时按视频展示，其余按图片展示
        int videoType = mNativeUnifiedADData.getAdPatternType() != 2 ? 0 : 1;

        // The action view is the only CTA view; the same list goes to bindCTAViews and as the last
        // argument of bindAdToView.
        List<View> ctaViews = new ArrayList<>();
        ctaViews.add(this.mViewHolder.getAct());
        // 可点击的 View
        mNativeUnifiedADData.bindCTAViews(ctaViews);
        // CTA text is preferred; when it is null or empty the button text is shown instead.
        if (TextUtils.isEmpty(ctaText)) {
            this.mViewHolder.setAct(buttonText);
        } else {
            this.mViewHolder.setAct(ctaText);
        }

        mNativeUnifiedADData.bindAdToView(activity, container, null, this.mViewHolder.getClickViews(), ctaViews);

        // The close view is given its listener here so onClick can report doAdClose with the
        // holder's container.
        this.mViewHolder.setClickListener(this.mViewHolder.getCloseView(), this);
        this.mViewHolder.setTitle(title);
        this.mViewHolder.setContent(desc);
        this.mViewHolder.hideAdSource();
        this.mViewHolder.hideSourceImg();
        this.mViewHolder.setIcon(activity, iconUrl);

        ViewGroup mediaView = this.mViewHolder.getMediaView();
        // Without a media slot no media is bound; with one, pattern type 2 gets a MediaView and
        // every other type gets a single image view bound at index 0.
        if (mediaView != null) {
            if (videoType != 0) {
                bindMedia(activity, mediaView);
            } else {
                List<ImageView> imgList = new ArrayList<>();
                ImageView img = this.mViewHolder.getAdImgView(activity);
                imgList.add(img);
                mNativeUnifiedADData.bindImageViews(imgList, 0);

            }
        }

        viewLoadToShow(container);
    }

    public void bindMedia(Activity activity, ViewGroup mediaView) {
        // The MediaView fills the holder's slot, uses a VideoOption built with builder defaults,
        // and is bound with no media listener.
        MediaView media = new MediaView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        media.setLayoutParams(layoutParams);
        //设置 VideoOption 属性
        VideoOption.Builder builder = new VideoOption.Builder();
        VideoOption videoOption = builder.build();
        mediaView.addView(media);
        mNativeUnifiedADData.bindMediaView(
                media,
                videoOption,
                null);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by equals against the holder's views; unmatched views, or any click
        // after the holder is cleared, do nothing.
        if (mViewHolder != null) {
            if (v.equals(mViewHolder.getCloseView())) {
                doAdClose(this.mViewHolder.getContainerView());
            } else if (v.equals(mViewHolder.getPermission())) {
                this.returnWebPage(v.getContext(), mPermissionsUrl, 101, false);
            } else if (v.equals(mViewHolder.getAppPrivacy())) {
                this.returnWebPage(v.getContext(), mPrivacyAgreement, 100);
            } else if (v.equals(mViewHolder.getAppFunction())) {
                this.returnWebPage(v.getContext(), mDescriptionUrl, 102);
            }
        }
    }


}
