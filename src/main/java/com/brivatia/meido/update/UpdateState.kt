package com.brivatia.meido.update

/** Where the self-update stands. */
sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data object UpToDate : UpdateState()
    data class Available(val info: ReleaseInfo) : UpdateState()

    /** [progress] runs from 0 to 1. */
    data class Downloading(val info: ReleaseInfo, val progress: Float) : UpdateState()
    data class Installing(val info: ReleaseInfo) : UpdateState()

    /** [info] is the release that failed to download, or null when the check itself failed. */
    data class Failed(val message: String, val info: ReleaseInfo?) : UpdateState()
}
