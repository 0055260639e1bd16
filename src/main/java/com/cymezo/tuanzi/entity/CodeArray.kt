/*
 * Holds one invite code with its code_id and an integer is_used flag.
 */
package com.cymezo.tuanzi.entity

data class CodeArray(var code_id: Int, var invite_code: String, var is_used: Int)
