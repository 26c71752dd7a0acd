/*
 * Lets the user pick a set of images and one audio file, then starts a MovieMaker conversion and
 * handles its outcome. Picks are started only after a permission check, and the results come back
 * through onActivityResult, where images are kept as URIs and shown as thumbnails. Pressing make
 * video runs saveFileAsync, which decodes each image, crops it square with createScaledBitmap,
 * writes it as a PNG into a cache folder and records it in imageFileArrayList; only if every image
 * saves does it start MovieMaker with the audio file. MovieMaker reports back through the
 * FFMpegCallback methods, which forward progress to the static onProgress listener, show the
 * result dialog and delete the temporary images. onProgress is lateinit, so setProgressListener
 * must run before any progress, finish or failure callback reads it.
 */
package com.ixredex.videomaker.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast

import com.bumptech.glide.Glide
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.gun0912.tedpicker.Config
import com.gun0912.tedpicker.ImagePickerActivity
import com.ixredex.videomaker.R
import com.ixredex.videomaker.callback.FFMpegCallback
import com.ixredex.videomaker.dialogs.VideoDialog
import com.ixredex.videomaker.tools.MovieMaker
import com.ixredex.videomaker.tools.OutputType
import com.ixredex.videomaker.utils.CommonUtils
import com.ixredex.videomaker.utils.PathUtil
import com.ixredex.videomaker.utils.Utils
import com.vallevel.helper.PermissionUtils

import kotlinx.android.synthetic.main.activity_main.*

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Implements FFMpegCallback because onPostExecute passes this activity to MovieMaker.setCallback,
 * so conversion results land in onProgress, onSuccess, onFailure, onFinish and onNotAvailable.
 */
class MainActivity : AppCompatActivity(), FFMpegCallback {

    private val TAG = "MainActivity"

    /**
     * Assigned in initAd during onCreate; onSuccess reads it, which is safe only because onCreate
     * has already run.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Every URI passed through showMedia is appended here, and entries from earlier picks are kept
     * rather than replaced.
     */
    private var globalUri = ArrayList<Uri>()

    /**
     * The current image selection; each picker result replaces it wholesale, and it is sent back
     * to the picker as EXTRA_IMAGE_URIS.
     */
    private var imageUriArrayList = ArrayList<Uri>()

    /**
     * Temporary PNG files written by saveFileAsync; deleteImages removes them from disk after
     * success, failure or a failed save.
     */
    private var imageFileArrayList = ArrayList<File>()

