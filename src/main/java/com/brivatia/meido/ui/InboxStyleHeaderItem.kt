/*
 * Lazy list header titled with the count of InboxStyle text lines it receives.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InboxStyleHeaderItem(textLines: List<String>) {
    SectionTitle("Baris InboxStyle (${textLines.size})")
}
