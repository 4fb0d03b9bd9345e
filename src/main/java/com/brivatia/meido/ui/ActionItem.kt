/*
 * Lazy list item that hands one action JSON object to ActionCard.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ActionItem(a: JSONObject) {
    ActionCard(a)
}
