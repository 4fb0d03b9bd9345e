/*
 * Runs a background check for a new release and, if the check leaves UpdateManager's state at
 * Available, posts a notification that can be tapped. schedule registers one unique job that
 * repeats every 12 hours and needs a network connection. WorkManager then calls doWork, which runs
 * UpdateManager.check before it reads UpdateManager.state, so the notice reflects that check.
 * notify reuses one channel id and one notification id, so a notice for a later release replaces
 * the earlier one instead of adding a second.
 */
package com.brivatia.meido.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brivatia.meido.MainActivity
import com.brivatia.meido.R
import com.brivatia.meido.core.VipAlerter
import java.util.concurrent.TimeUnit

/** Checks for a new release in the background and, when there is one, says so in a notification. */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Every path returns success, so a failed check or one with nothing to show is not retried
     * early; the next try comes with the next period.
     */
    override suspend fun doWork(): Result {
        UpdateManager.check()
        (UpdateManager.state.value as? UpdateState.Available)?.let { notify(applicationContext, it.info) }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "meido_update_check"
        /**
         * Creating a channel whose id already exists only updates its name, so settings the user
         * changed on this channel stay in place.
         */
        private const val CHANNEL = "update_v1"
        private const val NOTIFICATION_ID = 4401

        /** Twice a day while online; called on every start, KEEP leaves the scheduled work as it is. */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<UpdateWorker>(12, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }

        /** Tapping it opens the update card through MainActivity. */
        private fun notify(context: Context, info: ReleaseInfo) {
            // Returns before the channel is created, so while posting is not allowed no update
            // channel exists either.
            if (!VipAlerter.canPostNotifications(context)) return
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Pembaruan Meido", NotificationManager.IMPORTANCE_DEFAULT),
            )
            // Using NOTIFICATION_ID as the request code together with FLAG_UPDATE_CURRENT reuses
            // one PendingIntent and refreshes its extras. FLAG_ACTIVITY_NEW_TASK is needed because
            // the activity is started from a non-activity context.
            val open = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                Intent(context, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_UPDATE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            nm.notify(
                NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_meido)
                    .setContentTitle("Meido-chan versi ${info.versionName} sudah siap")
                    .setContentText("Ketuk untuk memperbarui.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
