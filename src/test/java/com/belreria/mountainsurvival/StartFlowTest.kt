/*
 * Drives the app's start flow under Robolectric: each test launches StartActivity through the
 * package's launch intent, follows the request it makes for PrivacyPolicyActivity, and hands the
 * consent screen's result back by hand. Consent lives in the "privacy_policy" preferences under
 * "agreed" and "agree_time", which tests read to check the outcome or seed to act as a later
 * launch. The helpers run in order: launch, then openConsent, then returnResult once the consent
 * screen is finishing. ShadowLog output checks the ad SDK's start and the diagnostic line.
 */
package com.belreria.mountainsurvival

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The launcher, the consent screen, the start screen and the ad SDK's start. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * A getter, so every access reads the application Robolectric built for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MountainSurvivalApplication
    private val prefs get() = app.getSharedPreferences("privacy_policy", Context.MODE_PRIVATE)

    private fun launch(): StartActivity {
        // The non-null assertion fails the test at once if the manifest declares no launcher
        // activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume, so any consent request is already recorded when
        // this returns.
        return Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
    }

    /** Launches without consent and opens the consent screen that StartActivity asks for. */
    private fun openConsent(start: StartActivity): Pair<Intent, PrivacyPolicyActivity> {
        val request = shadowOf(start).nextStartedActivityForResult
        assertEquals(PrivacyPolicyActivity::class.java.name, request.intent.component!!.className)
        // Pins the request code StartActivity uses, so changing it there means changing it here.
        assertEquals(1001, request.requestCode)
        return request.intent to Robolectric.buildActivity(PrivacyPolicyActivity::class.java, request.intent).setup().get()
    }

    /** Hands the consent screen's result back to StartActivity, as Android does when it finishes. */
    private fun returnResult(start: StartActivity, request: Intent, policy: PrivacyPolicyActivity) {
        assertTrue(policy.isFinishing)
        // Robolectric does not deliver results itself; only this call lets StartActivity see the
        // consent outcome.
        shadowOf(start).receiveResult(request, shadowOf(policy).resultCode, shadowOf(policy).resultIntent)
    }

    @Test
    fun firstLaunchShowsConsentScreenWithPolicyLinks() {
        val start = launch()
        val (_, policy) = openConsent(start)

        val tv = policy.findViewById<TextView>(R.id.tv_policy)
        val content = policy.getString(R.string.privacy_policy_content)
        val link = policy.getString(R.string.privacy_policy_link_text)
        assertEquals(content, tv.text.toString())
        val text = tv.text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // windowed yields every substring of the link's length, so content holding the link text
        // twice expects exactly two clickable spans.
        assertEquals(content.windowed(link.length).count { it == link }, spans.size)
        for (span in spans) {
            assertEquals(link, text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
            span.onClick(tv)
            // nextStartedActivity consumes the queued intent, so each pass checks only the intent
            // its own click started.
            val view = shadowOf(policy).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://docs.example/privacy-policy", view.dataString)
        }

        // Back on the consent screen must neither finish it nor let the start screen appear.
        policy.onBackPressed()
        assertFalse(policy.isFinishing)
        assertNull(start.findViewById(R.id.btn_start))
    }

    @Test
    fun agreeStoresConsentShowsStartScreenAndLaterLaunchSkipsConsent() {
        val start = launch()
        val (request, policy) = openConsent(start)
        policy.findViewById<TextView>(R.id.btn_agree).performClick()

        assertTrue(prefs.getBoolean("agreed", false))
        assertTrue(prefs.getLong("agree_time", 0) > 0)
        assertEquals(Activity.RESULT_OK, shadowOf(policy).resultCode)
        returnResult(start, request, policy)
        assertNotNull(start.findViewById(R.id.btn_start))
        // Passes only if a log entry with this prefix was written after agreeing; ad SDK init in
        // this setup reports an error through its listener.
        assertTrue(ShadowLog.getLogsForTag("MountainSurvivalApp").any { it.msg.startsWith("广告SDK初始化失败") })

        // Clearing keeps the checks below limited to the second launch's logs.
        ShadowLog.clear()
        val later = launch()
        // Null proves the stored consent made StartActivity skip the consent request.
        assertNull(shadowOf(later).nextStartedActivityForResult)
        assertNotNull(later.findViewById(R.id.btn_exit))
        // Compares with a fresh collect() call, so collect must give the same text on every call.
        assertTrue(ShadowLog.getLogsForTag("StartActivity").any { it.msg == DiagnosticInfo.collect(later) })
        assertTrue(DiagnosticInfo.collect(later).contains(app.packageName))
    }

    @Test
    fun disagreeStoresNothingAndFinishes() {
        val start = launch()
        val (request, policy) = openConsent(start)
        policy.findViewById<TextView>(R.id.btn_disagree).performClick()

        // contains() fails even if a false value were stored, not just a true one.
        assertFalse(prefs.contains("agreed"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).resultCode)
        returnResult(start, request, policy)
        assertTrue(start.isFinishing)
    }

    @Test
    fun startScreenButtonsAndBack() {
        // commit() writes synchronously, so the flag exists before the launch reads it.
        prefs.edit().putBoolean("agreed", true).commit()

        val start = launch()
        start.findViewById<TextView>(R.id.btn_start).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)

        val exit = launch()
        exit.findViewById<TextView>(R.id.btn_exit).performClick()
        assertTrue(exit.isFinishing)
        assertNull(shadowOf(exit).nextStartedActivity)

        val back = launch()
        back.onBackPressed()
        assertTrue(back.isFinishing)
    }

    @Test
    fun failedAdSdkStartLeavesItUninitializedAndIsTriedAgain() {
        // Called directly, outside the consent flow.
        app.initAdSdk()
        assertFalse(app.isSdkInitialized())
        app.initAdSdk()
        val logs = ShadowLog.getLogsForTag("MountainSurvivalApp").map { it.msg }
        // Two failure entries show the second call reached the SDK again instead of being skipped.
        assertEquals(2, logs.count { it.startsWith("广告SDK初始化失败") })
        assertFalse(logs.any { it.contains("跳过重复初始化") })
    }
}
