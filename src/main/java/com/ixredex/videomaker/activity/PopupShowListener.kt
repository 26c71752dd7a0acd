/*
 * Click handler that shows the popup menu passed in whenever the view it is set on is clicked.
 */
package com.ixredex.videomaker.activity

import android.view.View
import android.widget.PopupMenu

internal class PopupShowListener(private val popup: PopupMenu) : View.OnClickListener {

    override fun onClick(view: View) {
        popup.show()
    }
}
