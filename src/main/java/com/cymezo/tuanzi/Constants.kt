package com.cymezo.tuanzi

import com.cymezo.tuanzi.utils.Util
import java.io.File

object Constants {
    /**
     * The server every call goes to, from the one setting: the system property `tuanzi.server`
     * (default the local server replacement). Ends with "/", as Retrofit's baseUrl needs.
     */
    val HTTP_POST_URL: String = System.getProperty("tuanzi.server", "http://127.0.0.1:8765/")!!
        .let { if (it.endsWith("/")) it else "$it/" }

    // H5 pages the server serves.
    val HTTP_CUT_URL = HTTP_POST_URL + "h5/cut.html"
    val HTTP_CHEAKFACE_URL = HTTP_POST_URL + "h5/checkface.html"
    val HTTP_ROMOTSHOOT_URL = HTTP_POST_URL + "h5/remotshoot.html"
    val HTTP_POSETEACH_URL = HTTP_POST_URL + "h5/poseteach.html"

    /** Thumbnail of share cards, an image the server serves. */
    val SHARE_LOGO_URL = HTTP_POST_URL + "files/img/home_face.png"

    const val JSONTYPE = "application/json; charset=utf-8"

    /** Channel code sent with the startup report (/dis/startup/{code}). */
    const val CODE = "tuanzi"

    /** WeChat app id (placeholder, the same literal the wxapi activities use). */
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /** The app's folder on external storage (the internal files folder when there is none). */
    val rootFolderPath: String
        get() = (Util.getContext().getExternalFilesDir(null) ?: Util.getContext().filesDir).absolutePath

    /** Temporary files: shares, crops; the settings' "clear cache" empties it. */
    val DRI_TEMP: String
        get() = rootFolderPath + File.separator + "temp"

    /** Sample photos for the cut-out import, joined as DRI_MODEL + name, so it ends with "/". */
    val DRI_MODEL: String
        get() = rootFolderPath + File.separator + "model" + File.separator

    /** Saved group photos, one folder per photo (DRI_HEYING + "/" + time). */
    val DRI_HEYING: String
        get() = rootFolderPath + File.separator + "heying"
}
