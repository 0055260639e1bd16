/*
 * BaseBean carrying a list of BriefBean entries as its data payload.
 */
package com.cymezo.tuanzi.entity

data class CutOutClassBean(var data: ArrayList<BriefBean>) : BaseBean()
