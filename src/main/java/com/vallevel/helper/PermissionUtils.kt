/*
 * Checks Android runtime permissions for an Activity or Fragment and reports the outcome through
 * one listener stored on this object. On API 23 and above, the permissions not yet granted are
 * collected. If any of them has the rationale flag set, a dialog offering the app settings screen
 * is shown and nothing is requested. Otherwise the system request is issued with a fixed request
 * code. The host must forward its permission result to onRequestPermissionResult, which notifies
 * whichever listener the latest check stored. Below API 23, or when nothing is missing, the
 * listener is told of a grant at once.
 */
package com.vallevel.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log

object PermissionUtils {
    private val TAG = PermissionUtils::class.java.simpleName
    /**
     * Request code sent with every request; onRequestPermissionResult does not read requestCode,
     * so results are tied to a check only through the shared listener.
     */
    private var PERMISSION_CODE = 1001

    /**
     * Same flow as the Activity overload, except the request goes through the fragment, so the
     * result arrives at the fragment's own permission callback; the activity is still used for the
     * checks and the dialog.
     */
    private fun onPermissionCheck(
        fragment: Fragment,
        activity: Activity,
        permission: Array<String>,
        listener: PermissionUtils.OnPermissionGrantCallback
    ) {
        // Stored before branching so the immediate-grant paths and the later asynchronous result
        // both reach this listener.
        mListener = listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            val arrayPermission = requestForPermission(permission, activity)
            if (arrayPermission != null && !arrayPermission.isEmpty()) {

                // Stops at the first permission with the rationale flag, so one such permission
                // blocks the request for all the others in the same call.
                for (per in arrayPermission) {
                    // Permission was denied before: send the user to the app settings instead
                    if (checkRational(per, activity)) {
                        AlertDialog.Builder(activity)
                            .setTitle("Permission required")
                            .setMessage("Please go to setting and allow all permissions to perform this action")
                            .setPositiveButton("Ok", DialogInterface.OnClickListener { di, i ->
                                openSettings(activity)
                                di?.dismiss()
                            })
                            .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, i -> di?.dismiss() })
                            .show()
                        // This path makes no listener callback; the caller hears nothing unless
                        // the user retries the check after changing settings.
                        return
                    }
                }


                // Only missing permissions are requested; asking for CAMERA and RECORD_AUDIO with
                // CAMERA already granted requests just RECORD_AUDIO.
                fragment.requestPermissions(arrayPermission.toTypedArray(), PERMISSION_CODE)
            } else {
                if (mListener != null) {
                    mListener?.onPermissionGranted()
                }
            }
        } else {
            if (mListener != null) {
                mListener?.onPermissionGranted()
            }
        }

    }

    fun onPermissionCheck(
        activity: Activity,
        permission: Array<String>,
        listener: PermissionUtils.OnPermissionGrantCallback
    ) {
        mListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val arrayPermission = requestForPermission(permission, activity)
            if (arrayPermission != null && !arrayPermission.isEmpty()) {

                for (per in arrayPermission) {
                    // Permission was denied before: send the user to the app settings instead
                    if (checkRational(per, activity)) {
                        AlertDialog.Builder(activity)
                            .setTitle("Permission required")
                            .setMessage("Please go to setting and allow all permissions to perform this action")
                            .setPositiveButton("Ok", { di, i ->
                                openSettings(activity)
                                di?.dismiss()
                            })
                            .setNegativeButton("Cancel", { di, i -> di?.dismiss() })
                            .show()
                        return
                    }
                }


                // The result is delivered to the activity's onRequestPermissionsResult, which must
                // pass it on to onRequestPermissionResult.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayPermission.toTypedArray(),
                    PERMISSION_CODE
                )
            } else {
                if (mListener != null) {
                    mListener?.onPermissionGranted()
                }
            }
        } else {
            if (mListener != null) {
                mListener?.onPermissionGranted()

            }
        }

    }


    /**
     * Keeps input order and any duplicates; an empty input gives an empty list, which callers
     * treat as all granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun requestForPermission(permissions: Array<String>, activity: Activity): List<String> {
        var missingPermissions = ArrayList<String>()
        for (i in permissions.indices) {
            if (checkPermissionGranted(permissions[i], activity)) {
                Log.d(TAG, "Permission is granted ==> " + permissions[i])
            } else {
                missingPermissions.add(permissions[i])
            }

        }

        return missingPermissions
    }

    /**
     * Shared across every call; each new check replaces the previous listener.
     */
    private var mListener: OnPermissionGrantCallback? = null


    /**
     * Reports only the first denied permission by index; an empty grantResults has nothing denied,
     * so it is reported as granted.
     */
    fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        try {
            var denied = false
            var deniedPer = ""
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Not Granted Permission is == > " + grantResults[i])
                    denied = true
                    // Assumes permissions and grantResults line up index for index, as the
                    // framework supplies them.
                    deniedPer = permissions[i]
                    break
                }
            }
            if (denied) {
                if (mListener != null) {
                    mListener?.onPermissionError(deniedPer)
                }
            } else {
                if (mListener != null) {
                    mListener?.onPermissionGranted()
                }
            }
        } catch (e:Exception){
            e.printStackTrace()
            if (mListener != null) {
                // The exception message is passed in place of a permission name.
                mListener?.onPermissionError(e.message!!)
            }
        }

    }


    private fun checkPermissionGranted(permission: String, mContext: Context): Boolean {
        return (ContextCompat.checkSelfPermission(
            mContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * True only after an earlier denial without "don't ask again"; on a first request or after a
     * permanent denial it is false, so those cases go straight to the system request.
     */
    private fun checkRational(permission: String, activity: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * Opens this app's details page in system settings through a package URI; with a null context
     * nothing is started.
     */
    internal fun openSettings(context: Context?) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", context?.packageName, null)
        intent.data = uri
        context?.startActivity(intent)
    }

    interface OnPermissionGrantCallback {
        fun onPermissionGranted()
        fun onPermissionError(permission: String)
    }
}
