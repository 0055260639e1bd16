/*
 * A process-wide singleton that holds LiveData for the home-page entries, a remaining count, a
 * new-user flag, version info and a cut-show flag, and fills them from HttpFactory requests.
 * Creating it through get() at once starts the version check, the new-user check and the home-page
 * fetch, while reLoad() and im_login() run only when a caller invokes them. Every request
 * subscription goes into one CompositeDisposable, which dismiss() clears. The request callbacks
 * write through the getters, so a setter that swaps in a new LiveData object sends later results
 * to that object, and observers of the old one get nothing more.
 */
package com.cymezo.tuanzi.config

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.entity.GetSurplusBack
import com.cymezo.tuanzi.entity.GetSurplusBean
import com.cymezo.tuanzi.entity.HomePageBean
import com.cymezo.tuanzi.entity.HomePageData
import com.cymezo.tuanzi.entity.NewUserBack
import com.cymezo.tuanzi.entity.ImBeanBack
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class CutOutDataHolder {
    /**
     * Assigned in init before any request method runs, because each of them adds its subscription
     * here.
     */
    private val mCompositeDisposable: CompositeDisposable
    /**
     * Published by reLoad(); nullable because setNumLiveData accepts null.
     */
    private var numLiveData: MutableLiveData<GetSurplusBean>? = MutableLiveData()

    fun getNumLiveData(): MutableLiveData<GetSurplusBean>? {
        return numLiveData
    }

    fun setNumLiveData(numLiveData: MutableLiveData<GetSurplusBean>?) {
        this.numLiveData = numLiveData
    }

    companion object {
        private var instance: CutOutDataHolder? = null
        private fun setInstance(instance: CutOutDataHolder) {
            CutOutDataHolder.instance = instance
        }

        private fun getInstance(): CutOutDataHolder? {
            if (instance == null) {
                instance = CutOutDataHolder()
            }
            return instance
        }

        @Synchronized
        fun get(): CutOutDataHolder {
            return getInstance()!!
        }

    }

    /**
     * Set to true in init before the server answers, so observers see a new user until isNewUser_2
     * reports otherwise.
     */
    private var isNewUser: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    fun isNewUser(): MutableLiveData<Boolean> {
        return isNewUser
    }

    fun setNewUser(isNewUser: MutableLiveData<Boolean>) {
        this.isNewUser = isNewUser
    }

    private var homePageData: MutableLiveData<ArrayList<HomePageData>> =
        MutableLiveData<ArrayList<HomePageData>>()

    fun getHomePageData(): MutableLiveData<ArrayList<HomePageData>> {
        return homePageData
    }

    fun setHomePageData(homePageData: MutableLiveData<ArrayList<HomePageData>>) {
        this.homePageData = homePageData
    }

    private var isCutShow: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    fun isCutShow(): MutableLiveData<Boolean> {
        return isCutShow
    }

    fun setCutShow(cutShow: MutableLiveData<Boolean>) {
        isCutShow = cutShow
    }

    /**
     * Reads true until getVersion_2 parses a reply.
     */
    private var isNewVersion: MutableLiveData<Boolean> = MutableLiveData<Boolean>(true)

    fun isNewVersion(): MutableLiveData<Boolean> {
        return isNewVersion
    }

    fun setNewVersion(newVersion: MutableLiveData<Boolean>) {
        isNewVersion = newVersion
    }

    private var version: MutableLiveData<String> = MutableLiveData<String>()

    fun getVersion(): MutableLiveData<String> {
        return version
    }

    fun setVersion(version: MutableLiveData<String>) {
        this.version = version
    }


    /**
     * The three requests start in this order but finish independently, and none reads another's
     * result.
     */
    init {
        mCompositeDisposable = CompositeDisposable()
        isNewUser.setValue(true)
        getVersion_2()
        isNewUser_2()
        isCutShow_2()
        getHomePageActivity()
    }

    fun isCutShow_2() {
    }

    /**
     * Publishes bean.data into homePageData; a null bean leaves the previous value, and errors are
     * only logged.
     */
    fun getHomePageActivity() {
        mCompositeDisposable.add(
            HttpFactory.getHomePageActivity(
                { bean: HomePageBean? ->
                    if (bean != null) {
                        getHomePageData().setValue(bean.data)
                        Log.e("aaa", bean.data.toString())
                    }
                }) { throwable -> Log.e("aaa", throwable.message.toString()) }
        )
    }

    /**
     * Keys the request by the device's Android ID and publishes data only when success is true,
     * otherwise the value stays as it was; a request error shows a short toast.
     */
    fun reLoad() {
        val id = Util.getAndroidId(Util.getContext())
        mCompositeDisposable.add(
            HttpFactory.getSurplus(
                id,
                Consumer { getSurplusBack: GetSurplusBack? ->
                    if (getSurplusBack != null) {
                        if (getSurplusBack.success!!) {
                            getNumLiveData()!!.setValue(getSurplusBack.data)
                            Log.e("numData", getSurplusBack.data.toString())
                        }
                    }
                }
            ) { throwable: Throwable? ->
                Log.e("error", throwable!!.message!!)
                ToastUtils.showShort("无网络连接，请重试！")
            }
        )
    }

    fun isNewUser_2() {
        // Gson turns the map into a JSON object with uuid and phone_type, sent with the media type
        // from Constants.JSONTYPE.
        val map = HashMap<String, String>()
        val id = Util.getAndroidId(Util.getContext())
        map.put("uuid", id)
        map.put("phone_type", "安卓")
        val json = Gson().toJson(map)
        val formBody = json.toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())
        mCompositeDisposable.add(
            HttpFactory.isNewUser(
                formBody,
                Consumer { data: NewUserBack? ->
                    if (data != null) {
                        if (data.success!!) {
                            // The server's newuser value replaces the initial true.
                            isNewUser().setValue(data.data.newuser)
                        }
                    }
                }
            ) { throwable: Throwable? -> Log.e("HttpFactory", throwable!!.message!!) }
        )
    }

    fun getVersion_2() {
        val verName = Util.getVerName()
        // Sends the platform "android" and the local version name.
        val disposable = HttpFactory.updateInquire("android", verName, { str: String? ->
            if (str != null) {
                try {
                    // The reply is split on commas, e.g. "0,2.1.0" sets version to "2.1.0" and
                    // isNewVersion to true, while "1,2.1.0" sets it to false; a reply with no
                    // comma throws at split[1], is caught and logged, and leaves both values
                    // unchanged.
                    val split = str.split(",")
                    getVersion().setValue(split[1])
                    isNewVersion().setValue(split[0] == "0")
                } catch (e: Exception) {
                    Log.e("asd", e.message.toString())
                }
            }
        }) { throwable -> Log.e("HttpFactory", throwable.message.toString()) }


        mCompositeDisposable.add(disposable)
    }

    /**
     * Fetches an accid and token for this device, then logs into the NIMClient AuthService with
     * them.
     */
    fun im_login() {
        val id = Util.getAndroidId(Util.getContext())
        mCompositeDisposable.add(
            HttpFactory.imGetToken(
                id,
                Consumer { back: ImBeanBack? ->
                    if (back != null) {
                        val info = LoginInfo(back.data.accid, back.data.token)
                        Log.e("logininfo", info.toString())
                        val callback: RequestCallback<LoginInfo> = object : RequestCallback<LoginInfo> {
                            override fun onSuccess(param: LoginInfo?) {
                                SPUtils.getInstance().remove("im_account")
                                // Stores the account and token the SDK returns in SPUtils under
                                // im_account and im_token.
                                SPUtils.getInstance().put("im_account", param!!.account)
                                SPUtils.getInstance().put("im_token", param.token)
                                Log.e("im log", "登录成功")
                                Log.e("im log", param.account)
                                val status = NIMClient.getStatus()
                                Log.e("status","用户状态 :"+status.value)
                            }

                            // Login failures and exceptions are only logged, and stored
                            // credentials stay untouched.
                            override fun onFailed(code: Int) {
                                Log.e("im log", "登录失败$code")
                            }

                            override fun onException(exception: Throwable?) {
                                Log.e("im log error", exception.toString())
                            }
                        }
                        NIMClient.getService(AuthService::class.java).login(info)
                            .setCallback(callback)

                    }

                }) { throwable: Throwable? ->
                Log.e("im log", throwable?.message.toString()) }
        )
    }

    fun dismiss() {
        // clear() disposes the current subscriptions but leaves the container usable, so later
        // calls such as reLoad() still add and run their requests.
        mCompositeDisposable.clear()
    }
}
