/*
 * Groups nine mutable properties, seven strings and two booleans, into one value type with
 * generated equality and copy.
 */
package com.cymezo.tuanzi.entity

data class InfoEntity(
    var user_name : String, 
    var gender : String,
    var mobile : String,
    var birthday : String,
    var storage_all : String,
    var storage_use : String,
    var has_eigenvalue : Boolean,
    var avatar : String,
    var wechat_bind : Boolean
)
