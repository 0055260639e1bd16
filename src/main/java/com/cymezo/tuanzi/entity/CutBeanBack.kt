/*
 * BaseBean whose data payload is a single String value.
 */
package com.cymezo.tuanzi.entity

data class CutBeanBack(var data:String): BaseBean()
