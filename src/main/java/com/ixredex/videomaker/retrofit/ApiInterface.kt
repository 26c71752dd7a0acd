/*
 * Describes the version check to Retrofit: one GET with three query parameters, whose reply the
 * Gson converter turns into VersionCheckResp.
 */
package com.ixredex.videomaker.retrofit

import com.ixredex.videomaker.model.VersionCheckResp

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {
    @GET("checkVersion")
    fun checkVersion(@Query("packageName") packageName: String,
                     @Query("versionCode") versionCode: Int,
                     @Query("platformType") platformType: String): Call<VersionCheckResp>
}
