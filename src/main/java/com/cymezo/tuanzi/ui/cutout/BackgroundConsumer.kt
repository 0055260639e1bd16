/*
 * Shows a template's background and then places each of its figures on top once the template data
 * arrives. Glide loads the background into the fragment's bgImageView, and after a short delay the
 * image's scale and offsets are read into fragment.picRatiod. A coroutine then fetches the figure
 * bitmaps one by one off the main thread. For each figure it queues a SingleImageView onto the
 * fragment's frameLayout on the main thread, positioned after layout from the scaled location and
 * wrapped in a SingleTouchView when draggable. A failure at any stage shows a toast and pops the
 * fragment.
 */
package com.cymezo.tuanzi.ui.cutout

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cymezo.tuanzi.entity.SpecificationBean
import com.cymezo.tuanzi.ui.view.SingleImageView
import com.cymezo.tuanzi.ui.view.SingleTouchView
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.getRatio
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds only the observer; every view and shared value it reads or writes (bgImageView,
 * frameLayout, picRatiod, hasHumanUrl, hasHumanMap, job) lives on the observer's cutOutFragment.
 */
internal class BackgroundConsumer(private val observer: CutOutFragmentLoadDataObserver) :
    Consumer<SpecificationBean> {

    /**
     * Must be delivered on the main thread, because it changes bgImageView directly before any
     * loading starts.
     */
    override fun accept(t: SpecificationBean) {

        val fragment = observer.cutOutFragment
        //解析背景
        fragment.bgImageView.visibility = View.VISIBLE
        fragment.bgImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // Both the memory and disk caches are skipped, so each call downloads the background
        // afresh, and dontAnimate sets the bitmap without a transition.
        Glide.with(fragment).asBitmap().load(
            t.data.background.original

        ).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?,
                ) {

                    // requireContext throws if the fragment has been detached by the time the
                    // bitmap arrives.
                    val context = fragment.requireContext()
                    val resources = context.resources
                    val drawable = BitmapDrawable(resources, resource)
                    fragment.bgImageView.setImageDrawable(drawable)
                    // 等背景图完成布局后再计算缩放比例
                    fragment.bgImageView.postDelayed({
                        // Errors thrown on this thread are caught here.
                        try {

                            //分批次解析抠图

                            var index = 0

                            // Used below with indices 0 and 1 as the x and y scale from template
                            // pixels to view pixels, and 2 and 3 as the x and y offsets added
                            // after scaling.
                            fragment.picRatiod = getRatio(fragment.bgImageView, resource)
                            Log.e("picRatiod", "${fragment.picRatiod[0]}   ${fragment.picRatiod[1]}")
                            // The handle is kept on the fragment so the loading can be cancelled
                            // from there. A failure inside is handed to the main thread and
                            // treated like the catch below.
                            fragment.job = GlobalScope.launch(CoroutineExceptionHandler { _, _ ->
                                fragment.bgImageView.post {
                                    // The isAdded check skips the pop when the fragment has
                                    // already left its manager.
                                    ToastUtils.showShort("素材加载失败！")
                                    if (fragment.isAdded) fragment.parentFragmentManager.popBackStack()
                                }
                            }) {

                                // Figures are fetched strictly one after another in list order; an
                                // empty list goes straight to the final step.
                                for (figureListBean in t.data.figure) {
                                    // Declared afresh each pass, so the layout callback of each
                                    // figure reads its own value.
                                    var isControlEnable = false
                                    // The size is "W*H", for example "300*400" gives 300 by 400,
                                    // and the location is "x,y". A missing or non-numeric part
                                    // throws here, so the handler above takes it.
                                    val sizes = figureListBean.size.split("*")
                                    // The destructuring reads only the first two parts, so a
                                    // location such as "1,2,3" keeps 1 and 2.
                                    val locations = figureListBean.location.split(",").let { (x, y) -> intArrayOf(x.toInt(), y.toInt()) }
                                    var imageUrl = ""
                                    // Human figures take the selected urls in order while any
                                    // remain: with three human figures and two urls, the first two
                                    // get a url and control enabled, and the third falls back to
                                    // oss_link with control off. index advances only when a url is
                                    // taken.
                                    if (figureListBean.is_human && fragment.hasHumanUrl.size > index) {
                                        Log.e("asdasdasd", "111111111")
                                        isControlEnable = true
                                        imageUrl = fragment.hasHumanUrl[index]
                                        index += 1
                                    }
                                    if (imageUrl == "") {
                                        imageUrl = figureListBean.oss_link
                                    }
                                    // get() blocks this background coroutine until the bitmap
                                    // arrives at the size given by the figure, and throws if the
                                    // load fails, which hands the failure to the coroutine's
                                    // handler.
                                    val figureBitmap = Glide.with(fragment).asBitmap()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).load(imageUrl)
                                        .submit(
                                            sizes[0].toInt(),
                                            sizes[1].toInt()
                                        ).get()

                                    Log.e("asdasdasd", "2222222")
                                    // Views can only be created and added on the main thread, so
                                    // each figure's view work is queued there while the loop goes
                                    // on to fetch the next bitmap.
                                    launch(Dispatchers.Main) {
                                        val imageView = SingleImageView(fragment.requireContext())
                                        imageView.mFigure = figureListBean
                                        imageView.mScale = fragment.picRatiod[0]
                                        imageView.imageBitamp = figureBitmap
                                        // Placement needs the view's measured size, so it waits
                                        // for a layout pass after the view is added.
                                        imageView.viewTreeObserver.addOnGlobalLayoutListener(object :
                                            ViewTreeObserver.OnGlobalLayoutListener {
                                            override fun onGlobalLayout() {
                                                // Passes before the view has a size are ignored and
                                                // the listener stays attached; the first sized pass
                                                // removes it, so placement runs once per figure.
                                                if (imageView.measuredWidth <= 0 || imageView.measuredHeight <= 0) {
                                                    return
                                                }
                                                imageView.viewTreeObserver.removeOnGlobalLayoutListener(
                                                    this
                                                )
                                                // Draggable figures get a SingleTouchView that wraps
                                                // the image view and carries the figure's cutout
                                                // flag, angle, replaceability and the url it was
                                                // loaded from.
                                                if (figureListBean.is_drag) {

                                                    val singleTouchView =
                                                        SingleTouchView(fragment.requireContext())

                                                    singleTouchView.isCut = figureListBean.is_cutout

                                                    singleTouchView.imageDegree =
                                                        figureListBean.angle
                                                    singleTouchView.humanUrl = imageUrl
                                                    singleTouchView.mScale = fragment.picRatiod[0]

                                                    singleTouchView.isReplace =
                                                        figureListBean.is_change
                                                    singleTouchView.isControlEnable =
                                                        isControlEnable
                                                    // weight identifies the figure throughout: it is the
                                                    // touch view's index, its key in hasHumanMap, and
                                                    // what onCheckImage hands back as chooseIndex.
                                                    singleTouchView.index = figureListBean.weight
                                                    singleTouchView.imageView = imageView
                                                    singleTouchView.mFigure = figureListBean;
                                                    singleTouchView.onSingleListener =
                                                        object : SingleTouchView.OnSingleListener {
                                                            // Undoes the setup below: frees the url in
                                                            // hasHumanUrl, stops lifecycle events reaching the
                                                            // view, destroys it and takes it off the screen.
                                                            override fun onRemove(view: SingleTouchView) {
                                                                if (fragment.hasHumanUrl.contains(
                                                                        view.humanUrl
                                                                    )
                                                                ) {
                                                                    fragment.hasHumanUrl.remove(
                                                                        view.humanUrl
                                                                    )
                                                                }
                                                                fragment.lifecycle.removeObserver(
                                                                    view
                                                                )
                                                                view.onDestroy()
                                                                fragment.frameLayout.removeView(
                                                                    view
                                                                )

                                                            }

                                                            override fun onCheckImage(
                                                                view: SingleTouchView,
                                                                isCut: Boolean,
                                                            ) {

                                                                // The chosen figure and its cut mode are stored on
                                                                // the fragment before gotoGallery is called.
                                                                fragment.chooseIndex = view.index
                                                                fragment.chooseCut = isCut
                                                                fragment.gotoGallery()
                                                            }

                                                        }
                                                    // Registered so the touch view follows the
                                                    // fragment's lifecycle until onRemove detaches it.
                                                    fragment.lifecycle.addObserver(singleTouchView)

                                                    fragment.hasHumanMap.put(
                                                        figureListBean.weight,
                                                        singleTouchView
                                                    )
                                                    // The touch view is added on top of the image view,
                                                    // which was already added to frameLayout when its
                                                    // main-thread block ran.
                                                    fragment.frameLayout.addView(singleTouchView)
                                                    Log.e(
                                                        "singleTouchView",
                                                        singleTouchView.measuredWidth.toString()
                                                    )
                                                    // Centre is the location scaled to view pixels, plus
                                                    // half the view's size, plus the offset, less 4 dp.
                                                    // For location "100,50", scale 0.5, mViewWidth 200,
                                                    // offset 20 and dp2Px(4) giving 12, x = 50 + 100 +
                                                    // 20 - 12 = 158.
                                                    val x =
                                                        locations[0] * fragment.picRatiod[0] + singleTouchView.mViewWidth / 2 + fragment.picRatiod[2] - Util.dp2Px(
                                                            4
                                                        )
                                                    val y =
                                                        locations[1] * fragment.picRatiod[1] + singleTouchView.mViewHeight / 2 + fragment.picRatiod[3] - Util.dp2Px(
                                                            4
                                                        )
                                                    singleTouchView.centerPoint = PointF(x, y)
                                                } else {

                                                    // Fixed figures use the same formula, with the image
                                                    // view's own size in place of the touch view's.
                                                    val x =
                                                        locations[0] * fragment.picRatiod[0] + imageView.mViewWidth / 2 + fragment.picRatiod[2] - Util.dp2Px(
                                                            4
                                                        )
                                                    val y =
                                                        locations[1] * fragment.picRatiod[1] + imageView.mViewHeight / 2 + fragment.picRatiod[3] - Util.dp2Px(
                                                            4
                                                        )
                                                    imageView.centerPoint = PointF(x, y)

                                                }


                                            }

                                        })
                                        fragment.frameLayout.addView(imageView)
                                    }


                                }
                                // Queued on the main thread only after every figure bitmap has
                                // been fetched, behind each figure's own main-thread block.
                                launch(Dispatchers.Main) {
                                    BringTouchViewsToFront(fragment)()
                                }

                            }

                        } catch (e: Throwable) {
                            ToastUtils.showShort("素材加载失败！")
                            fragment.parentFragmentManager.popBackStack()
                        }

                    }, 200)

                }

                // A background that fails to load leaves the screen like a figure that fails.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ToastUtils.showShort("素材加载失败！")
                    if (fragment.isAdded) fragment.parentFragmentManager.popBackStack()
                }
            })


    }
}
