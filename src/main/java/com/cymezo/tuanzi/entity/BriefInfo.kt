/*
 * One named entry with an oss_link string and an integer weight; Serializable.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class BriefInfo(
        var name: String, var oss_link: String, var weight: Int) : Serializable
