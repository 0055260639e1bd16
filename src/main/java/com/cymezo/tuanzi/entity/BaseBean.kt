/*
 * Shared status fields inherited by response wrappers; each stays null until assigned.
 */
package com.cymezo.tuanzi.entity

open class BaseBean {
    var success:Boolean? = null
    var error_code:Int? = null
    var error_message:String? = null
}
