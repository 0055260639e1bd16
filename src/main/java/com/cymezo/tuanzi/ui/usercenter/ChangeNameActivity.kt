/*
 * Edits the saved display name and submits it. onCreate sets up a transparent status bar, inflates
 * the layout and calls updateName. updateName fills the field from "user_name", enables the submit
 * button only when the text's GB2312 byte length is in range, and sends the name through
 * HttpFactory. On success it posts true on the "user_center" bus and closes.
 */
package com.cymezo.tuanzi.ui.usercenter

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import kotlinx.android.synthetic.main.activity_changename.*

class ChangeNameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only runs on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView = window.decorView

            //内容布局延伸到状态栏下方
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // 状态栏背景改为透明
            window.statusBarColor = Color.TRANSPARENT
            Util.setAndroidNativeLightStatusBar(this, true)
        }

        setContentView(R.layout.activity_changename)
        back.setOnClickListener {
            finish()
        }
        updateName()
    }

    private fun updateName() {
        // The name is filled in before the watcher is attached, so the stored name does not go
        // through the length check.
        ed_name.setText(SPUtils.getInstance().getString("user_name"))
        btn_close.setOnClickListener {
            ed_name.setText("")
        }

        ed_name.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


                Log.e("length",s!!.lastIndex.toString())

                // Length is counted in GB2312 bytes, where a Chinese character counts 2 and an
                // ASCII letter 1. Two Chinese characters (4 bytes) enable the button, while "abc"
                // (3 bytes) does not.
                var len=s.toString().toByteArray(charset("GB2312")).size
                if (4 <= len && 24 >= len) {
                    btn_upname.setTextColor(Color.parseColor("#FFFF6C6E"))

                    btn_upname.isClickable = true
                    btn_upname.isEnabled = true
                } else {

                    if (len > 24) {
                        // Drops the last character. setText calls onTextChanged again, so the trim
                        // repeats until the text fits; for example, 13 Chinese characters (26
                        // bytes) end at 12 (24 bytes).
                        val name= s.subSequence(0, s.lastIndex).toString()
                        ed_name.setText(name)
                        // Keeps the cursor at the end after the text is replaced.
                        ed_name.setSelection(ed_name.text.length)
                    }else{
                        btn_upname.setTextColor(Color.GRAY)
                        btn_upname.isClickable = false
                        btn_upname.isEnabled = false
                    }


                }


            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        btn_upname.setOnClickListener {
            // Empty text is never sent. The first callback reads success and error_message from
            // the reply, and the second shows the update-error toast.
            if (ed_name.text.isNotEmpty()) {
                HttpFactory.update_name(ed_name.text.toString(), {
                    if (it.success!!) {
                        ToastUtils.showShort(getString(R.string.update_success))
                        LiveEventBus.get<Boolean>("user_center").post(true)

                        finish()
                    } else {
                        ToastUtils.showShort(it.error_message)
                    }
                }, {
                    ToastUtils.showShort(getString(R.string.update_error))
                })
            }

        }

    }
}
