package com.cymezo.tuanzi.roomdDb

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cymezo.tuanzi.entity.Point

/**
 * Room column converters, registered on AlbumRoomDatabase. A face-box list is kept as a JSON
 * string; a null or unreadable column comes back as an empty list.
 */
class Converters {
    private val gson = Gson()

    @TypeConverter
    fun pointsToJson(points: ArrayList<Point>?): String = gson.toJson(points ?: ArrayList<Point>())

    @TypeConverter
    fun jsonToPoints(json: String?): ArrayList<Point> {
        if (json.isNullOrEmpty()) return ArrayList()
        return try {
            gson.fromJson<ArrayList<Point>>(json, object : TypeToken<ArrayList<Point>>() {}.type)
                ?: ArrayList()
        } catch (e: Exception) {
            ArrayList()
        }
    }
}
