/*
 * Reacts to each background choice for CutOutFragment. A non-empty value first cancels the
 * fragment's pending requests and job. One sentinel opens the album picker; the other drops
 * non-human images and restores the placeholder. Any other value shows the mark overlay, clears
 * placed figures and requests that template's specification. All state lives in the fragment's
 * fields.
 */
package com.cymezo.tuanzi.ui.cutout

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import androidx.core.view.children
import androidx.lifecycle.Observer
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.view.SingleImageView
import com.cymezo.tuanzi.ui.view.SingleTouchView

/**
 * Reacts to each background selection string. Two sentinel values trigger local actions; any other
 * value is a template name whose specification is loaded.
 */
internal class CutOutFragmentLoadDataObserver(internal val cutOutFragment: CutOutFragment) : Observer<String> {

    override fun onChanged(name: String) {
        if (name.isEmpty()) return
        // clear() disposes the previous selection's requests but leaves the container usable for
        // the request added below.
        cutOutFragment.mCompositeDisposable.clear()
        if (cutOutFragment.job != null) {
            cutOutFragment.job?.cancel()
        }
        if (name == "本地") {
            val albumIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            cutOutFragment.startActivityForResult(albumIntent, cutOutFragment.REQUEST_CODE_ALBUM_BG)
            return
        } else if (name == "删除背景") {
            // toList() snapshots the children so removing views inside the loop does not disturb
            // the iteration.
            for (view in cutOutFragment.frameLayout.children.toList()) {
                if (view is SingleImageView) {
                    if (view.mFigure?.`is_human`!!) {
                    } else {
                        cutOutFragment.frameLayout.removeViewInLayout(view)
                        view.onDestroy()
                    }
                }
            }
            cutOutFragment.bgImageView.setImageDrawable(BitmapDrawable(cutOutFragment.requireContext().resources, cutOutFragment.placeholderBitmap))
            return
        }
        cutOutFragment.model.cutoutStatistics(name, "visit")
        cutOutFragment.markImageView.setImageBitmap(cutOutFragment.model.gsBitmap)
        cutOutFragment.markObserver.postValue(true)


        //移除已存在的人
        cutOutFragment.apply {
            if (hasHumanMap.isNotEmpty()) {
                for (view in frameLayout.children) {
                    if (view is SingleTouchView) {
                        lifecycle.removeObserver(view)
                        view.onDestroy()
                    } else if (view is SingleImageView) {
                        view.onDestroy()
                    }
                }
                // Removing index 1 childCount-1 times keeps only child 0; with 4 children, three
                // removals leave just the first.
                for (i in 0 until frameLayout.childCount - 1) {
                    frameLayout.removeViewAt(1)
                }
                hasHumanMap.clear()
            }
            // The request is added to the container so the next selection's clear() cancels it if
            // it is still pending.
            mCompositeDisposable.add(
                HttpFactory.getSpecification(name, BackgroundConsumer(this@CutOutFragmentLoadDataObserver), ErrorLogConsumer)
            )
        }
    }

}
