/*
 * Runs the password login screen, where a phone number and a password are entered and sent to the
 * login service. Two text watchers enable the submit button only when the phone is non-empty and
 * the password has at least eight characters. A click posts the fields as JSON through
 * HttpFactory, and the subscription is kept in a composite that onDestroy clears. On success the
 * mobile number and token are stored, the token is applied, and both activities are finished. A
 * companion keeps one shared instance until the fragment is destroyed.
 */
package com.cymezo.tuanzi.ui.login.pwdlogin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.LoginBean
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.login.resetpwd.RestPwdFragment
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class ToPwdFragment : Fragment() {
    private var isVisibility = false
    /**
     * Holds the login request subscription so that onDestroy can cancel it if it is still pending.
     */
    var mCompositeDisposable = CompositeDisposable()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.topwd_fragment, container, false)
        // Wires the views before initBack, which uses the activity's back button rather than this
        // fragment's layout.
        initViewObservable(view)
        initBack()
        return view
    }

    private fun initViewObservable(view: View) {

        val phone = view.findViewById<EditText>(R.id.phone)
        val edPwd = view.findViewById<EditText>(R.id.ed_pwd)
        val button = view.findViewById<Button>(R.id.btn_receive)
        val btnFgt = view.findViewById<Button>(R.id.btn_fgt)
        val tvPhone = view.findViewById<TextView>(R.id.to_phone)


        tvPhone.onClick {
            parentFragmentManager.popBackStack()
        }
        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Phone changes enable the button when the phone is non-empty and the password has
                // at least 8 characters, as the password watcher below requires.
                if (phone.text!!.isNotEmpty() && edPwd.text != null && edPwd.text!!.length >= 8) {
                    seteBtnClick(true)
                } else {
                    seteBtnClick(false)
                }
            }
        })
        edPwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same rule as the phone watcher, checked on each password edit: with phone "1"
                // and password "1234567" the button stays disabled, and typing an eighth character
                // enables it.
                if (edPwd.text!!.length >= 8 && phone.text != null && phone.text!!.isNotEmpty()) {
                    seteBtnClick(true)
                } else {
                    seteBtnClick(false)
                }
            }
        })

        button.onClick {
            // Only emptiness is checked here, because the eight-character rule is enforced by the
            // watchers enabling and disabling the button.
            if (phone.text == null || phone.text!!.isEmpty() || edPwd.text == null || edPwd.text!!.isEmpty()) {
                ToastUtils.showShort(R.string.inputnameorpwd)
            } else {
                // Gson turns the map into a JSON object with the keys mobile, password and
                // phone_type, sent with the Constants.JSONTYPE media type.
                val hashMap = HashMap<String, String>()
                hashMap["mobile"] = phone.text.toString()
                hashMap["password"] = edPwd.text.toString()
                hashMap["phone_type"] = "a"
                val json = Gson().toJson(hashMap)
                val body = json.toRequestBody(
                    Constants.JSONTYPE.toMediaTypeOrNull()
                )
                // Three callbacks are passed: success, error and an empty completion; an error
                // always shows the link error toast.
                mCompositeDisposable.add(
                    HttpFactory.login(
                        "password",
                        body,
                        Consumer<LoginBean> { loginBean ->
                            if (loginBean.success!!) {
                                // The token is stored with a "jwt " prefix before
                                // HttpFactory.setToken is called.
                                SPUtils.getInstance().put("mobile", phone.text.toString())
                                SPUtils.getInstance()
                                    .put("token", "jwt " + loginBean.data.access_token)
                                HttpFactory.setToken()
                                // Closes WelActivity and then the host activity.
                                WelActivity.finishActivity()
                                requireActivity().finish()
                            } else {
                                ToastUtils.showShort(R.string.loginerror)
                            }
                        },
                        Consumer<Throwable> { throwable ->
                            ToastUtils.showShort(R.string.linkerror)
                        },
                        {
                        }
                    )
                )
            }
        }

        btnFgt.onClick {
            val beginTransaction = parentFragmentManager.beginTransaction()
            // The four animations apply in the order enter, exit, pop enter and pop exit, so going
            // back slides the other way.
            beginTransaction?.setCustomAnimations(
                R.anim.in_from_right,
                R.anim.out_to_left,
                R.anim.in_from_left,
                R.anim.out_to_right
            )
            beginTransaction?.replace(R.id.frameLayout, RestPwdFragment.get())
            // Putting the transaction on the back stack lets popBackStack on the reset screen
            // return here.
            beginTransaction?.addToBackStack("RestPwdFragment")
            // Commits even if the activity state was already saved, where commit would throw
            // instead.
            beginTransaction?.commitAllowingStateLoss()
        }
    }


    /**
     * Sets the drawable, clickable and enabled flags together so the look of the button always
     * matches whether it can be pressed; it needs the fragment view to exist.
     */
    private fun seteBtnClick(enabled: Boolean) {
        if (enabled) {
            view!!.findViewById<Button>(R.id.btn_receive).background =
                resources.getDrawable(R.drawable.base_dialog_btn_shape)
            view!!.findViewById<Button>(R.id.btn_receive).isClickable = true
            view!!.findViewById<Button>(R.id.btn_receive).isEnabled = true
        } else {
            view!!.findViewById<Button>(R.id.btn_receive).background =
                resources.getDrawable(R.drawable.base_dialog_btn_none_shape)
            view!!.findViewById<Button>(R.id.btn_receive).isClickable = false
            view!!.findViewById<Button>(R.id.btn_receive).isEnabled = false
        }
    }


    private fun initBack() {
        // The back button belongs to the activity layout, so each new view rebinds it to pop this
        // fragment's manager.
        val back: ImageButton = requireActivity().findViewById(R.id.back)
        back.setImageResource(R.mipmap.back)
        back.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes pending requests so callbacks do not run after destruction, and it leaves
        // the composite reusable.
        mCompositeDisposable.clear()
        // Dropping the shared instance makes the next get call build a new fragment.
        instance = null
    }


    companion object {
        private var instance: ToPwdFragment? = null

        @Synchronized
        fun get(): ToPwdFragment {
            if (instance == null) {
                instance = ToPwdFragment()
            }
            return instance!!
        }
    }

}
