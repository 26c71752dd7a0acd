/*
 * A single shared constant that names the platform the app runs on.
 */
package com.ixredex.videomaker.retrofit

object APIConstants {
    const val PLATFORM_TYPE = "android"
}
