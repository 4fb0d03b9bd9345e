package com.brivatia.meido.ui

import android.content.Context
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.voice.MeidoVoice
import com.brivatia.meido.voice.VoiceLines

/**
 * Sapaan saat app dibuka — sekali per proses.
 */
object VoiceGreeter {
    private var greeted = false

    /**
     * Timestamp (epoch ms) buka app SESI SEBELUMNYA, direkam oleh [onAppOpened]; -1 sebelum itu jalan.
     */
    var previousOpenedAt: Long = -1L
        private set

    /**
     * Sapaan yang nyebut berapa pesan masuk per chat sejak app terakhir dibuka, kalau ada.
     */
    suspend fun onAppOpened(context: Context) {
        if (greeted) return
        // Set before the voice checks, so even with voice off this runs once per process.
        greeted = true
        val prefs = MeidoPrefs(context)
        val now = System.currentTimeMillis()
        // Sebelum ngeklaim "sekarang", simpan dulu waktu buka sebelumnya.
        val since = prefs.lastOpenedAt
        previousOpenedAt = since
        prefs.lastOpenedAt = now
        if (!prefs.voiceEnabled || !prefs.greetOnOpen) return

        // Izin notification listener yang hilang diutamakan di atas ringkasan pesan masuk.
        val message = if (!Permission.isListenerEnabled(context)) VoiceLines.permissionMissing()
        else if (since > 0) {
            val senders = MeidoRepository.get(context).db.chatMessageDao()
                .countsSince(since).map { it.chatName to it.count }
            if (senders.isNotEmpty()) VoiceLines.summary(senders) else null
        } else null
        // Kalau mode sibuk aktif, sapaan ditambah pengingat.
        val suffix = buildString {
            if (message != null) append(' ').append(message)
            if (prefs.isBusy) append(" Mode sibuk masih aktif ya.")
        }
        MeidoVoice.announce(context, "${VoiceLines.greeting()}$suffix", urgent = false)
    }

    /** Info versi baru diumumkan sekali per versi — gak dibrisik tiap kali cek update berulang. */
    private var announcedUpdate: String? = null
    fun onUpdateAvailable(context: Context, version: String) {
        // Only the last announced version is kept, in memory. A different version replaces it, and
        // a new process announces again.
        if (announcedUpdate == version) return
        announcedUpdate = version
        MeidoVoice.announce(context, VoiceLines.updateAvailable(version), urgent = false)
    }
}
