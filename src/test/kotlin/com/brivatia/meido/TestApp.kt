package com.brivatia.meido

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.MeidoDatabase
import com.brivatia.meido.ui.VoiceGreeter
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import com.brivatia.meido.voice.MeidoVoice
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The host's part of starting the app under Robolectric. Each test gets a new Application while the
 * app's singletons live on in the sandbox, so they are dropped first; then the manifest's startup
 * provider runs, as Android runs it before the app starts.
 */
object TestApp {
    fun start() {
        set(MeidoRepository::class.java, "instance", null)
        set(MeidoDatabase::class.java, "instance", null)
        set(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        set(VoiceGreeter::class.java, "greeted", false)
        set(VoiceGreeter::class.java, "previousOpenedAt", -1L)
        set(VoiceGreeter::class.java, "announcedUpdate", null)
        set(MeidoVoice::class.java, "tts", null)
        set(MeidoVoice::class.java, "ready", false)
        set(MeidoVoice::class.java, "lastSpoken", null)
        (get(MeidoVoice::class.java, "pending") as ArrayDeque<*>).clear()
        @Suppress("UNCHECKED_CAST")
        (get(UpdateManager::class.java, "_state") as MutableStateFlow<UpdateState>).value = UpdateState.Idle
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brivatia.meido.androidx-startup")
    }

    /** The TTS engine's service answers: the engine is ready. Returns what was spoken so far. */
    fun ttsReady(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(tts).spokenTextList
    }

    private fun get(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun set(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
