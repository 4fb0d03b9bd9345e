/*
 * Closed set of results that VoiceCommands.parse returns for one utterance, so callers can match
 * every case exhaustively with when.
 */
package com.brivatia.meido.voice

/** Command suara yang dikenali Meido dari ucapan user. */
sealed class VoiceCommand {
    data object Stop : VoiceCommand()

    data object Repeat : VoiceCommand()

    /**
     * on is false for phrases such as "tidak sibuk" and true for ones such as "lagi rapat".
     */
    data class Busy(val on: Boolean) : VoiceCommand()

    data object ReadLast : VoiceCommand()

    data class ReadFrom(val name: String) : VoiceCommand()

    data object WhoChatted : VoiceCommand()

    data object Time : VoiceCommand()

    data class Open(val screen: String) : VoiceCommand()

    data class AskClaude(val request: String) : VoiceCommand()

    data object Hello : VoiceCommand()

    data object Help : VoiceCommand()

    data object Thanks : VoiceCommand()

    /**
     * heard holds the trimmed raw input with its original casing, not the lowercased text used for
     * matching.
     */
    data class Unknown(val heard: String) : VoiceCommand()
}
