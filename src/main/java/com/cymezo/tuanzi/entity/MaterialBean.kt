/*
 * Subclasses BaseBean and carries a mutable ArrayList of MaterialInfo items as its data.
 */
package com.cymezo.tuanzi.entity

data class MaterialBean(var data: ArrayList<MaterialInfo>) : BaseBean()
