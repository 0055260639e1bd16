/*
 * Wraps the app's remote calls behind one singleton. Each method asks the shared HttpService proxy
 * for a request and passes it, together with cacheExecutor and the caller's callbacks, to
 * subscribeOnNextConsumerAndErrorConsumer or to its variant that also takes a completion Action.
 * The method then returns the resulting Disposable so the caller can cancel it. The methods differ
 * mainly in which extra values they append: the calls from uploadImg through generatePict add
 * Util.getVerName(), several account and album calls add the cached token from getdeftToken(), and
 * the rest add neither. The token is held in a mutable field that is filled from SPUtils
 * preferences on first use and reloaded only while it is empty.
 */
package com.cymezo.tuanzi.http

import com.cymezo.tuanzi.entity.AlbumsBean
import com.cymezo.tuanzi.entity.AliPayBack
import com.cymezo.tuanzi.entity.BaseBean
import com.cymezo.tuanzi.entity.ClassBean
import com.cymezo.tuanzi.entity.CodeBack
import com.cymezo.tuanzi.entity.CutBeanBack
import com.cymezo.tuanzi.entity.CutOutClassBean
import com.cymezo.tuanzi.entity.GetAlbumsBean
import com.cymezo.tuanzi.entity.GetSurplusBack
import com.cymezo.tuanzi.entity.HomePageBean
import com.cymezo.tuanzi.entity.HomePggeBean
import com.cymezo.tuanzi.entity.ImBeanBack
import com.cymezo.tuanzi.entity.InfoBean
import com.cymezo.tuanzi.entity.LoginBean
import com.cymezo.tuanzi.entity.MaterialBean
import com.cymezo.tuanzi.entity.NewUserBack
import com.cymezo.tuanzi.entity.SavePhotoBean
import com.cymezo.tuanzi.entity.SendAlbumBean
import com.cymezo.tuanzi.entity.SpecificationBean
import com.cymezo.tuanzi.entity.VersionBean
import com.cymezo.tuanzi.entity.VideIDBack
import com.cymezo.tuanzi.entity.WeChatBack
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer

import okhttp3.RequestBody

object HttpFactory {
    /**
     * Created once, when HttpFactory is first touched, from the proxy factory returned by
     * HttpProvider.getInstance(). Every method below builds its request through this single
     * instance.
     */
    val provider: HttpService = HttpProvider.getInstance().create(HttpService::class.java)
    /**
     * The cached credential read by getdeftToken(). It keeps its value until setToken() finds a
     * "token" entry in preferences and overwrites it.
     */
    var token: String

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so provider already
     * exists when this block runs.
     */
    init {
        // Assigned before setToken() so the property has a value even when preferences hold no
        // "token" key, in which case setToken() leaves it untouched.
        token = ""
        setToken()
    }

