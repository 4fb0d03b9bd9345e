/*
 * Launches MainActivity under Robolectric after TestApp.start has reset the app's singletons. It
 * then clicks each top-level destination in turn and checks for a text that only that screen
 * shows.
 */
package com.brivatia.meido

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = TestApp.composeRule()

    @Test fun startsOnHomeAndVisitsEachTopLevelScreen() {
        TestApp.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("> izin-kamu").assertIsDisplayed()
        compose.onNodeWithText("Chat").performClick()
        compose.onNodeWithText("Pribadi").assertIsDisplayed()
        compose.onNodeWithText("Analisa").performClick()
        compose.onNodeWithText("Statistik").assertIsDisplayed()
        compose.onNodeWithText("Log").performClick()
        compose.onNodeWithText("Meido-chan Logger").assertIsDisplayed()
        // onFirst is needed because more than one node carries this label, and onNodeWithText
        // fails when several nodes match.
        compose.onAllNodesWithText("Pengaturan").onFirst().performClick()
        compose.onNodeWithText("Perizinan").assertIsDisplayed()
    }
}
