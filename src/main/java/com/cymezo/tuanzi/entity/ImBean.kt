/*
 * Holds an accid and a token string, both val, so neither can be reassigned.
 */
package com.cymezo.tuanzi.entity

data class ImBean(val accid: String, val token: String)
