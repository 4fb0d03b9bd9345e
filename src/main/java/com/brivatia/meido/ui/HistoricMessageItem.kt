/*
 * Lazy list item that hands one historic message JSON object to MessageCard.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.HistoricMessageItem(m: JSONObject) {
    MessageCard(m)
}
