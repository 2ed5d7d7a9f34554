/*
 * Builds one line naming the app's package, the platform SDK level and the device model.
 */
package com.belreria.mountainsurvival

import android.content.Context
import android.os.Build

/**
 * 诊断信息：应用包名、系统版本和设备型号
 */
object DiagnosticInfo {

    fun collect(context: Context): String {
        return "诊断信息: package=${context.packageName}, sdk=${Build.VERSION.SDK_INT}, model=${Build.MODEL}"
    }
}
