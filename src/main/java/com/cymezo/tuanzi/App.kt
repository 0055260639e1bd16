package com.cymezo.tuanzi

import android.app.Application
import com.cymezo.tuanzi.utils.Util
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.SDKOptions
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class App : Application() {

    companion object {
        /** The face library's handle, made once at start; every TuanziLib call takes it. */
        var hd: Long = 0L
    }

    override fun onCreate() {
        super.onCreate()
        Util.init(this)
        hd = TuanziLib.CreateHandle()
        WXAPIFactory.createWXAPI(this, Constants.APP_ID, true).registerApp(Constants.APP_ID)
        // IM: the pairing and remote control run over it; its log report is on (nimlib.d.f.a).
        val options = SDKOptions()
        options.reportImLog = true
        NIMClient.init(this, null, options)
    }
}
