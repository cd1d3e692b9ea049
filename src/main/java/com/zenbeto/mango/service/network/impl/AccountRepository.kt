/*
 * Implements the account operations by enqueueing Retrofit calls from ServiceHolder.service and
 * adapting their results to the caller's Callback. Avatar upload takes two steps: the image is
 * posted as multipart, then its CDN URL, passed through extractCode, is written to the profile
 * through modifyAccountInfo, whose LoginCallback saves the returned Account. Each method stores
 * its latest Call in its own field, replacing the previous one.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.AccountInfoApi
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.body.BodyBindQQ
import com.zenbeto.mango.service.network.body.BodyBindWx
import com.zenbeto.mango.service.network.body.BodyModifyAccountInfo
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response

import java.io.File

/**
 * 用户账户信息查询和操作 Repository
 */
class AccountRepository : AccountInfoApi {
    private var accountCall: Call<Account>? = null
    private var uploadCall: Call<ImgUpLoad>? = null
    private var bindQqCall: Call<NoBody>? = null
    private var unbindQqCall: Call<NoBody>? = null
    private var bindWxCall: Call<NoBody>? = null
    private var unbindWxCall: Call<NoBody>? = null

    override fun modifyAccountInfo(wqCb: Callback, body: BodyModifyAccountInfo) {
        // Fails with code -1 only when avatar, nickname and gender are all null or empty; any one
        // field that is set lets the request go out.
        if (body.avator.isNullOrEmpty() && body.nickname.isNullOrEmpty() && body.gender.isNullOrEmpty()) {
            wqCb.onError("未指定修改项目", -1)
            return
        }
        accountCall = ServiceHolder.service.updateProfile(NetworkUtils.toRequestBody(body))
        accountCall!!.enqueue(LoginCallback(wqCb))
    }

    override fun uploadAvatar(wqCb: Callback, filePath: String) {
        // An empty path fails with code -1 before any file is read.
        if (filePath.isEmpty()) {
            wqCb.onError("未选择图片", -1)
            return
        }
        val img = File(filePath)
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), img)
        // The file goes under the form field "file" and is named by its full path.
        val multiBody = MultipartBody.Part.createFormData("file", filePath, requestFile)
        uploadCall = ServiceHolder.service.uploadAvatar(multiBody)
        uploadCall!!.enqueue(object : ApiCallback<ImgUpLoad>() {
            override fun onSuccess(response: Response<ImgUpLoad>) {
                // Forwards handleError and onFinish from the profile step to the original caller.
                val errorCallback = object : SessionErrorHandler() {
                    override fun handleError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }

                    override fun onFinish() {
                        wqCb.onFinish()
                    }
                }
                val info = BodyModifyAccountInfo()
                // A missing body falls back to a default ImgUpLoad.
                val img = response.body() ?: ImgUpLoad()
                info.avator = extractCode(img.cdnUrl)
                // Success reaches the caller only after this second request finishes.
                modifyAccountInfo(errorCallback, info)
            }

            // An upload failure goes to the caller directly and skips the profile update.
            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    override fun unbindQq(wqCb: Callback) {
        // Uses LogoutCallback, which finishes on success without reading the body.
        unbindQqCall = ServiceHolder.service.unbindQqOpenId()
        unbindQqCall!!.enqueue(LogoutCallback(wqCb))
    }

    override fun bindQq(wqCb: Callback, qqOpenId: String) {
        val body = BodyBindQQ()
        body.qqOpenId = qqOpenId
        bindQqCall = ServiceHolder.service.bindQqOpenId(NetworkUtils.toRequestBody(body))
        bindQqCall!!.enqueue(BindQqCallback(wqCb))
    }

    override fun unbindWx(wqCb: Callback) {
        // Uses DeleteAccountCallback, which likewise only finishes on success.
        unbindWxCall = ServiceHolder.service.unbindWxOpenId()
        unbindWxCall!!.enqueue(DeleteAccountCallback(wqCb))
    }

    override fun bindWx(wqCb: Callback, wxOpenId: String) {
        val body = BodyBindWx()
        body.wxOpenId = wxOpenId
        bindWxCall = ServiceHolder.service.bindWxOpenId(NetworkUtils.toRequestBody(body))
        bindWxCall!!.enqueue(BindWxCallback(wqCb))
    }
}
