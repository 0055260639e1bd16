/*
 * Mutable holder for seven string fields, including sign and timestamp.
 */
package com.cymezo.tuanzi.entity

data class WeChatOrder(
    var appid: String,
    var noncestr: String,
    var package_value: String,
    var partnerid: String,
    var prepayid: String,
    var sign: String,
    var timestamp: String
)
