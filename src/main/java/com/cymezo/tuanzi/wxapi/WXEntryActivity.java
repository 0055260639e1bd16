/*
 * Receives WeChat callbacks for this app and turns an authorization result into either a login or
 * an account bind. onCreate and onNewIntent both hand the current intent to the WeChat API object,
 * which calls back onResp on this activity. A share result only closes the screen. An
 * authorization success posts the returned code to the server as JSON, and the static state field
 * picks the request: "login" selects login, and any other value, including the default empty
 * string, selects bind. Every branch of onResp ends by finishing the activity.
 */
package com.cymezo.tuanzi.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.google.gson.Gson;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.cymezo.tuanzi.R;
import com.cymezo.tuanzi.entity.BaseBean;
import com.cymezo.tuanzi.entity.LoginBean;
import com.cymezo.tuanzi.http.HttpFactory;
import com.cymezo.tuanzi.ui.welcome.WelActivity;
import com.cymezo.tuanzi.utils.SPUtils;
import com.cymezo.tuanzi.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * <p >描述：进行微信登录结果跳转的处理
 **/

public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler {
    private static String TAG = "TZ.WXEntryActivity";
    /**
     * Holds the last authorization response. It is public and static, so it can still be read
     * after this activity has finished.
     */
    public static BaseResp resp = null;
    /**
     * Holds the code taken from the last authorization response. It is set whatever the response's
     * error code was.
     */
    public static String code = null;
    //标记是登录还是app绑定 login or bind
    public static String state = "";
    /**
     * Set in onCreate; onNewIntent uses it without checking, so it depends on onCreate having run
     * first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        try {
            Intent intent = getIntent();
            // handleIntent reads the callback carried by the intent and invokes onReq or onResp on
            // this handler. If it throws, the activity closes instead of staying open with nothing
            // to show.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this callback instead of the launch intent.
        // A reused instance receives new callbacks here, not through onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests sent from WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A share callback only closes. Every other type is treated as a SendAuth login or bind
        // response below.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            //微信分享回调
            finish();
        } else {
            if (resp != null) {
                this.resp = resp;
                // The response is cast to SendAuth.Resp and its code kept in the static fields
                // before the switch on errCode.
                this.code = ((SendAuth.Resp) resp).code;
            }
            // Denied and cancelled responses only log and close. ERR_OK runs the server call. Any
            // other code closes without a message.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    //发送被拒绝
                    Log.d(TAG, "onResp: 发送请求被拒绝");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    //用户取消
                    Log.d(TAG, "onResp: 用户取消");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    //发送成功
                    if (state.equals("login")) {
                        // The login body is the code plus a fixed phone_type of "a". Serialized by
                        // Gson, it gives a body such as {"code":"abc","phone_type":"a"}.
                        Map<String, String> codeMap = new HashMap<>();
                        codeMap.put("code", ((SendAuth.Resp) resp).code);
                        codeMap.put("phone_type", "a");

                        String strEntity = new Gson().toJson(codeMap);
                        // OkHttp encodes the string with the charset named in the media type, here
                        // UTF-8.
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strEntity);

                        // The first consumer gets the parsed response and the second gets a failed
                        // request. The completion action does nothing.
                        HttpFactory.INSTANCE.login("wechat", requestBody, new Consumer<LoginBean>() {
                            @Override
                            public void accept(LoginBean loginBean) throws Exception {
                                if (loginBean.getSuccess()) {
                                    //登录成功
                                    SPUtils.getInstance().put("token", "jwt " + loginBean.getData().getAccess_token());
                                    // The token is saved with a "jwt " prefix before setToken is
                                    // called on the factory.
                                    HttpFactory.INSTANCE.setToken();
                                    finish();
                                    WelActivity.Companion.finishActivity();
                                } else {
                                    finish();
                                    // finish only schedules destruction, so the activity can still
                                    // serve as the context for the toast string afterwards.
                                    ToastUtils.showShort(WXEntryActivity.this.getString(R.string.wechat_login_error));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                finish();
                                ToastUtils.showShort(WXEntryActivity.this.getString(R.string.wechat_login_error));
                                Log.d(TAG, String.valueOf(throwable.getMessage()));
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {

                            }
                        });
                    } else {
                        // The bind body carries only the code, without the phone_type field that
                        // login sends.
                        Map<String, String> codeMap = new HashMap<>();
                        codeMap.put("code", ((SendAuth.Resp) resp).code);

                        String strEntity = new Gson().toJson(codeMap);
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strEntity);

                        // Unlike login, bind is given no completion action.
                        HttpFactory.INSTANCE.bind("wechat", requestBody, new Consumer<BaseBean>() {
                            @Override
                            public void accept(BaseBean baseBean) throws Exception {
                                if (baseBean.getSuccess()) {
                                    //微信绑定成功
                                    finish();
                                    // Posts true on the "user_center" bus channel so that
                                    // observers of that channel learn the bind succeeded.
                                    LiveEventBus.get("user_center").post(true);
                                } else {
                                    // A rejected bind shows the server's own error message. A
                                    // failed request shows the connection error.
                                    ToastUtils.showShort(baseBean.getError_message());
                                    finish();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                finish();
                                // A failed bind request shows the connection-error string; a
                                // failed login request shows the login-error string instead.
                                ToastUtils.showShort(WXEntryActivity.this.getString(R.string.linkerror));
                            }
                        });
                    }
                    break;
                default:
                    finish();
                    break;
            }
        }

    }

    /**
     * A non-null message from WeChat relaunches this app through its package's launch intent.
     */
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null) {
            Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(iLaunchMyself);
        }
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            // 微信终端返回给第三方的关于该消息的内容
        }
    }
}
