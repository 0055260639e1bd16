/*
 * Subclasses BaseBean, adding a mutable title, time text and a list of values of any type.
 */
package com.cymezo.tuanzi.entity

data class IssusEntity(
    var title: String,
    var time: String,
    var urls: List<Any>
) : BaseBean()
