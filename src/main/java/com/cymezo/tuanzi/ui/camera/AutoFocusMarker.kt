/*
 * Extends Marker with callbacks for autofocus start and end at a point.
 */
package com.cymezo.tuanzi.ui.camera

import android.graphics.PointF

interface AutoFocusMarker : Marker {
    fun onAutoFocusStart(point: PointF)
    fun onAutoFocusEnd(successful: Boolean,point: PointF)
}
