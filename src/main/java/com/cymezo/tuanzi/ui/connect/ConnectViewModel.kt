/*
 * Wraps album storage for the UI: it builds the repository once at construction from the album DAO
 * and runs inserts as coroutines.
 */
package com.cymezo.tuanzi.ui.connect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRepository
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.utils.Util

import kotlinx.coroutines.launch

class ConnectViewModel : ViewModel() {


    private val repository: AlbumRepository


    init {
        val albumDao = AlbumRoomDatabase.getDatabase(Util.getContext(), viewModelScope).albumDao()
        repository = AlbumRepository(albumDao)
    }


    /**
     * Returns the launched Job, and the insert is cancelled if the view model is cleared before it
     * runs.
     */
    fun insert(album: AlbumData) = viewModelScope.launch {
        repository.insert(album)
    }

}
