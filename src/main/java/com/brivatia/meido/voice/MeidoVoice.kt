package com.brivatia.meido.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import com.brivatia.meido.core.MeidoPrefs

import java.util.Calendar
import java.util.Locale

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Suara Meido lewat Text-to-Speech bawaan Android:
 *
 *  - [say] → menyuarakan teks dengan suara Indonesia.
 *  - [announce] → pengumuman, yang BISU bila jam tenang menyala atau telepon tidak dalam
 *    mode dering normal, kecuali bila mendesak.
 *
 * Kalau perangkat tak punya suara Indonesia, hal itu dilaporkan lewat [status].
 */
object MeidoVoice {

    private const val TAG = "MeidoVoice"

    /** Teks terakhir yang dilafalkan. */
    @Volatile
    var lastSpoken: String? = null
        private set

    enum class Status { NOT_READY, READY, NO_INDONESIAN, FAILED }

    private val INDONESIAN = Locale("id", "ID")

    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ready = false

    /** Teks yang diminta sebelum TTS siap; dilafalkan begitu inisialisasi selesai. */
    private val pending = ArrayDeque<Pair<String, Boolean>>()

    private val _status = MutableStateFlow(Status.NOT_READY)
    val status: StateFlow<Status> = _status

    private val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking

    /** Suara‑suara bahasa Indonesia yang tersedia di perangkat (untuk memilih). */
    data class VoiceOption(
        val name: String,
        val label: String,
        val offline: Boolean,
        /** Ditebak "kemungkinan perempuan" dari nama — bukan jaminan, tapi membantu memilih. */
        val guessFemale: Boolean,
    )

    private val _voices = MutableStateFlow<List<VoiceOption>>(emptyList())
    val voices: StateFlow<List<VoiceOption>> = _voices

    /** Nama suara yang SEDANG dipakai. */
    private val _currentVoice = MutableStateFlow<String?>(null)
    val currentVoice: StateFlow<String?> = _currentVoice

    /** Jalankan [block] di thread utama. */
    private inline fun onMain(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }

    /** Siapkan engine TTS; boleh dipanggil dari thread mana pun. */
    fun init(context: Context) {
        if (Looper.myLooper() == Looper.getMainLooper()) initOnMain(context)
        else main.post { initOnMain(context) }
    }

