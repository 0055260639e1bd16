// Stand-in for ShareSDK's WechatHandlerActivity, written from this app's calls.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

/**
 * Base of the app's WXEntryActivity: when WeChat opens it with a "get message" or "show message"
 * request, the request (read with the WeChat open SDK) goes to onGetMessageFromWXReq or
 * onShowMessageFromWXReq.
 */
public class WechatHandlerActivity extends Activity {
    /** The WeChat open SDK's bundle key for the request kind. */
    private static final String COMMAND_TYPE = "_wxapi_command_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    /** WeChat asks the app for a message (msg is empty). */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** WeChat shows a message the app sent earlier, e.g. app data (WXAppExtendObject). */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }

    private void handle(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        try {
            int command = extras.getInt(COMMAND_TYPE, 0);
            if (command == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
                onGetMessageFromWXReq(new WXMediaMessage());
            } else if (command == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
                ShowMessageFromWX.Req req = new ShowMessageFromWX.Req(extras);
                onShowMessageFromWXReq(convert(req.message));
            }
        } catch (RuntimeException e) {
            Log.w("WechatHandlerActivity", "bad request from WeChat", e);
        }
    }

    private static WXMediaMessage convert(com.tencent.mm.opensdk.modelmsg.WXMediaMessage in) {
        if (in == null) {
            return null;
        }
        WXMediaMessage out = new WXMediaMessage();
        out.title = in.title;
        out.description = in.description;
        out.thumbData = in.thumbData;
        if (in.mediaObject instanceof com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) {
            com.tencent.mm.opensdk.modelmsg.WXAppExtendObject o =
                    (com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) in.mediaObject;
            WXAppExtendObject ext = new WXAppExtendObject(o.extInfo, o.filePath);
            ext.fileData = o.fileData;
            out.mediaObject = ext;
        }
        return out;
    }
}
