package com.valvavo

import android.content.Context

/**
 * The app's small key-value settings, kept in its SharedPreferences.
 */
object TapprStore {
    private const val PREFS = "tappr"

    /** The stored value, or "" when the key is unset. */
    fun getPref(context: Context, key: String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "") ?: ""

    fun setPref(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
