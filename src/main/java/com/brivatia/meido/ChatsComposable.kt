/*
 * Renders the chat list screen, opening a chat by pushing its id route and forwarding the injected
 * navigateTo callback as the screen's general navigation handler.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brivatia.meido.ui.ChatsScreen

/** Composable lambda for the Chats route. */
class ChatsComposable(
    private val nav: NavHostController,
    private val navigateTo: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembered per nav controller; opening id 7 navigates to chat/7.
        val onChatClick = remember(nav) {
            { id: Long -> nav.navigate("chat/$id") }
        }
        ChatsScreen(
            onOpen = onChatClick,
            onNavigate = navigateTo,
        )
    }
}
