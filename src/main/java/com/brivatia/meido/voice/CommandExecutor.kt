/*
 * Turns one parsed voice command into a CommandResult by reading chat rows through the
 * repository's DAOs, voice and greeter state, and prefs, then pairing a reply with a mood label.
 * Each branch of the when returns exactly one result. Busy writes a prefs flag and Stop halts
 * speech. Screen changes and handing a request to Claude are not done here: they travel back to
 * the caller in the navigate, forward and autoForward fields.
 */
package com.brivatia.meido.voice

import android.content.Context
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.ui.VoiceGreeter

/** Menjalankan sebuah [VoiceCommand] dan menyiapkan [CommandResult]-nya. */
object CommandExecutor {

    suspend fun run(context: Context, command: VoiceCommand): CommandResult {
        val repo = MeidoRepository.get(context)
        val dao = repo.db.chatMessageDao()
        // Read once, so every minutesAgo value and the WhoChatted window in a call use the same
        // clock.
        val now = System.currentTimeMillis()

        return when (command) {
            VoiceCommand.ReadLast -> {
                // Only one row is asked for. firstOrNull turns an empty list into null, which
                // gives the noMessages reply.
                val latest = dao.latestIncoming(1).firstOrNull()
                if (latest == null) CommandResult(VoiceLines.noMessages(), mood = "bingung")
                else {
                    // Media without text is described as "kiriman" plus its mime type. If both the
                    // text and the mime type are null, the text passed on is null.
                    val text = latest.message.text ?: latest.message.mimeType?.let { "kiriman $it" }
                    // minutesAgo uses integer division, so a message 150,000 ms old reports 2
                    // minutes.
                    CommandResult(
                        reply = VoiceLines.lastMessage(
                            chat = latest.chatName,
                            sender = latest.message.senderName,
                            isGroup = latest.chatKind == ChatKind.GROUP,
                            text = text,
                            minutesAgo = (now - latest.message.timestamp) / 60_000,
                        ),
                        mood = "tenang",
                    )
                }
            }

            VoiceCommand.WhoChatted -> {
                // The opening before this one: the greeting has already stored this one in prefs.
                val last = VoiceGreeter.previousOpenedAt
                // With no earlier opening (0 or less), or one at least 24 h (86,400,000 ms) ago,
                // the window is the last 3 hours. Otherwise the count starts at that opening. For
                // example, an opening 2 h ago counts from then, while one 30 h ago counts from now
                // minus 3 h.
                val since = if (last <= 0 || now - last >= 24 * 60 * 60_000) now - 3 * 60 * 60_000 else last
                val counts = dao.countsSince(since).map { it.chatName to it.count }
                // An empty count list gets the "senang" mood; any chats counted get "semangat".
                CommandResult(VoiceLines.summary(counts), mood = if (counts.isEmpty()) "senang" else "semangat")
            }

            is VoiceCommand.ReadFrom -> {
                // Case-insensitive substring match, so one name can match several chats.
                val chats = repo.db.chatDao().getAll().filter { it.displayName.contains(command.name, ignoreCase = true) }
                // Picks the match with the newest activity. A null lastMessageAt counts as 0, and
                // no match yields chatNotFound.
                val chat = chats.maxByOrNull { it.lastMessageAt ?: 0L }
                if (chat == null) CommandResult(VoiceLines.chatNotFound(command.name), mood = "bingung")
                else {
                    // Takes at most 3 messages and reverses the DAO's order before they are joined
                    // with spaces.
                    val messages = dao.latestIncomingForChat(chat.id, 3).reversed()
                    if (messages.isEmpty()) CommandResult(VoiceLines.noMessages(), mood = "bingung")
                    else CommandResult(
                        reply = messages.joinToString(" ") { m ->
                            VoiceLines.lastMessage(
                                chat = chat.displayName,
                                sender = m.message.senderName,
                                isGroup = chat.kind == ChatKind.GROUP,
                                text = m.message.text,
                                minutesAgo = (now - m.message.timestamp) / 60_000,
                            )
                        },
                        mood = "tenang",
                    )
                }
            }

            is VoiceCommand.Busy -> {
                repo.prefs.isBusy = command.on
                CommandResult(
                    reply = if (command.on) VoiceLines.busyOn() else VoiceLines.busyOff(),
                    mood = if (command.on) "semangat" else "senang",
                )
            }

            VoiceCommand.Repeat -> {
                // Replays the last spoken text verbatim; null gives the nothingToRepeat reply.
                val last = MeidoVoice.lastSpoken
                if (last == null) CommandResult(VoiceLines.nothingToRepeat(), mood = "bingung")
                else CommandResult(reply = last, mood = "tenang")
            }

            VoiceCommand.Stop -> {
                MeidoVoice.stop()
                // speak is false because speech was just stopped, so the acknowledgement is not
                // voiced.
                CommandResult(reply = "Baik, Ren-sama.", mood = "malu", speak = false)
            }

            VoiceCommand.Time -> CommandResult(reply = VoiceLines.time(now), mood = "tenang")

            is VoiceCommand.Open -> {
                // Unlisted screen names are announced as "daftar chat", but navigate still carries
                // the raw screen string.
                val label = when (command.screen) {
                    "analytics" -> "halaman analisa"
                    "logs" -> "log notifikasi"
                    "settings" -> "pengaturan"
                    "home" -> "beranda"
                    else -> "daftar chat"
                }
                CommandResult(
                    reply = VoiceLines.opening(label),
                    mood = "senang",
                    navigate = command.screen,
                )
            }

            VoiceCommand.Hello -> CommandResult(reply = VoiceLines.hello(), mood = "senang")
            VoiceCommand.Thanks -> CommandResult(reply = VoiceLines.thanks(), mood = "sayang")
            VoiceCommand.Help -> CommandResult(reply = VoiceLines.help(), mood = "tenang")

            is VoiceCommand.AskClaude -> CommandResult(
                reply = "Baik, Ren-sama. Meido-chan teruskan ke Claude ya.",
                mood = "semangat",
                forward = command.request,
                autoForward = true,
            )

            is VoiceCommand.Unknown -> CommandResult(
                reply = "${VoiceLines.notUnderstood(command.heard)} Mau Meido-chan teruskan ke Claude?",
                mood = "bingung",
                forward = command.heard,
            )
        }
    }
}
