/*
 * Two helpers that keep no state: a connectivity check and an opener for the app's store page.
 */
package com.ixredex.videomaker.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri

object CommonUtils {

    fun isNetworkAvaliable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network the info is null, and null compared with true gives
        // false instead of throwing.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Opens this app's page in the store app, or the store's web page when no store app answers.
     */
    fun openPlayStoreLink(activity: Activity) {
        try {
            // When no installed activity resolves the market: Uri, startActivity throws
            // ActivityNotFoundException and the catch takes over.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            // This second start is outside the try, so if no browser handles it either, the
            // exception reaches the caller.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }
}
