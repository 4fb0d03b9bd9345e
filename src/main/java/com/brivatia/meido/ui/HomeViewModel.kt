/*
 * Merges chats, today's message stats, the busy flag, update status and a one-minute clock into
 * one home screen snapshot. Each time any of the five flows emits, the combine block rebuilds the
 * whole HomeState. Nothing comes out until every source has emitted at least once.
 */
package com.brivatia.meido.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import java.util.Calendar

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = MeidoRepository.get(app)

    /**
     * Returns midnight of the current day in the device's time zone, found by zeroing the clock
     * fields of a Calendar set to now.
     */
    private fun startOfDay(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Emits the wall-clock time at once and then every 60 seconds. This forces a rebuild, so the
     * day filter and the 30-minute VIP window move forward even when no data changes.
     */
    private val ticker: Flow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(60_000)
        }
    }

    /**
     * The stats query's lower bound is taken once, when this property is set up. The day boundary
     * is then checked again on every rebuild.
     */
    val state: StateFlow<HomeState?> = combine(
        repo.db.chatDao().observeAll(),
        repo.db.chatMessageDao().observeStatsSince(startOfDay()),
        repo.prefs.observe(MeidoPrefs.KEY_BUSY) { it.isBusy },
        UpdateManager.state,
        ticker
    ) { chats, stats, busy, update, now ->
        val byId = chats.associateBy { it.id }
        // Recomputing midnight here drops messages from before today after the date changes, even
        // though the query bound stays the same.
        val today = stats.filter { it.timestamp >= startOfDay() }
        val perChat = today.groupingBy { it.chatId }.eachCount()
        // Ranks chats by today's message count and keeps the top three. Entries whose chat id has
        // no matching chat are then dropped, so the list can hold fewer than three.
        val topChats = perChat.entries
            .sortedByDescending { it.value }
            .take(3)
            .mapNotNull { e -> byId[e.key]?.let { it.displayName to e.value } }

        // Picks the newest message from a VIP chat within the last 30 minutes (30 × 60,000 ms =
        // 1,800,000 ms) and gives that chat's display name. The result is null if there is none.
        val recentVip = today
            .filter { now - it.timestamp < 30 * 60_000 }
            .filter { byId[it.chatId]?.isVip == true }
            .maxByOrNull { it.timestamp }
            ?.let { byId[it.chatId]?.displayName }

        HomeState(
            todayMessages = today.size,
            todayChats = perChat.size,
            topChats = topChats,
            recentVip = recentVip,
            busy = busy,
            updateVersion = (update as? UpdateState.Available)?.info?.versionName,
            now = now,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
}
