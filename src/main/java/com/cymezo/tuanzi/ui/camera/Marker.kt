package com.cymezo.tuanzi.ui.camera

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Common base for markers. AutoFocusMarker adds the focus callbacks.
 */
interface Marker {

    /**
     * 在[container]上添加自己的view
     *
     * @param context  a Context to use
     * @param container the view parent
     */
    fun onAttach(context: Context, container: ViewGroup): View
}
