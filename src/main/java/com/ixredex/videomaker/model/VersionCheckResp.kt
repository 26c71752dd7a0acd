package com.ixredex.videomaker.model

/**
 * The version server's answer; Gson fills it through the no-argument constructor.
 */
class VersionCheckResp {
    var isForceupdate = false
    var isUpdate = false
    var url = ""
}
