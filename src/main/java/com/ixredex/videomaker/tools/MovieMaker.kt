package com.ixredex.videomaker.tools

import android.content.Context

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.ixredex.videomaker.callback.FFMpegCallback

import java.io.File
import java.io.IOException

/**
 * Makes an mp4 slideshow of the images that MainActivity saved as cache/MTVideoMaker/image0.png,
 * image1.png, ..., each shown for the same time, with the audio file as its sound.
 */
class MovieMaker private constructor(private val context: Context) {

    private var audio: File? = null
    private var outputPath = ""
    private var outputFileName = ""
    private var callback: FFMpegCallback? = null

    fun setAudio(audio: File): MovieMaker {
        this.audio = audio
        return this
    }

    fun setOutputPath(outputPath: String): MovieMaker {
        this.outputPath = outputPath
        return this
    }

    fun setOutputFileName(outputFileName: String): MovieMaker {
        this.outputFileName = outputFileName
        return this
    }

    fun setCallback(callback: FFMpegCallback): MovieMaker {
        this.callback = callback
        return this
    }

    fun convert() {
        val outputFolder = File(outputPath)
        outputFolder.mkdirs()
        val output = File(outputFolder, outputFileName)
        val images = context.cacheDir.path + File.separator + "MTVideoMaker" + File.separator + "image%d.png"
        // Each image stays SECONDS_PER_IMAGE seconds. The squares may differ in size, so each is
        // scaled to one size by filters that are not restarted when the size changes. The audio is
        // padded with silence and cut where the images end.
        val cmd = arrayOf("-y", "-reinit_filter", "0", "-framerate", "1/$SECONDS_PER_IMAGE", "-i", images,
                "-i", audio!!.path, "-vf", "scale=$VIDEO_SIZE:$VIDEO_SIZE,setsar=1,fps=25,format=yuv420p",
                "-af", "apad", "-c:v", "libx264", "-c:a", "aac", "-shortest", output.path)
        val ffmpeg = FFmpeg.getInstance(context)
        ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {
            override fun onFailure() {
                callback?.onNotAvailable(IOException("FFmpeg is not available"))
            }

            override fun onSuccess() {
                ffmpeg.execute(cmd, object : ExecuteBinaryResponseHandler() {
                    override fun onProgress(message: String) {
                        callback?.onProgress(message)
                    }

                    override fun onSuccess(message: String) {
                        callback?.onSuccess(output, OutputType.TYPE_VIDEO)
                    }

                    override fun onFailure(message: String) {
                        callback?.onFailure(IOException(message))
                    }

                    override fun onFinish() {
                        callback?.onFinish()
                    }
                })
            }
        })
    }

    companion object {
        val TAG = "MovieMaker"
        private const val SECONDS_PER_IMAGE = 2
        private const val VIDEO_SIZE = 720

        fun with(context: Context): MovieMaker {
            return MovieMaker(context)
        }
    }
}
