/*
 * BaseBean carrying CodeArray entries; data is an Array, so the generated equals compares it by
 * reference, not by contents.
 */
package com.cymezo.tuanzi.entity

data class CodeBack(var data: Array<CodeArray>) : BaseBean()
