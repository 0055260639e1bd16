/*
 * Declares the Room queries for album_table. Writes are keyed by id, while both LiveData reads
 * return only rows whose isShow is 1, highest id first. A row stays hidden from those reads until
 * updateBooleanWithId sets isShow to 1, and deleteWithNoSuccess removes every row still at 0.
 */
package com.cymezo.tuanzi.roomdDb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cymezo.tuanzi.entity.Point

@Dao
interface AlbumDao {
    /**
     * REPLACE means inserting an id that already exists overwrites that whole row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(album: AlbumData)

    @Update
    suspend fun update(album: AlbumData)

    @Query("update album_table set state = :state where id = :id")
    suspend fun updateWithId(id: Long, state: Int)

    @Query("update album_table set isShow = 1 where id = :id")
    suspend fun updateBooleanWithId(id: Long)

    @Query("update album_table set points = :points where id = :id")
    suspend fun updateWithId2Point(id: Long, points: ArrayList<Point>)

    @Query("update album_table set img_path = :path where id = :id")
    suspend fun updateWithId2ImgPath(id: Long, path: String)

    @Query("delete from album_table where id = :id")
    suspend fun delete(id: Long)

    @Query("delete from album_table where isShow = 0")
    suspend fun deleteWithNoSuccess()

    /**
     * A row whose state is 2 is kept; a row with any other state and this id is deleted.
     */
    @Query("delete from album_table where state != 2 and id = :id")
    suspend fun deleteWithId(id: Long)

    @Query("select * from album_table where isShow =1 order by id desc")
    fun getAllAlbum(): LiveData<List<AlbumData>>

    @Query("SELECT * FROM album_table WHERE isShow =1 and type == :type order by id desc ")
    fun getAlbum(type: String): LiveData<List<AlbumData>>

    /**
     * This blocks the calling thread, and the count can only be 0 or 1 because id is the primary
     * key.
     */
    @Query("SELECT count(0)FROM album_table WHERE isShow =1 and id = :id ")
    fun getCountWithId(id: Long): Int

    /**
     * Returns a row only when the newest id overall is shown (null otherwise, as for an empty
     * table); older shown rows are not considered.
     */
    @Query("SELECT * FROM album_table WHERE id = (select max(id) from album_table) and isShow =1 ")
    fun getAlbumLast(): AlbumData?

    @Query("delete from album_table where id in (:id)")
    suspend fun deleteArray(id: List<Long>)


}
