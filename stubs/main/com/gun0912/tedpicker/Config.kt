/*
 * Stand-in for the image picker library's Config (com.gun0912.tedpicker), which no registry serves.
 * The camera settings are kept but unused: the stand-in has no camera.
 */
package com.gun0912.tedpicker

class Config {
    var cameraHeight = 0
    var toolbarTitleRes = 0
    var selectionMin = 1
    var selectionLimit = Int.MAX_VALUE
    var selectedBottomHeight = 0
    var isFlashOn = false
}
