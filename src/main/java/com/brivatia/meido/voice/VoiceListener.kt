package com.brivatia.meido.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * One-shot Indonesian speech recognition with an on-device fast path.
 *
 * On-device recognition (Android 12+, API 31) is tried first; on certain
 * errors it falls back once to the default recognizer. Every other error is
 * reported through [onError] as a spoken-style message.
 *
 * One instance arms exactly one recognition; [start] is safe to call again.
 */
class VoiceListener(
    private val context: Context,
    private val onPartial: (String) -> Unit,
    private val onResult: (String?) -> Unit,
    private val onError: (String) -> Unit,
    /** Input level in dB as reported by the recognizer. */
    private val onRms: (Float) -> Unit = {},
) {

    private var recognizer: SpeechRecognizer? = null
    /** True once we've fallen back — never bounce on-device → default → on-device. */
    private var triedFallback = false
    /** Which engine the current/last arm used. */
    var onDevice: Boolean = false
        private set

    fun start() {
        // Tearing down any previous recognizer first means two never listen at once. The fallback
        // retry depends on this.
        stop()

        // triedFallback is never reset, so after one fallback every later start on this instance
        // uses the default recognizer.
        val useOnDevice = !triedFallback &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

        // Only the default path is checked here, because on-device availability was already
        // checked above.
        if (!useOnDevice && !SpeechRecognizer.isRecognitionAvailable(context)) {
            onError(
                "HP ini belum punya layanan pengenalan suara. " +
                    "Pasang/aktifkan \"Speech Services by Google\" dulu ya, Kei-sama.",
            )
            return
        }
        onDevice = useOnDevice

        // The SDK check is repeated so the API 31-only factory is guarded right at its call.
        val sr = if (useOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }
        recognizer = sr

        sr.setRecognitionListener(object : RecognitionListener {
            override fun onRmsChanged(rmsdB: Float) = onRms(rmsdB)
            override fun onPartialResults(partialResults: Bundle?) {
                partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.let(onPartial)
            }

            override fun onResults(results: Bundle?) {
                onResult(
                    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull(),
                )
            }

            // Errors outside ON_DEVICE_RETRY, and any error after the fallback, go straight to
            // onError.
            override fun onError(error: Int) {
                // On-device is a fast path, not a single point of failure:
                // retry once with the default recognizer.
                if (onDevice && !triedFallback && error in ON_DEVICE_RETRY) {
                    triedFallback = true
                    // Posting lets start(), which destroys this recognizer, run after this
                    // callback has returned.
                    Handler(Looper.getMainLooper()).post { start() }
                    return
                }
                onError(errorText(error))
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        // Only the first entry of results is ever read, which matches asking for a single result.
        sr.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1),
        )
    }

    fun stop() {
        // Failures from cancel or destroy are swallowed, and the reference is cleared either way.
        recognizer?.let { runCatching { it.cancel(); it.destroy() } }
        recognizer = null
    }

    // Codes not listed here are spoken with their number.
    private fun errorText(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        SpeechRecognizer.ERROR_NO_MATCH,
        -> "Meido-chan tidak mendengar apa-apa, Kei-sama. Coba lagi ya."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Mikrofonnya sedang dipakai, Kei-sama."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            "Meido-chan perlu izin mikrofon dulu, Kei-sama."
        // Network errors: without a connection the recognizer needs the
        // offline Indonesian language pack.
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_NETWORK,
        ->
            "Pengenal suara HP butuh paket bahasa Indonesia offline. " +
                "Unduh di Pengaturan HP → Suara/Ucapan, ya."
        else -> "Pengenalan suara gagal (kode $code)."
    }

    private companion object {
        /** Errors from the on-device engine that trigger one retry with the default recognizer. */
        val ON_DEVICE_RETRY = setOf(
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
            SpeechRecognizer.ERROR_CLIENT,
        )
    }
}
