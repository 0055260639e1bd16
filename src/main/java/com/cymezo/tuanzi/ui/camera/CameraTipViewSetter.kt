/*
 * Builds the four-page usage tip shown in a popup on the camera preview screen. One page is
 * inflated per feature from parallel arrays of titles, descriptions, images and web keys. Each
 * page's button logs an event, starts the matching screen and dismisses the popup. The pages then
 * go to a ViewPager with a circle indicator.
 */
package com.cymezo.tuanzi.ui.camera

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.PreviewViewPgaerAdapter
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.ui.facefactory.TestFaceFactoryActivity
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import me.relex.circleindicator.CircleIndicator

//预览页使用说明

class CameraTipViewSetter(private val activity: CameraViewActivity) : Util.IviewP{

    /**
     * Receives the popup's content view and the popup itself, so each button can close the popup
     * after it navigates.
     */
    @SuppressLint("SetTextI18n")
    override fun setView(view: View, window: PopupWindow) {
        val pager: ViewPager = view.findViewById(R.id.viewPager)
        val indicator: CircleIndicator = view.findViewById(R.id.indicator)
        val pages = mutableListOf<View>()
        // The url, title, img and ctx arrays are parallel and indexed by page number. The loop
        // reads indices 0 to 3 from each, so all four arrays must keep four entries in the same
        // order.
        val url = arrayOf("checkface", "poseteach", "remotshoot", "cut")
        val title = arrayOf("任意换表情", "海量合影姿势", "遥控拍摄", "漫画合影")
        val img = arrayOf(
            R.mipmap.tip_face,
            R.mipmap.tip_zs, R.mipmap.tip_yk, R.mipmap.tip_mh
        )
        val ctx = arrayOf(
            "对合影中的表情不满意时，可更换您喜欢的表情",
            "从2人照到多人照，选择不同人数下的合影姿势",
            "无须拜托路人，一部手机控制另一部手机拍摄，自己就能拍出好看的他拍合影",
            "强大的抠图效果，和朋友一起在漫画世界中合影吧~"
        )

        for (i in 0..3) {
            // Each page is inflated with no parent and appended, so pages[i] is always the page
            // built in this iteration.
            pages.add(LayoutInflater.from(activity).inflate(R.layout.item_cameratip, null))
            val button = pages[i].findViewById<Button>(R.id.btn)
            when (i) {
                0 -> {
                    // The first page opens the face screen directly with faceNum 2 rather than a
                    // web page.
                    button.onClick {
                        Util.MobEvent("qpageview_wanfa1")
                        activity.startActivity(
                            Intent(
                                activity,
                                TestFaceFactoryActivity::class.java
                            ).putExtra("faceNum", 2)
                        )
                        window.dismiss()
                    }
                    // Only pages 0 and 3 override the button text; pages 1 and 2 keep whatever the
                    // item layout sets.
                    button.text = "案例体验"
                }
                1 -> {
                    // The click lambdas capture i per iteration, so url[i] inside them resolves to
                    // this page's own entry; for example, page 3's button sends "cut".
                    button.onClick {
                        Util.MobEvent("qpageview_wanfa2")
                        activity.startActivity(
                            Intent(
                                activity,
                                WebActivity::class.java
                            ).putExtra("url", url[i])
                        )
                        window.dismiss()
                    }
                }
                2 -> {
                    button.onClick {
                        Util.MobEvent("qpageview_yaokong1")
                        activity.startActivity(
                            Intent(
                                activity,
                                WebActivity::class.java
                            ).putExtra("url", url[i])
                        )
                        window.dismiss()
                    }
                }
                3 -> {
                    button.onClick {
                        Util.MobEvent("qpageview_wanfa4")
                        activity.startActivity(
                            Intent(
                                activity,
                                WebActivity::class.java
                            ).putExtra("url", url[i])
                        )
                        window.dismiss()
                    }
                    button.text = "立即使用"
                }

            }
            (pages[i].findViewById<TextView>(R.id.title)).text = title[i]
            (pages[i].findViewById<TextView>(R.id.ctx)).text = ctx[i]
            // Pages 0 and 2 load their resources through Glide as animated GIFs; the other two set
            // a static image.
            if (i == 0 || i == 2)
                Glide.with(activity).asGif().load(img[i]).into(pages[i].findViewById<ImageView>(R.id.img))
            else
                (pages[i].findViewById<ImageView>(R.id.img)).setImageResource(img[i])
        }
        pager.adapter = PreviewViewPgaerAdapter(pages)
        // The indicator is bound after the adapter is set, since it takes its dot count from the
        // pager's adapter.
        indicator.setViewPager(pager)

    }

}
