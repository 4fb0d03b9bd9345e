/*
 * Robolectric tests for voice commands. VoiceCommands.parse is checked on phrases that exercise
 * its rule order. CommandExecutor.run is then called on each command against stored messages, and
 * its reply, navigate and forward fields are compared.
 */
package com.brivatia.meido.voice

import com.brivatia.meido.TestApp
import com.brivatia.meido.WhatsApp
import com.brivatia.meido.WhatsApp.app
import com.brivatia.meido.ui.VoiceGreeter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandRulesTest {
    @Test fun phrasesFollowTheRuleOrder() {
        fun p(s: String) = VoiceCommands.parse(s)
        assertEquals(VoiceCommand.AskClaude("ringkas chat ini"), p("Meido-chan, minta Claude: ringkas chat ini."))
        // The forwarding request wins even though the phrase contains a read phrase, and the
        // forwarded text is lowercased.
        assertEquals(VoiceCommand.AskClaude("baca pesan dari budi"), p("suruh klod baca pesan dari Budi"))
        assertEquals(VoiceCommand.ReadFrom("budi"), p("Bacakan pesan dari Budi dong"))
        assertEquals(VoiceCommand.Busy(false), p("aku sudah tidak sibuk"))
        assertEquals(VoiceCommand.Busy(true), p("Meido, aku lagi rapat"))
        assertEquals(VoiceCommand.Stop, p("stop, jangan ulangi"))
        assertEquals(VoiceCommand.ReadLast, p("baca pesan terakhir"))
        assertEquals(VoiceCommand.WhoChatted, p("siapa yang chat?"))
        assertEquals(VoiceCommand.Hello, p("Meido-chan!"))
        // An unmatched phrase comes back trimmed, with its case kept.
        assertEquals(VoiceCommand.Unknown("Bikin kopi"), p(" Bikin kopi "))
    }

    @Test fun commandsAnswerFromTheStoredMessages() = runBlocking {
        TestApp.start()
        val now = System.currentTimeMillis()
        suspend fun reply(c: VoiceCommand) = CommandExecutor.run(app, c)
        // Back-dated three minutes and ten seconds, so each reply says "3 menit lalu".
        WhatsApp.post("Budi", "satu", "dua", "tiga", "empat", at = now - 3 * 60_000 - 10_000)
        WhatsApp.post("Keluarga", "makan malam", sender = "Cici", group = true, at = now)

        // The newest incoming private message, not the newer group one.
        assertEquals("Pesan terakhir dari Budi, 3 menit lalu: empat", reply(VoiceCommand.ReadLast).reply)
        // Budi's last three, oldest first; the name matches any part, in any case.
        assertEquals(listOf("dua", "tiga", "empat").joinToString(" ") { "Pesan terakhir dari Budi, 3 menit lalu: $it" },
            reply(VoiceCommand.ReadFrom("bud")).reply)
        // A name that matches no chat gets an apology that repeats the name as given.
        assertEquals("Maaf Kei-sama, Meido-chan tidak menemukan chat bernama Andi.", reply(VoiceCommand.ReadFrom("Andi")).reply)
        // Without an earlier opening: the last three hours.
        assertEquals("Ada 5 pesan baru dari 2 chat, Kei-sama: Budi 4 pesan, Keluarga 1 pesan.",
            reply(VoiceCommand.WhoChatted).reply)
        // After a fresh start: since the opening before it, as the greeting says.
        WhatsApp.repo.prefs.lastOpenedAt = now - 2 * 60_000
        // With the last opening two minutes ago and onAppOpened called, the three-minute-old
        // private messages fall before the window, so only the group message is counted.
        VoiceGreeter.onAppOpened(app)
        assertEquals("Ada 1 pesan baru dari 1 chat, Kei-sama: Keluarga 1 pesan.", reply(VoiceCommand.WhoChatted).reply)

        // Open returns its target in navigate rather than in a reply text.
        assertEquals("analytics", reply(VoiceCommand.Open("analytics")).navigate)
        val unknown = reply(VoiceCommand.Unknown("bikin kopi"))
        // An unknown phrase is offered for forwarding but not sent on its own, while AskClaude
        // sets autoForward.
        assertEquals("bikin kopi" to false, unknown.forward to unknown.autoForward)
        val claude = reply(VoiceCommand.AskClaude("buatkan jadwal"))
        assertEquals("buatkan jadwal" to true, claude.forward to claude.autoForward)
    }
}
