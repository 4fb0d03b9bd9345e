/*
 * Holds one snapshot of home screen figures, built by the view model.
 */
package com.brivatia.meido.ui

data class HomeState(
    val todayMessages: Int,
    val todayChats: Int,
    val topChats: List<Pair<String, Int>>,
    val recentVip: String?,
    val busy: Boolean,
    val updateVersion: String?,
    val now: Long,
)
