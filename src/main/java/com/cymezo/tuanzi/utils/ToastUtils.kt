/*
 * Shows toasts on the application context from any thread, handing calls off the main thread over
 * to it.
 */
package com.cymezo.tuanzi.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/** Toasts on the application context; callable from any thread (shown on the main thread). */
object ToastUtils {

    @JvmStatic
    fun showShort(text: CharSequence?) = show(text ?: "", Toast.LENGTH_SHORT)

    @JvmStatic
    fun showShort(@StringRes resId: Int) = show(Util.getContext().getString(resId), Toast.LENGTH_SHORT)

    @JvmStatic
    fun showLong(text: CharSequence?) = show(text ?: "", Toast.LENGTH_LONG)

    private fun show(text: CharSequence, duration: Int) {
        // A toast must be made and shown on the main looper, so other threads post the same call
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Util.getContext(), text, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(Util.getContext(), text, duration).show() }
        }
    }
}
