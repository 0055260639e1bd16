/*
 * Handles taps on the face list. A tap marks the chosen item, then either shows a cached result
 * for that item at once or starts changeFace in a coroutine. The isFaceChanging flag lets only one
 * change run at a time. The replaceBitmap list is a small cache of results shared with changeFace,
 * and it is trimmed from the front to keep it bounded.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.util.Log
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.FaceItem
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FaceItemClick(val setup: FaceAdapterSetup) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        // Taps on position 6 or later are ignored before anything is logged or changed.
        if(position>=6){
            return
        }

        Util.MobEvent("qclick_operate_select")
        val activity = setup.initFace.activity
        // A tap made during a running change is dropped; facePointView is required because
        // changeFace reads its selectIndex.
        if (activity.isFaceChanging || activity.facePointView == null) {
            return
        }
        activity.isFaceChanging = true
        // Hides the previous item's mark so only the tapped item shows one; lastView remembers it
        // for the next tap.
        if (activity.lastView != null) {
            activity.lastView!!.visibility = View.GONE
        }
        view.findViewById<LottieAnimationView>(R.id.img_load).visibility = View.VISIBLE
        view.findViewById<LottieAnimationView>(R.id.img_load).playAnimation()
        view.findViewById<View>(R.id.mark).visibility = View.VISIBLE
        activity.lastView = view.findViewById(R.id.mark)
        val data = adapter.data as ArrayList<FaceItem>
        // On a cache hit a copy is shown, because changeFace recycles the shown bitmap before
        // showing the next one and must not recycle the cached entry itself.
        if (activity.replaceBitmap.size > 0) {
            activity.replaceBitmap.forEach {
                if (it.id == data[position].st) {
                    // A recycled cached entry can't be shown, so the user gets a message and the
                    // activity is closed.
                    if (it.bmp.isRecycled) {
                        ToastUtils.showShort("切换异常，请重试！")
                        activity.finish()
                        return
                    }
                    activity.dstBitmap!!.value = it.bmp.copy(it.bmp.config, true)
                    view.findViewById<LottieAnimationView>(R.id.img_load).visibility = View.GONE
                    activity.isFaceChanging = false
                    return
                }
            }
        }
        Log.e("next","next")
        // Drops the oldest entry first, so the list stays within MAX_FACE_SAVE after changeFace
        // appends; e.g. with a limit of 3 and 3 saved, one is removed and the new result makes 3
        // again.
        if (activity.replaceBitmap.size>=FaceFactoryActivity.MAX_FACE_SAVE){
            activity.replaceBitmap.removeAt(0)
        }
        activity.findViewById<RecyclerView>(R.id.face_recycler).scrollToPosition(position)
        // The replacement runs in GlobalScope off the UI thread; changeFace resets isFaceChanging
        // and hides the loader when it finishes.
        GlobalScope.launch {
            changeFace(this@FaceItemClick, position,  data, view)
        }
    }
}
