/*
 * A base activity that makes the status bar transparent with dark icons, sets the subclass layout,
 * and prepares one bottom-sheet dialog before the subclass setup hooks run. onCreate fixes the
 * order: reLoad, window styling, setContentView with initVariableId, viewLoad, dialog creation,
 * initView, then initData. showBaseDialog shows that single dialog and hands its shared view to an
 * Iview so callers fill in the title, text and buttons. onDestroy cancels the dialog and drops it.
 */
package com.cymezo.tuanzi.base

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.utils.JumpPermissionManagement
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick

abstract class NoModeBeseActivity : AppCompatActivity() {

    /**
     * One dialog and its content view, built in onCreate and shared by every showBaseDialog call,
     * so each caller overwrites the texts and click listeners left by the previous one.
     */
    private var baseDialog: BottomSheetDialog? = null
    private lateinit var view: View
    /**
     * setLightStatusBarIcon applies this instead of SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on versions
     * from Lollipop up to, but not including, M.
     */
    val SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT = 16

    /**
     * This is called after the dialog is shown, with the shared view and the dialog, so it can
     * fill in content and wire buttons that dismiss the dialog.
     */
    interface Iview {
        fun setView(view: View?, dialog: BottomSheetDialog?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // reLoad runs before any window setup or setContentView, so overrides must not look up
        // views.
        reLoad()
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A manufacturer of OPPO gets the stable full-screen layout plus setLightStatusBarIcon.
        // Every other device gets only the full-screen layout flag, with the light-status-bar flag
        // written directly.
        when (Build.MANUFACTURER) {
            "OPPO" -> {
                //原生android5.0以上的的状态栏文字颜色修改方法(文字颜色白到黑往后退)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) // 标示系统栏的背景应该用 WindowManager.LayoutParams.getStatusBarColor() 和 getNavigationBarColor() 来绘制
                    window.statusBarColor =
                        Color.TRANSPARENT //设置颜色 cyoolor 可以  color.TRANSPARENT透明
                    setLightStatusBarIcon(true)////true 字体图标白到黑 反之false
                } else {
                    //更改状态栏为全透明
                    val localLayoutParams = window.attributes
                    localLayoutParams.flags =
                        localLayoutParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    window.attributes = localLayoutParams
                    //设置状态栏文字颜色 进行兼容
                    setLightStatusBarIcon(true)////true 字体图标白到黑 反之false
                }
            }
            else -> {
                //原生android5.0以上全透明状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = Color.TRANSPARENT //设置颜色 cyoolor 可以  color.TRANSPARENT透明
                    // This overwrites the systemUiVisibility set just above, keeping
                    // LAYOUT_FULLSCREEN and adding LIGHT_STATUS_BAR.
                    setAndroidNativeLightStatusBar(this, true)//true 字体图标白到黑 反之false
                }
            }
        }

        // The content view is set after the window flags and before viewLoad, so viewLoad and
        // initView can find views.
        setContentView(initVariableId())
        viewLoad()
        // The dialog is built before initView and initData, so those hooks may already call
        // showBaseDialog or showNoPemDialog.
        initBaseDialog()
        initView()
        initData()
    }

    open fun reLoad() {}

    open fun viewLoad() {}

    private fun initBaseDialog() {
        baseDialog = BottomSheetDialog(this)
        baseDialog!!.setCancelable(false)
        baseDialog!!.setCanceledOnTouchOutside(true)
        view = LayoutInflater.from(this).inflate(R.layout.base_dialog, null)
        baseDialog!!.setContentView(view)
        // design_bottom_sheet is the Material container that holds the content. Making it
        // transparent leaves only base_dialog's own background visible.
        baseDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet)
            .setBackgroundResource(android.R.color.transparent)
    }

    open fun showBaseDialog(iv: Iview) {
        // The dialog is shown before setView runs, so the callback edits a view that is already
        // displayed. Nothing happens when the dialog is null, which is before onCreate builds it
        // or after onDestroy.
        if (baseDialog != null) {
            baseDialog!!.show()
            iv.setView(view, baseDialog)
        }
    }

    // 提示禁止权限弹窗
    open fun showNoPemDialog() {
        showBaseDialog(object : Iview {
            override fun setView(view: View?, dialog: BottomSheetDialog?) {
                view!!.findViewById<TextView>(R.id.dialog_title).text = getString(R.string.pms)
                view.findViewById<TextView>(R.id.dialog_content).text = getString(R.string.pem)
                val okButton = view.findViewById<Button>(R.id.dialog_ok)
                okButton.text = "好的"
                okButton.onClick {
                    // Any exception from opening the settings screen becomes a long toast, and the
                    // dialog is dismissed either way.
                    try {
                        JumpPermissionManagement.GoToSetting(this@NoModeBeseActivity)
                    } catch (e: Exception) {
                        ToastUtils.showLong("无法跳转到设置页面，${getString(R.string.pem)}")
                    }
                    dialog!!.dismiss()
                }

                val cancel = view.findViewById<View>(R.id.dialog_cancel)
                cancel.onClick {
                    dialog!!.dismiss()
                }
            }
        })
    }

    internal var text = ""

    abstract fun initVariableId(): Int

    abstract fun initView()

    abstract fun initData()

    /**
     * @param lightMode true代表暗色模式，文字为黑色，false代表亮色模式，颜色为白色
     */
    fun setLightStatusBarIcon(lightMode: Boolean) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // This starts from the current flags so only one bit changes. For example, with lightMode
        // true on M or later, LAYOUT_FULLSCREEN stays set and LIGHT_STATUS_BAR is added. Below
        // Lollipop the value is written back unchanged.
        var visibility = window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            visibility = if (lightMode) {
                visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (lightMode) {
                visibility = visibility or SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT
            } else {
                visibility = visibility and SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT.inv()
            }
        }
        window.decorView.systemUiVisibility = visibility
    }

    fun hideStatusBar() {
        val attr = window.attributes
        // hideStatusBar and showStatusBar toggle only FLAG_FULLSCREEN and keep the other window
        // flags. Reassigning the attributes applies the change.
        attr.flags = attr.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.attributes = attr
    }

    fun showStatusBar() {
        val attr = window.attributes
        attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        window.attributes = attr
    }

    /**
     * 设置状态栏文字为暗色，仅适用于6.0以上版本
     */
    fun setAndroidNativeLightStatusBar(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        // This replaces every systemUiVisibility flag instead of merging, so a LAYOUT_STABLE set
        // earlier is dropped when dark is true.
        if (dark) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE //白
        }
    }

    override fun onDestroy() {
        // Cancelling closes the shared dialog if it is showing. Setting it to null makes any later
        // showBaseDialog call do nothing.
        if (baseDialog != null) {
            baseDialog!!.cancel()
            baseDialog = null
        }
        super.onDestroy()
    }
}
