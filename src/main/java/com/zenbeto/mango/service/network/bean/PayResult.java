/*
 * Reads a payment result map into two strings that are never null. A null map, a missing key or a
 * null value each leaves "", and keys other than resultStatus and result are ignored.
 */
package com.zenbeto.mango.service.network.bean;

import java.util.Map;

/**
 * 支付宝支付结果：PayTask.payV2 返回的 resultStatus、result
 * resultStatus 为 "9000" 表示支付成功，其它为未支付
 */
public class PayResult {
    private String resultStatus = "";
    private String result = "";

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            // A null value becomes "", so both getters return non-null strings.
            String value = entry.getValue() == null ? "" : entry.getValue();
            if ("resultStatus".equals(entry.getKey())) {
                resultStatus = value;
            } else if ("result".equals(entry.getKey())) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
