/*
 * Subclasses BaseBean and carries exactly one LoginEntity in its mutable data property.
 */
package com.cymezo.tuanzi.entity

data class LoginBean(var data: LoginEntity) : BaseBean()