    fun uploadImg(
        part: RequestBody,
        consumer: Consumer<CutBeanBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the caller's RequestBody along with the app's version name; the parsed CutBeanBack
        // goes to consumer and failures go to error.
        return subscribeOnNextConsumerAndErrorConsumer(
            HttpFactory.provider.uploadImg(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun getVersion(consumer: Consumer<Int>, error: Consumer<Throwable>): Disposable {
        // The consumer receives an Int directly rather than a bean, so the service call must
        // already emit the bare number.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getVersion(Util.getVerName()),cacheExecutor,consumer,error)
    }

    fun getVersion2(consumer: Consumer<Int>, error: Consumer<Throwable>): Disposable {
        // Same shape as getVersion; the only difference is that it uses the service's getVersion2
        // endpoint.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getVersion2(Util.getVerName()),cacheExecutor,consumer,error)
    }

    fun isNewUser(
        part: RequestBody,
        consumer: Consumer<NewUserBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the body with the version name; the NewUserBack result is handed to consumer
        // unchanged.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.isNewUser(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun getInvitationCode(
        code: String,
        consumer: Consumer<CodeBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // Unlike the neighbouring invitation calls, the code travels as a plain String, not inside
        // a RequestBody.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.getInvitationCode(code,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun useInvitationCode(
        part: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the body and version name; the result is only a BaseBean, so the caller must read
        // its fields to tell success from rejection.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.useInvitationCode(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun applyInvitationCode(
        part: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.applyInvitationCode(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun createOrderAliPay(
        part: RequestBody,
        consumer: Consumer<AliPayBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // The AliPayBack returned here is passed to the consumer as is; any order data the caller
        // needs must be read from that bean.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.createOrderAliPay(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun createOrderWeChat(
        part: RequestBody,
        consumer: Consumer<WeChatBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // Mirrors createOrderAliPay but uses the WeChat endpoint and yields a WeChatBack.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.createOrderWeChat(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun getSurplus(
        part: String,
        consumer: Consumer<GetSurplusBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // The parameter named part is a String here, not a RequestBody, and is passed through
        // unchanged with the version name.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.getSurplus(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun addSurplus(
        part: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(provider.addSurplus(part,Util.getVerName()), cacheExecutor, consumer, error)
    }

    fun alipayNotice(
        part: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the body and version name to the Alipay notice endpoint and reports only a
        // BaseBean.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.alipayNotice(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun wechatpayNotice(
        part: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // WeChat counterpart of alipayNotice, with the same body-plus-version-name shape.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.wechatpayNotice(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun generatePict(
        part: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.generatePict(part,Util.getVerName()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun getMaterialClassification(
        consumer: Consumer<ClassBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Takes no arguments and appends neither the version name nor the token.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getMaterialClassification(), cacheExecutor, consumer, error)
    }

    fun getMaterial(
        class_id: String,
        consumer: Consumer<MaterialBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The class id is forwarded as given; no check is made that it is non-empty.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getMaterial(class_id), cacheExecutor, consumer, error)
    }

    fun getHomePageActivity(
        consumer: Consumer<HomePageBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(provider.getHomePageActivity(), cacheExecutor, consumer, error)
    }

    fun useMaterial(
        materialId: Int,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The material id is an Int here, while getMaterial takes its id as a String.
        return subscribeOnNextConsumerAndErrorConsumer(provider.useMaterial(materialId), cacheExecutor, consumer, error)
    }

    fun updateInquire(
        type: String,
        version: String,
        consumer: Consumer<String>,
        error: Consumer<Throwable>
    ): Disposable {
        // The response reaches the consumer as a raw String. The version argument is supplied by
        // the caller, not taken from Util.getVerName().
        return subscribeOnNextConsumerAndErrorConsumer(provider.updateInquire(type, version), cacheExecutor, consumer, error)
    }

    fun uploadPhoto(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Unlike uploadImg, this upload adds neither the version name nor the token.
        return subscribeOnNextConsumerAndErrorConsumer(provider.uploadPhoto(requestBody), cacheExecutor, consumer, error)
    }

    fun getUserCollection(
        uuid: String,
        consumer: Consumer<MaterialBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Collections are keyed by the caller's uuid rather than by the cached token.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getUserCollection(uuid), cacheExecutor, consumer, error)
    }

    fun addUserCollection(
        uuid: String,
        materialId: Int,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The uuid and material id pair identifies the entry; deleteUserCollection takes the same
        // pair.
        return subscribeOnNextConsumerAndErrorConsumer(provider.addUserCollection(uuid, materialId), cacheExecutor, consumer, error)
    }

    fun deleteUserCollection(
        uuid: String,
        materialId: Int,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(provider.deleteUserCollection(uuid, materialId), cacheExecutor, consumer, error)
    }

    fun getCutOutClassInfo(
        consumer: Consumer<CutOutClassBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(provider.getCutOutClassInfo(), cacheExecutor, consumer, error)
    }

    fun getSpecification(
        name: String,
        consumer: Consumer<SpecificationBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The name is forwarded unchanged; the SpecificationBean that comes back goes straight to
        // consumer.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getSpecification(name), cacheExecutor, consumer, error)
    }

    fun cutOutStatistics(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        return subscribeOnNextConsumerAndErrorConsumer(provider.cutOutStatistics(requestBody), cacheExecutor, consumer, error)
    }
    
    fun login(
        way: String,
        requestBody: RequestBody,
        consumer: Consumer<LoginBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable {
        // Uses the variant with a completion Action, so complete is invoked in addition to
        // consumer and error. The way argument selects the login method on the service side of the
        // call.
        return subscribeOnNextConsumerAndErrorAndComplete(
            provider.login(way, requestBody),
            cacheExecutor,
            consumer,
            error,
            complete
        )
    }

    fun getCode(
        mobile: String,
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The mobile number travels separately from the body; no token is sent because this call
        // is made before login.
        return subscribeOnNextConsumerAndErrorConsumer(provider.getCode(mobile, requestBody), cacheExecutor, consumer, error)
    }

    fun setPassword(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Attaches the cached token. If none has been stored yet, getdeftToken() returns the
        // initial empty value, and that is what gets sent.
        return subscribeOnNextConsumerAndErrorConsumer(provider.setPassword(requestBody, getdeftToken()), cacheExecutor, consumer, error)
    }

    fun refreshToken(accessToken: String, consumer: Consumer<LoginBean>, error: Consumer<Throwable>): Disposable {
        // Sends the accessToken passed in by the caller, not the cached field. The returned
        // LoginBean is not written into token here, so the caller must persist it and call
        // setToken() before later calls can use it.
        return subscribeOnNextConsumerAndErrorConsumer(provider.refreshToken(accessToken), cacheExecutor, consumer, error)
    }

    fun reset(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>,
        complete: Action
    ): Disposable {
        // Like login, this takes a completion Action and sends no token.
        return subscribeOnNextConsumerAndErrorAndComplete(
            provider.reset(requestBody),
            cacheExecutor,
            consumer,
            error,
            complete
        )
    }

    fun getInfo(consumer: Consumer<InfoBean>, error: Consumer<Throwable>): Disposable {
        // Reads the token through getdeftToken() at the moment of the call, so a token stored
        // after startup is used as long as the field was still empty.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.getInfo(getdeftToken()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun getAlbums(
        which: String,
        version: String,
        consumer: BaseConsumer<AlbumsBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The which and version arguments are forwarded in order, followed by the cached token.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.getAlbums(
                which,
                version,
                getdeftToken()
            ), cacheExecutor, consumer, error
        )
    }

    fun sendAlbum(
        id: String,
        consumer: BaseConsumer<SendAlbumBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends only the album id plus the token; the SendAlbumBean result reaches the
        // BaseConsumer.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.sendAlbum(
                id,
                getdeftToken()
            ), cacheExecutor, consumer, error
        )
    }


    fun ReceiveAlbum(
        code: String, version: String, consumer: BaseConsumer<GetAlbumsBean>, error: Consumer<Throwable>,
        complete: Action
    ): Disposable {
        // Combines the caller's code and version with the cached token, and reports the end of the
        // call through complete.
        return subscribeOnNextConsumerAndErrorAndComplete(
            provider.ReceiveAlbum(
                code,
                version,
                getdeftToken()
            ), cacheExecutor, consumer, error, complete
        )
    }

    fun getEigenvalue(
        requestBody: RequestBody, consumer: BaseConsumer<BaseBean>, error: Consumer<Throwable>
    ): Disposable {
        // Posts the body with the cached token; the result is reduced to a BaseBean.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.getEigenvalue(
                requestBody, getdeftToken()
            ), cacheExecutor, consumer, error
        )
    }

    fun logout(consumer: Consumer<BaseBean>, error: Consumer<Throwable>): Disposable {
        // The cached token field is not cleared here, so it stays in memory after this call.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.logout(getdeftToken()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun savePhoto(
        requestBody: RequestBody,
        consumer: BaseConsumer<SavePhotoBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the photo body together with the token; the SavePhotoBean is delivered to the
        // BaseConsumer.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.savePhoto(requestBody, getdeftToken()),
            cacheExecutor,
            consumer,
            error
        )
    }

