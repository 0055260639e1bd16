/*
 * Exposes stored album rows to the UI and runs writes to them through an AlbumRepository built
 * once in init from the application context. Reads come through groupPhotos. Every write method
 * launches a coroutine in viewModelScope and returns its Job, so callers can join or cancel it.
 */
package com.cymezo.tuanzi.ui.album

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRepository
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.utils.Util
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

//相册数据库的view model
class AlbumViewModel : ViewModel() {

    //当前viewModel关联的view所属type
    var type:String = ""
    //选中状态
    var isSelect:Boolean = false

    //数据库仓库
    private val repository:AlbumRepository
    //数据库中的数据
    val groupPhotos:LiveData<List<AlbumData>>


    init {
        val context: Context = Util.getContext()
        val albumRoomDao = AlbumRoomDatabase.getDatabase(context, viewModelScope).albumDao()
        repository = AlbumRepository(albumRoomDao)
        // Assigned once here, so every read of groupPhotos returns the repository's instance.
        groupPhotos = repository.groupPhotos
    }

    //插入数据
    fun insert(album:AlbumData): Job = viewModelScope.launch {
        repository.insert(album)
    }

    //更新数据
    fun update(album:AlbumData): Job = viewModelScope.launch {
        repository.update(album)
    }
    //按id更新状态
    fun updateWithId(id:Long,state:Int): Job = viewModelScope.launch {
        repository.updateWithId(id,state)
    }
    //按id更新布尔状态
    fun updateBooleanWithId(id:Long): Job = viewModelScope.launch {
        repository.updateBooleanWithId(id)
    }



    //按id删除数据
    fun delete(id:Long): Job = viewModelScope.launch {
        repository.deleteWithId(id)
    }
    //批量删除数据
    fun deleteArray(id:List<Long>): Job = viewModelScope.launch {
        // Hands the whole id list to the repository in one call rather than deleting each id.
        repository.deleteArray(id)
    }

}
