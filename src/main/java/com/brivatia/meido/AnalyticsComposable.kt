/*
 * Renders the analytics screen for its navigation entry and gives it a callback that opens a chat
 * by id.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brivatia.meido.ui.AnalyticsScreen

/** Composable lambda for the Analytics route. */
class AnalyticsComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on nav so the same lambda survives recomposition; id 42 navigates to chat/42.
        val onChatClick = remember(nav) {
            { id: Long -> nav.navigate("chat/$id") }
        }
        AnalyticsScreen(onOpenChat = onChatClick)
    }
}
