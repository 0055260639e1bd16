/*
 * Declares the backend endpoints as a Retrofit interface, which HttpProvider.create turns into a
 * client sharing its base URL, interceptors and timeouts. Each method returns a cold RxJava3
 * Observable: nothing is sent until subscription, and every subscription sends a fresh request.
 * Because the call adapter comes from create(), the request runs on the subscribing thread unless
 * the caller adds subscribeOn. Gson parses replies into the declared type, while an HTTP error
 * status arrives as onError. A path starting with a slash replaces any path in the base URL.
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
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HttpService {
    /**
     * Callers build each RequestBody themselves, so its media type and encoding are chosen by the
     * caller, not by the Gson converter.
     */
    @POST("/api/v1/cutout_statistics")
    fun cutOutStatistics(@Body jsonString: RequestBody): Observable<BaseBean>

    @POST("/api/v1/feedbacks")
    fun feedbacks(@Body jsonString: RequestBody): Observable<BaseBean>

    /**
     * Path values are URL-encoded before substitution, so an id containing a slash becomes %2F and
     * stays one segment. The token is sent exactly as given in the Authorization header.
     */
    @DELETE("/api/v1/photos/{album_id}/{photo_id}")
    fun delete(
        @Path("album_id") album_id: String,
        @Path("photo_id") photo_id: String,
        @Header("Authorization") token: String
    ): Observable<BaseBean>

    @GET(" /api/v1/albums")
    fun getAlbums(
        @Query("which") which: String,
        @Query("version") version: String,
        @Header("Authorization") token: String
    ): Observable<AlbumsBean>

    @POST("/api/v1/photo")
    fun savePhoto(
        @Body jsonString: RequestBody,
        @Header("Authorization") token: String
    ): Observable<SavePhotoBean>

    @GET("/api/v1/cutout_classification")
    fun getCutOutClassInfo(): Observable<CutOutClassBean>

    @POST("/api/v1/faces/swap")
    fun swap(@Body jsonString: RequestBody): Observable<BaseBean>

    @POST("/api/v1/eigenvalue")
    fun getEigenvalue(
        @Body jsonString: RequestBody,
        @Header("Authorization") token: String
    ): Observable<BaseBean>

    /**
     * The last segment is fixed at 1 and only language and version vary, so zh and 3 request
     * /api/v1/banners/zh/3/1.
     */
    @GET("/api/v1/banners/{language}/{version}/1")
    fun getHomePage(
        @Path("language") language: String,
        @Path("version") version: String,
    ): Observable<HomePggeBean>

    /**
     * Unlike the other paths, this one has no leading slash, so Retrofit resolves it against the
     * full base URL and keeps any path the base URL carries.
     */
    @POST("api/v1/login/{way}")
    fun login(
        @Path("way") way: String,
        @Body jsonString: RequestBody
    ): Observable<LoginBean>

    @POST("/api/v1/message/{mobile}")
    fun getCode(
        @Path("mobile") mobile: String,
        @Body jsonString: RequestBody
    ): Observable<BaseBean>

    /**
     * The access token travels as a query parameter, so it becomes part of the request URL instead
     * of a header.
     */
    @GET("/api/v1/refresh")
    fun refreshToken(@Query("access_token") access_token: String): Observable<LoginBean>

    @POST("/api/v1/bind/{type}")
    fun bind(
        @Path("type") type: String, @Body jsonString: RequestBody,
        @Header("Authorization") token: String
    ): Observable<BaseBean>

    /**
     * Sits outside the /api/v1 prefix; type and code each fill one path segment.
     */
    @POST("/dis/{type}/{code}")
    fun reportChannelEvent(
        @Path("type") type: String,
        @Path("code") code: String,
        @Body jsonString: RequestBody,
        @Header("Authorization") token: String
    ): Observable<BaseBean>

    @POST("/api/v1/password/reset")
    fun reset(
        @Body jsonString: RequestBody
    ): Observable<BaseBean>

    /**
     * Shares the POST /api/v1/password/ prefix with reset and setPassword, which differ only in
     * the last segment, so album ids and those two literal segments share one URL space.
     */
    @POST("/api/v1/password/{album_id}")
    fun sendAlbum(
        @Path("album_id") albumId: String,
        @Header("Authorization") token: String
    ): Observable<SendAlbumBean>

    /**
     * version goes in the query string here, while other methods send version in the path or as a
     * header.
     */
    @GET("/api/v1/albums/{code}")
    fun ReceiveAlbum(
        @Path("code") code: String,
        @Query("version") version: String,
        @Header("Authorization") token: String
    ): Observable<GetAlbumsBean>

    @POST("/api/v1/password/set")
    fun setPassword(
        @Body jsonString: RequestBody,
        @Header("Authorization") token: String
    ): Observable<BaseBean>

    @GET("/api/v1/info")
    fun getInfo(@Header("Authorization") token: String): Observable<InfoBean>

    @POST("/api/v1/logout")
    fun logout(@Header("Authorization") token: String): Observable<BaseBean>

    /**
     * The Int id is written in decimal into the path, so 42 gives /api/v1/used_material/42.
     */
    @GET("/api/v1/used_material/{material_id}")
    fun useMaterial(@Path("material_id") material_id: Int): Observable<BaseBean>

    @GET("/api/v1/material_classification")
    fun getMaterialClassification(): Observable<ClassBean>

    @GET("/api/v1/material/{class_id}")
    fun getMaterial(@Path("class_id") class_id: String): Observable<MaterialBean>

    @GET("/api/v1/homepage_activity")
    fun getHomePageActivity(): Observable<HomePageBean>

    @GET("/api/v1/homepage_activity_2")
    fun getHomePageActivity2(): Observable<HomePageBean>

    @POST("/api/v1/info/avatar")
    fun up_avatar(
        @Body jsonString: RequestBody,
        @Header("Authorization") token: String
    ): Observable<BaseBean>

    /**
     * The nickname is URL-encoded into the path, so a name with a space, such as a b, is sent as
     * a%20b.
     */
    @POST("/api/v1/info/nickname/{name}")
    fun update_name(
        @Path("name") name: String,
        @Header("Authorization") token: String
    ): Observable<BaseBean>
    /**
     * Both version checks expect a bare JSON number body, which Gson reads into Int; a non-numeric
     * body ends in onError.
     */
    @GET("/admin/cross_photo/{version}")
    fun getVersion(@Path("version") version: String): Observable<Int>
    @GET("/admin/update_prompt/{version}")
    fun getVersion2(@Path("version") version: String): Observable<Int>
    @GET("/api/v1/cutout_specification")
    fun getSpecification(@Query("name")name: String):Observable<SpecificationBean>
    /**
     * version is sent as an HTTP header named version, not in the path; the order, invitation,
     * surplus and upload calls below use the same header.
     */
    @POST("/api/v1/create_order")
    fun createOrderWeChat(@Body jsonString: RequestBody,@Header("version") version: String):Observable<WeChatBack>
    @POST("/api/v1/wechatpay_notice")
    fun wechatpayNotice(@Body jsonString: RequestBody,@Header("version") version:String):Observable<BaseBean>
    @POST("/api/v1/yunxin/{device_id}")
    fun imGetToken(@Path("device_id") device_id:String):Observable<ImBeanBack>
    @POST("/api/v1/unbind/wechat")
    fun un_wechat(@Header("Authorization")token:String):Observable<BaseBean>
    @GET("/api/v1/version/{version}")
    fun version(@Path("version") version: String):Observable<VersionBean>
    /**
     * The reply is converted by Gson into a String instead of a bean.
     */
    @GET("/api/v1/update_inquire/{phone_type}/{version}")
    fun updateInquire(@Path("phone_type") phone_type:String,@Path("version") version: String):Observable<String>
    @POST("/api/v1/use_invitation_code")
    fun useInvitationCode(@Body jsonString: RequestBody,@Header("version") version: String):Observable<BaseBean>
    @POST("/api/v1/apply_invitation_code")
    fun applyInvitationCode(@Body jsonString: RequestBody,@Header("version") version: String):Observable<BaseBean>
    @GET("/api/v1/praise_invitation_code/{code}")
    fun getInvitationCode(@Path("code") code: String,@Header("version") version: String):Observable<CodeBack>
    @POST("/admin/banners/count")
    fun bannerShare(@Body jsonString: RequestBody):Observable<HomePggeBean>
    @POST("/api/v1/users/daily/count")
    fun daily_count(@Body jsonString: RequestBody):Observable<BaseBean>
    @GET("/api/v1/get_surplus/{uuid}")
    fun getSurplus(@Path("uuid") uuid: String,@Header("version") version: String):Observable<GetSurplusBack>
    @POST("/api/v1/add_surplus")
    fun addSurplus(@Body jsonString: RequestBody,@Header("version") version: String):Observable<BaseBean>
    /**
     * Posts to the same create_order endpoint as createOrderWeChat; only the declared result type
     * differs, AliPayBack instead of WeChatBack.
     */
    @POST("/api/v1/create_order")
    fun createOrderAliPay(@Body jsonString: RequestBody,@Header("version") version: String):Observable<AliPayBack>
    @POST("/api/v1/alipay_notice")
    fun alipayNotice(@Body jsonString: RequestBody,@Header("version") version: String):Observable<BaseBean>
    @POST("/api/v1/generate_pict")
    fun generatePict(@Body jsonString: RequestBody,@Header("version") version: String):Observable<BaseBean>
    @POST("/api/v1/newuser")
    fun isNewUser(@Body jsonString: RequestBody,@Header("version") version: String):Observable<NewUserBack>
    @POST("/api/v1/videos")
    fun upVideos(@Body jsonString: RequestBody):Observable<VideIDBack>
    /**
     * GET, POST and DELETE share /api/v1/user_collection; uuid and material_id go in the query
     * string, and the POST and DELETE declare no body.
     */
    @GET("/api/v1/user_collection")
    fun getUserCollection(@Query("uuid") uuid:String):Observable<MaterialBean>
    @POST("/api/v1/user_collection")
    fun addUserCollection(@Query("uuid") uuid:String,@Query("material_id") material_id:Int): Observable<BaseBean>
    @DELETE("/api/v1/user_collection")
    fun deleteUserCollection(@Query("uuid") uuid:String,@Query("material_id") material_id:Int): Observable<BaseBean>

    @POST("/api/v1/cutout3")
    fun uploadImg(@Body jsonString: RequestBody,@Header("version") version: String):Observable<CutBeanBack>

    @POST("/api/v1/upload_photo")
    fun uploadPhoto(@Body jsonString: RequestBody):Observable<BaseBean>
}
