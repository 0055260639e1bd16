/*
 * Holds the state that the cutout screen's fragments share. On creation it builds the album
 * repository and fetches the cutout classes. Each class becomes a title and a CutChooseFragment,
 * in the same order, and the titles and classes are published through LiveData. Item fragments
 * then write the chosen position, the chosen name and a blurred bitmap back into this model, and
 * statistics for a chosen item are posted as a JSON body. Every request goes into one
 * CompositeDisposable, and onCleared drops those requests, recycles the bitmap and clears the
 * lists.
 */
package com.cymezo.tuanzi.ui.cutout

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.entity.BaseBean
import com.cymezo.tuanzi.entity.BriefBean
import com.cymezo.tuanzi.entity.CutOutClassBean
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRepository
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.ui.cutout.itemfragment.CutChooseFragment
import com.cymezo.tuanzi.utils.Util

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class CutViewModel : ViewModel() {
    var selectView : View? = null
    val titleLiveData = MutableLiveData<ArrayList<String>>()
    val classLiveData = MutableLiveData<ArrayList<BriefBean>>()
    val chooseFragments = ArrayList<CutChooseFragment>()
    /**
     * Index 1 is set to the position clicked in a CutChooseFragment's grid.
     */
    var chooseBean = arrayOf(0,0)
    var cutType = 0
    var cutUri: Uri? = null
    var chooseNname = MutableLiveData<String>()

    private var mCompositeDisposable = CompositeDisposable()
    var gsBitmap: Bitmap? = null
        set(value) {
            if (null != field && !field!!.isRecycled){
                field!!.recycle()
            }
            field = value
        }
    private val repository: AlbumRepository

    fun insert(album: AlbumData) = viewModelScope.launch {
        repository.insert(album)
    }

    init {
        // The repository is set up here, before loadCutOutClasses starts, and the database is
        // handed viewModelScope.
        val albumDao = AlbumRoomDatabase.getDatabase(Util.getContext(), viewModelScope).albumDao()
        repository = AlbumRepository(albumDao)
        loadCutOutClasses()
    }

    private fun loadCutOutClasses() {
        mCompositeDisposable.add(
            HttpFactory.getCutOutClassInfo(
                Consumer<CutOutClassBean> {
                    Log.e("data", it.toString())
                    val titles = ArrayList<String>()
                    val classBean = ArrayList<BriefBean>()
                    classBean.addAll(it?.data!!)
                    for (single in classBean) titles.add(single.class_name)
                    chooseFragments.clear()
                    // With an empty class list, neither LiveData is updated, so observers keep
                    // their earlier value and chooseFragments stays empty after the clear above.
                    if (classBean.isNotEmpty()) {
                        for (data in classBean) {
                            // Fragments are added in the same order as titles, so title i belongs
                            // to fragment i.
                            chooseFragments.add(CutChooseFragment.newInstance(data))
                        }
                        titleLiveData.value = titles
                        classLiveData.value = classBean
                    }
                }, Consumer<Throwable> {
                    Log.e("error", it.message.toString())
                }
            )
        )
    }

    /**
     * Sends the name, the method type and the device's Android ID as a JSON map, and ignores both
     * the reply and any error.
     */
    fun cutoutStatistics(name: String,type: String){
        val params: MutableMap<String, String> = HashMap()
        params["uuid"] = Util.getAndroidId(Util.getContext())
        params["brief_info_name"] = name
        params["method"] = type
        val requestBody = Gson().toJson(params).toRequestBody(
            Constants.JSONTYPE.toMediaTypeOrNull()
        )
        mCompositeDisposable.add(
            HttpFactory.cutOutStatistics(
                requestBody,
                Consumer<BaseBean> {

                }, Consumer<Throwable> {
                }
            )
        )
    }
    override fun onCleared() {
        super.onCleared()
        // This empties the ArrayList objects held inside the LiveData themselves, so any observer
        // still holding those lists sees them empty.
        classLiveData.value?.clear()
        titleLiveData.value?.clear()
        mCompositeDisposable.clear()
        chooseFragments.clear()
        gsBitmap?.let {
            if (!it.isRecycled) it.recycle()
        }
        // Assigning null runs the setter, but its isRecycled check stops the bitmap recycled just
        // above from being recycled a second time.
        gsBitmap = null
        selectView = null
        cutUri = null
    }
}