    //获取更新
    fun version(version: String, consumer: Consumer<VersionBean>, error: Consumer<Throwable>): Disposable {
        // The version string is the caller's own, not Util.getVerName(), and no token is attached.
        return subscribeOnNextConsumerAndErrorConsumer(provider.version(version), cacheExecutor, consumer, error)
    }

    fun delete(
        albumId: String,
        photoId: String,
        consumer: BaseConsumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The album id and photo id are passed in that order, followed by the token.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.delete(albumId, photoId, getdeftToken()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun reportChannelEvent(
        type: String,
        code: String,
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The type and code are sent alongside the body, with the cached token appended last.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.reportChannelEvent(type, code, requestBody, getdeftToken()),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun update_name(
        name: String,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The new name is passed as a String rather than a body, together with the token.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.update_name(name, getdeftToken()),
            cacheExecutor,
            consumer, error
        )
    }

    fun un_wechat(
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Needs no argument besides the token, which identifies the account whose WeChat link is
        // removed.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.un_wechat(getdeftToken()),
            cacheExecutor,
            consumer, error
        )
    }

    fun bind(
        type: String,
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The type argument tells the service which kind of binding the body carries.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.bind(
                type,
                requestBody,
                getdeftToken()
            ),
            cacheExecutor,
            consumer, error
        )
    }

