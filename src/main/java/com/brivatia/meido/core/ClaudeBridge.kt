package com.brivatia.meido.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

/**
 * Escape hatch for requests Meido-chan can't act on herself: forward the request
 * to Claude so it can be done or added as a Meido feature.
 */
object ClaudeBridge {

    const val CLAUDE_PACKAGE = "com.anthropic.claude"

    /** The hand-off text, framing the request for Claude to act on. */
    fun message(request: String): String = buildString {
        append("Permintaan untuk aplikasi Meido (dari Meido-chan):\n")
        append("\"")
        append(request)
        append("\"\n\nMeido-chan belum bisa melakukan ini. Tolong bantu kerjakan, ")
        append("atau tambahkan sebagai fitur Meido.")
    }

    /** The Claude app is installed on this device. */
    fun isClaudeInstalled(context: Context): Boolean = runCatching {
        // getPackageInfo throws when the package is absent, which runCatching turns into false.
        context.packageManager.getPackageInfo(CLAUDE_PACKAGE, 0)
    }.isSuccess

    /**
     * Forward [request] to the Claude app. Always copies to the clipboard first as
     * a paste fallback, then sends a text share targeted at Claude. Without Claude
     * installed it falls back to the system chooser so the user isn't stranded.
     */
    fun forward(context: Context, request: String) {
        // The same text goes to both the clipboard and the share intent.
        val text = message(request)

        // Clipboard fallback — available immediately if the directed handoff doesn't land.
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Permintaan Meido", text))

        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)

        val intent = if (isClaudeInstalled(context)) {
            // Target Claude directly — no chooser.
            share.setPackage(CLAUDE_PACKAGE)
        } else {
            // Not installed: show a chooser so the user can pick another app.
            Intent.createChooser(share, "Teruskan ke Claude")
        }
        // startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. If the
        // targeted start throws, the fallback below runs instead.
        runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            // setPackage(null) clears the Claude target so the chooser lists every app. This
            // second start is not wrapped, so its exceptions reach the caller.
            context.startActivity(
                Intent.createChooser(share.setPackage(null), "Teruskan ke Claude")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
