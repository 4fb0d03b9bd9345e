/*
 * Renders one InboxStyle text line as a bulleted row in small body text inside a lazy list.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InboxStyleLineItem(line: String) {
    Text("• $line", style = MaterialTheme.typography.bodySmall)
}
