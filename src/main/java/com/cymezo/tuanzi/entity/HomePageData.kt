/*
 * Holds one entry with an icon, link, name, integer type and integer weight.
 */
package com.cymezo.tuanzi.entity

data class HomePageData(
    var icon: UrlEntity,
    var link: String,
    var name: String,
    var type: Int,
    var weight: Int
) : BaseBean()
