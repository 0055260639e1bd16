/*
 * Holds four string fields and implements Serializable, so instances can go through Java
 * serialization.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class HomePggeEntity(
    var banner_id: String,
    var jump: String,
    var language: String,
    var oss: String
) : Serializable
