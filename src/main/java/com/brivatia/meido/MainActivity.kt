/*
 * Starts the app: schedules background update work, runs one update check, initialises the voice,
 * greets on a fresh launch and announces any available update. An open request from the launch or
 * a later intent is kept in observable state and handed to MeidoApp with a callback that resets it
 * to null.
 */
package com.brivatia.meido

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.brivatia.meido.ui.VoiceGreeter
import com.brivatia.meido.ui.theme.MeidoTheme
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import com.brivatia.meido.update.UpdateWorker
import com.brivatia.meido.voice.MeidoVoice
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

	private val openRequest: MutableState<String?> = mutableStateOf(null)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		enableEdgeToEdge()
		// Recreation keeps the launch intent; its request was already handled.
		if (savedInstanceState == null) openRequest.value = intent?.getStringExtra(EXTRA_OPEN)
		UpdateWorker.schedule(applicationContext)
		lifecycleScope.launch { UpdateManager.check() }
		MeidoVoice.init(applicationContext)
		// Greets only on a fresh start, so recreation such as rotation does not repeat it.
		if (savedInstanceState == null) {
			lifecycleScope.launch { VoiceGreeter.onAppOpened(applicationContext) }
		}
		// Announce an available update through the voice greeter.
		lifecycleScope.launch {
			// Collects while the lifecycle scope lives, so each Available state it observes is
			// announced.
			UpdateManager.state.collect { state ->
				if (state is UpdateState.Available) {
					VoiceGreeter.onUpdateAvailable(applicationContext, state.info.versionName)
				}
			}
		}
		setContent {
			MeidoTheme {
				val open = openRequest.value
				MeidoApp(open, { openRequest.value = null })
			}
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// An intent without the extra leaves any pending request as it is.
		intent.getStringExtra(EXTRA_OPEN)?.let { openRequest.value = it }
	}

	companion object {

		const val EXTRA_OPEN = "meido_open"

		const val OPEN_UPDATE = "update"
	}
}
