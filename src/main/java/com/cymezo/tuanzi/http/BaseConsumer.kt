/*
 * RxJava consumer whose accept does nothing; reading fn before assignment throws.
 */
package com.cymezo.tuanzi.http

import io.reactivex.rxjava3.functions.Consumer

open class BaseConsumer<T> : Consumer<T> {
    lateinit var fn: String
    override fun accept(t: T) {

    }
}
