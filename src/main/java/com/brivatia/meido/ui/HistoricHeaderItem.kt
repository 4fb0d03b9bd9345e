/*
 * Lazy list header for historic messages that reads only the list's size and shows it in its
 * title.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.HistoricHeaderItem(historic: List<JSONObject>) {
    SectionTitle("Pesan historis (${historic.size})")
}
