/*
 * Hosts a cutout screen that shows CutFragment first and then switches to a "CutOut" fragment once
 * the user picks an image. On first launch it copies two sample JPEGs from assets into the model
 * directory. A bottom-sheet dialog lists those files and offers a gallery pick. Either choice
 * stores a Uri as cutUri in the shared CutViewModel and calls toFragment. toFragment sets cutType
 * and swaps the frame, animating CutFragment's constraintLayout as a shared element. The dialog
 * must be built by initDialog before icon_choose can show it.
 */
package com.cymezo.tuanzi.ui.cutout

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.android.synthetic.main.activity_cut.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class CutActivity : NoModeBeseActivity() {
    companion object {
        /**
         * Set in initView and nulled in onDestroy, so other code can reach the live instance
         * without keeping it from being collected.
         */
        var weakReference: WeakReference<CutActivity>? = null
    }

    private val REQUEST_CODE_ALBUM = 1013
    private val model: CutViewModel by viewModels()
    /**
     * Backs the template adapter, so a clicked position indexes straight into this list.
     */
    private val arrayFiles = arrayListOf<File>()
    private var bottomDialog: BottomSheetDialog? = null
    override fun initVariableId(): Int {
        return R.layout.activity_cut
    }


    override fun initView() {
        val modelDir = File(Constants.DRI_MODEL)
        // Copying runs only when the directory is missing, so an existing directory is never
        // refilled even if a sample file is absent.
        if (!modelDir.exists()) {
            //把模板全部拷贝到本地
            modelDir.mkdir()
            // Copies model_1.jpg and model_2.jpg in turn; the first IOException ends the loop, so
            // later samples are not copied.
            for (i in 1..2) {
                try {
                    val input = assets.open("model/model_$i.jpg")
                    val fileOutputStream = FileOutputStream(Constants.DRI_MODEL + "model_$i.jpg")
                    val buffer = ByteArray(1024)
                    var mByteCount: Int
                    // read returns -1 at end of stream, and each chunk of up to 1024 bytes is
                    // written using the count actually read.
                    while ((input.read(buffer).also { mByteCount = it }) != -1) {
                        fileOutputStream.write(buffer, 0, mByteCount)
                    }
                    input.close()
                    fileOutputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
        }
        weakReference = WeakReference(this)
        initDialog()
        back.onClick {
            ActivityCompat.finishAfterTransition(this)
        }

        // throttleFirst ignores further taps for one second after the first, so quick repeated
        // taps do not re-show the dialog.
        icon_choose.clicks().throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    bottomDialog?.show()
                }
    }

    private fun initDialog() {
        bottomDialog = BottomSheetDialog(this@CutActivity)
        bottomDialog!!.setCancelable(false)
        bottomDialog!!.setCanceledOnTouchOutside(true)
        val contentView =
            LayoutInflater.from(this@CutActivity).inflate(R.layout.dialog_cut_impot, null)
        bottomDialog!!.setContentView(contentView)

        // Clears the sheet container's default background so only the inflated layout's own
        // background is visible.
        bottomDialog!!.window!!.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            .setBackgroundResource(android.R.color.transparent)


        val linAlbum = contentView.findViewById<View>(R.id.lin_album)
        linAlbum.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { gotoGallery() }


        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)
        val linearLayoutManager =
            LinearLayoutManager(this@CutActivity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = linearLayoutManager

        val cutOutSpacesItemDecoration = CutOutSpacesItemDecoration()
        recyclerView.addItemDecoration(cutOutSpacesItemDecoration)

        // listFiles yields null when the directory is absent or unreadable; then, as when it is
        // empty, the method returns before any adapter is set and the sheet shows no samples.
        val listFiles = File(Constants.DRI_MODEL).listFiles()
        if (listFiles == null || listFiles.isEmpty()) {
            return
        } else {
            arrayFiles.clear()

            for (listFile in listFiles) {
                arrayFiles.add(listFile)
            }

            val templateAdapter = QuickAdapter(arrayFiles)
            // Turns the chosen file into a file Uri, closes the sheet, and reuses an existing
            // "CutOut" fragment if the manager still holds one, else creates a new one.
            templateAdapter.setOnItemClickListener { _, _, position ->

                model.cutUri = Uri.fromFile(arrayFiles[position])

                bottomDialog?.dismiss()

                val fragment = supportFragmentManager.findFragmentByTag("CutOut")
                toFragment(fragment ?: CutOutFragment.newInstance(), 1)

            }

            recyclerView.adapter = templateAdapter

        }

    }

    /**
     * toFragment later reads constraintLayout from CutFragment.get(), so that fragment's view must
     * exist before a choice is made.
     */
    override fun initData() {
        supportFragmentManager.beginTransaction()
            .add(R.id.frameLayout, CutFragment.get())
            .commitAllowingStateLoss()
    }


    private fun gotoGallery() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(
            intent, REQUEST_CODE_ALBUM
        )
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled pick, is only logged and nothing
        // else changes.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_ALBUM -> {
                        // If the result carries no data, cutUri becomes null and the fragment
                        // still opens.
                        model.cutUri = data?.data
                        bottomDialog?.dismiss()

                        val fragment = supportFragmentManager.findFragmentByTag("CutOut")
                        toFragment(fragment ?: CutOutFragment.newInstance(), 1)
                    }
                    else -> {
                    }
                }
            }
            else -> {
                Log.d("tag", "错误码 $resultCode")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        weakReference = null
        System.gc()
    }


    /**
     * Callers pass 1 for type. The transition name must be non-null or the !! throws. The "CutOut"
     * back-stack entry lets Back return to CutFragment. commitAllowingStateLoss lets the commit go
     * through even after state is saved, as it can be when onActivityResult runs.
     */
    fun toFragment(fragment: Fragment, type: Int) {
        model.cutType = type
        supportFragmentManager.beginTransaction()
            .addSharedElement(
                CutFragment.get().constraintLayout,
                ViewCompat.getTransitionName(CutFragment.get().constraintLayout)!!
            )
            .addToBackStack("CutOut")
            .replace(R.id.frameLayout, fragment, "CutOut")
            .commitAllowingStateLoss()
    }

    inner class QuickAdapter(list: ArrayList<File>) :
        BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_cutitem, list) {
        /**
         * Forces each sample thumbnail to 70dp square before the base class finishes setting up
         * the holder.
         */
        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            val roundedImageView =
                viewHolder.getView<RoundedImageView>(R.id.img)
            val imageParams = roundedImageView.layoutParams
            imageParams.width = Util.dp2Px(70)
            imageParams.height = Util.dp2Px(70)
            super.onItemViewHolderCreated(viewHolder, viewType)
        }

        override fun convert(helper: BaseViewHolder, item: File) {
            Glide.with(this@CutActivity).load(item)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(helper.getView<ImageView>(R.id.img))
            // Labels count from 1 by adapter position, so the first sample reads "样片 1".
            helper.getView<TextView>(R.id.name).text = "样片 ${helper.adapterPosition + 1}"
        }
    }
}
