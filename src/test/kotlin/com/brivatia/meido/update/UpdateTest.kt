/*
 * Robolectric tests for the in-app updater. A release server runs as a separate Java process over
 * a temporary folder of release directories, and UpdateManager.feedUrl is pointed at it, so checks
 * and downloads go to that process. The tests follow UpdateManager.state through Available,
 * UpToDate, Failed, Downloading and Installing, checking the texts on the update card and the home
 * screen, the installer intent, the unknown-sources settings path, and UpdateWorker's notification
 * and its tap. A last test pins the ordering that compareVersions gives.
 */
package com.brivatia.meido.update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.listener.MeidoNotificationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp") // a tall phone: the settings list shows the update card
class UpdateTest {
    @get:Rule val compose = TestApp.composeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The release server process: null until serve runs, and replaced on each serve.
     */
    private var server: Process? = null

    /**
     * Destroys the process and waits for it to exit, so no server outlives its test.
     */
    @After fun stop() { server?.destroy(); server?.waitFor() }

    /** A release folder as the stand-in serves it; returns the APK's bytes. */
    private fun release(version: String, size: Int = 1000): ByteArray {
        // Each version gets its own folder holding notes.txt and an APK named after the version;
        // the notes text is later expected on the card.
        val dir = File(tmp.root, version).apply { mkdirs() }
        File(dir, "notes.txt").writeText("Catatan $version")
        // Random bytes make each APK unique, so the downloaded copy can be compared byte for byte.
        return Random.nextBytes(size).also { File(dir, "meido-$version.apk").writeBytes(it) }
    }

    /** Starts stubs/ReleaseServer.java over the folder and points the updater at it. */
    private fun serve() {
        // Any running server is stopped first, so every call starts a fresh process.
        stop()
        server = ProcessBuilder("java", "stubs/ReleaseServer.java", tmp.root.path, "0").redirectErrorStream(true).start()
        // readLine blocks until the server prints its first line; that line minus its prefix is
        // the base address, so the server is listening before the feed URL is set.
        val base = server!!.inputStream.bufferedReader().readLine().removePrefix("listening on ")
        UpdateManager.feedUrl = "$base/repos/brivatia/meido/releases/latest"
    }

    /**
     * Polls done for up to 15 s, idling the main looper between tries so posted work runs; it
     * never fails by itself, and callers assert afterwards.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /**
     * Waits on the state, then asserts it, so a timeout fails with the state shown in the message.
     */
    private fun awaitState(done: (UpdateState) -> Boolean) {
        await { done(UpdateManager.state.value) }
        UpdateManager.state.value.let { assertTrue("state $it", done(it)) }
    }

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup()

