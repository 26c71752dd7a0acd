/*
 * Drives SplashActivity under Robolectric against a local VersionServer that each test starts with
 * a latest version, a lowest supported version and a store URL. It checks where the splash leads:
 * to the update dialog, to the offline alert, or straight to MainActivity. Each test points
 * ApiClient.BASE_URL at its own server before building the activity, and the server is stopped
 * afterwards. The helpers wait on the main looper with idleUntil because replies arrive from
 * another thread.
 */
package com.ixredex.videomaker

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.widget.TextView

import com.ixredex.videomaker.activity.MainActivity
import com.ixredex.videomaker.activity.SplashActivity
import com.ixredex.videomaker.retrofit.ApiClient

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import versionserver.VersionServer

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private var server: VersionServer? = null

    /**
     * Robolectric's shadow of this manager lets the offline tests set the active network to null
     * and back again.
     */
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun startSplash(latest: Int = 1, lowestSupported: Int = 1, storeUrl: String = ""): SplashActivity {
        server = VersionServer(latest, lowestSupported, storeUrl)
        // Set before the activity is built so that any client made during setup points at this
        // test's server.
        ApiClient.BASE_URL = server!!.url
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    private fun nextActivity(splash: SplashActivity): Intent {
        // Peeking first means the wait does not consume the intent; nextStartedActivity then
        // removes it.
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    private fun dialog(title: String, positive: String, negative: String): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(negative, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        return dialog
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // An already-true condition idles the looper once, so the click's posted work, such as
        // starting an activity or finishing, happens before the assertions.
        idleUntil { true }
    }

    @Test
    fun startEmptiesTheCacheAndOpensMainActivity() {
        val cache = File(RuntimeEnvironment.getApplication().cacheDir, "MTVideoMaker")
        cache.mkdirs()
        // A stale file from an earlier run, so the test can see the splash delete the whole
        // folder.
        File(cache, "image0.png").writeText("old")
        val splash = startSplash()
        val next = nextActivity(splash)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("Landed on " + main.javaClass.simpleName)
        assertEquals(R.anim.enter, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.exit, shadowOf(splash).pendingTransitionExitAnimationResourceId)
        assertTrue(splash.isFinishing)
        assertFalse(cache.exists())
    }

    @Test
    fun updateOpensTheAnswersUrl() {
        // A latest version of 2 with the lowest supported version left at 1 gives an optional
        // update, which is why the dialog offers Skip; Update must open the URL from the reply.
        val splash = startSplash(latest = 2, storeUrl = "https://example.com/app")
        click(dialog("Update Available!", "Update", "Skip"), DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://example.com/app", nextActivity(splash).dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun skipOpensMainActivity() {
        val splash = startSplash(latest = 2)
        click(dialog("Update Available!", "Update", "Skip"), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(MainActivity::class.java.name, nextActivity(splash).component!!.className)
    }

    @Test
    fun forcedUpdateWithoutUrlOpensTheStorePage() {
        // A lowest supported version of 2 makes the update forced, so Exit replaces Skip; with an
        // empty URL, the store's web page is opened instead.
        val splash = startSplash(latest = 2, lowestSupported = 2)
        click(dialog("Update Available!", "Update", "Exit"), DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=com.ixredex.videomaker", nextActivity(splash).dataString)
    }

    @Test
    fun forcedUpdateExitFinishes() {
        val splash = startSplash(latest = 2, lowestSupported = 2)
        click(dialog("Update Available!", "Update", "Exit"), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun offlineRetryChecksAgain() {
        // Kept so the same network can be restored before Retry, which should then pass the
        // connectivity check.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = startSplash()
        val alert = dialog("Alert!", "Retry", "Exit")
        shadowOf(connectivity).setActiveNetworkInfo(online)
        click(alert, DialogInterface.BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java.name, nextActivity(splash).component!!.className)
    }

    @Test
    fun offlineExitFinishes() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = startSplash()
        click(dialog("Alert!", "Retry", "Exit"), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun errorReplyOrNoServerOpensMainActivity() {
        val splash = startSplash()
        // A path the server does not serve, so the reply is an error; the splash must still move
        // on to MainActivity.
        ApiClient.BASE_URL = server!!.url + "missing/"
        val afterError = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextActivity(afterError).component!!.className)
        // Once the server is stopped the request cannot connect, which exercises the second
        // fallback to MainActivity.
        server!!.stop()
        val afterNoAnswer = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextActivity(afterNoAnswer).component!!.className)
    }
}
