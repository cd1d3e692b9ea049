/*
 * Links WqPaymentActivity to the WeChat open SDK: it builds a PayReq from the charge map and sends
 * it, then takes the SDK's callbacks. Intents reach the SDK through handleIntent or retryIntent,
 * and the SDK calls back onResp. A payment response stores its code in PayState, resets the
 * sending activity's payStatus, closes any pending callback instance and makes the sending
 * activity report the result. activity is the instance that sent the request; pendingActivity is a
 * second instance launched to deliver the callback.
 */
package com.zenbeto.mango.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedHashMap;
import java.util.List;

class WxPayHandler implements IWXAPIEventHandler, PayCallback
{
    private WqPaymentActivity activity;
    private WqPaymentActivity pendingActivity;
    private IWXAPI api;

    WxPayHandler(WqPaymentActivity activity, String appId)
    {
        this.activity = activity;
        api = WXAPIFactory.createWXAPI( this.activity.getApplicationContext(), appId );
    }

    @Override
    public void handleIntent(Intent intent)
    {
        api.handleIntent(intent, this);
    }

    @Override
    public void sendPayRequest(LinkedHashMap<String, String> params)
    {
        try {
            String wx_app_id = params.get("appid");
            api.registerApp(wx_app_id);
            api.handleIntent(activity.getIntent(), this);

            // Each PayReq field is copied from its lower-case key in the charge map; a missing key
            // leaves that field null.
            PayReq request = new PayReq();
            request.appId = wx_app_id;
            request.partnerId = params.get("partnerid");
            request.prepayId = params.get("prepayid");
            request.nonceStr = params.get("noncestr");
            request.timeStamp = params.get("timestamp");
            request.packageValue = params.get("package");
            request.sign = params.get("sign");
            api.sendReq(request);
        } catch (Exception e) { /*如果支付失败, 不进行崩溃处理*/}
    }

    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void finishActivity()
    {
        if (pendingActivity != null) pendingActivity.finish();
    }

    @Override
    public void retryIntent()
    {
        api.handleIntent(activity.getIntent(), this);
    }

    @Override
    public void onResp(BaseResp baseResp)
    {
        // Only payment responses are handled; other response types are ignored.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            activity.payStatus = 0;
            PayState.getInstance().errCode = baseResp.errCode;
            if (pendingActivity != null)
            {
                pendingActivity.finish();
                pendingActivity = null;
            }
            activity.reportWxResult();
        }
    }

    @Override
    public void setPendingActivity(WqPaymentActivity pendingPayActivity)
    {
        // The argument must not be null; the sending activity itself is never stored, so
        // finishActivity cannot close it.
        if (!pendingPayActivity.equals(activity)) pendingActivity = pendingPayActivity;
    }

    public boolean isWeChatInstalled(Context context) {
        // Scans every installed package for the WeChat package name; flag 0 asks for basic package
        // info only.
        List<PackageInfo> pack = context.getPackageManager().getInstalledPackages(0);
        if (pack != null)
        {
            for (int i = 0; i < pack.size(); i++) {
                String pn = pack.get(i).packageName;
                if (pn.equals("com.tencent.mm"))
                    return true;
            }
        }
        return false;
    }
}
