/*
 * Holds the output-kind label that MovieMaker passes to its success callback.
 */
package com.ixredex.videomaker.tools

object OutputType {
    const val TYPE_VIDEO = "video"
}
