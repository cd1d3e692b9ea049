// Stand-in for the Alipay SDK (not served by any registry): account authorisation. With no Alipay
// installed nothing is authorised: authV2 answers resultStatus "6001" (the user cancelled) unless a
// test has called setTestResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    private static volatile Map<String, String> testResult;

    /**
     * For tests only (app code never calls it): the map every later authV2 returns, e.g.
     * resultStatus "9000" and result "success=true&result_code=200&auth_code=…"; null restores the
     * unauthorised answer.
     */
    public static void setTestResult(Map<String, String> result) {
        testResult = result == null ? null : new HashMap<>(result);
    }

    public AuthTask(Activity activity) {
    }

    /** Returns resultStatus, result and memo, as Alipay does. */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.answer(testResult);
    }
}
