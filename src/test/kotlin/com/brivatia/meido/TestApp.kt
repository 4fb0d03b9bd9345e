package com.brivatia.meido

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.MeidoDatabase
import com.brivatia.meido.ui.VoiceGreeter
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import com.brivatia.meido.voice.MeidoVoice
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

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
        unblockComposeDispatcher()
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

    /**
     * Compose's main-thread dispatcher outlives the test too. A dispatch it had scheduled when the
     * last test ended was dropped with the looper's queue, and it would wait for it forever (global
     * snapshot changes never applied, compose never idle): it is told nothing is scheduled and
     * dispatches afresh.
     */
    private fun unblockComposeDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            d.javaClass.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    private fun get(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun set(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
