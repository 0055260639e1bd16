/*
 * Immutable pairing of a Double ratio with an android.util.Size value.
 */
package com.cymezo.tuanzi.entity

import android.util.Size

data class SweetSize(val ratio: Double, val size: Size)
