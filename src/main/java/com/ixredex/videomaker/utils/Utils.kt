package com.ixredex.videomaker.utils

import android.os.Environment

import java.io.File
import java.util.Locale

object Utils {
    /**
     * The app's folder on external storage, ending in a separator.
     */
    val outputPath: String
        get() = Environment.getExternalStorageDirectory().path + File.separator + "MTVideoMaker" + File.separator

    /**
     * "m:ss", or "h:mm:ss" once there are hours.
     */
    fun milliSecondsToTimer(milliseconds: Long): String {
        val hours = milliseconds / (1000 * 60 * 60)
        val minutes = milliseconds % (1000 * 60 * 60) / (1000 * 60)
        val seconds = milliseconds % (1000 * 60) / 1000
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }
}
