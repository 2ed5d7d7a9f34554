package com.belreria.mountainsurvival

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, outside the default test run: Robolectric creates the application
 * that the manifest names, then this starts the activity that answers MAIN/LAUNCHER, follows the
 * activities that it starts, and prints the texts that the last screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Follows each started activity in turn and stops at the first one that starts no other.
        while (intent != null) {
            // The intent's component names the class; the cast assumes it is an Activity.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            println("activity: ${type.simpleName}")
            intent = shadowOf(activity).nextStartedActivity
        }
        // Throws here if the package has no launcher activity.
        activity!!.window.decorView.let { printTexts(it) }
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("[${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
