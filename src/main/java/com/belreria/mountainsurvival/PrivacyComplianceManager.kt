/*
 * Decides, from the consent flag stored in the private SharedPreferences file "privacy_policy",
 * what device data the ad SDK may read. isPrivacyAgreed reads the flag and its agreement time, and
 * passes both to PrivacyLogger on every call. createCustomController calls it once and builds an
 * OSETCustomController whose consent-dependent checks return that captured value. Location and
 * phone state are refused regardless of consent. Every getter that hands back data returns null or
 * an empty string, so no location, package list, IMEI, Android ID, MAC address or OAID is supplied
 * from here.
 */
package com.belreria.mountainsurvival

import android.content.Context
import android.location.Location
import android.util.Log
import com.kc.openset.config.controller.OSETCustomController

/**
 * 隐私合规管理器
 * 负责处理应用的隐私合规相关功能
 */
object PrivacyComplianceManager {
    
    /**
     * 检查用户是否已同意隐私政策
     */
    fun isPrivacyAgreed(context: Context): Boolean {
        // Missing keys default to false and 0, so a fresh install counts as not agreed; agree_time
        // is read only to be logged.
        val sharedPreferences = context.getSharedPreferences("privacy_policy", Context.MODE_PRIVATE)
        val agreed = sharedPreferences.getBoolean("agreed", false)
        val timestamp = sharedPreferences.getLong("agree_time", 0)
        Log.d("PrivacyComplianceManager", "隐私政策同意状态: $agreed")
        
        // 记录隐私政策同意状态
        PrivacyLogger.logAgreementStatus(agreed, timestamp)
        
        return agreed
    }
    
    /**
     * 创建自定义隐私合规控制器
     * 根据用户同意状态，控制设备信息访问权限
     */
    fun createCustomController(context: Context): OSETCustomController {
        // 获取用户是否同意隐私政策
        val isPrivacyAgreed = isPrivacyAgreed(context)
        Log.d("PrivacyComplianceManager", "创建隐私合规控制器，用户同意状态: $isPrivacyAgreed")
        
        // isPrivacyAgreed is captured when this object is built; if the user agrees or withdraws
        // later, this controller keeps the old answer until createCustomController is called
        // again.
        return object : OSETCustomController() {
            /**
             * 是否允许SDK主动使用地理位置信息
             * 位置信息权限已被移除，返回false
             */
            override fun canReadLocation(): Boolean {
                // Returns false whatever the consent, so location stays off even after agreement.
                Log.d("PrivacyComplianceManager", "canReadLocation: false (权限已移除)")
                PrivacyLogger.logRemovedPermission("位置信息", "权限已从清单文件中移除")
                return false
            }
            
            /**
             * 提供给广告聚合SDK的地理位置信息
             * 位置信息已被移除，返回null
             */
            override fun getLocation(): Location? {
                Log.d("PrivacyComplianceManager", "getLocation: null")
                return null
            }
            
            /**
             * 是否允许SDK主动使用手机硬件参数，如：imei
             * 电话状态权限已被移除，返回false
             */
            override fun canUsePhoneState(): Boolean {
                // Fixed at false regardless of consent, the same as location.
                Log.d("PrivacyComplianceManager", "canUsePhoneState: false (权限已移除)")
                PrivacyLogger.logRemovedPermission("电话状态信息", "READ_PHONE_STATE权限已从清单文件中移除")
                return false
            }
            
            /**
             * 返回IMEI信息，始终为空字符串
             */
            override fun getImei(): String {
                Log.d("PrivacyComplianceManager", "getImei: empty")
                return ""
            }
            
            /**
             * 是否允许SDK主动使用网络状态信息
             * 根据用户同意状态决定
             */
            override fun canUseNetworkState(): Boolean {
                Log.d("PrivacyComplianceManager", "canUseNetworkState: $isPrivacyAgreed")
                // With consent true, the SDK may read network state itself; this same captured
                // flag also drives the five other consent checks below.
                return isPrivacyAgreed
            }
            
            /**
             * 是否允许SDK主动读取设备上的应用列表信息
             * 根据用户同意状态决定
             */
            override fun canReadInstalledPackages(): Boolean {
                Log.d("PrivacyComplianceManager", "canReadInstalledPackages: $isPrivacyAgreed")
                return isPrivacyAgreed
            }
            
            /**
             * 是否允许SDK使用存储权限
             * 根据用户同意状态决定
             */
            override fun canUseStoragePermission(): Boolean {
                Log.d("PrivacyComplianceManager", "canUseStoragePermission: $isPrivacyAgreed")
                return isPrivacyAgreed
            }
            
            /**
             * 返回应用列表信息
             */
            override fun getInstalledPackages(): List<String>? {
                // Returns null whatever the consent; the consent flag gates only
                // canReadInstalledPackages, not this value.
                Log.d("PrivacyComplianceManager", "getInstalledPackages: null")
                return null
            }
            
            /**
             * 返回Android id
             */
            override fun getAndroidId(): String {
                Log.d("PrivacyComplianceManager", "getAndroidId: empty")
                return ""
            }
            
            /**
             * 返回Mac地址信息
             */
            override fun getMacAddress(): String {
                Log.d("PrivacyComplianceManager", "getMacAddress: empty")
                return ""
            }
            
            /**
             * 返回OAID
             */
            override fun getOaid(): String {
                Log.d("PrivacyComplianceManager", "getOaid: empty")
                return ""
            }
            
            /**
             * 是否允许获取Mac地址信息
             * 根据用户同意状态决定
             */
            override fun canUseMacAddress(): Boolean {
                Log.d("PrivacyComplianceManager", "canUseMacAddress: $isPrivacyAgreed")
                return isPrivacyAgreed
            }

            override fun canUseOaid(): Boolean {
                Log.d("PrivacyComplianceManager", "canUseOaid: $isPrivacyAgreed")
                return isPrivacyAgreed
            }

            // Personalized ads follow the same flag: for example, agreed=false in preferences
            // makes this check and the other consent checks all return false.
            override fun canUsePersonalizedAd(): Boolean {
                Log.d("PrivacyComplianceManager", "canUsePersonalizedAd: $isPrivacyAgreed")
                return isPrivacyAgreed
            }
        }
    }
}
