/*
 * Holds one shared composable lambda for the settings destination; it ignores the back stack entry
 * and draws SettingsScreen.
 */
package com.brivatia.meido

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brivatia.meido.ui.SettingsScreen

internal object ComposableSingletons {

	/**
	 * Content of the settings destination.
	 */
	internal val settings: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
		SettingsScreen()
	}
}
