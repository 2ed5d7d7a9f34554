/*
 * Tests the controller that createCustomController builds from the stored privacy agreement. Six
 * capabilities follow the agreed flag in the privacy_policy preferences as read when the
 * controller is made, while location, phone state, installed packages and device identifiers stay
 * withheld either way, location and packages as null and identifiers as empty strings. Logs under
 * the PrivacyLogger tag must record the agreement status with its time and the withheld location
 * and phone-state information.
 */
package com.belreria.mountainsurvival

import android.content.Context
import com.kc.openset.config.controller.OSETCustomController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The privacy controller that the ad SDK is handed. */
@RunWith(RobolectricTestRunner::class)
class PrivacyComplianceManagerTest {

    /**
     * The six capabilities that consent switches on together.
     */
    private fun consentGated(c: OSETCustomController) = listOf(
        c.canUseNetworkState(), c.canReadInstalledPackages(), c.canUseStoragePermission(),
        c.canUseMacAddress(), c.canUseOaid(), c.canUsePersonalizedAd()
    )

    private fun assertNothingHandedOver(c: OSETCustomController) {
        assertFalse(c.canReadLocation())
        assertFalse(c.canUsePhoneState())
        assertNull(c.location)
        assertNull(c.installedPackages)
        assertEquals(listOf("", "", "", ""), listOf(c.imei, c.androidId, c.macAddress, c.oaid))
    }

    @Test
    fun controllerFollowsConsentStoredWhenItWasMade() {
        val context = RuntimeEnvironment.getApplication()
        val before = PrivacyComplianceManager.createCustomController(context)
        assertEquals(List(6) { false }, consentGated(before))
        assertNothingHandedOver(before)
        assertTrue(ShadowLog.getLogsForTag("PrivacyLogger").any { it.msg.contains("agreed=false") })

        // Agreement is stored after the first controller exists, so only the second sees it.
        context.getSharedPreferences("privacy_policy", Context.MODE_PRIVATE).edit()
            .putBoolean("agreed", true).putLong("agree_time", 1234L).commit()
        val after = PrivacyComplianceManager.createCustomController(context)
        assertEquals(List(6) { true }, consentGated(after))
        assertNothingHandedOver(after)
        // The earlier controller keeps its refusals and does not reread the preferences.
        assertEquals(List(6) { false }, consentGated(before))

        val logs = ShadowLog.getLogsForTag("PrivacyLogger").map { it.msg }
        assertTrue(logs.any { it.contains("agreed=true") && it.contains("1234") })
        assertTrue(logs.any { it.contains("位置信息") })
        assertTrue(logs.any { it.contains("电话状态信息") })
    }
}
