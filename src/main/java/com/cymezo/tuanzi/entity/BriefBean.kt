/*
 * Groups BriefInfo entries under a class name with an integer weight; Serializable.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class BriefBean(var brief_info: ArrayList<BriefInfo>, var class_name: String, var weight: Int) : Serializable
