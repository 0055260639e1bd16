/*
 * Logs the message of each stream error, or "null" when there is none.
 */
package com.cymezo.tuanzi.ui.cutout

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

internal object ErrorLogConsumer:Consumer<Throwable> {

    override fun accept(t: Throwable?) {

        Log.e("bean", t?.message.toString())
    }

}
