package com.cymezo.tuanzi.entity

/**
 * Holds a single flag, newuser, in an immutable-shaped data class.
 */
data class NewUserBean(var newuser: Boolean)
