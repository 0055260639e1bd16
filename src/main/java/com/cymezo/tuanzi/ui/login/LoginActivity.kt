/*
 * Shows the login screen: the back button finishes the activity with its transition, and data
 * setup adds the shared phone-login fragment into frameLayout.
 */
package com.cymezo.tuanzi.ui.login

import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.ui.login.phonelogin.PhoneLoginFragment
import com.cymezo.tuanzi.utils.onClick

class LoginActivity : NoModeBeseActivity() {

    override fun initVariableId(): Int  =  R.layout.activity_login
    override fun initView() {
        findViewById<ImageButton>(R.id.back).onClick {
            ActivityCompat.finishAfterTransition(this)
        }
    }
    override fun initData() {
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.add(R.id.frameLayout,PhoneLoginFragment.get())
        // Committing with state loss allowed avoids an exception if state is already saved.
        beginTransaction.commitAllowingStateLoss()
    }

}
