// Stand-in for the Alipay SDK (not served by any registry): always answers unpaid. payV2 returns
// resultStatus "6001" (the user cancelled), never "9000", unless a test has called setTestResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile Map<String, String> testResult;

    /**
     * For tests only (app code never calls it): the map every later payV2 returns, e.g. resultStatus
     * "9000" to act as paid; null restores the unpaid answer.
     */
    public static void setTestResult(Map<String, String> result) {
        testResult = result == null ? null : new HashMap<>(result);
    }

    public PayTask(Activity activity) {
    }

    /** Returns resultStatus, result and memo, as Alipay does. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return answer(testResult);
    }

    /**
     * What payV2 and AuthTask.authV2 return: a copy of the test-forced map, or without one resultStatus
     * "6001" (the user cancelled).
     */
    static Map<String, String> answer(Map<String, String> forced) {
        if (forced != null) {
            return new HashMap<>(forced);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
