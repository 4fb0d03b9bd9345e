/*
 * Renders the chat detail screen and wires its back action to pop the navigation back stack.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brivatia.meido.ui.ChatDetailScreen

/** Composable lambda for the ChatDetail route. */
class ChatDetailComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Ends in Unit so the lambda returns Unit, not popBackStack's Boolean; remembered while
        // nav is unchanged.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ChatDetailScreen(onBack = onBack)
    }
}
