package com.brivatia.meido.update

/** The latest release on the feed: its version, its notes and where its APK is. */
data class ReleaseInfo(val versionName: String, val notes: String, val apkUrl: String)
