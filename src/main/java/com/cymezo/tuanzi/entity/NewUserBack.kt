/*
 * BaseBean subtype that carries a NewUserBean as its data payload.
 */
package com.cymezo.tuanzi.entity

data class NewUserBack(var data: NewUserBean) : BaseBean()
