/*
 * Carries one feedback entry: its type, phone model, text, system type and photo strings.
 */
package com.cymezo.tuanzi.entity

data class FeedBacks(
    var type : String,
    var phone_model : String,
    var content : String,
    var system_type : String,
    var photos : Array<String>
)
