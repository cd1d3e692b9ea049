/*
 * Base Retrofit callback that routes HTTP codes below 400 to onSuccess and everything else to
 * showError with a user-facing Chinese message. Error bodies are parsed as ErrorMsg JSON and
 * mapped through keyword rules. Transport failures get a network or bad-data message, and
 * cancelled calls reach neither abstract method.
 */
package com.zenbeto.mango.core.service.network.callback;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.zenbeto.mango.core.app.AppConfig;
import com.zenbeto.mango.core.service.network.bean.ErrorMsg;
import com.zenbeto.mango.core.util.DebugLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Api接口回调
 */
public abstract class ApiCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A null response is reported with code -1.
        if (response == null) {//服务器异常
            DebugLog.instance.logMango("response is null");
            showError("服务器繁忙，请稍后再试", -1);
        } else {
            int code = response.code();
            // Anything below 400 counts as success, so 3xx responses also reach onSuccess; the
            // body is serialized to the debug log first.
            if (400 > response.code()) {//成功
                DebugLog.instance.logMango(new Gson().toJson(response.body()));
                onSuccess(response);
            } else {//错误
                String msg = "服务器忙，请稍后再试";
                // If the error body is absent or cannot be parsed as ErrorMsg, or its error field
                // is null, the default busy message is kept.
                try {
                    String error = new Gson().fromJson(response.errorBody().string(), ErrorMsg.class).getError();
                    if (error != null) {
                        msg = error;
                    }
                } catch (Exception e) {
                    //可能解析失败
                }
                DebugLog.instance.logMango(msg + " , " + code);
                // The keyword rules run in order, but each replacement is Chinese text containing
                // none of the later keywords, so the first matching rule decides. Example:
                // "Request expired" becomes the check-system-time message and the code becomes
                // AppConfig's magic number, while "Unauthorized" keeps the HTTP status code.
                if (msg.contains("Forbidden") || msg.contains("Unauthorized")) {
                    msg = "请先登录";
                }
                if (msg.contains("expired") || msg.contains("Too early")) {
                    msg = "请检查系统时间设置";
                    code = AppConfig.instance.getMagicNumber();
                }
                if (msg.contains("signature")) {
                    msg = "系统超时啦！请稍后再试";
                }
                if (msg.contains("Entity") && msg.contains("locked")){
                    msg = "服务器忙，请稍后再试";
                }
                // ASCII commas are shown as full-width commas.
                showError(msg.replace(",", "，"), code);
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        DebugLog.instance.logMango(t.getMessage());
        // A cancelled call is only logged; showError is not called.
        if (call.isCanceled()) {
            DebugLog.instance.logMango("请求取消");
        } else if (t instanceof java.lang.IllegalStateException) {
            showError("服务器返回的数据有误", 0);
        } else {
            showError("请检查网络设置", 0);
        }
    }

    /**
     * 请求失败时的回调
     */
    protected abstract void showError(@NonNull String msg, final int code);

    /**
     * 当请求时，http status code < 400 时的回调
     */
    protected abstract void onSuccess(@NonNull Response<T> response);
}
