/*
 * Non-cancelable dialog shown while a video is being processed. When the dialog is created it
 * registers itself with MainActivity as the progress listener, so MainActivity can push progress
 * text and a dismiss request into it. The Stop button kills FFmpeg's running processes and closes
 * the dialog.
 */
package com.ixredex.videomaker.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.widget.Button

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ixredex.videomaker.R
import com.ixredex.videomaker.activity.MainActivity

class ProgressDialog : DialogFragment(), MainActivity.ProgressPublish {
    var text: String = ""

    lateinit var stopButton: Button

    override fun onProgress(progress: String) {
        text = progress
    }

    override fun onDismiss() {
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Registration happens only when the fragment manager builds the dialog, not when show()
        // is called.
        MainActivity.setProgressListener(this)
        val builder = AlertDialog.Builder(activity)
        // Inflating the View
        val itemView = activity!!.layoutInflater.inflate(R.layout.dialog_progress, null)
        stopButton = itemView.findViewById(R.id.stop)
        // Kills the processes before dismissing, so closing the dialog also ends the job rather
        // than leaving it running unseen.
        stopButton.setOnClickListener { FFmpeg.getInstance(activity!!).killRunningProcesses();dismiss() }
        builder.setCancelable(false)
                .setView(itemView)
                .setTitle("Your video is under process, It will take few minutes.")
        return builder.create()
    }

    companion object {

        val TAG = "javaClass"
        /**
         * Companion state shared by every instance; each call to show() overwrites it.
         */
        var name = ""

        fun show(fragmentManager: FragmentManager, name: String) {
            val dialogFragment = ProgressDialog()
            // Blocks closing by Back or by a touch outside, so the dialog only closes through Stop
            // or onDismiss.
            dialogFragment.isCancelable = false
            dialogFragment.show(fragmentManager, TAG)
            ProgressDialog.name = name
        }


    }


}
