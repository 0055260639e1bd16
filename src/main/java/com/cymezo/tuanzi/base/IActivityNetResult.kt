/*
 * A single-method callback that reports a pass or fail outcome as a boolean.
 */
package com.cymezo.tuanzi.base

interface IActivityNetResult {
    fun reBack(is_OK: Boolean)
}
