/*
 * Serializable holder for a title, raw path bytes and a mask flag; data-class equality compares
 * the ByteArray by reference, not by content.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class NewEntity(var title: String, var path: ByteArray, var isMask: Boolean) : Serializable
