/*
 * Wraps a mutable java.util.ArrayList of HomePageData items as a BaseBean's data.
 */
package com.cymezo.tuanzi.entity

import java.util.ArrayList

data class HomePageBean(var data: ArrayList<HomePageData>) : BaseBean()
