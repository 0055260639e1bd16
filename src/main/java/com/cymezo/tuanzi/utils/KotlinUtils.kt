package com.cymezo.tuanzi.utils

import java.security.MessageDigest

object KotlinUtils {
    /** MD5 of the text (UTF-8), as 32 lower-case hex digits: the "sign" of uploads. */
    fun encode(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
