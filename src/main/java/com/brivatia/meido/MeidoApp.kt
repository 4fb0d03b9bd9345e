package com.brivatia.meido

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brivatia.meido.ui.BackButton
import com.brivatia.meido.ui.VoiceSettings

/**
 * The app shell: the top-level screens behind a bottom bar, and the detail routes chat/{id},
 * log/{id}, research, setup and voices. A non-null [open] is a route to show (MainActivity.OPEN_UPDATE
 * shows the settings, where the update card is); [onOpenHandled] clears it.
 */
@Composable
fun MeidoApp(open: String?, onOpenHandled: () -> Unit) {
    val nav = rememberNavController()
    val navigateTo = remember(nav) {
        { route: String -> nav.navigate(route) { launchSingleTop = true } }
    }
    val topLevels = remember {
        listOf(
            TopLevel("home", "Beranda", Icons.Rounded.Home),
            TopLevel("chats", "Chat", Icons.Rounded.Forum),
            TopLevel("analytics", "Analisa", Icons.Rounded.BarChart),
            TopLevel("logs", "Log", Icons.Rounded.Notifications),
            TopLevel("settings", "Pengaturan", Icons.Rounded.Settings),
        )
    }
    val current by nav.currentBackStackEntryAsState()

    Scaffold(
        bottomBar = {
            NavigationBar {
                topLevels.forEach { t ->
                    NavigationBarItem(
                        selected = current?.destination?.route == t.route,
                        onClick = {
                            nav.navigate(t.route) {
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                // Home is the start and never saved: restoring it would bring back
                                // the screen just popped above it (opened by a link or meido_open).
                                restoreState = t.route != "home"
                            }
                        },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
            composable("home") { with(remember { HomeComposable(navigateTo) }) { invoke(it) } }
            composable("chats") { with(remember { ChatsComposable(nav, navigateTo) }) { invoke(it) } }
            composable("analytics") { with(remember { AnalyticsComposable(nav) }) { invoke(it) } }
            composable("logs") { with(remember { LogListComposable(nav) }) { invoke(it) } }
            composable("settings", content = ComposableSingletons.settings)
            // The settings' permission section is the setup checklist.
            composable("setup", content = ComposableSingletons.settings)
            composable("chat/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                with(remember { ChatDetailComposable(nav) }) { invoke(it) }
            }
            composable("log/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                with(remember { LogDetailComposable(nav) }) { invoke(it) }
            }
            composable("research") { with(remember { ResearchComposable(nav) }) { invoke(it) } }
            composable("voices") {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text("Suara Meido-chan") },
                            navigationIcon = { remember { BackButton { nav.popBackStack() } }() },
                        )
                    },
                ) { inner ->
                    Column(Modifier.padding(inner).verticalScroll(rememberScrollState()).padding(16.dp)) {
                        VoiceSettings()
                    }
                }
            }
        }
        // After the NavHost: the Scaffold composes its content later, and navigating needs the graph.
        LaunchedEffect(open) {
            if (open != null) {
                navigateTo(if (open == MainActivity.OPEN_UPDATE) "settings" else open)
                onOpenHandled()
            }
        }
    }
}
