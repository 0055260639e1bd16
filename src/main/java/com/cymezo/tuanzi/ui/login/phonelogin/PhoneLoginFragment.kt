/*
 * Runs phone-number login with a code. Text watchers copy the two inputs into LiveData, and the
 * get-code and login handlers check those values before posting JSON bodies through HttpFactory. A
 * successful code request disables its button and starts a countdown that outlives view
 * re-creation. A successful login stores the token and mobile, refreshes HttpFactory's token, and
 * closes the welcome and host activities. One shared instance comes from get(); onDestroy resets
 * it, the timer and any pending requests.
 */
package com.cymezo.tuanzi.ui.login.phonelogin

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.LoginBean
import com.cymezo.tuanzi.http.BaseConsumer
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.login.pwdlogin.ToPwdFragment
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Action
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class PhoneLoginFragment : Fragment() {

    /**
     * Held on the fragment rather than the view, so it survives view re-creation. It is null until
     * the first view is built and again after onDestroy.
     */
    private var countDownTimer: MyCountDownTimer? = null
    /**
     * These mirror the phone and code fields. The watchers below set them on every keystroke, and
     * both click handlers read them.
     */
    var userName = MutableLiveData<String>()
    var codeNum = MutableLiveData<String>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val inflate = inflater.inflate(R.layout.plogin_fragment, container, false)
        initViewObservable(inflate)
        return inflate
    }

    private fun initViewObservable(view: View) {
        val mmlogin = view.findViewById<TextView>(R.id.mmlogin)
        val get_code = view.findViewById<Button>(R.id.get_code)
        val btn_receive = view.findViewById<Button>(R.id.btn_receive)
        val phone = view.findViewById<EditText>(R.id.un)
        val edCode = view.findViewById<EditText>(R.id.nid)
        // 59200 ms with 1000 ms ticks: the first label shows 59200 / 1000 + 1 = 60, and the last
        // shows 1 before onFinish re-enables the button. A view made again (back from password
        // login) takes over the running timer and its button's state.
        countDownTimer = countDownTimer?.also { t ->
            get_code.isEnabled = t.button.isEnabled
            get_code.text = t.button.text
            t.button = get_code
        } ?:
            MyCountDownTimer(
                59200L,
                1000,
                get_code
            )
        // Requires a phone number that is not empty and has at least 11 characters. A 10-digit
        // entry, for example, only shows the nophoneNum toast and sends nothing.
        get_code.onClick {
            if (userName.value == null || userName.value?.let { it.length == 0 }!!) {
                ToastUtils.showShort(R.string.nophone)
            } else {
                if (userName.value?.let { it.length  < 11 }!!) {
                    ToastUtils.showShort(R.string.nophoneNum)
                } else {
                    val hash = HashMap<String, String>()

                    // The body carries only this key; the phone number goes to getCode as its own
                    // argument.
                    hash["key"] = "login"


                    val json = Gson().toJson(hash)
                    val body =
                        json.toRequestBody(
                            Constants.JSONTYPE.toMediaTypeOrNull()
                        )

                    // Added to the composite so that the clear in onDestroy disposes a call that
                    // is still in flight.
                    mCompositeDisposable.add(
                        HttpFactory.getCode(
                            userName.value!!, body,
                            { t ->
                                if (t.success!!) {
                                    ToastUtils.showShort(R.string.codesuccess)
                                    // Disabled here and enabled again only by the timer's
                                    // onFinish, so no second request can be made during the
                                    // countdown.
                                    get_code.isEnabled = false
                                    countDownTimer!!.start()
                                } else {
                                   ToastUtils.showShort(t.error_message)
                                }
                            },
                            {
                                ToastUtils.showShort(R.string.linkerror)
                            }
                        )
                    )
                }
            }
        }
       btn_receive.onClick {
            // Checks only for empty values; the 6-character code minimum is enforced by
            // seteBtnClick disabling the button.
            if (userName.value == null || userName.value?.let { it.length == 0 }!!||
                codeNum.value == null || codeNum.value?.let { it.length == 0 }!!) {
               ToastUtils.showShort(R.string.nophoneorcode)
            } else {
                val hash = HashMap<String, String>()
                Log.i("mobile", userName.value.toString())
                hash["mobile"] = userName.value.toString()
                hash["code"] = codeNum.value.toString()
                hash["phone_type"] = "a"
                val json = Gson().toJson(hash)
                val body =
                    json.toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

                mCompositeDisposable.add(
                    HttpFactory.login(
                        "message",
                        body,
                        object : BaseConsumer<LoginBean>() {
                            override fun accept(it: LoginBean) {
                                super.accept(it)
                                Log.e("action","con")
                                if (it.success!!) {
                                    val bundle = Bundle()
                                    bundle.putString("mobile", userName.value.toString())
                                    // The token is stored with a "jwt " prefix, and both values
                                    // are saved before setToken runs.
                                    SPUtils.getInstance().put("token", "jwt " + it.data.access_token)
                                    SPUtils.getInstance().put("mobile", userName.value.toString())
                                    HttpFactory.setToken()
                                    // Closes the welcome activity and then the host activity,
                                    // which ends the login flow.
                                    WelActivity.finishActivity()
                                    activity!!.finish()
                                } else {
                                    ToastUtils.showShort(R.string.codeerror2)
                                }
                            }
                        },
                        {
                            ToastUtils.showShort(R.string.linkerror)
                        },
                        Action {
                        }
                    )
                )
            }
        }

        phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Each edit updates the LiveData first, so seteBtnClick sees the new text.
                userName.value = p0.toString()
                seteBtnClick()
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })
        edCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                codeNum.value = p0.toString()
                seteBtnClick()
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })
        mmlogin.onClick {
            val beginTransaction: FragmentTransaction =
                parentFragmentManager.beginTransaction()
            // Enter and exit animations are for this switch; the pop-enter and pop-exit pair plays
            // when Back returns here.
            beginTransaction.setCustomAnimations(
                R.anim.in_from_right,
                R.anim.out_to_left,
                R.anim.in_from_left,
                R.anim.out_to_right
            );
           // The fragment is replaced and the change goes on the back stack, so Back pops here.
           // This fragment survives with its view destroyed, which is why the timer handover above
           // is needed.
           beginTransaction.replace(R.id.frameLayout,ToPwdFragment.get())
            beginTransaction.addToBackStack("ToPwdFragment")
            beginTransaction.commitAllowingStateLoss()
        }
    }

    private fun seteBtnClick() {
        // Enables login only when the phone is not empty and the code has at least 6 characters:
        // "12345" keeps it disabled, "123456" enables it. Background, clickable and enabled always
        // change together.
        if (userName.value == null || codeNum.value == null || userName.value!!.length <= 0 || codeNum.value!!.length < 6) {
            requireView().findViewById<Button>(R.id.btn_receive)
                .background = resources.getDrawable(R.drawable.base_dialog_btn_none_shape)
            requireView().findViewById<Button>(R.id.btn_receive).isClickable =
                false
            requireView().findViewById<Button>(R.id.btn_receive).isEnabled =
                false
        } else {
            requireView().findViewById<Button>(R.id.btn_receive)
                .background = resources.getDrawable(R.drawable.base_dialog_btn_shape)
            requireView().findViewById<Button>(R.id.btn_receive).isClickable =
                true
            requireView().findViewById<Button>(R.id.btn_receive).isEnabled =
                true
        }
    }

    override fun onResume() {
        super.onResume()
      // On every resume, the activity's back button gets its image again and a listener that
      // finishes the activity.
      val backButton =   requireActivity().findViewById<ImageButton>(R.id.back)
        backButton.setImageResource(R.mipmap.back)
        backButton.setOnClickListener {
            ActivityCompat.finishAfterTransition(requireActivity())
        }
    }

    override fun onDestroy() {
        // Cancelling stops pending ticks from writing to the button. Clearing the composite
        // disposes pending requests, and nulling instance makes the next get() build a new
        // fragment.
        countDownTimer!!.cancel()
        countDownTimer = null
        super.onDestroy()
        mCompositeDisposable.clear()
        instance = null
    }

    companion object {
        /**
         * 单例模式
         */
        private var instance: PhoneLoginFragment? = null
            get() {
                // Creates the fragment lazily on first read, so get() never sees null.
                if (field == null) {
                    field = PhoneLoginFragment()
                }
                return field
            }

        /**
         * Synchronized on the companion, so concurrent get() calls share one creation.
         */
        @Synchronized
        fun get(): PhoneLoginFragment {
            return instance!!
        }
    }

    /**
     * Collects the subscriptions from both request handlers; onDestroy clears them.
     */
    private var mCompositeDisposable = CompositeDisposable()

    /**
     * button is a var so a re-created view can hand its new button to a running timer.
     */
    class MyCountDownTimer(
        millisInFuture: Long,
        countDownInterval: Long,
        var button: Button
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Adds one to the whole seconds left: 59200 ms shows 60, and 800 ms shows 1.
            button.text = "等待${millisUntilFinished / 1000 + 1}秒"
        }

        override fun onFinish() {
            // Re-enables the button that the get-code handler disabled.
            button.isEnabled = true
            button.text = "获取"
        }
    }
}
