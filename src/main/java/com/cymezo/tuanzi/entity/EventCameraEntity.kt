package com.cymezo.tuanzi.entity

import android.graphics.Bitmap
import java.io.Serializable

/**
 * copy() is shallow: bitmaps and lists stay shared with the source instance.
 */
data class EventCameraEntity(var ret:String,var tmepPath:String,var bestBitmap:Bitmap,var bitList:ArrayList<Bitmap>,var points:ArrayList<Point>):Serializable
