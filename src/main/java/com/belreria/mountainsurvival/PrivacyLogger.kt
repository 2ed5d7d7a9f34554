/*
 * Writes privacy-consent status and removed-permission records to the Android log at info level
 * under the PrivacyLogger tag.
 */
package com.belreria.mountainsurvival

import android.util.Log

/**
 * 隐私合规日志
 */
object PrivacyLogger {

    private const val TAG = "PrivacyLogger"

    fun logAgreementStatus(agreed: Boolean, timestamp: Long) {
        Log.i(TAG, "隐私政策同意状态: agreed=$agreed, agreeTime=$timestamp")
    }

    fun logRemovedPermission(name: String, reason: String) {
        Log.i(TAG, "已移除权限: $name, 原因: $reason")
    }
}
