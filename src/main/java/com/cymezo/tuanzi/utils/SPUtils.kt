/*
 * Wraps one private SharedPreferences file as a lazily built, process-wide singleton. Writes use
 * apply(), so they reach disk in the background, while reads in this process see them at once.
 * Util.init must have run before the first getInstance, since the file is opened through
 * Util.getContext().
 */
package com.cymezo.tuanzi.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings, one SharedPreferences file. A missing key reads as "", false or
 * the given default.
 */
class SPUtils private constructor(private val sp: SharedPreferences) {

    companion object {
        @Volatile
        private var instance: SPUtils? = null

        @JvmStatic
        fun getInstance(): SPUtils = instance ?: synchronized(this) {
            instance ?: SPUtils(Util.getContext().getSharedPreferences("spUtils", Context.MODE_PRIVATE))
                .also { instance = it }
        }
    }

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    /**
     * A stored null reads as "" like a missing key.
     */
    fun getString(key: String): String = sp.getString(key, "") ?: ""

    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)

    fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun contains(key: String): Boolean = sp.contains(key)

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }
}
