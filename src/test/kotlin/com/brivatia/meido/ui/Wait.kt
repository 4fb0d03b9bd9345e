/*
 * Polling helpers for Compose UI tests: until drives the test clock and the main looper until a
 * condition holds, and seen, scrollTo and tap build on it to wait for a text, scroll to it and
 * click it.
 */
package com.brivatia.meido.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Waits (idling the main looper and moving the clock on, so snackbars take their turn) until [cond] holds. */
fun ComposeTestRule.until(cond: () -> Boolean) {
    // Up to 250 rounds, each moving the virtual clock 100 ms, which gives about 25 s of UI time
    // and about 5 s of real sleep before the assertion error.
    repeat(250) {
        waitForIdle()
        if (cond()) return
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

fun ComposeTestRule.seen(text: String, sub: Boolean = false) =
    until { onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list to [text], waiting until the list holds such a node. */
fun ComposeTestRule.scrollTo(text: String, sub: Boolean = false) =
    until { runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = sub)) }.isSuccess }

/**
 * Scrolls first so the node is on screen when it is clicked.
 */
fun ComposeTestRule.tap(text: String) { scrollTo(text); onNodeWithText(text).performClick() }
