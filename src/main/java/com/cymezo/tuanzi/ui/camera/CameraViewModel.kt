/*
 * Holds camera screen state as LiveData and connects it to the album database and a face-count
 * upload. Construction sets the connection state to ready, opens the Room database through
 * AlbumRoomDatabase with viewModelScope, builds the repository from its DAO, and calls im_login on
 * CutOutDataHolder. insert runs in viewModelScope. getLastAlbum runs in GlobalScope and posts its
 * result to lastAlbumImage.
 */
package com.cymezo.tuanzi.ui.camera

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.entity.HomePageData
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRepository
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.utils.Util

import io.reactivex.rxjava3.functions.Consumer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class CameraViewModel : ViewModel() {
    val isConnect: MutableLiveData<Boolean> = MutableLiveData()
    val lastAlbumImage: MutableLiveData<AlbumData> = MutableLiveData()
    val connectStatus:MutableLiveData<ConnectStatus> = MutableLiveData()
    var screenAspectRatio = MutableLiveData<Int>(0)
    var isFlashOpen = MutableLiveData<Boolean>(false)
    var countDownTimer = MutableLiveData<Int>(0)
    var selectIndex = 0
    var selectHomeData: HomePageData? = null
    var connect_id = ""
    var connect_name = ""

    private val repository: AlbumRepository

    init {
        isConnect.value = false
        connectStatus.value = ConnectStatus.CONNECT_READY
        // repository is a val with no initializer, so it has to be assigned here, after the
        // database is opened.
        val db = AlbumRoomDatabase.getDatabase(Util.getContext(), viewModelScope)
        repository = AlbumRepository(db.albumDao())
        CutOutDataHolder.get().im_login()
    }

    fun insert(album: AlbumData): Job = viewModelScope.launch {
        repository.insert(album)
    }

    fun getCountWithId(id:Long) = repository.getCountWithId(id)

    fun getLastAlbum() {
        GlobalScope.launch {
            // This coroutine runs off the main thread, so postValue is needed; setValue would
            // throw here.
            val albumData = repository.getLastAlbum()
            lastAlbumImage.postValue(albumData)
        }
    }

    enum class ConnectStatus{//相机连接状态
        CONNECT_READY,
        CONNECT_ING,
        CONNECT_SUCCESS,
        CONNECT_CANCEL
    }
    enum class ControlStatus{//控制状态
        Control_READY,
        Control_SUCCESS
    }

    /**
     * Sends the face count as JSON together with the device Android ID and phone_type 2. The
     * success callback does nothing, and failures are only logged.
     */
    fun uploadFace(count: Int) {
        //上传拍照人脸数
        val map = HashMap<String, Any>()
        map["phone_model"] = Util.getAndroidId(Util.getContext())
        map["phone_type"] = 2
        map["face_count"] = count

        // Gson turns the map into a JSON string, and the body is sent with the media type parsed
        // from Constants.JSONTYPE.
        val body: RequestBody =
            Gson().toJson(map).toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())
        HttpFactory.daily_count(body, Consumer { }, Consumer {
            Log.e("zzzzzzzz", it.message.toString())
        })
    }
}
