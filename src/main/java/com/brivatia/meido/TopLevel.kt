package com.brivatia.meido

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A top level navigation destination.
 */
internal data class TopLevel(val route: String, val label: String, val icon: ImageVector)
