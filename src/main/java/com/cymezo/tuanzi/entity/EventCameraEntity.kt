package com.cymezo.tuanzi.entity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * copy() is shallow: bitmaps and lists stay shared with the source instance. Bitmaps are not
 * serializable, so Java serialization writes them as PNG bytes and decodes them again on reading.
 */
data class EventCameraEntity(var ret:String,var tmepPath:String,@Transient var bestBitmap:Bitmap,@Transient var bitList:ArrayList<Bitmap>,var points:ArrayList<Point>):Serializable {
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeObject(ArrayList((listOf(bestBitmap) + bitList).map { b -> ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }))
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        val bitmaps = (input.readObject() as ArrayList<*>).map { b -> (b as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        bestBitmap = bitmaps[0]
        bitList = ArrayList(bitmaps.drop(1))
    }
}
