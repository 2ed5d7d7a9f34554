/*
 * Keeps ad SDK start-up out of onCreate and exposes initAdSdk for callers to run once the user has
 * agreed to the privacy policy. Before onCreate, attachBaseContext gives WebView a per-process
 * data directory suffix on Android 9 and later. initAdSdk configures the SDK singleton with a
 * fixed user ID and the controller built by PrivacyComplianceManager. It then records the outcome
 * in sdkInitialized, which isSdkInitialized reports to other code.
 */
package com.belreria.mountainsurvival

import android.app.Application
import android.content.Context
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.util.Log
import android.webkit.WebView
import com.kc.openset.config.OSETSDK
import com.kc.openset.config.controller.OSETCustomController
import com.kc.openset.listener.OSETInitListener

/**
 * 游戏Application类
 * 负责应用级别的初始化工作
 */
class MountainSurvivalApplication : MultiDexApplication() {
    
    /**
     * Keys passed to the ad SDK at init; REWARD_VIDEO_AD_ID is only logged in this class, on
     * successful init.
     */
    companion object {
        // 广告配置常量
        const val APP_KEY = "YOUR_APP_KEY"
        const val REWARD_VIDEO_AD_ID = "YOUR_REWARD_VIDEO_AD_ID"
    }
    
    /**
     * 标记广告SDK是否已初始化
     */
    private var sdkInitialized: Boolean = false
    
    override fun onCreate() {
        super.onCreate()
        Log.d("MountainSurvivalApp", "Application onCreate")
        
        // 不在这里初始化广告SDK，等待用户同意隐私政策后再初始化
        Log.d("MountainSurvivalApp", "等待用户同意隐私政策后再初始化广告SDK")
    }
    
    /**
     * Android 9.0兼容性补丁
     * 解决WebView多进程数据目录冲突问题
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.e("MountainSurvivalApp", "进程名：${Application.getProcessName()}")
            try {
                // Suffixing by process name keeps each process's WebView data in its own
                // directory; the call throws if WebView was already initialised in this process,
                // and the catch lets start-up continue.
                WebView.setDataDirectorySuffix(Application.getProcessName())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * 初始化广告SDK
     */
    fun initAdSdk() {
        // The flag becomes true only in the onSuccess callback, so a second call made before that
        // callback fires is not stopped by this check.
        if (sdkInitialized) {
            Log.d("MountainSurvivalApp", "广告SDK已经初始化，跳过重复初始化")
            return
        }
        
        Log.d("MountainSurvivalApp", "开始初始化广告SDK")
        
        // An asynchronous onError callback and a synchronous throw during setup both end in the
        // same false state.
        try {
            
            // 使用项目相关常量进行初始化
            OSETSDK.getInstance()
                .setUserId("mountain_survival_user") // 设置用户ID
                .setCustomController(createCustomController()) // 设置自定义控制器
                .init(this, APP_KEY, object : OSETInitListener {
                    override fun onError(error: String?) {
                        Log.e("MountainSurvivalApp", "广告SDK初始化失败: $error")
                        Log.e("MountainSurvivalApp", "使用APP_KEY: $APP_KEY")
                        // 设置初始化失败状态
                        setSdkInitialized(false)
                    }
                    
                    override fun onSuccess() {
                        Log.d("MountainSurvivalApp", "广告SDK初始化成功")
                        Log.d("MountainSurvivalApp", "使用APP_KEY: $APP_KEY")
                        Log.d("MountainSurvivalApp", "激励视频广告位ID: $REWARD_VIDEO_AD_ID")
                        // 设置初始化成功状态
                        setSdkInitialized(true)
                    }
                })
        } catch (e: Exception) {
            Log.e("MountainSurvivalApp", "广告SDK初始化异常", e)
            // 设置初始化失败状态
            setSdkInitialized(false)
        }
    }
    
    /**
     * 设置SDK初始化状态
     */
    private fun setSdkInitialized(initialized: Boolean) {
        this.sdkInitialized = initialized
    }
    
    /**
     * 获取SDK初始化状态
     */
    fun isSdkInitialized(): Boolean {
        return sdkInitialized
    }
    
    /**
     * 创建自定义隐私合规控制器
     * 控制设备信息访问权限
     */
    private fun createCustomController(): OSETCustomController {
        // Consent is read once, at this call, so initAdSdk must run after consent is saved for the
        // SDK to be granted the consent-dependent permissions.
        return PrivacyComplianceManager.createCustomController(this)
    }
}
