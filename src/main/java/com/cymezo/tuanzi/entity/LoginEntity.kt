/*
 * Holds an access token string and a boolean flag, both mutable and compared by value.
 */
package com.cymezo.tuanzi.entity

data class LoginEntity(var access_token: String, var has_password: Boolean)
