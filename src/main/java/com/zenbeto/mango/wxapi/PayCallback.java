/*
 * Operations a payment handler offers to WqPaymentActivity, which keeps the active handler in
 * PayState.
 */
package com.zenbeto.mango.wxapi;

import android.content.Intent;

import java.util.LinkedHashMap;

interface PayCallback
{
    void handleIntent(Intent intent);
    void sendPayRequest(LinkedHashMap<String, String> params);
    void finishActivity();
    void retryIntent();
    void setPendingActivity(WqPaymentActivity pendingPayActivity);
}
