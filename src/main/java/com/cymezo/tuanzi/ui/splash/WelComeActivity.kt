/*
 * Shows five full-screen onboarding images in a ViewPager with a circle indicator. Both the start
 * button and the "next" text open the camera screen and close this one. The companion holds a weak
 * reference so other code can close this activity through finishActivity without keeping it alive.
 * onDestroy releases the adapter, the views and that reference.
 */
package com.cymezo.tuanzi.ui.splash

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.PreviewViewPgaerAdapter
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.onClick

import java.lang.ref.WeakReference

import me.relex.circleindicator.CircleIndicator

class WelComeActivity : NoModeBeseActivity() {

    private val views = mutableListOf<View>()

    companion object{
        // A weak reference, so holding it does not keep a destroyed activity in memory. It is null
        // until setWeak is called.
        private var weak: WeakReference<WelComeActivity>?=null

        fun getWeak(): WeakReference<WelComeActivity>? {
            return weak
        }
        fun setWeak(weak: WeakReference<WelComeActivity>?) {
            this.weak = weak
        }
        fun finishActivity(){
            // Does nothing if no reference was set or the activity has already been collected.
            weak?.get()?.finish()
        }
    }

    override fun initView() {
        val resourceIds = intArrayOf(
            R.mipmap.wel_1,
            R.mipmap.wel_2,
            R.mipmap.wel_3,
            R.mipmap.wel_4,
            R.mipmap.wel_5)
        // Creates one ImageView per resource, and the order of the array is the order of the
        // pages.
        for (resourceId in resourceIds) {
            views.add(
                ImageView(this).apply {
                    setImageResource(resourceId)
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                })
        }

        val vp = findViewById<ViewPager>(R.id.vp)
        vp.adapter = PreviewViewPgaerAdapter(views)
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(vp)

        findViewById<Button>(R.id.btn_start).onClick {
            startActivity(Intent(this, CameraViewActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.next).onClick {
            startActivity(Intent(this, CameraViewActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the adapter and clearing the list drops the ImageViews, which hold this
        // activity as their context.
        findViewById<ViewPager>(R.id.vp).adapter = null
        views.clear()
        // Clears the shared reference without checking which instance set it, so a later
        // finishActivity call does nothing.
        weak = null
    }

    override fun initData() {

    }

    override fun initVariableId()= R.layout.activity_welcome

}
