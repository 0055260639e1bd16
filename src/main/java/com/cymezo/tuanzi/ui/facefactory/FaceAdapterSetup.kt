/*
 * Builds the horizontal face list once the face bitmaps are ready, then marks face loading as
 * finished. run reaches the activity through InitFace and fills the list from faceBmpMap[0]. It
 * passes itself to FaceItemClick, so clicks reach the activity the same way. It then sets
 * faceState and closes the loading dialog.
 */
package com.cymezo.tuanzi.ui.facefactory

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cymezo.tuanzi.R

class InitFace(val activity: FaceFactoryActivity)

class FaceAdapterSetup(val initFace: InitFace) : Runnable {
    override fun run() {
        val activity = initFace.activity
        val face_recycler = activity.findViewById<RecyclerView>(R.id.face_recycler)
        // Only a run that finds no adapter does anything; once an adapter is attached, later runs
        // leave the list, state and dialog alone.
        if (face_recycler.adapter == null) {
            // With no entry 0 the list stays empty, but faceState is still set to success below.
            if (activity.faceBmpMap[0] != null) {
                val faceItems = activity.faceBmpMap[0]!!
                activity.faceAdapter = activity.FaceQuickAdapter(faceItems)
                activity.faceAdapter!!.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn)
                activity.findViewById<RecyclerView>(R.id.face_recycler).apply {
                    layoutManager = LinearLayoutManager(activity).apply { orientation = RecyclerView.HORIZONTAL }
                    adapter = activity.faceAdapter
                }
                activity.faceAdapter!!.setOnItemClickListener(FaceItemClick(this))
            }
            // face-change state
            activity.faceState = FaceFactoryActivity.FACE_SUCCESS
            // The dismiss is queued through the root view so it runs on the UI thread, whatever
            // thread run is called from.
            activity.findViewById<ConstraintLayout>(R.id.rootview).post {
                if (activity.loadDialog != null) activity.loadDialog!!.dismiss()
            }
        }
    }
}
