/*
 * Renders one log's detail screen, reading the log id from the back stack entry and popping the
 * stack on back.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brivatia.meido.ui.LogDetailScreen

/** Composable lambda for the LogDetail route. */
class LogDetailComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // No arguments gives 0L; getLong also returns 0 when the id key is missing.
        val id = entry.arguments?.getLong("id") ?: 0L
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        LogDetailScreen(id = id, onBack = onBack)
    }
}
