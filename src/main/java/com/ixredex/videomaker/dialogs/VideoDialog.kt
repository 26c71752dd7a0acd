/*
 * Preview dialog that plays a video file in a VideoView with playback controls and shows its
 * duration once the player is prepared. The file is handed over through a companion field that
 * show() sets before it shows the fragment, and onCreateDialog reads that field. Because the field
 * is static, the most recent call to show() decides which file any new instance plays.
 */
package com.ixredex.videomaker.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView

import com.ixredex.videomaker.R
import com.ixredex.videomaker.utils.Utils

import java.io.File

class VideoDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defers to the base class, so the dialog's content comes only from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val itemView = activity!!.layoutInflater.inflate(R.layout.dialog_video_preview, null)
        val videoView: VideoView = itemView.findViewById(R.id.video_view)
        val mInfo: AppCompatTextView = itemView.findViewById(R.id.video_info)
        videoView.setVideoPath(file.path)
        videoView.apply {
            val mediaController = MediaController(activity)
            // Anchoring the controller to the video view places the playback controls over the
            // video.
            mediaController.setAnchorView(this)
            setMediaController(mediaController)
            // Nothing happens at the end of playback; the dialog stays open until the button is
            // pressed.
            setOnCompletionListener { }
            start()
            setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer?) {
                    // VideoView reports the duration in milliseconds, which is only known after
                    // preparation, so the text is filled in here.
                    mInfo.text = "Duration: " + Utils.milliSecondsToTimer(videoView.duration.toLong()) + "\n"
                }
            })

        }
        val builder = AlertDialog.Builder(activity)
                .setView(itemView)
                .setTitle("Preview")
                .setPositiveButton("Cancel") { dialog: DialogInterface?, which: Int -> dismiss() }
        return builder.create()
    }


    companion object {

        val TAG = "javaClass"
        /**
         * Reading this before any call to show() throws UninitializedPropertyAccessException.
         */
        lateinit var file: File
        fun show(fragmentManager: FragmentManager,  file: File) {
            // Set before show() because the fragment builds its dialog later and reads the file
            // then.
            this.file = file
            val dialogFragment = VideoDialog()
            dialogFragment.isCancelable = false
            dialogFragment.show(fragmentManager, TAG)
        }


    }
}