    fun up_avatar(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The avatar body is sent together with the cached token.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.up_avatar(
                requestBody,
                getdeftToken()
            ),
            cacheExecutor,
            consumer, error
        )
    }

    fun getHomePage(
        language: String,
        version: String,
        consumer: Consumer<HomePggeBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends neither the cached token nor Util.getVerName(), only the language and version given
        // by the caller.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.getHomePage(
                language,
                version
            ), cacheExecutor, consumer, error
        )
    }

    fun bannerShare(
        requestBody: RequestBody,
        consumer: Consumer<HomePggeBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The result is parsed into the same HomePggeBean type that getHomePage uses.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.bannerShare(requestBody),
            cacheExecutor,
            consumer,
            error
        )
    }

    /**
     * 处理换装逻辑
     */
    fun swap(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the body alone, with no token and no version name.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.swap(requestBody),
            cacheExecutor,
            consumer,
            error
        )
    }

    /**
     * 上传视频
     */
    fun upVideos(
        requestBody: RequestBody,
        consumer: Consumer<VideIDBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // The VideIDBack returned by the service is passed to the consumer unchanged.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.upVideos(requestBody),
            cacheExecutor,
            consumer,
            error
        )
    }

    /**
     * 获取im的token
     */
    fun imGetToken(
        id: String,
        consumer: Consumer<ImBeanBack>,
        error: Consumer<Throwable>
    ): Disposable {
        // This fetches a separate IM credential by id; it neither reads nor changes the token
        // field.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.imGetToken(id),
            cacheExecutor,
            consumer,
            error
        )
    }

    fun feedbacks(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // Sends the feedback body with no token and no version name.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.feedbacks(requestBody),
            cacheExecutor,
            consumer,
            error
        )
    }

    //数据统计
    fun daily_count(
        requestBody: RequestBody,
        consumer: Consumer<BaseBean>,
        error: Consumer<Throwable>
    ): Disposable {
        // The statistics body is forwarded as is, with no extra parameters.
        return subscribeOnNextConsumerAndErrorConsumer(
            provider.daily_count(
                requestBody
            ), cacheExecutor, consumer, error
        )
    }

    /**
     * Loads the token from preferences into the field. It must be called again after a new token
     * is saved there, because getdeftToken() reloads only while the field is empty.
     */
    fun setToken() {
        // When the key is absent the field keeps its current value, so removing the preference
        // does not clear a token that has already been loaded.
        if (SPUtils.getInstance().contains("token")) {
            token = SPUtils.getInstance().getString("token")
        }
    }

    /**
     * Returns the cached token, reloading it from preferences only while it is empty. Example: at
     * startup nobody is logged in and token is empty; after login writes "token" to preferences,
     * the next call here finds the field empty and loads the new value. If the field already holds
     * a value and preferences change, the old value is returned until setToken() is called.
     */
    fun getdeftToken(): String {
        if (token.isEmpty()) {
            setToken()
        }
        // May still be empty if preferences have no "token" key, and callers forward that value
        // unchanged.
        return token
    }
}
