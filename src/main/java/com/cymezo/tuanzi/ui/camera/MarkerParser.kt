/*
 * Creates an AutoFocusMarker by reflection from the class name at index 0 of the TypedArray. A
 * missing name or any exception leaves autoFocusMarker null.
 */
package com.cymezo.tuanzi.ui.camera

import android.content.res.TypedArray

class MarkerParser(array: TypedArray) {
    var autoFocusMarker: AutoFocusMarker?
    init {
        var marker: AutoFocusMarker? = null
        val name = array.getString(0)
        if (name != null) {
            try {
                @SuppressWarnings("unchecked")
                val cls = Class.forName(name);
                marker = cls.newInstance() as AutoFocusMarker
            } catch (ignore: Exception) {
            }
        }
        this.autoFocusMarker = marker
    }
}
