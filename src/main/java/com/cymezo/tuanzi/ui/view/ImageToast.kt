/*
 * Toast that uses the inflated dialog_toast layout as its custom view, set at construction.
 */
package com.cymezo.tuanzi.ui.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast
import com.cymezo.tuanzi.R

class ImageToast(context: Context) : Toast(context) {
    init {
       var view= LinearLayout.inflate(context, R.layout.dialog_toast,null)


        setView(view)
    }

}
