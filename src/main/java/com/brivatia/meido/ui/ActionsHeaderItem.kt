/*
 * Lazy list header whose title shows how many action objects the list holds.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ActionsHeaderItem(actions: List<JSONObject>) {
    SectionTitle("Action (${actions.size})")
}
