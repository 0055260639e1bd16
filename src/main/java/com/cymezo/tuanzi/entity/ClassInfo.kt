/*
 * Serializable category node whose secondary_class list holds child ClassInfo nodes, so entries
 * can nest into a tree.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class ClassInfo(var class_name: String, var id: Int, var secondary_class: ArrayList<ClassInfo>, var weight: Int) : Serializable
