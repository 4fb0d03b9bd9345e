/*
 * Robolectric tests for talking with the assistant. Typed phrases and phrases from the speech
 * recognizer are parsed, answered on screen, spoken through text-to-speech while voice is on, and
 * acted on: busy mode switches, a request is shared, or a screen opens. The type helper enters a
 * phrase in the one text field, sends it and waits for the answer, and shows polls the semantics
 * tree for a text. The effects of commands are checked in the repository's preferences.
 */
package com.brivatia.meido.ui

import android.Manifest.permission.RECORD_AUDIO
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.WhatsApp
import com.brivatia.meido.WhatsApp.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    @get:Rule val compose = TestApp.composeRule()
    /**
     * A getter, so each read goes to the preferences of the repository that is current.
     */
    private val prefs get() = WhatsApp.repo.prefs

    /**
     * Polls for up to 5 s until some node's text equals the given text, or contains it when
     * substring is true.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(phrase: String, answer: String) {
        compose.onNode(hasSetTextAction()).performTextInput(phrase)
        compose.onNodeWithContentDescription("Kirim").performClick()
        shows(answer, substring = true)
    }

    @Test fun typedPhrasesAreAnsweredSpokenAndActedOn() = WhatsApp.atNoon {
        TestApp.start()
        WhatsApp.listenerAccess(true)
        // Back-dated five minutes and ten seconds, so the reply reads "5 menit lalu".
        WhatsApp.post("Budi", "halo bos", at = System.currentTimeMillis() - 5 * 60_000 - 10_000)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestApp.ttsReady()
        // The shadow of the last TextToSpeech instance records every text it was asked to speak.
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        compose.onNodeWithContentDescription("Meido-chan. Ketuk untuk ngobrol.").performClick()

        type("baca pesan dari Budi", "Pesan terakhir dari Budi, 5 menit lalu: halo bos")
        type("mode sibuk", "Mode sibuk aktif. Fokus saja, Ef-sama, Meido-chan yang jaga chat.")
        assertTrue(prefs.isBusy)
        // The last spoken text is also on screen, so speech and display carry the same reply.
        compose.onNodeWithText(spoken.lastSpokenText).assertExists()
        // The blank entry leaves the previously echoed phrase in place.
        type("  ", "\"mode sibuk\"") // an empty entry does nothing
        // With speech off the reply is only shown.
        prefs.voiceEnabled = false
        // The spoken count is taken before the next phrase and must not grow while voice is off.
        val said = spoken.spokenTextList.size
        type("jam berapa", "Sekarang jam")
        assertEquals(said, spoken.spokenTextList.size)

        // This command copies the request to the clipboard and starts an activity that wraps an
        // ACTION_SEND of the same text in EXTRA_INTENT; the clipboard text holds the request in
        // quotes.
        type("minta Claude buatkan jadwal", "Baik, Ren-sama. Meido-chan teruskan ke Claude ya.")
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), clip.toString())
        assertTrue(clip.contains("\"buatkan jadwal\""))
        // "buka analisa" navigates, which shows as the Statistik text appearing.
        type("buka analisa", "Statistik")
    }

    /**
     * Covers the microphone permission request on the first tap and the move to another
     * recognition service when the language is unavailable.
     */
    @Test fun spokenPhraseIsHandledOnceTheMicrophoneIsAllowed() {
        TestApp.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithContentDescription("Meido-chan. Ketuk untuk ngobrol.").performClick()
        // Without the microphone permission, the first tap requests RECORD_AUDIO alone.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The grant is delivered by hand with the recorded request code, since Robolectric does
        // not answer the request itself.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        // Applies the dialog's state write, which an earlier test's stalled snapshot manager may not.
        Snapshot.sendApplyNotifications()
        shows("Meido-chan mendengarkan")
        // Feeds a phrase to the newest recognizer as its only recognition result.
        fun hear(phrase: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
        hear("mode sibuk")
        shows("\"mode sibuk\"")
        // The preference change may land after the echo shows, so it is polled.
        compose.waitUntil(5_000) { prefs.isBusy }

        // The on-device engine lacks Indonesian: the phone's recognition service takes over.
        val service = ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer")
        // A recognition service is registered with the package manager so the app has one to fall
        // back on when the on-device engine reports ERROR_LANGUAGE_UNAVAILABLE.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("android.speech.RecognitionService"))
        compose.onNodeWithText("Bicara lagi").performClick()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        // The error goes to the recognizer that "Bicara lagi" started; idling the main looper lets
        // the replacement recognizer be created before hear picks the newest one.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        hear("sudah tidak sibuk")
        shows("\"sudah tidak sibuk\"")
        compose.waitUntil(5_000) { !prefs.isBusy }
    }
}
