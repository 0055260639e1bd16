/*
 * Wraps a list of ClassInfo entries as the data payload of a BaseBean.
 */
package com.cymezo.tuanzi.entity

data class ClassBean(var data: ArrayList<ClassInfo>) : BaseBean()
