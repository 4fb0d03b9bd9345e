package com.brivatia.meido.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString

/** Waits (idling the main looper and moving the clock on, so snackbars take their turn) until [cond] holds. */
fun ComposeTestRule.until(cond: () -> Boolean) {
    repeat(250) {
        waitForIdle()
        if (cond()) return
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
    onAllNodes(androidx.compose.ui.test.isRoot()).let { r -> for (i in 0 until r.fetchSemanticsNodes().size) println(r[i].printToString()) }
    throw AssertionError("condition not met")
}

fun ComposeTestRule.seen(text: String, sub: Boolean = false) =
    until { onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list to [text], waiting until the list holds such a node. */
fun ComposeTestRule.scrollTo(text: String, sub: Boolean = false) =
    until { runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = sub)) }.isSuccess }

fun ComposeTestRule.tap(text: String) { scrollTo(text); onNodeWithText(text).performClick() }
