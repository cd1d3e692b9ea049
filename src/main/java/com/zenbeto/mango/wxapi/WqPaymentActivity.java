/*
 * Runs one WeChat payment and returns the outcome through setResult with RESULT_CODE_PAY and the
 * extras pay_result, error_msg and extra_msg. An instance started with a JSON charge extra creates
 * a WxPayHandler, stores it and the app id in PayState, and sends the request. An instance started
 * without one hands its intent to the stored handler as a callback. payStatus goes from 0 to 1
 * when the request is sent, from 1 to 2 on pause, and back to 0 on a response or finish.
 * PayState.errCode holds the response code, and -10 marks it as already reported.
 */
package com.zenbeto.mango.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenbeto.mango.R;

import java.util.LinkedHashMap;

public class WqPaymentActivity extends Activity
{
	public static final int REQUEST_CODE_PAY = 1096;
	public static final int RESULT_CODE_PAY = 1097;
	private WxPayHandler wxHandler;
	public int payStatus = 0;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String charge = null;
		try
		{
			charge = intent.getStringExtra("charge");
		}
		catch (Exception e){}
		if (charge != null)
		{
			// Every value in the charge JSON is read as a string; keys such as appid, partnerid
			// and sign later fill the PayReq.
			LinkedHashMap<String, String> chargeMap = new Gson().fromJson(charge, new TypeToken<LinkedHashMap<String, String>>(){}.getType());
			// handler
			String appId = chargeMap.get("appid");
			PayState.getInstance().appId = appId;
			wxHandler = new WxPayHandler(this, appId);
			// pay
			if(wxHandler.isWeChatInstalled(getApplicationContext()))
			{
				this.payStatus = 1;
				PayState.getInstance().handler = wxHandler;
				wxHandler.sendPayRequest(chargeMap);
			}
			else
			{
				PayState.getInstance().errCode = -1;
				this.finishPaymentWithMessage("invalid", getString(R.string.pay_wx_not_installed));
			}
		}
		else
		{
			// With no charge extra, this instance was launched to deliver a result, so it
			// registers as the pending activity before the handler parses its intent.
			if (PayState.getInstance().handler != null)
			{
				PayState.getInstance().handler.setPendingActivity(this);
				PayState.getInstance().handler.handleIntent(getIntent());
			}
		}
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		if (PayState.getInstance().handler != null) PayState.getInstance().handler.handleIntent(getIntent());
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Status 2 means the app paused after sending and resumed before any response reset the
		// status, so the payment counts as failed; status 0 with a code not yet marked -10 reports
		// that code.
		if (payStatus == 2)
			this.finishPaymentWithMessage("fail", getString(R.string.pay_fail));
		else if (payStatus == 0 && PayState.getInstance().errCode != -10)
			this.reportWxResult();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		if (payStatus == 1) payStatus = 2;
	}
	@Override
	public void onBackPressed()
	{
		PayState.getInstance().handler = null;
		PayState.getInstance().appId = null;
		Intent intent = new Intent();
		intent.putExtra("pay_result", "fail");
		intent.putExtra("error_msg", getString(R.string.pay_fail));
		setResult(RESULT_CODE_PAY, intent);
		super.onBackPressed();
	}

	public void reportWxResult()
	{
        int errCode = PayState.getInstance().errCode;
		// Example: code 0 gives success with empty messages, -2 gives cancel, and -1 gives fail
		// with extra_msg wx_err_code:-1.
		switch (errCode)
        {
            case 0:
				this.finishPayment("success");
                break;
            case -2:
				this.finishPaymentWithMessage("cancel", getString(R.string.pay_cancel));
                break;
            default:
				this.finishPaymentWithDetail("fail", getString(R.string.pay_fail), "wx_err_code:" + errCode);
                break;
        }
		// Marks the code as reported so a later onResume does not report it again.
		PayState.getInstance().errCode = -10;
	}

	public void finishPayment(String result)
    {
    	this.finishPaymentWithMessage(result, "");
    }

	public void finishPaymentWithMessage(String result, String errMsg)
    {
    	this.finishPaymentWithDetail(result, errMsg, "");
    }

	public void finishPaymentWithDetail(String result, String errMsg, String extraMsg)
    {
    	// Closes the separate callback instance, if any, before clearing the shared state that the
    	// next payment reuses.
    	if (PayState.getInstance().handler != null) PayState.getInstance().handler.finishActivity();
        PayState.getInstance().handler = null;
        PayState.getInstance().appId = null;
        this.payStatus = 0;
        Intent intent = new Intent();
        intent.putExtra("pay_result", result);
        intent.putExtra("error_msg", errMsg);
        intent.putExtra("extra_msg", extraMsg);
        setResult(RESULT_CODE_PAY, intent);
        finish();
    }
}