    /**
     * Stays null until an audio pick succeeds; makeVideo refuses to start while it is null, which
     * is what lets onPostExecute use audioFile!!.
     */
    private var audioFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initListener()
    }

    private fun initListener() {

        // The popup is anchored to imgMenu; returning true from the item listener marks every
        // click as handled, whichever item it was.
        val popup = PopupMenu(this, imgMenu)
        //inflating menu from xml resource
        popup.inflate(R.menu.menu_more)

        //adding click listener
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.item_rate_us -> CommonUtils.openPlayStoreLink(this@MainActivity)
                R.id.item_more -> moreApp()
            }
            true
        }

        imgMenu.setOnClickListener(PopupShowListener(popup))

        txtSelectAudio.setOnClickListener {
            permissionCheckAudio()
        }

        getImages.setOnClickListener {
            permissionCheckPickImage()
        }

        txtMakeVideo.setOnClickListener {
            makeVideo()
        }

        //init Ad in this method
        initAd()
    }

    /**
     * Loads the banner once and the interstitial once; after the interstitial is shown and closed,
     * onSuccess requests a fresh one.
     */
    private fun initAd() {

        //Banner Ad
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        //Interstitial Ad
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = resources.getString(R.string.ad_mob_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    private fun permissionCheckAudio() {

        PermissionUtils.onPermissionCheck(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                object : PermissionUtils.OnPermissionGrantCallback {
                    override fun onPermissionGranted() {
                        Log.e("Permission:", "Granted")
                        val audioIntent = Intent()
                        audioIntent.action = Intent.ACTION_GET_CONTENT
                        audioIntent.type = "audio/*"
                        startActivityForResult(audioIntent, PICK_MUSIC_FILE_REQUEST_CODE)
                    }

                    override fun onPermissionError(permission: String) {
                        Log.e("Permission:", "Not Granted")
                        AlertDialog.Builder(this@MainActivity)
                                .setTitle("Permission required")
                                .setMessage("Please allow all permissions to perform this action")
                                .setPositiveButton("Ok", PermissionAudioDismissListener)
                                .show()

                    }
                })
    }

    private fun moreApp() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"))
            startActivity(intent)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Asks for camera and storage together; any refusal shows the same permission dialog instead
     * of the picker.
     */
    private fun permissionCheckPickImage() {

        PermissionUtils.onPermissionCheck(this,
                                          arrayOf(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                          object : PermissionUtils.OnPermissionGrantCallback {
                                              override fun onPermissionGranted() {
                                                  Log.e("Permission:", "Granted")
                                                  val cameraconfig = Config()
                                                  // cameraHeight and selectedBottomHeight receive
                                                  // dimen resource ids, not pixel sizes.
                                                  cameraconfig.cameraHeight = R.dimen.app_camera_height
                                                  cameraconfig.toolbarTitleRes = R.string.custom_title
                                                  // The picker accepts between 2 and 60 images per
                                                  // pick.
                                                  cameraconfig.selectionMin = 2
                                                  cameraconfig.selectionLimit = 60
                                                  cameraconfig.selectedBottomHeight = R.dimen.bottom_height
                                                  cameraconfig.isFlashOn = true
                                                  getImages(cameraconfig)
                                              }

                                              override fun onPermissionError(permission: String) {
                                                  Log.e("Permission:", "Not Granted")
                                                  AlertDialog.Builder(this@MainActivity)
                                                          .setTitle("Permission required")
                                                          .setMessage("Please allow all permissions to perform this action")
                                                          .setPositiveButton("Ok", PermissionPickImageDismissListener).show()
                                              }
                                          })
    }

    /**
     * setConfig is static on ImagePickerActivity, so it has to be called before the intent starts
     * the picker.
     */
    private fun getImages(config: Config) {
        ImagePickerActivity.setConfig(config)
        val intent = Intent(this, ImagePickerActivity::class.java)
        if (imageUriArrayList != null) {
            intent.putParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, imageUriArrayList)
        }
        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES)
    }

    /**
     * Both inputs must be present: a non-null audio file and at least one image URI; otherwise
     * only a Snackbar appears. The log line runs in either case.
     */
    private fun makeVideo() {

        if (audioFile == null || imageUriArrayList.isEmpty()) {
            Snackbar.make(llMain, "Please select images and audio files", Snackbar.LENGTH_SHORT).show()
        } else {
            setUpResources()
        }

        Log.e("Click", "You click")
    }

    //save the scaled images in the background, then start making the video
    private fun setUpResources() {
        saveFileAsync().execute()

    }

    /**
     * The exists check skips files that were never written or are already gone, so calling this
     * twice is harmless.
     */
    private fun deleteImages() {
        for (i in imageFileArrayList.indices) {
            if (imageFileArrayList[i].exists()) {
                deleteFile(imageFileArrayList[i])
            }
        }
    }

    private fun deleteFile(image: File) {
        Log.e("MainActivity", "path" + image.absolutePath)
        image.delete()
        Log.e("MainActivity", "delete finish")
    }


    /**
     * Returns a square bitmap. Images up to 1000 px on both sides are center-cropped to their
     * shorter side: 800x600 gives a 600x600 crop starting at x = 400 - 300 = 100. Larger images
     * are first scaled to fit inside 800x500 and then cropped, so their side is at most 500. For
     * example, 4000x3000 scales by min(800/4000, 500/3000), about 0.167, to roughly 666x500, and
     * is then cropped to 500x500 from x = 333 - 250 = 83.
     */
    fun createScaledBitmap(srcBmp: Bitmap): Bitmap {
        var dstBmp: Bitmap

        if (srcBmp.width <= 1000 && srcBmp.height <= 1000) {
            if (srcBmp.width >= srcBmp.height) {

                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        srcBmp.width / 2 - srcBmp.height / 2,
                        0,
                        srcBmp.height,
                        srcBmp.height
                )

            } else {

                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        0,
                        srcBmp.height / 2 - srcBmp.width / 2,
                        srcBmp.width,
                        srcBmp.width
                )
            }
        } else {
            // ScaleToFit.CENTER keeps the aspect ratio, so MSCALE_X and MSCALE_Y hold the same
            // factor: the smaller of the width and height ratios.
            val matrix = Matrix()

            matrix.setRectToRect(RectF(0f, 0f, srcBmp.width.toFloat(), srcBmp.height.toFloat()),
                                 RectF(0f, 0f, 800f, 500f),
                                 Matrix.ScaleToFit.CENTER)

            val values = FloatArray(9)
            matrix.getValues(values)

            val resizeBmp = Bitmap.createScaledBitmap(srcBmp, (srcBmp.width * values[Matrix.MSCALE_X]).toInt(),
                                                      (srcBmp.height * values[Matrix.MSCALE_Y]).toInt(), true)

            // Same center crop as the small-image branch, applied to the resized bitmap. A
            // 1500x2000 portrait scales by 0.25 to 375x500 and is cropped to 375x375 from y = 250
            // - 187 = 63.
            dstBmp = if (resizeBmp.width >= resizeBmp.height) {

                Bitmap.createBitmap(
                        resizeBmp,
                        resizeBmp.width / 2 - resizeBmp.height / 2,
                        0,
                        resizeBmp.height,
                        resizeBmp.height
                )

            } else {

                Bitmap.createBitmap(
                        resizeBmp,
                        0,
                        resizeBmp.height / 2 - resizeBmp.width / 2,
                        resizeBmp.width,
                        resizeBmp.width
                )
            }
        }
        return dstBmp
    }

    /**
     * Writes the compressed bytes to outputFile/destinationFilename. createNewFile sits outside
     * the try, so an IOException there reaches the caller instead of returning false.
     * FileOutputStream truncates any existing file, and use closes the stream even when write
     * throws.
     */
    fun saveFile(bos: ByteArrayOutputStream, outputFile: File, destinationFilename: String): Boolean {
        val imageFile = File(outputFile, destinationFilename)
        imageFile.createNewFile()
        // Write errors are logged and return false, so the caller can tell whether the file was saved.
        try {
            val fos = FileOutputStream(imageFile)
            fos.use {
                fos.write(bos.toByteArray())
                fos.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("MainActivity", e.toString())
            return false
        }
        Log.e("MainActivity", "path:-$destinationFilename")
        Log.e("MainActivity", "Finish Save")
        return true
    }

    /**
     * Copies the file at the URI's path to destinationFilename in 1 KB chunks and overwrites the
     * target. IOExceptions are only logged, so the caller gets no signal, and "Finish Save" is
     * logged even after a failed copy.
     */
    private fun saveFile(sourceuri: Uri, destinationFilename: String) {
        val sourceFilename = sourceuri.path
        var bis: BufferedInputStream? = null
        var bos: BufferedOutputStream? = null
        Log.e("MainActivity", "path:-$destinationFilename")

        try {
            bis = BufferedInputStream(FileInputStream(sourceFilename))
            bos = BufferedOutputStream(FileOutputStream(destinationFilename, false))
            val buf = ByteArray(1024)
            var len = bis.read(buf)
            while (len != -1) {
                bos.write(buf, 0, len)
                len = bis.read(buf)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("MainActivity", e.toString())
        } finally {
            try {
                bis?.close()
                bos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        Log.e("MainActivity", "Finish Save")
    }

    /**
     * Only RESULT_OK is handled, so cancelling either picker keeps the previous images or audio
     * file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                INTENT_REQUEST_GET_IMAGES -> {
                    if (data != null) {
                        // Replaces the whole selection; the thumbnails are rebuilt from it by
                        // showMedia.
                        imageUriArrayList = data.getParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URIS)
                    }
                    if (imageUriArrayList != null) {
                        showMedia()
                    }
                }

                PICK_MUSIC_FILE_REQUEST_CODE -> {
                    Log.e("Path", "String:$data")

                    // Converts the returned content URI to a File through PathUtil, and its name
                    // is shown in txtPath.
                    val uri = Uri.parse(data?.data.toString())

                    audioFile = File(PathUtil.getPath(this, uri))

                    Log.e("File Path", "File:-${audioFile?.absolutePath}")
                    txtPath.text = audioFile?.name
                }
            }
        }
    }

    /**
     * Hands the result to PermissionUtils so that the granted or error callback registered in the
     * permissionCheck methods can run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Left empty without calling super, so nothing is written to outState.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle?) {
    }

    /**
     * Clears the old thumbnails and adds one per selected URI. Glide loads each thumbnail
     * asynchronously with a center crop.
     */
    private fun showMedia() {

        // Remove all views before
        // adding the new ones.
        selected_photos_container?.removeAllViews()
        if (imageUriArrayList.size >= 1) {
            selected_photos_container?.visibility = View.VISIBLE
        }
        // 100 dp converted to pixels with the screen density; at density 2.0 each thumbnail is
        // 200x200 px.
        val widthImage = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100f, resources
                .displayMetrics
        ).toInt()

        val heightImage = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100f, resources
                .displayMetrics
        ).toInt()

        for (uri in imageUriArrayList) {
            globalUri.add(uri)
            val imageHolder = LayoutInflater.from(this).inflate(R.layout.image_item, null)
            val thumbnail = imageHolder.findViewById<ImageView>(R.id.media_image)
            Glide.with(this).load(uri.toString()).centerCrop().into(thumbnail)
            selected_photos_container?.addView(imageHolder)

            thumbnail.layoutParams = FrameLayout.LayoutParams(widthImage, heightImage)
        }
    }

    /**
     * Forwards progress text to the static listener; it throws if setProgressListener was never
     * called.
     */
    override fun onProgress(progress: String) {
        Log.i(TAG, "Running: $progress")
        onProgress.onProgress(progress)
    }

    /**
     * If an interstitial is ready, the video dialog waits until the ad is closed and a new ad is
     * requested then; otherwise the dialog opens at once. Only TYPE_VIDEO results open it. The
     * temp images are deleted right away in both cases.
     */
    override fun onSuccess(convertedFile: File, type: String) {

        Toast.makeText(this, "Save to ${convertedFile.path}", Toast.LENGTH_LONG).show()

        //Show the Interstitial Ad if it is loaded
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Code to be executed when an ad request fails.
                }

                override fun onAdOpened() {
                    // Code to be executed when the ad is displayed.
                }

                override fun onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                override fun onAdClosed() {
                    if (type == OutputType.TYPE_VIDEO) {
                        VideoDialog.show(supportFragmentManager, convertedFile)
                    }
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }
            }
        } else {
            if (type == OutputType.TYPE_VIDEO) {
                VideoDialog.show(supportFragmentManager, convertedFile)
            }
        }
        deleteImages()
    }

    /**
     * Dismisses the progress listener and removes the temp images so that the next run starts from
     * fresh files.
     */
    override fun onFailure(error: Exception) {
        error.printStackTrace()
        Snackbar.make(llMain, "Something went wrong Please try again", Snackbar.LENGTH_SHORT).show()
        Log.e("onFailure", "Error: ${error.message}")
        onProgress.onDismiss()
        deleteImages()
    }

    override fun onFinish() {
        onProgress.onDismiss()
    }

    /**
     * Dismisses progress but leaves the temp images in place, unlike onFailure.
     */
    override fun onNotAvailable(error: Exception) {
        Snackbar.make(llMain, "Something went wrong Please try again", Snackbar.LENGTH_SHORT).show()

        onProgress.onDismiss()
    }

    /**
     * Runs on a background thread and reads the activity's lists directly, so the selection must
     * not change while it runs. It is constructed on the main thread from the click handler, and
     * that is where its dialog is built. The dialog cannot be cancelled.
     */
    inner class saveFileAsync : AsyncTask<Void, Void, Boolean>() {

        val progressDialog: ProgressDialog = ProgressDialog(this@MainActivity)

        init {
            progressDialog.setCancelable(false)
            progressDialog.setMessage("Please wait...")
        }

        override fun onPreExecute() {
            super.onPreExecute()
            if (!progressDialog.isShowing) {
                progressDialog.show()
            }
        }

        override fun doInBackground(vararg params: Void): Boolean {

            // Files are named by index (image0.png, image1.png, and so on), so each run overwrites
            // the same names in the MTVideoMaker cache folder. mkdir is enough because cacheDir
            // itself already exists.
            for (i in imageUriArrayList.indices) {

                val appTempPath = cacheDir.path + File.separator + "MTVideoMaker"
                val appTemp = File(appTempPath)
                if (!appTemp.exists()) {
                    appTemp.mkdir()
                }
                val name = "image$i.png"

                val outputStream = ByteArrayOutputStream()
                // The URI path is read as a plain file path. BitmapFactory returns null when it
                // cannot decode the file; the run then fails, as it does when a file is not saved.
                val bitmap = BitmapFactory.decodeFile(imageUriArrayList[i].path) ?: return false
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                createScaledBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                val saved = saveFile(outputStream, appTemp, name)
                val file = File(appTemp, name)
                // The file is recorded before the saved check, so deleteImages also removes a file
                // whose write failed partway.
                imageFileArrayList.add(file)
                if (!saved) return false
            }
            return true
        }

        /**
         * Runs on the main thread after doInBackground. On failure it reports the error, deletes
         * the temp images and stops; on success it kills any running FFmpeg process and then
         * checks isRunning before converting.
         */
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)

            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            if (!result) {
                Snackbar.make(llMain, "Something went wrong Please try again", Snackbar.LENGTH_SHORT).show()
                deleteImages()
                return
            }
            stopRunningProcess()
            if (!isRunning) {

                // The file name adds the current time in milliseconds, so successive runs produce
                // distinct movie_<millis>.mp4 files.
                MovieMaker.with(this@MainActivity)
                        .setAudio(audioFile!!)
                        .setOutputPath(Utils.outputPath + "video")
                        .setOutputFileName("movie_" + System.currentTimeMillis() + ".mp4")
                        .setCallback(this@MainActivity)
                        .convert()

                // This is the app's own dialog fragment, not android.app.ProgressDialog; it is
                // shown under MovieMaker.TAG once the conversion has started.
                com.ixredex.videomaker.dialogs.ProgressDialog.show(supportFragmentManager, MovieMaker.TAG)
            } else {
                showInProgressToast()
            }
        }
    }

    /**
     * Uses the FFmpeg singleton for this context, the same instance that isRunning queries.
     */
    private fun stopRunningProcess() {
        val ffmpeg = FFmpeg.getInstance(this)
        ffmpeg.killRunningProcesses()
    }

    private val isRunning: Boolean
        get() {
            val ffmpeg = FFmpeg.getInstance(this)
            return ffmpeg.isFFmpegCommandRunning
        }

    private fun showInProgressToast() {
        Snackbar.make(llMain, "Operation already in progress! Try again in a while.", Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Receives the progress text and the dismiss signal that the FFMpegCallback methods forward
     * through the static onProgress.
     */
    interface ProgressPublish {
        fun onProgress(progress: String)
        fun onDismiss()
    }

    companion object {

        /**
         * The two request codes tell the image-picker result apart from the audio result in
         * onActivityResult.
         */
        const val INTENT_REQUEST_GET_IMAGES = 13

        //activity request code
        const val PICK_MUSIC_FILE_REQUEST_CODE = 111

        /**
         * Static, so it is set through setProgressListener; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var onProgress: ProgressPublish

        fun setProgressListener(onProgress: ProgressPublish) {
            Companion.onProgress = onProgress
        }
    }
}
