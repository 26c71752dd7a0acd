/*
 * Stand-in for FFmpeg for Android (com.github.hiteshsondhi88.libffmpeg), which no registry serves:
 * it runs the machine's own `ffmpeg` (Debian's package) as a process, for real. Like the library,
 * it reports on the main thread, after the caller has gone on. The system property ffmpeg.path
 * names another binary.
 */
package com.github.hiteshsondhi88.libffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.io.IOException

open class LoadBinaryResponseHandler {
    open fun onSuccess() {}
    open fun onFailure() {}
}

open class ExecuteBinaryResponseHandler {
    open fun onProgress(message: String) {}
    open fun onSuccess(message: String) {}
    open fun onFailure(message: String) {}
    open fun onFinish() {}
}

class FFmpeg private constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val binary: String
        get() = System.getProperty("ffmpeg.path", "ffmpeg")
    private var process: Process? = null

    val isFFmpegCommandRunning: Boolean
        get() = process != null

    /**
     * Succeeds when the binary runs; reports after what the caller posted next.
     */
    fun loadBinary(handler: LoadBinaryResponseHandler) {
        mainHandler.post {
            val runs = try {
                ProcessBuilder(binary, "-version").start().waitFor() == 0
            } catch (e: IOException) {
                false
            }
            mainHandler.post { if (runs) handler.onSuccess() else handler.onFailure() }
        }
    }

    /**
     * Runs `ffmpeg cmd...`: each line it prints goes to onProgress, then onSuccess or onFailure with
     * all it printed, then onFinish. A run ended by killRunningProcesses reports nothing more.
     */
    fun execute(cmd: Array<String>, handler: ExecuteBinaryResponseHandler) {
        mainHandler.post {
            val started = ProcessBuilder(binary, *cmd).redirectErrorStream(true).start()
            process = started
            Thread {
                val output = StringBuilder()
                started.inputStream.bufferedReader().forEachLine { line ->
                    output.append(line).append('\n')
                    report(started) { handler.onProgress(line) }
                }
                val exitCode = started.waitFor()
                report(started) {
                    process = null
                    if (exitCode == 0) handler.onSuccess(output.toString()) else handler.onFailure(output.toString())
                    handler.onFinish()
                }
            }.start()
        }
    }

    private fun report(run: Process, report: () -> Unit) {
        mainHandler.post { if (process === run) report() }
    }

    fun killRunningProcesses() {
        process?.destroyForcibly()
        process = null
    }

    companion object {
        private var instance: FFmpeg? = null

        fun getInstance(context: Context): FFmpeg {
            if (instance == null) instance = FFmpeg()
            return instance!!
        }
    }
}
