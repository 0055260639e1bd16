/*
 * Wraps one mutable ArrayList of IssusEntity items, so equality compares the items in order.
 */
package com.cymezo.tuanzi.entity

data class IssusImgEntity (
    var list : ArrayList<IssusEntity>
)
