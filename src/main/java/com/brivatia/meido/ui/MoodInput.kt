package com.brivatia.meido.ui

/**
 * Snapshot keadaan yang dipakai untuk menentukan mood Meido-chan.
 */
data class MoodInput(
    val listenerOn: Boolean,
    val batteryPercent: Int?,
    val charging: Boolean,
    val recentVip: String?,
    val updateVersion: String?,
    val busy: Boolean,
    val todayMessages: Int,
    val todayChats: Int,
    val hour: Int,
    val daysAway: Long?,
)
