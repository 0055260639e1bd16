/*
 * Room entity for one album_table row. The id primary key is supplied by the caller rather than
 * generated, so reusing an id makes insert replace the existing row.
 */
package com.cymezo.tuanzi.roomdDb

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.cymezo.tuanzi.entity.Point

@Entity(tableName = "album_table")
data class AlbumData constructor(@PrimaryKey var id: Long,
                                 var type: String, // 合影  证件照
                                 var state: Int,
                                 var date: String,
                                 var place: String,
                                 var path: String,
                                 var points: ArrayList<Point>,
                                 var uuid: String,
                                 var isShow: Int,
                                 var img_path: String)
