/*
 * Renders the log list screen with two remembered callbacks: one opens a log's detail route by id,
 * the other opens the research route.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brivatia.meido.ui.LogListScreen

/** Composable lambda for the LogList route. */
class LogListComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Opening log 5 navigates to log/5; both lambdas are rebuilt only when nav changes.
        val onLogClick = remember(nav) {
            { id: Long -> nav.navigate("log/$id") }
        }
        val onResearchClick = remember(nav) {
            { nav.navigate("research") }
        }
        LogListScreen(
            onOpen = onLogClick,
            onOpenResearch = onResearchClick,
        )
    }
}
