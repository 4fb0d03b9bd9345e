/*
 * Renders the research screen and makes its back action pop the navigation back stack, returning
 * to the previous destination.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brivatia.meido.ui.ResearchScreen

/** Composable lambda for the Research route. */
class ResearchComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Returns Unit instead of popBackStack's Boolean; recreated only if nav changes.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ResearchScreen(onBack = onBack)
    }
}
