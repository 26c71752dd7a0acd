/*
 * Stand-in for the image picker library's screen (com.gun0912.tedpicker), which no registry serves:
 * it lists the image files under Pictures and DCIM on shared storage, ticks those passed in under
 * EXTRA_IMAGE_URIS, lets the user tick from selectionMin to selectionLimit of them in order, and
 * returns them as file Uris under EXTRA_IMAGE_URIS. Camera capture is left out.
 */
package com.gun0912.tedpicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import java.io.File

/**
 * Builds its list when created by walking both folders, subfolders included, and keeps the picks
 * in one list in the order they were ticked. Passed-in Uris not found there stay selected and are
 * returned. The limits come from the static Config last given to setConfig, so set it before
 * starting the screen.
 */
class ImagePickerActivity : AppCompatActivity() {

    private lateinit var selected: ArrayList<Uri>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(config.toolbarTitleRes)
        selected = intent.getParcelableArrayListExtra<Uri>(EXTRA_IMAGE_URIS) ?: ArrayList()
        val images = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM)
                .flatMap { Environment.getExternalStoragePublicDirectory(it).walk().toList() }
                .filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS }
                .map { Uri.fromFile(it) }
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, images.map { it.path })
        images.forEachIndexed { position, uri -> list.setItemChecked(position, uri in selected) }
        list.setOnItemClickListener { _, _, position, _ ->
            val uri = images[position]
            when {
                selected.remove(uri) -> Unit
                selected.size < config.selectionLimit -> selected.add(uri)
                else -> Toast.makeText(this, "Up to ${config.selectionLimit} images", Toast.LENGTH_SHORT).show()
            }
            list.setItemChecked(position, uri in selected)
        }
        val done = Button(this)
        done.text = "Done"
        done.setOnClickListener {
            if (selected.size < config.selectionMin) {
                Toast.makeText(this, "Select at least ${config.selectionMin} images", Toast.LENGTH_SHORT).show()
            } else {
                setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_IMAGE_URIS, selected))
                finish()
            }
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(done)
        setContentView(layout)
    }

    companion object {
        const val EXTRA_IMAGE_URIS = "image_uris"
        private val IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        private var config = Config()

        fun setConfig(config: Config) {
            this.config = config
        }
    }
}
