package com.brivatia.meido

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

/**
 * README's start command, not a test (surefire's default run leaves it out): starts the release
 * stand-in (stubs/ReleaseServer.java) over -Dmeido.releases (default stubs/releases), points the
 * updater at it, launches MainActivity with the launcher intent (and meido_open = -Dmeido.open when
 * given), prints what Meido-chan says and writes the window (a tall phone, so the whole home screen
 * fits) to target/meido-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp-xhdpi")
class MeidoStart {
    @get:Rule val compose = TestApp.composeRule()

    @Test fun start() {
        val releases = System.getProperty("meido.releases", "stubs/releases")
        val server = ProcessBuilder("java", "stubs/ReleaseServer.java", releases, "0").redirectErrorStream(true).start()
        try {
            val base = server.inputStream.bufferedReader().readLine().removePrefix("listening on ")
            println("release stand-in: $base (releases from $releases)")
            TestApp.start()
            // The phone's TTS engine has an Indonesian voice.
            ShadowTextToSpeech.addLanguageAvailability(Locale("id", "ID"))
            UpdateManager.feedUrl = "$base/repos/brivatia/meido/releases/latest"
            val open = System.getProperty("meido.open")?.takeIf { it.isNotBlank() }
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brivatia.meido", MainActivity::class.java.name)
            open?.let { intent.putExtra(MainActivity.EXTRA_OPEN, it) }
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 10_000
            while (UpdateManager.state.value.let { it is UpdateState.Idle || it is UpdateState.Checking } &&
                System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("update check: ${UpdateManager.state.value}")
            TestApp.ttsReady().forEach { println("Meido-chan says: $it") }
            compose.waitForIdle()
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/meido-${open ?: "home"}.png").absoluteFile
            png.parentFile.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("window written to $png")
        } finally {
            server.destroy()
        }
    }
}
