/*
 * Holds an integer id and weight, a UrlEntity link and text content, all compared by value.
 */
package com.cymezo.tuanzi.entity

data class MaterialInfo(var id: Int, var oss_link: UrlEntity, var content: String, var weight: Int)
