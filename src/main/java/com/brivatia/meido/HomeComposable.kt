/*
 * Renders the home screen for its navigation entry, handing the injected navigateTo callback
 * straight through as the screen's navigation hook.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.brivatia.meido.ui.HomeScreen

/** Composable lambda for the Home route. */
class HomeComposable(
    private val navigateTo: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        HomeScreen(onNavigate = navigateTo)
    }
}
