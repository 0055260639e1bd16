/*
 * Drives a password-reset screen, sending a phone number, a verification code and a new password
 * to the server and then signing in with them. Tapping get_code requests a code and starts a
 * countdown that keeps get_code disabled until the countdown ends. Text watchers on the three
 * fields turn btn_receive on or off. A successful reset calls login, which saves the phone number
 * and token and closes the host activity. Every request goes into one CompositeDisposable, which
 * onDestroy clears together with the timer and the cached companion instance.
 */
package com.cymezo.tuanzi.ui.login.resetpwd

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.BaseBean
import com.cymezo.tuanzi.entity.LoginBean
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

class RestPwdFragment : Fragment() {
    /**
     * Created again on each onCreateView and bound to that view's get_code button; onDestroy
     * cancels it and sets it back to null.
     */
    var countDownTimer: MyCountDownTimer? = null
    /**
     * When true the password is shown as plain text; it starts false, which matches a hidden
     * password.
     */
    private var isVisibility = false
    /**
     * Collects every request made by this fragment so that onDestroy can stop them all with a
     * single clear call.
     */
    var mCompositeDisposable = CompositeDisposable()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.reset_fragment, container, false)
        // initViewObservable must run first because it finds the fields and sets up the listeners
        // on the view that is being returned.
        initViewObservable(view)
        initBack()
        return view
    }

    private fun initViewObservable(view: View) {
        val phone: EditText = view.findViewById(R.id.phone)
        val edCode: EditText = view.findViewById(R.id.ed_code)
        val edPwd: EditText = view.findViewById(R.id.ed_pwd)
        val getCode: Button = view.findViewById(R.id.get_code)
        val btnPwdVisb: ImageButton = view.findViewById(R.id.btn_pwdvisb)
        val btnReceive: Button = view.findViewById(R.id.btn_receive)
        // 59 * 1000 + 200 = 59200 ms with 1000 ms ticks, so even if the first tick comes slightly
        // late the label still reads 60 seconds.
        countDownTimer = MyCountDownTimer(59 * 1000 + 200.toLong(), 1000, getCode)
        btnPwdVisb.onClick {
            // Each tap flips the flag and sets the eye icon and the transformation method to match
            // the new state.
            isVisibility = !isVisibility
            if (isVisibility) {
                btnPwdVisb.setImageResource(R.mipmap.icon_eye_open)
                //显示密码
                edPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                btnPwdVisb.setImageResource(R.mipmap.eye)
                //隐藏密码
                edPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        // The same watcher is added to all three fields, so an edit to any one of them checks
        // btn_receive again.
        setChange(phone)
        setChange(edCode)
        setChange(edPwd)
        // Only sets a hint, so no text-change callback fires while the view is still being built.
        initText(edPwd)
        getCode.onClick {
            if (phone.text == null || phone.text.isEmpty()) {
                ToastUtils.showShort(R.string.nophone)
            } else {
                // Only the length is checked: 10 characters are rejected and 11 or more are sent,
                // and digits are not checked here.
                if (phone.text.length < 11) {
                    ToastUtils.showShort(R.string.nophoneNum)
                    return@onClick
                }
                val params = HashMap<String, String>()
                // The phone number goes to getCode as its own argument, and the JSON body carries
                // only this key.
                params["key"] = "pwd"
                val json = Gson().toJson(params)
                val body = RequestBody.create(Constants.JSONTYPE.toMediaTypeOrNull(), json)
                mCompositeDisposable.add(
                    HttpFactory.getCode(phone.text.toString(), body,
                        Consumer { basebean: BaseBean ->
                            if (basebean.success!!) {
                                ToastUtils.showShort(R.string.codesuccess)
                                // The button stays disabled while the countdown runs, and
                                // MyCountDownTimer.onFinish turns it back on.
                                getCode.isEnabled = false
                                countDownTimer!!.start()
                            } else {
                                ToastUtils.showShort(R.string.codeerror)
                            }
                        }, Consumer { ToastUtils.showShort(R.string.linkerror) }))
            }
        }
        btnReceive.onClick {
            // A tap with any field left empty does nothing and shows no message.
            if (phone.text != null && phone.text.isNotEmpty()
                && edPwd.text != null && edPwd.text.isNotEmpty()
                && edCode.text != null && edCode.text.isNotEmpty()
            ) {
                // matches() tests the whole text. The lookaheads need at least one digit and one
                // [a-zA-Z] character, and the overall length must be 8 to 16.
                if (!edPwd.text.matches("((?=.*\\d)(?=.*[a-zA-Z]).{8,16})".toRegex())) {
                    ToastUtils.showShort("密码必须为8-16位数字和字母")
                    return@onClick
                }
                val params: MutableMap<String, String> = HashMap()
                params["mobile"] = phone.text.toString()
                params["code"] = edCode.text.toString()
                params["password"] = edPwd.text.toString()
                val json = Gson().toJson(params)
                val body = RequestBody.create(Constants.JSONTYPE.toMediaTypeOrNull(), json)
                mCompositeDisposable.add(HttpFactory.reset(body, Consumer { basebean: BaseBean ->
                    if (basebean.success!!) {
                        ToastUtils.showShort(R.string.resetsuccess)
                        // After a successful reset the number is saved, and the same phone and
                        // password are used straight away to log in.
                        val sp = SPUtils.getInstance()
                        sp.put("mobile", phone.text.toString())
                        login(view, phone.text.toString(), edPwd.text.toString())
                    } else {
                        ToastUtils.showShort(basebean.error_message)
                    }
                }, Consumer { throwable: Throwable ->
                    Log.e("error------------>", throwable.message.toString())
                    ToastUtils.showShort(R.string.linkerror)
                }, Action { }))
            }
        }
    }

    /**
     * Sends the phone number and password as JSON. On success it saves the phone number and token
     * and closes this screen, and on failure it only shows a toast.
     */
    fun login(it: View, userName: String, pwd: String) {
        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = userName
        params["password"] = pwd
        params["phone_type"] = "a"
        val json = Gson().toJson(params)
        val body = RequestBody.create(Constants.JSONTYPE.toMediaTypeOrNull(), json)
        mCompositeDisposable.add(
            HttpFactory.login("password", body,
                Consumer { loginResponse: LoginBean ->
                    if (loginResponse.success!!) {
                        SPUtils.getInstance().put("mobile", userName)
                        // The token is stored with the prefix "jwt ", and HttpFactory.setToken is
                        // called only after that write.
                        SPUtils.getInstance().put("token", "jwt " + loginResponse.data!!.access_token)
                        HttpFactory.setToken()
                        // Finishes WelActivity and this fragment's own activity, leaving the reset
                        // flow completely.
                        WelActivity.finishActivity()
                        requireActivity().finish()
                    } else {
                        ToastUtils.showShort(R.string.loginerror)
                    }
                }, Consumer { throwable: Throwable ->
                    Log.e("error------------>", throwable.message.toString())
                    ToastUtils.showShort(R.string.linkerror)
                }, Action { }))
    }

    /**
     * Only onTextChanged does any work: it calls seteBtnClick after every change to the given
     * field.
     */
    fun setChange(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                seteBtnClick()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun initText(editText: EditText) {
        val hint = SpannableStringBuilder()
        hint.append("请输入密码（8-16位数字字母组合）")
        val sizeSpan = AbsoluteSizeSpan(30)
        // The hint is 18 characters long, so the range 5 to 18 covers the part in brackets through
        // to the end and draws it at 30 px, while the first five characters keep the default size.
        hint.setSpan(sizeSpan, 5, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        editText.hint = hint
    }

    /**
     * Looks up the views again through requireView, which works because watchers only fire on user
     * edits made after onCreateView has returned.
     */
    private fun seteBtnClick() {
        val phone = requireView().findViewById<EditText>(R.id.phone)
        if (phone.text != null) {
            val edPwd = requireView().findViewById<EditText>(R.id.ed_pwd)
            if (edPwd.text != null) {
                val edCode = requireView().findViewById<EditText>(R.id.ed_code)
                if (edCode.text != null) {
                    // Enables the button only if the phone field is not empty, the password has at
                    // least 8 characters and the code has at least 6. For example, a 7-character
                    // password keeps it disabled.
                    if (!phone.text.isEmpty() && edPwd.text.length >= 8 && edCode.text.length >= 6) {
                        val btnReceive = requireView().findViewById<Button>(R.id.btn_receive)
                        btnReceive.background = resources.getDrawable(R.drawable.base_dialog_btn_shape)
                        btnReceive.isClickable = true
                        btnReceive.isEnabled = true
                        return
                    }
                }
            }
        }
        val btnReceive = requireView().findViewById<Button>(R.id.btn_receive)
        btnReceive.background = resources.getDrawable(R.drawable.base_dialog_btn_none_shape)
        btnReceive.isClickable = false
        btnReceive.isEnabled = false
    }

    private fun initBack() {
        // The back button belongs to the host activity's layout and not to this fragment's view.
        val back = requireActivity().findViewById<ImageButton>(R.id.back)
        back.setImageResource(R.mipmap.back)
        back.setOnClickListener {
            // Pops every back-stack entry down to and including the one recorded under this name.
            parentFragmentManager.popBackStack(
                "RestPwdFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    override fun onDestroy() {
        countDownTimer!!.cancel()
        countDownTimer = null
        super.onDestroy()
        // Clearing drops any pending request, so its callbacks no longer reach this fragment's
        // views after it is destroyed.
        mCompositeDisposable.clear()
        // Resets the cache, so the next read of instance creates a new fragment.
        instance = null
    }

    class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long, var button: Button) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Adds one to the whole seconds left, so 59200 ms shows 60 and 400 ms shows 1.
            button.text = "等待" + (millisUntilFinished / 1000 + 1) + "秒"
        }

        override fun onFinish() {
            button.isEnabled = true
            button.text = "获取"
        }

    }

    /**
     * Keeps one cached fragment that the instance getter builds whenever the field is null.
     */
    companion object {
        // Created lazily on first read
        private var instance: RestPwdFragment? = null
            get() {
                if (field == null) {
                    field = RestPwdFragment()
                }
                return field
            }

        @Synchronized
        fun get(): RestPwdFragment {
            // The getter replaces null with a new fragment before returning, so this call always
            // gets a fragment.
            return instance!!
        }
    }
}
