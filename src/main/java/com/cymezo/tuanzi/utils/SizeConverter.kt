package com.cymezo.tuanzi.utils

import java.util.Locale

object SizeConverter {
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * A byte count in the largest unit (of 1024) that keeps it at 1 or more, e.g. "1.50MB". With
     * fixed it always has two decimals, otherwise trailing zeros are dropped ("1.5MB", "0B").
     */
    @JvmStatic
    fun convertBytes(bytes: Long, fixed: Boolean): String {
        var size = bytes.toDouble().coerceAtLeast(0.0)
        var unit = 0
        while (size >= 1024 && unit < UNITS.size - 1) {
            size /= 1024
            unit++
        }
        var text = String.format(Locale.US, "%.2f", size)
        if (!fixed) text = text.trimEnd('0').trimEnd('.')
        return text + UNITS[unit]
    }
}