    @Synchronized
    private fun initOnMain(context: Context) {
        if (tts != null) return
        val app = context.applicationContext
        // The callback locks the same object as initOnMain, so it cannot drain pending while
        // sayOnMain is adding to it. A success that runs before tts is assigned returns and ready
        // stays false.
        tts = TextToSpeech(app) { code ->
            synchronized(this) {
                // A failed engine, even one failing inside its constructor, is dropped with the
                // speech waiting for it once tts is assigned, so the next say or init starts anew.
                if (code != TextToSpeech.SUCCESS) {
                    _status.value = Status.FAILED
                    main.post { synchronized(this) { tts?.shutdown(); tts = null; pending.clear() } }
                    return@TextToSpeech
                }
                val engine = tts ?: return@TextToSpeech

                val langResult = engine.setLanguage(INDONESIAN)
                _status.value = if (langResult == TextToSpeech.LANG_MISSING_DATA ||
                    langResult == TextToSpeech.LANG_NOT_SUPPORTED) Status.NO_INDONESIAN
                                else Status.READY
                pickVoice(engine, app)

                engine.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )

                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // onDone membaca status engine, sebab utterance berikutnya mungkin sudah mulai.
                    override fun onStart(utteranceId: String?) { _speaking.value = true }
                    override fun onDone(utteranceId: String?) { _speaking.value = engine.isSpeaking }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { _speaking.value = false }
                })
                // ready turns true only after attributes and the listener are set. It turns true
                // even with NO_INDONESIAN, so speech then proceeds in whatever language the engine
                // keeps.
                ready = true
                applyTone(app)
                // lafalkan yang sudah terlanjur diminta sebelum engine siap
                while (pending.isNotEmpty()) { val (t, f) = pending.removeFirst(); speakNow(t, f) }
            }
        }
    }

    /**
     * Kumpulkan suara berbahasa Indonesia (urut nama) ke [voices], lalu pakai suara yang
     * tersimpan atau, bila tak ada, pilihan [VoiceChoice.best].
     */
    private fun pickVoice(engine: TextToSpeech, context: Context) {
        // Engine exceptions are swallowed, leaving voices empty and currentVoice unchanged.
        runCatching {
            val vs = engine.voices ?: return
            val list = vs.filter {
                // Java Locale may report Indonesian under the legacy code "in", so both codes are
                // accepted.
                it.locale.language == "id" || it.locale.language == "in"
            }
                .sortedBy { it.name }

            // Labels follow the name-sorted position, e.g. the third voice that needs network
            // becomes "Suara 3 (online)".
            _voices.value = list.mapIndexed { i, v ->
                VoiceOption(
                    name = v.name,
                    label = "Suara ${i + 1}" + if (v.isNetworkConnectionRequired) " (online)" else "",
                    offline = !v.isNetworkConnectionRequired,
                    guessFemale = VoiceChoice.score(v.name, !v.isNetworkConnectionRequired) > 1,
                )
            }

            // A saved name that matches an installed voice wins; otherwise best is chosen from
            // (name, offline) pairs.
            val saved = MeidoPrefs(context).voiceName
            val pick = list.find { it.name == saved }
                ?: list.find {
                    it.name == VoiceChoice.best(list.map { vo -> vo.name to !vo.isNetworkConnectionRequired })
                }
            if (pick != null) engine.setVoice(pick)
            // This is whatever the engine reports after setVoice, and it stays the engine default
            // when nothing matched.
            _currentVoice.value = engine.voice?.name
        }
    }

    /** Pakai suara bernama [name], simpan pilihannya, lalu sapa dengan suara itu sebagai contoh. */
    fun selectVoice(context: Context, name: String) = onMain {
        // The name is saved even before the engine exists, so pickVoice can use it once init
        // finishes.
        MeidoPrefs(context).voiceName = name
        val e = tts ?: return@onMain
        runCatching {
            e.voices?.find { it.name == name }?.let { e.setVoice(it) }
            _currentVoice.value = e.voice?.name
            applyTone(context)
        }
        // flush true cuts off anything still speaking so the sample is heard at once.
        sayOnMain(context, "Halo Tono-sama, ini suara Meido-chan. Bagaimana?", true)
    }

    /** Terapkan pitch dan kecepatan bicara dari pengaturan ke engine. */
    fun applyTone(context: Context) {
        val p = MeidoPrefs(context)
        tts?.setPitch(p.voicePitch)
        tts?.setSpeechRate(p.voiceRate)
    }

    /**
     * Lafalkan teks. [flush] true = potong yang masih bicara & mulai baru.
     * false = masuk antrean setelah yang sedang dilafalkan.
     */
    fun say(context: Context, text: String, flush: Boolean = true) {
        if (Looper.myLooper() == Looper.getMainLooper()) sayOnMain(context, text, flush)
        else main.post { sayOnMain(context, text, flush) }
    }

    @Synchronized
    private fun sayOnMain(context: Context, text: String, flush: Boolean) {
        // This starts the engine if needed, so say works without a prior init; repeat calls return
        // because tts is already set.
        initOnMain(context)
        // Queued requests keep their order and flush flag and are spoken when the init callback
        // runs.
        if (!ready) { pending.addLast(text to flush); return }
        speakNow(text, flush)
    }

    private fun speakNow(text: String, flush: Boolean) {
        // Recorded even when there is no engine or speak fails.
        lastSpoken = text
        val q = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        val engine = tts ?: return
        // nanoTime gives each utterance its own id for the progress listener.
        val id = "meido-" + System.nanoTime()
        val rc = engine.speak(text, q, null, id)
        if (rc != TextToSpeech.SUCCESS) Log.w(TAG, "speak gagal: $rc")
    }

    fun stop() = onMain {
        // The flag is reset here instead of waiting for a listener callback.
        tts?.stop(); _speaking.value = false
    }

    /**
     * Lafalkan pengumuman. Bila tidak [urgent], bisu saat jam tenang atau saat telepon
     * tidak dalam mode dering normal.
     */
    fun announce(context: Context, text: String, urgent: Boolean) {
        val s = MeidoPrefs(context)
        if (!s.voiceEnabled) return
        if (!urgent && isQuietTime(s)) return                 // senyap hanya mempengaruhi yang tidak mendesak
        if (!urgent && isPhoneSilenced(context)) return       // teleponnya diam → jangan bikin kaget juga
        say(context, text, flush = false)                     // diantrekan, tidak memotong yang sedang bicara
    }

    fun isQuietTime(prefs: MeidoPrefs, now: Long = System.currentTimeMillis()): Boolean {
        if (!prefs.quietEnabled) return false
        // The hour is taken in the device default time zone. now lets a caller check any given
        // instant.
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        return QuietHours.contains(cal.get(Calendar.HOUR_OF_DAY), prefs.quietStart, prefs.quietEnd)
    }

    private fun isPhoneSilenced(context: Context): Boolean {
        val am = context.getSystemService(AudioManager::class.java) ?: return false
        // Vibrate and silent modes both count as silenced. With no AudioManager the phone counts
        // as ringing.
        return am.ringerMode != AudioManager.RINGER_MODE_NORMAL
    }

}
