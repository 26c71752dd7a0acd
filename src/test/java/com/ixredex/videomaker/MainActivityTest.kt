/*
 * Drives MainActivity under Robolectric with clicks and simulated activity results. It covers the
 * popup menu's store links, refused permissions, audio and image picking, PathUtil's kinds of Uri,
 * and a full video build with the host's ffmpeg binary. Fixtures are real files: solid-colour PNGs
 * in the public Pictures folder and a sine WAV generated by ffmpeg, so the encoded movie can be
 * decoded again and its frames and sound checked. Asynchronous work such as encoding, image
 * loading and dialogs is awaited with idleUntil on the main looper.
 */
package com.ixredex.videomaker

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.android.gms.ads.InterstitialAd
import com.gun0912.tedpicker.ImagePickerActivity
import com.ixredex.videomaker.activity.MainActivity
import com.ixredex.videomaker.dialogs.ProgressDialog
import com.ixredex.videomaker.dialogs.VideoDialog
import com.ixredex.videomaker.tools.OutputType
import com.ixredex.videomaker.utils.PathUtil
import com.ixredex.videomaker.utils.Utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start, resume and visible, so its views exist and
     * their click listeners are attached.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Runs the host's ffmpeg with only errors logged and overwrite on. Stdout is read fully before
     * waitFor so that a full pipe cannot stall the process.
     */
    private fun ffmpeg(vararg args: String): ByteArray {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).start()
        return process.inputStream.readBytes().also { process.waitFor() }
    }

    private fun image(name: String, width: Int, height: Int, color: Int): Uri {
        // Written as a real file so that thumbnail loading and the video build both decode actual
        // pixels from its file Uri.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // A single solid colour lets a one-pixel downscale of a video frame show which image the
        // frame came from.
        bitmap.eraseColor(color)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun audio(): File {
        // The lavfi sine source with d=5 makes five seconds of tone, which is longer than two
        // images at two seconds each, so the images set the movie's length.
        val file = File(app.filesDir, "sine.wav")
        ffmpeg("-f", "lavfi", "-i", "sine=d=5", file.path)
        return file
    }

    private fun receive(main: MainActivity, data: Intent) {
        // Answers the request the activity last started for a result, reusing that request's own
        // intent so the request code matches.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /** Picks the audio and the images through the screen, then makes the video. */
    private fun makeVideo(audio: File, vararg images: Uri): MainActivity {
        val main = startMain()
        // Granted before the clicks so the pickers open straight away instead of asking for
        // permission first.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.txtSelectAudio).performClick()
        receive(main, Intent().setData(Uri.fromFile(audio)))
        main.findViewById<View>(R.id.getImages).performClick()
        // The image picker returns its selection as a Uri list extra, not as the intent's data.
        receive(main, Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, arrayListOf(*images)))
        main.findViewById<View>(R.id.txtMakeVideo).performClick()
        return main
    }

    /**
     * Null when no snackbar is on screen; tests use that to assert that none appeared.
     */
    private fun snackbar(main: MainActivity) = main.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text

    /**
     * ProgressDialog here is a fragment, so it is looked for among the activity's fragments rather
     * than its shown dialogs.
     */
    private fun progressShown(main: MainActivity) = main.supportFragmentManager.fragments.any { it is ProgressDialog }

    @Test
    fun menuOpensTheStorePages() {
        val main = startMain()
        main.findViewById<View>(R.id.imgMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(popup).isShowing)
        // Each triple pairs a menu item with its expected title and the Uri its click must start.
        // The market: start succeeds here because activities are not checked for a resolver unless
        // a test turns that on.
        for ((item, title, page) in listOf(
                Triple(R.id.item_rate_us, "Rate us", "market://details?id=com.ixredex.videomaker"),
                Triple(R.id.item_more, "More apps", "https://play.google.com/store/apps/developer?id=ExampleDeveloper"))) {
            assertEquals(title, popup.menu.findItem(item).title)
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            assertEquals(page, shadowOf(main).nextStartedActivity.dataString)
        }
    }

    @Test
    fun rateUsOpensTheWebStoreWithoutAStoreApp() {
        val main = startMain()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixredex.videomaker"))
        // Registers a resolver for only the web Uri, using MainActivity's own activity info, so
        // that with checkActivities on, the market: start throws and the web fallback runs.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = main.packageManager.getActivityInfo(main.componentName, 0) })
        shadowOf(app).checkActivities(true)
        main.findViewById<View>(R.id.imgMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.item_rate_us))
        assertEquals(web.dataString, shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun pickAudioShowsTheFilesName() {
        val main = startMain()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.txtSelectAudio).performClick()
        // peek leaves the intent queued so that receive can still answer it.
        val chooser = shadowOf(main).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("audio/*", chooser.type)
        receive(main, Intent().setData(Uri.fromFile(File("/sdcard/Music/song.mp3"))))
        assertEquals("song.mp3", main.findViewById<TextView>(R.id.txtPath).text)
    }

    @Test
    fun pickImagesReplacesTheSelectionAndShowsThumbnails() {
        val main = startMain()
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        val images = arrayListOf(image("a.png", 200, 200, Color.RED), image("b.png", 300, 200, Color.BLUE))
        main.findViewById<View>(R.id.getImages).performClick()
        assertEquals(ImagePickerActivity::class.java.name, shadowOf(main).peekNextStartedActivityForResult().intent.component!!.className)
        receive(main, Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, images))
        val container = main.findViewById<LinearLayout>(R.id.selected_photos_container)
        assertEquals(View.VISIBLE, container.visibility)
        // Thumbnails load asynchronously, so the wait lasts until both child views exist and each
        // has a drawable.
        idleUntil { container.childCount == 2 && (0..1).all { container.getChildAt(it).findViewById<ImageView>(R.id.media_image).drawable != null } }

        main.findViewById<View>(R.id.getImages).performClick()
        val picker = shadowOf(main).peekNextStartedActivityForResult().intent
        assertEquals(images, picker.getParcelableArrayListExtra<Uri>(ImagePickerActivity.EXTRA_IMAGE_URIS))
        receive(main, Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, arrayListOf(images[1])))
        assertEquals(1, container.childCount)
    }

    @Test
    fun refusedPermissionShowsPermissionRequired() {
        // A fresh activity for each button keeps one button's refusal dialog from affecting the
        // next.
        for (button in listOf(R.id.txtSelectAudio, R.id.getImages)) {
            val main = startMain()
            main.findViewById<View>(button).performClick()
            val request = shadowOf(main).lastRequestedPermission
            // Answers the recorded request with a denial for every permission it asked for.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Permission required", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { !dialog.isShowing }
        }
    }

    @Test
    fun refusedBeforeOpensTheAppSettings() {
        val main = startMain()
        // Makes the activity show its explanation dialog first; that dialog's positive button
        // should lead to the app's settings page.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        main.findViewById<View>(R.id.txtSelectAudio).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A condition that is already true still idles the looper once, which runs the work the
        // click posted.
        idleUntil { true }
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.ixredex.videomaker", settings.dataString)
    }

    @Test
    fun pathUtilResolvesEachKindOfUri() {
        // Expected paths are built from the same external storage root that PathUtil uses, so they
        // match on any host.
        val music = File(Environment.getExternalStorageDirectory(), "Music").path
        assertEquals("$music/a.mp3", PathUtil.getPath(app, Uri.fromFile(File(music, "a.mp3"))))
        // The primary: volume maps to the external storage root followed by the rest of the
        // document id.
        assertEquals("$music/b.mp3", PathUtil.getPath(app, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/b.mp3")))
        // The media store names the file itself.
        val store = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "c.mp3")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/")
        })!!
        val stored = PathUtil.getPath(app, store)!!
        // The message argument puts the actual path in the failure report.
        assertTrue(stored, stored.startsWith("$music/c"))
        // The number after "audio:" is the row id taken from the inserted Uri, so the documents
        // Uri must resolve to the same row and the same path.
        val document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "audio:" + store.lastPathSegment)
        assertEquals(stored, PathUtil.getPath(app, document))
    }

    @Test
    fun makeVideoWithoutAudioOrImagesAsksForThem() {
        val main = startMain()
        main.findViewById<View>(R.id.txtMakeVideo).performClick()
        // Waits instead of asserting at once, since the snackbar can appear only after posted work
        // has run.
        idleUntil { snackbar(main) == "Please select images and audio files" }
    }

    @Test
    fun makeVideoWritesTheMovieThenShowsTheAdAndThePreview() {
        // The two images differ in size, 600x400 against 300x300, so the scaling filter has to
        // bring them to one frame size.
        val main = makeVideo(audio(), image("red.png", 600, 400, Color.RED), image("blue.png", 300, 300, Color.BLUE))
        assertEquals("Please wait...", shadowOf(ShadowDialog.getLatestDialog() as android.app.ProgressDialog).message)
        // Allows up to 60 seconds for the real encode to finish and the preview fragment to
        // appear.
        idleUntil(60) { main.supportFragmentManager.fragments.any { it is VideoDialog } }
        // single() also checks that exactly one movie was written to the video subfolder.
        val movie = File(Utils.outputPath + "video").listFiles()!!.single()
        assertTrue(movie.name.matches(Regex("movie_\\d+\\.mp4")))
        assertEquals("Save to ${movie.path}", ShadowToast.getTextOfLatestToast())
        assertEquals(movie, VideoDialog.file)
        assertFalse(progressShown(main))
        // The numbered intermediate images in the cache must be gone once the run ends.
        assertFalse(File(app.cacheDir, "MTVideoMaker/image0.png").exists())
        // Each image shows for two seconds, in picked order; the sound comes along.
        val colors = listOf("1", "3").map { ffmpeg("-ss", it, "-i", movie.path, "-frames:v", "1", "-vf", "scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-") }
        // The frame at 1 s comes from the first image and the frame at 3 s from the second. Each
        // is scaled to one rgb24 pixel, so byte 0 is red and byte 2 is blue, and each stays above
        // 200 after compression.
        assertTrue(colors[0][0].toInt() and 0xff > 200 && colors[1][2].toInt() and 0xff > 200)
        // Decoding only the audio stream into the null muxer exits with 0 only when the movie
        // actually has an audio stream.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", movie.path, "-map", "0:a", "-f", "null", "-").start().waitFor())
    }

    @Test
    fun interstitialShowsBeforeThePreview() {
        val main = startMain()
        assertEquals("Ad", main.findViewById<TextView>(R.id.adView).text)
        // The field is private, so reflection reads it by name.
        val interstitial = ReflectionHelpers.getField<InterstitialAd>(main, "mInterstitialAd")
        // Calling the callback directly skips ffmpeg. The ad must not be loaded at that moment,
        // but must be loaded by the time the preview appears.
        main.onSuccess(File(app.filesDir, "movie.mp4"), OutputType.TYPE_VIDEO)
        assertFalse(interstitial.isLoaded)
        idleUntil { main.supportFragmentManager.fragments.any { it is VideoDialog } }
        assertTrue(interstitial.isLoaded)
    }

    @Test
    fun stopEndsTheRun() {
        val main = makeVideo(audio(), image("a.png", 200, 200, Color.RED), image("b.png", 200, 200, Color.BLUE))
        // Waits until ffmpeg is really running so that Stop interrupts a live command.
        idleUntil { progressShown(main) && FFmpeg.getInstance(main).isFFmpegCommandRunning }
        main.supportFragmentManager.fragments.filterIsInstance<ProgressDialog>().single().stopButton.performClick()
        idleUntil { !progressShown(main) }
        assertFalse(FFmpeg.getInstance(main).isFFmpegCommandRunning)
        // Gives any late ffmpeg callback time to arrive, then idles; after a stop, no toast or
        // snackbar may follow.
        Thread.sleep(500)
        idleUntil { true }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(snackbar(main))
    }

    @Test
    fun ffmpegFailureShowsSomethingWentWrong() {
        val bad = File(app.filesDir, "bad.mp3")
        // Text saved under an .mp3 name makes ffmpeg fail on the audio input, so the error arrives
        // through the failure callback.
        bad.writeText("not audio")
        val main = makeVideo(bad, image("a.png", 200, 200, Color.RED), image("b.png", 200, 200, Color.BLUE))
        idleUntil(60) { snackbar(main) == "Something went wrong Please try again" }
        idleUntil { !progressShown(main) }
    }

    @Test
    fun undecodableImageShowsSomethingWentWrong() {
        val bad = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bad.png")
        bad.parentFile!!.mkdirs()
        // An image that cannot be decoded must fail the run and still leave no image0.png in the
        // cache.
        bad.writeText("not an image")
        val main = makeVideo(audio(), image("a.png", 200, 200, Color.RED), Uri.fromFile(bad))
        idleUntil { snackbar(main) == "Something went wrong Please try again" }
        assertFalse(progressShown(main))
        assertFalse(File(app.cacheDir, "MTVideoMaker/image0.png").exists())
    }

    @Test
    fun noFfmpegShowsSomethingWentWrong() {
        // Set to a path with no binary so that loading ffmpeg fails; it is cleared in finally so
        // later tests in the same JVM are unaffected.
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg")
        try {
            val main = makeVideo(audio(), image("a.png", 200, 200, Color.RED), image("b.png", 200, 200, Color.BLUE))
            idleUntil { snackbar(main) == "Something went wrong Please try again" }
            idleUntil { !progressShown(main) }
        } finally {
            System.clearProperty("ffmpeg.path")
        }
    }

    @Test
    fun previewShowsTheDurationAndCancelCloses() {
        val main = startMain()
        val movie = File(app.filesDir, "movie.mp4")
        // Shown directly with a file that does not exist, since only the dialog's wiring is
        // checked.
        VideoDialog.show(main.supportFragmentManager, movie)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val video = dialog.findViewById<VideoView>(R.id.video_view)
        assertEquals(movie.path, shadowOf(video).videoPath)
        // Fires the prepared callback by hand with a null player; the duration then formats as
        // 0:00, milliSecondsToTimer's result for zero.
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertTrue(dialog.findViewById<TextView>(R.id.video_info).text.startsWith("Duration: 0:00"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
    }
}
