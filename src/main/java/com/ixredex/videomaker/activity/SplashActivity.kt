/*
 * Launch screen that asks the server whether this installed version needs an update, then either
 * blocks with an update dialog or moves on to MainActivity. onCreate starts the check first, then
 * clears the MTVideoMaker folder in the cache directory. The check itself is asynchronous, so the
 * deletion runs while the request is still pending. Without a connection, a Retry/Exit dialog
 * loops back into checkVersion. A forced update offers Update or Exit; an optional update offers
 * Update or Skip. A failed call or an unusable response goes straight on to MainActivity.
 */
package com.ixredex.videomaker.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.ixredex.videomaker.R
import com.ixredex.videomaker.model.VersionCheckResp
import com.ixredex.videomaker.retrofit.APIConstants
import com.ixredex.videomaker.retrofit.ApiClient
import com.ixredex.videomaker.retrofit.ApiInterface
import com.ixredex.videomaker.utils.CommonUtils

import java.io.File

import retrofit2.Call
import retrofit2.Response

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        checkVersion()
        val path = cacheDir.path + File.separator + "MTVideoMaker" + File.separator
        deleteRecursive(File(path))

    }

    private fun checkVersion() {
        // Stays 0 if the package lookup fails, so the server then sees version 0.
        var versionCode = 0
        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Each Retry calls checkVersion again, so it shows a new dialog for as long as the device
        // stays offline.
        if (!CommonUtils.isNetworkAvaliable(this)) {
            AlertDialog.Builder(this)
                    .setTitle("Alert!")
                    .setMessage("Please check your internet connection.")
                    .setPositiveButton("Retry") { dialog, which -> checkVersion() }
                    .setNegativeButton("Exit") { di, _ -> finish() }
                    .show()
            return
        }


        val apiService = ApiClient.getClient().create(ApiInterface::class.java)
        // Sends the package name, the version code and the platform constant, so the server can
        // decide per app and platform.
        val call = apiService.checkVersion(packageName, versionCode, APIConstants.PLATFORM_TYPE)
        call.enqueue(object : retrofit2.Callback<VersionCheckResp> {
            override fun onResponse(call: Call<VersionCheckResp>, response: Response<VersionCheckResp>) {
                // A non-2xx status or an empty body is treated like "no update" and the app
                // continues, so a server problem never blocks the user.
                if (response.isSuccessful && response.body() != null) {
                    // The force flag is checked before the optional-update flag, so a response
                    // with both set gets the dialog that has no way to continue.
                    if (response.body()!!.isForceupdate) {
                        forceUpdateDialog(response.body()!!.url)
                    } else if (response.body()!!.isUpdate) {
                        updateDialog(response.body()!!.url)
                    } else {
                        startActivity()
                    }
                } else {
                    startActivity()
                }
            }

            // Network or parsing errors also let the user through.
            override fun onFailure(call: Call<VersionCheckResp>, t: Throwable) {
                startActivity()
            }
        })

    }

    /**
     * Has no Skip button, so the only ways out are the store page or closing the app.
     */
    private fun forceUpdateDialog(url: String) {
        AlertDialog.Builder(this)
                .setTitle("Update Available!")
                .setMessage("New update available on Play Store")
                .setPositiveButton("Update") { dialog, which -> openPlayStore(url) }
                .setNegativeButton("Exit") { di, _ -> finish() }
                .show()
    }

    private fun updateDialog(url: String) {
        AlertDialog.Builder(this)
                .setTitle("Update Available!")
                .setMessage("New update available on Play Store")
                .setPositiveButton("Update") { dialog, which -> openPlayStore(url) }
                .setNegativeButton("Skip") { di, which -> startActivity()
                }
                .show()
    }

    /**
     * Overloads the framework's startActivity with a no-argument version; the call inside resolves
     * to the Intent overload. It finishes the splash so Back does not return to it.
     */
    private fun startActivity() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        overridePendingTransition(R.anim.enter, R.anim.exit)
        finish()
    }

    private fun openPlayStore(url: String) {
        try {
            // An empty URL from the server, in any case, falls back to this package's Play Store
            // details page.
            val link = if (url == null || url.equals("", true)) {
                "https://play.google.com/store/apps/details?id=" + packageName
            } else {
                url
            }
            // Any exception here, such as no app to handle the link, is caught and ignored, and
            // the splash then stays open.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            finish()

        } catch (e: Exception) {
        }

    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete only removes
     * empty directories. Each name is logged at error level after the attempt.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)

        fileOrDirectory.delete()
        Log.e("Splash", "Delete file:- " + fileOrDirectory.name)
    }
}
