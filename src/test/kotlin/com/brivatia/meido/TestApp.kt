package com.brivatia.meido

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.MeidoDatabase
import com.brivatia.meido.ui.VoiceGreeter
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import com.brivatia.meido.voice.MeidoVoice
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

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
        // Nothing listens there; a test about updates points the updater at the release stand-in.
        UpdateManager.feedUrl = "http://127.0.0.1:1/repos/brivatia/meido/releases/latest"
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brivatia.meido.androidx-startup")
    }

    /**
     * createEmptyComposeRule() that also closes the test's windows when it ends: Robolectric clears the
     * main looper between tests, and a Compose frame still pending then (the home portrait breathes
     * forever) would leave Compose's UI dispatcher waiting for the rest of the run.
     */
    fun composeRule(): ComposeTestRule {
        val rule = createEmptyComposeRule()
        return object : ComposeTestRule by rule {
            override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
                override fun evaluate() {
                    try {
                        base.evaluate()
                    } finally {
                        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
                        Stage.values().filter { it != Stage.DESTROYED }.flatMap { monitor.getActivitiesInStage(it) }
                            .forEach { it.setContentView(View(it)) }
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    }
                }
            }, description)
        }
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