    /**
     * Scrolls the node into view first, since the update card may sit below the visible part of
     * the settings list.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun checksDownloadsAndHandsTheApkToTheInstaller() {
        // A larger APK, so a Downloading state with progress strictly between 0 and 1 can be
        // caught below.
        val apk = release("0.5.0", size = 300_000)
        release("0.4.0-alpha")
        TestApp.start()
        serve()
        // Notification access is granted and installs from unknown sources are allowed, so the
        // card offers "Perbarui sekarang" directly.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, MeidoNotificationListener::class.java), true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_UPDATE))

        awaitState { it is UpdateState.Available }
        compose.onNodeWithText("Rin-sama, Meido-chan versi 0.5.0 sudah siap! Mau diperbarui sekarang?").assertExists()
        compose.onNodeWithText("Catatan 0.5.0").assertExists()
        click("Cek lagi") // a second check finds the same release: not announced again
        awaitState { it is UpdateState.Available }
        compose.onNodeWithText("Beranda").performClick()
        compose.onNodeWithText("Ef-sama, Meido-chan versi 0.5.0 sudah siap! Perbarui di Pengaturan, ya.").assertExists()
        // Of the texts from ttsReady, exactly one mentions 0.5.0, even though the release was
        // found twice.
        assertEquals(listOf("Kei-sama, Meido-chan versi 0.5.0 sudah siap. Mau diperbarui?"),
            TestApp.ttsReady().filter { "0.5.0" in it })

        compose.onAllNodesWithText("Pengaturan").onFirst().performClick()
        val seen = CopyOnWriteArrayList<UpdateState>()
        // The collector starts at once on the Unconfined dispatcher and keeps every state it
        // receives during the download, not only the last.
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { UpdateManager.state.collect { seen += it } } }
        click("Perbarui sekarang")
        awaitState { it is UpdateState.Installing }
        // Cancelled once Installing is reached, so later emissions are not added.
        watch.cancel()
        compose.onNodeWithText("Memasang versi 0.5.0. Rin-sama tinggal tekan \"Perbarui\" ya.").assertExists()
        assertTrue(seen.any { it is UpdateState.Downloading && it.progress > 0f && it.progress < 1f })

        // The installer is the next started activity: ACTION_VIEW with the APK MIME type and a
        // content URI carrying read permission.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // file_paths.xml: cache-path "updates" is the cache's updates/ folder.
        assertEquals("content://com.brivatia.meido.files/updates/meido-0.5.0.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached APK must equal the bytes the server was given.
        assertArrayEquals(apk, File(app.cacheDir, "updates/meido-0.5.0.apk").readBytes())
    }

    /**
     * Goes through up-to-date, a failed check, a newer release, the permission path and a failed
     * download, all in one activity.
     */
    @Test fun failuresAndUpToDateShowOnTheCardAndCanBeRetried() {
        release("0.4.0-alpha")
        TestApp.start()
        serve()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_UPDATE))
        // Only the pre-release is on the server, so the check reports UpToDate with that version.
        awaitState { it is UpdateState.UpToDate }
        compose.onNodeWithText("Meido-chan sudah versi terbaru (0.4.0-alpha), Rin-sama!").assertExists()

        // With the server stopped, the next check fails and the card offers no update button.
        stop()
        click("Cek lagi")
        awaitState { it is UpdateState.Failed }
        compose.onNodeWithText("Meido-chan gagal mengecek versi baru", substring = true).assertExists()
        compose.onNodeWithText("Perbarui sekarang").assertDoesNotExist()

        release("0.5.0")
        // serve starts a fresh process and points feedUrl at its new address.
        serve()
        click("Cek lagi")
        awaitState { it is UpdateState.Available }

        // Without "install unknown apps" the button opens that switch and downloads nothing.
        click("Izinkan & perbarui")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.brivatia.meido", settings.dataString)
        assertTrue(UpdateManager.state.value is UpdateState.Available)

        // The APK is gone from the server: the download fails and offers to try again.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The pause and resume lets the activity read the new install permission, after which the
        // button reads "Perbarui sekarang".
        activity.pause().resume()
        // Only the APK is deleted, so the release stays Available while its download fails.
        File(tmp.root, "0.5.0/meido-0.5.0.apk").delete()
        click("Perbarui sekarang")
        awaitState { it is UpdateState.Failed }
        compose.onNodeWithText("Unduhan versi 0.5.0 gagal", substring = true).assertExists()
        compose.onNodeWithText("Perbarui sekarang").assertExists()
        // Nothing was handed to the installer.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /**
     * Runs UpdateWorker once through WorkManager, then follows the tap on its notification into a
     * cold-started and a running activity.
     */
    @Test fun workerNotifiesAndItsTapOpensTheUpdateCard() {
        release("0.5.0")
        TestApp.start()
        serve()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val wm = WorkManager.getInstance(app)
        val work = OneTimeWorkRequestBuilder<UpdateWorker>().build()
        wm.enqueue(work)
        // The work state is read from its future until it reaches a finished state.
        await { wm.getWorkInfoById(work.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(work.id).get()!!.state)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Meido-chan versi 0.5.0 sudah siap", shadowOf(posted).contentTitle)
        // Sending the content intent starts an activity, which is captured as the tap intent.
        posted.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity

        // A cold start through the tap lands on the settings' update card.
        val cold = open(tap)
        // The "Perizinan" text marks the settings screen.
        compose.onNodeWithText("Perizinan").assertExists()
        cold.pause().stop().destroy()
        // A running app (singleTop) gets the tap through onNewIntent.
        val warm = open()
        compose.onNodeWithText("Perizinan").assertDoesNotExist()
        // newIntent hands the tap to the running activity, which must then show settings.
        warm.newIntent(tap)
        compose.onNodeWithText("Perizinan").assertExists()
        // Every start schedules the periodic check; the unique work does not stack.
        assertEquals(1, wm.getWorkInfosForUniqueWork("meido_update_check").get().size)
    }

    /**
     * The expected ordering: numeric parts compare as numbers, so 0.10.0 is above 0.9.1; a release
     * is above its pre-releases; beta is above alpha; and missing parts count as zero, so 1.0
     * equals 1.0.0.
     */
    @Test fun versionsCompareNumberByNumberAndAReleaseAboveItsPreReleases() {
        val c = UpdateManager::compareVersions
        assertTrue(c("0.5.0", "0.4.0-alpha") > 0)
        assertTrue(c("0.10.0", "0.9.1") > 0)
        assertTrue(c("0.4.0", "0.4.0-alpha") > 0)
        assertTrue(c("0.4.0-beta", "0.4.0-alpha") > 0)
        assertTrue(c("0.3.9", "0.4.0-alpha") < 0)
        assertEquals(0, c("0.4.0-alpha", "0.4.0-alpha"))
        assertEquals(0, c("1.0", "1.0.0"))
    }
}
