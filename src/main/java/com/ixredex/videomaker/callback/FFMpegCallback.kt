/*
 * Receives the outcome of an FFmpeg conversion: the converted file and its type, errors, progress
 * text and completion.
 */
package com.ixredex.videomaker.callback

import java.io.File

interface FFMpegCallback {
    fun onSuccess(convertedFile: File, type: String)
    fun onFailure(error: Exception)
    fun onNotAvailable(error: Exception)
    fun onFinish()
    fun onProgress(progress:String)
}
