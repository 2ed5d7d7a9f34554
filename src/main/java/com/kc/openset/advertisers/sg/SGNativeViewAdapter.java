/*
 * Adapts a Sigmob self-rendered native ad to the host SDK's native-view bridge. toLoadAd requests
 * one ad, and the load listener keeps the first returned item in mWindNativeAdData unless its
 * pattern type is 0 or 3. toShowAd then fills the caller's ViewHolder from that data and binds
 * click, exposure and dislike callbacks, which report back through the bridge's do* methods. Bid
 * results go back to Sigmob as win or loss notifications; a loss uses mTimeout, set in the load
 * error callback, to pick its reason. destroyAd clears both SDK fields, after which isUsable is
 * false.
 */
package com.kc.openset.advertisers.sg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseNativeViewBridge;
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
import java.util.Map;

/**
 * Sigmob原生广告渲染适配器
 */
public class SGNativeViewAdapter extends BaseNativeViewBridge {
    /**
     * Returned from getLogTag, so bridge logs from this adapter are grouped under this tag.
     */
    private static final String TAG = "SGNativeViewAdapter";
    // 前缀
    private static final String FRONT = "SG";
    // 三方模块名称
    private static final String ADVERTISERS = "sigmob";
    //sigmob原生广告对象
    private WindNativeUnifiedAd mWindNativeUnifiedAd;
    //sigmob原生广告数据
    private WindNativeAdData mWindNativeAdData;
    //广告价格
    private String mEcpm;
    //广告控件管理类
    private ViewHolderManager.ViewHolder mViewHolder;
    //是否是广告加载超时
    private boolean mTimeout;

    @Override
    public void toLoadAd() {
        // The third request argument is null here, unlike the reward adapter, which passes its ADN
        // services info.
        WindNativeAdRequest windNativeAdRequest = new WindNativeAdRequest(getPosId(), getUserId(), null);
        mWindNativeUnifiedAd = new WindNativeUnifiedAd(windNativeAdRequest);
        setAdLoadListener(mWindNativeUnifiedAd);
        // Only the first element of whatever list comes back is used by the load listener.
        mWindNativeUnifiedAd.loadAd(1);
    }

