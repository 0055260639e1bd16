/*
 * Forwards each call straight to AlbumDao and adds no logic of its own. Its two LiveData fields
 * are created once, at construction, and keep following the table, so observers see later inserts,
 * updates and deletes.
 */
package com.cymezo.tuanzi.roomdDb

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import com.cymezo.tuanzi.entity.Point

class AlbumRepository(private val albumDao: AlbumDao) {

    /**
     * Holds only shown rows whose type is exactly "合影", highest id first.
     */
    val groupPhotos: LiveData<List<AlbumData>> = albumDao.getAlbum("合影")
    val allData: LiveData<List<AlbumData>> = albumDao.getAllAlbum()

    /**
     * These suspend wrappers call suspend DAO methods, which Room runs on its own background
     * executor.
     */
    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun insert(album: AlbumData) {
        albumDao.insert(album)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun update(album: AlbumData) {
        albumDao.update(album)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun updateWithId(id: Long, state: Int) {
        albumDao.updateWithId(id, state)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun updateBooleanWithId(id: Long) {
        albumDao.updateBooleanWithId(id)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun updateWithId2Point(id: Long, points: ArrayList<Point>) {
        albumDao.updateWithId2Point(id, points)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun updateWithId2ImgPath(id: Long, path: String) {
        albumDao.updateWithId2ImgPath(id, path)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun deleteWithId(id: Long) {
        albumDao.deleteWithId(id)
    }

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun deleteArray(id: List<Long>) {
        albumDao.deleteArray(id)
    }

    /**
     * Unlike the wrappers above, this method and getLastAlbum are plain functions that block while
     * the query runs.
     */
    fun getCountWithId(id: Long): Int {
        return albumDao.getCountWithId(id)
    }

    fun getLastAlbum(): AlbumData? {
        return albumDao.getAlbumLast()
    }
}
