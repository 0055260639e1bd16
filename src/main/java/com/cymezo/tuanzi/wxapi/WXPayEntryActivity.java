/*
 * Receives WeChat Pay results and asks the server to confirm the order. onCreate and onNewIntent
 * pass the intent to the WeChat API object, which calls onResp. For a payment response with
 * errCode 0, the order id carried in extData is sent with the device's Android ID. A confirmed
 * order reloads the cut-out data and posts "success" on the "cut" bus channel. The activity
 * finishes as soon as the request is issued, without waiting for the answer.
 */
package com.cymezo.tuanzi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.cymezo.tuanzi.config.CutOutDataHolder;
import com.cymezo.tuanzi.entity.BaseBean;
import com.cymezo.tuanzi.http.HttpFactory;
import com.cymezo.tuanzi.utils.ToastUtils;
import com.cymezo.tuanzi.utils.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private final static String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;
    /**
     * Holds the subscription returned by the order-verification request.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // As with a reused login activity, a new callback arrives here and replaces the stored
        // intent before it is handled.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
        Log.d(TAG, "onPayFinish, errCode = " + resp.errStr);

        // 5：微信支付回调
        if (resp.getType() == 5) {
            // errCode 0 means the payment succeeded. Any other code shows the payment-failed toast
            // and sends nothing to the server.
            if (resp.errCode == 0) {
                ToastUtils.showLong("支付成功，正在验证订单...");
                // extData is the value attached to the payment request, read back here as the
                // order id.
                PayResp resp1 = (PayResp) resp;
                Log.d(TAG, "onPayFinish, errCode = " + resp1.extData);
                Map<String, Object> strMap = new HashMap<>();
                strMap.put("order_id", resp1.extData);
                // is_close is always sent as 0 from this path.
                strMap.put("is_close", 0);
                strMap.put("uuid", Util.getAndroidId(com.cymezo.tuanzi.utils.Util.getContext()));
                String strEntity = new Gson().toJson(strMap);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strEntity);
                // A server answer with success false and a failed request both show the same
                // order-verification-failed toast.
                mCompositeDisposable.add(HttpFactory.INSTANCE.wechatpayNotice(requestBody, new Consumer<BaseBean>() {
                    @Override
                    public void accept(BaseBean baseBean) throws Exception {
                        Log.d(TAG, "onPayFinish, basebean = " + baseBean.getSuccess());
                        if (baseBean.getSuccess()) {
                            CutOutDataHolder.Companion.get().reLoad();
                            LiveEventBus.get("cut").post("success");
                        } else
                            ToastUtils.showShort("订单验证失败！");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShort("订单验证失败！");
                    }
                }));
            } else
                ToastUtils.showShort("支付失败");
            // Runs for success and failure alike, while verification may still be pending. The
            // callbacks only show toasts, reload data and post events, and use no members of this
            // activity.
            finish();
        }
    }
}
