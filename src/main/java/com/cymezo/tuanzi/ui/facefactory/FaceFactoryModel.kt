package com.cymezo.tuanzi.ui.facefactory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRepository
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.utils.Util

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The album repository is built once, when the view model is created.
 */
class FaceFactoryModel : ViewModel() {
    var isBeautyOn = false

    private val repository: AlbumRepository

    init {
        // Gets the album DAO from AlbumRoomDatabase to construct
        // the AlbumRepository.
        val albumDao = AlbumRoomDatabase.getDatabase(Util.getContext(), viewModelScope).albumDao()
        repository = AlbumRepository(albumDao)
    }

    /**
     * Inserts the album entry in a coroutine launched in the view model scope.
     */
    fun insert(album: AlbumData) = viewModelScope.launch {
        repository.insert(album)
        // 行以 isShow 0 插入，写入成功后才标记为显示，相册只列出 isShow 1 的行
        repository.updateBooleanWithId(album.id)
    }

    /**
     * Unlike insert, this calls the repository directly on the caller's thread and blocks until
     * the count returns.
     */
    fun getCountWithId(id: Long): Int {
        return repository.getCountWithId(id)
    }
}
