/*
 * BaseBean whose data payload is one EigenvalueEntitiy holding an eigenvalue string.
 */
package com.cymezo.tuanzi.entity

data class EigenvalueBean(var data: EigenvalueEntitiy) : BaseBean()