    /**
     * sigmob广告加载回调
     */
    private void setAdLoadListener(WindNativeUnifiedAd windNativeUnifiedAd) {
        windNativeUnifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
            @Override
            public void onAdLoad(List<WindNativeAdData> nativeADDataList, String s) {
                // The SDK may report success with no data; treating it as a failure keeps
                // mWindNativeAdData non-null whenever doAdLoadSuccess fires, which createView
                // relies on.
                if (null == nativeADDataList || nativeADDataList.isEmpty()) {
                    doAdLoadFailed(String.valueOf(70020), "sigmob原生广告加载成功，但是返回对象为空");
                    return;
                }

                mWindNativeAdData = nativeADDataList.get(0);
                //广告类型
                int adPatternType = mWindNativeAdData.getAdPatternType();
                // 广告类型为0和3时不支持，按加载失败处理
                if (adPatternType != 0 && adPatternType != 3) {
                    doAdLoadSuccess();
                } else {
                    doAdLoadFailed(String.valueOf(70025), "sigmob自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有\"NativeAdPatternType.NATIVE_BIG_IMAGE_AD=2、" +
                            "NativeAdPatternType.NATIVE_VIDEO_AD=1，当前返回的广告素材类型是\"" + adPatternType + "\"");
                }
            }

            @Override
            public void onAdError(WindAdError windAdError, String s) {
                //通过错误码判断是否是广告加载超时
                mTimeout = SGInitAdapter.isTimeout(windAdError.getErrorCode());
                doAdLoadFailed(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }
        });
    }

    @Override
    public void toShowAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        this.mViewHolder = viewHolder;
        // Requires a prior successful load, since createView reads mWindNativeAdData without a
        // null check.
        createView(activity, viewHolder);
    }

    /**
     * 创建渲染后控件并绑定到ViewHolder中
     */
    private void createView(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        if (viewHolder == null) {
            // A null holder returns before viewLoadToShow, so nothing is shown and no listeners
            // are bound.
            return;
        }

        //广告类型
        int adPatternType = mWindNativeAdData.getAdPatternType();
        //视频类广告
        boolean isVideo = adPatternType == 1;
        //标题
        String title = mWindNativeAdData.getTitle();
        //描述
        String desc = mWindNativeAdData.getDesc();
        //按钮文字描述
        String buttonText = mWindNativeAdData.getCTAText();
        //广告logo（图标）
        Bitmap mAdLogo = mWindNativeAdData.getAdLogo();

        viewHolder.setAct(buttonText);
        ImageView iconView = viewHolder.getIconView();
        if (iconView != null) {
            iconView.setImageBitmap(mAdLogo);
        }
        viewHolder.setTitle(title);
        viewHolder.setContent(desc);
        //广告图片组件集合
        List<ImageView> imageViews = new ArrayList<>();
        // The list holds this single image view, which is passed to bindImageViews only in the
        // image branch.
        ImageView adImgView = viewHolder.getAdImgView(activity);
        imageViews.add(adImgView);
        ViewGroup mediaView = viewHolder.getMediaView();
        // Without a media view no creative is bound at all, but text, icon and interaction binding
        // still go ahead.
        if (null != mediaView) {
            if (isVideo) {
                //视频控件
                mWindNativeAdData.bindMediaView(mediaView, null);
            } else {
                //广告图片组件
                mediaView.addView(adImgView);
                mWindNativeAdData.bindImageViews(imageViews, 0);
            }
        }


        //可点击的视图集合
        List<View> clickViews = viewHolder.getClickViews();
        //跳转行为按钮视图集合
        List<View> actViews = new ArrayList<>();
        // The call-to-action view goes in its own list so the SDK can handle it separately from
        // the general click views.
        actViews.add(viewHolder.getAct());
        //隐藏APP应用信息视图
        viewHolder.setAppInfoVisibility(false);


        //绑定广告视图与监听事件
        bindViewAndListener(mWindNativeAdData, viewHolder, clickViews, actViews);
        //设置不喜欢事件
        bindDisLike(activity, mWindNativeAdData);

        viewLoadToShow(viewHolder.getContainerView());
    }

    /**
     * 绑定广告视图与监听事件
     */
    private void bindViewAndListener(WindNativeAdData nativeAdData, ViewHolderManager.ViewHolder viewHolder,
                                     List<View> clickViews, List<View> actViews) {
        nativeAdData.bindViewForInteraction(viewHolder.getContainerView(), clickViews, actViews,
                viewHolder.getCloseView(), new NativeADEventListener() {
                    @Override
                    public void onAdClicked() {
                        // The container comes from the holder passed in, but null is reported when
                        // mViewHolder has not been set.
                        doAdClick(mViewHolder == null ? null : viewHolder.getContainerView());
                    }

                    @Override
                    public void onAdExposed() {
                        doAdImp(mViewHolder == null ? null : viewHolder.getContainerView());
                    }

                    @Override
                    public void onAdDetailShow() {
                        LogUtilsBridge.writeD(getLogTag(), "onAdDetailShow");
                    }

                    @Override
                    public void onAdDetailDismiss() {
                        LogUtilsBridge.writeD(getLogTag(), "onAdDetailDismiss");
                    }

                    @Override
                    public void onAdError(WindAdError error) {
                        // A render or interaction error after binding counts as a show failure,
                        // not a load failure.
                        doAdShowFail(String.valueOf(error.getErrorCode()), error.getMessage());
                    }
                });
    }

    /**
     * 广告不喜欢功能
     */
    private void bindDisLike(Activity activity, WindNativeAdData nativeAdData) {
        nativeAdData.setDislikeInteractionCallback(activity, new WindNativeAdData.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                LogUtilsBridge.writeD(getLogTag(), "onShow");
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                LogUtilsBridge.writeD(getLogTag(), "sigmob原生广告负反馈选项 position=" + position + " value=" + value + " enforce=" + enforce);
                // Any selected dislike option closes the ad through the bridge; onShow and
                // onCancel only log.
                doAdClose(mViewHolder == null ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onCancel() {
                LogUtilsBridge.writeD(getLogTag(), "onCancel");
            }
        });
    }

    @Override
    public boolean isUsable() {
        // Usable only while data exists and the cache window has not run out. Example: with cache
        // start 10,000 ms, now 40,000 ms and a default window of 60,000 ms, 30,000 < 60,000 gives
        // true.
        return mWindNativeAdData != null && SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime();
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        // A local copy is null-checked and used for the whole report.
        WindNativeUnifiedAd windNativeUnifiedAd = mWindNativeUnifiedAd;
        if (windNativeUnifiedAd != null) {
            Map<String, Object> map = new HashMap<>();
            //自身的广告出价
            map.put("AUCTION_PRICE", getPrice());
            //二价
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            // The second price, not the own bid, is sent as the highest loss price and is also set
            // as the bid eCPM.
            map.put("HIGHEST_LOSS_PRICE", secondPrice);
            //出价的货币类型
            map.put("CURRENCY", "CNY");

            // The bid eCPM is set before the win notice is sent.
            windNativeUnifiedAd.setBidEcpm(secondPrice);

            windNativeUnifiedAd.sendWinNotificationWithInfo(map);

            doBidSuccess(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob原生广告竞价上报成功" + " = " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70016), "竞价成功上报异常，mWindNativeUnifiedAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isDifference) {
        WindNativeUnifiedAd windNativeUnifiedAd = mWindNativeUnifiedAd;
        if (windNativeUnifiedAd != null) {
            Map<String, Object> map = new HashMap<>();
            //竞胜方的出价
            map.put("AUCTION_PRICE", winAdData.getPrice());
            //出价的货币类型
            map.put("CURRENCY", "CNY");
            // isDifference true gives TIMEOUT if the load timed out, else LOW_PRICE; isDifference
            // false gives RETURN_ERROR regardless of mTimeout.
            WindAdBiddingLossReason lossType = isDifference ? (mTimeout ? WindAdBiddingLossReason.LOSS_REASON_RETURN_TIMEOUT : WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE) : WindAdBiddingLossReason.LOSS_REASON_RETURN_ERROR;
            //竞价失败原因 竞败方失败的原因，枚举值见WindAdBiddingLossReason
            map.put("LOSS_REASON", lossType.getCode());
            //获胜方的媒体AdnId
            map.put("ADN_ID", SGInitAdapter.getADNID(winAdData));
            windNativeUnifiedAd.sendLossNotificationWithInfo(map);

            doBidFail(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob原生广告竞价失败上报成功" + " " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70017), "竞价失败上报异常，mWindNativeUnifiedAd=null", getErrorTypeOther());

        }
    }

    @Override
    public void destroyAd() {
        if (mWindNativeUnifiedAd != null) {
            mWindNativeUnifiedAd.destroy();
            mWindNativeUnifiedAd = null;
        }
        // Clearing the ad data makes isUsable false and the title and user-name getters return
        // empty strings.
        mWindNativeAdData = null;
    }

    @Override
    public boolean isInitBeforeLoad() {
        // Sigmob does not have to be initialised before a load through this adapter.
        return false;
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public String getParentAdId() {
        return "sigmob_native_view";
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
    public int getEcpm() {
        int price;
        if (null != mWindNativeUnifiedAd) {
            try {
                //获取原始价格,用于竞价上报
                String result = mWindNativeUnifiedAd.getEcpm();
                if (!TextUtils.isEmpty(result)) {
                    // Each non-empty SDK value is cached, so a later empty response falls back to
                    // the last known price.
                    this.mEcpm = result;
                }
                // intValue truncates, so "12.8" becomes 12; if no value was ever returned, mEcpm
                // is null, the constructor throws, and the catch supplies the default price.
                price = new BigDecimal(this.mEcpm).intValue();
            } catch (Exception e) {
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + this.mEcpm + "，ecpmRaw=" + mWindNativeUnifiedAd.getEcpm() + " 异常信息=" + e);
                price = getExceptionBidDefaultPrice();
            }
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            price = getAdObjIsNullBidDefaultPrice();
        }
        return price;
    }

    @Override
    public String getRawEcpm() {
        String ecpm = null;
        if (null != mWindNativeUnifiedAd) {
            //获取原始价格,用于竞价上报
            ecpm = mWindNativeUnifiedAd.getEcpm();
            // Returns null when the ad object is gone, otherwise the SDK value or, if that is
            // empty, the cached one.
            if (TextUtils.isEmpty(ecpm)) ecpm = mEcpm;
        }
        return ecpm;
    }

    /**
     * 获取广告标题
     */
    @Override
    public String getAdTitle() {
        String adTitle = "";
        if (mWindNativeAdData != null) {
            adTitle = mWindNativeAdData.getTitle();
        }
        return adTitle;
    }

    /**
     * 获取广告展示的用户或者其他承接的名称
     */
    @Override
    public String getAdUserName() {
        String adUserName = "";
        if (mWindNativeAdData == null) {
            return adUserName;
        }
        // Ads without app info have no user name, so an empty string is returned.
        if (mWindNativeAdData.getAdAppInfo() == null) {
            return adUserName;
        }
        adUserName = mWindNativeAdData.getAdAppInfo().getAppName();
        return adUserName;
    }
}
