package com.brivatia.meido.ui

import android.content.Context
import android.content.Intent

/** System screens Meido sends the user to. */
object AppLinks {
    /** Notification access, which all of Meido's automation rests on. */
    const val AUTOMATION = Permission.ACTION_NOTIFICATION_LISTENER

    fun open(context: Context, target: String) =
        context.startActivity(Intent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
