/*
 * Handles work-order requests: loading damage data, creating work orders from prepared bodies, and
 * a combined flow that uploads photos first. createWorkOrder starts one upload per file path and
 * collects the returned CDN URLs in the shared photo list. Only when that list reaches the number
 * of paths does it build a BodyCreateWorkOrderNew and hand it to createWorkOrderNew. Results are
 * cached in fields and exposed through the workOrder and damage properties, which give blank
 * objects until a request succeeds.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.service.network.requestBody
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.WorkOrderApi2
import com.zenbeto.mango.service.network.bean.DamageBean
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrder
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrderNew
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import java.io.File

class WorkOrderService: WorkOrderApi2 {

    private var workOrderCall: Call<WorkOrder>? = null

    private var _workOrder: WorkOrder? = null

    private var damageBean: DamageBean? = null

    private var uploadCall: Call<ImgUpLoad>? = null

    private var damageCall: Call<DamageBean>? = null

    private var photoPaths: MutableList<String>? = null

    override fun loadWorkOrder(wqCb: Callback) {
        // Fetches the data behind the damage property; each success replaces any earlier
        // damageBean.
        damageCall = ServiceHolder.getService().getStockProblemFeedback()
        damageCall!!.enqueue(object : ApiCallback<DamageBean>() {
            override fun onSuccess(response: Response<DamageBean>) {
                damageBean = response.body() ?: DamageBean::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun createWorkOrderByBody(wqCb: Callback, body: BodyCreateWorkOrder) {
        // Checks run in order, and each failure returns code -1 with no request: first a missing
        // type, then stock for one type value, then order for another; other types need neither
        // field.
        if (body.type == null) {
            wqCb.onError("未指定工单类型", -1)
            return
        }
        if (body.type == Constants.OP_WORK_ORDER_TYPE_MAP.车辆问题) {
            if (body.stock == null) {
                wqCb.onError("未填写车辆编号", -1)
                return
            }
        }
        if (body.type == Constants.OP_WORK_ORDER_TYPE_MAP.订单问题) {
            if (body.order == null) {
                wqCb.onError("未选择订单", -1)
                return
            }
        }
        workOrderCall = ServiceHolder.getService().createWorkOrder(body.requestBody())
        workOrderCall!!.enqueue(object : ApiCallback<WorkOrder>() {
            override fun onSuccess(response: Response<WorkOrder>) {
                _workOrder = response.body() ?: WorkOrder::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun createWorkOrderNew(wqCb: Callback, body: BodyCreateWorkOrderNew) {
        if (body.type == null) {
            wqCb.onError("未指定工单类型", -1)
            return
        }
        // Unlike createWorkOrderByBody, only the type is checked here, and the body goes to
        // createWorkOrderV7.
        workOrderCall = ServiceHolder.getService().createWorkOrderV7(body.requestBody())
        workOrderCall!!.enqueue(object : ApiCallback<WorkOrder>() {
            override fun onSuccess(response: Response<WorkOrder>) {
                _workOrder = response.body() ?: WorkOrder::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun createWorkOrder(wqCb: Callback, type: Int, summarize: Int, _order: String, _stock: String, _description: String, filePath: List<String>, damage: List<Int>, affectRide: Int) {
        // Clearing first makes the size check below count only this call's uploads; an empty
        // filePath sends nothing and never calls wqCb.
        getPictures().clear()
        filePath.forEach {
            // Each file is sent as a multipart part named file, with its path as the file name.
            val requestFile = MultipartBody.Part.createFormData("file", it, RequestBody.create(MediaType.parse("multipart/form-data"), File(it)))
            // All uploads are enqueued without waiting, so uploadCall ends up holding only the
            // last one, and URLs are added in completion order rather than filePath order.
            uploadCall = ServiceHolder.getService().uploadReportedAbuseImage(requestFile)
            uploadCall!!.enqueue(object : ApiCallback<ImgUpLoad>() {
                override fun onSuccess(response: Response<ImgUpLoad>) {
                    // A null body becomes an empty ImgUpLoad, whose cdnUrl is still added and
                    // counts toward the total.
                    val bean = response.body() ?: ImgUpLoad::class.java.newInstance()
                    // The URL list comes from getPictures and is cleared when this method starts.
                    // The work order is submitted only when its size equals filePath.size.
                    getPictures().add(bean.cdnUrl)
                    // Submit the work order once every photo has been uploaded
                    if (getPictures().size == filePath.size) {
                        createWorkOrderNew(object : Callback{
                            override fun onFinish() {
                                wqCb.onFinish()
                            }

                            override fun onError(reason: String, errorCode: Int) {
                                wqCb.onError(reason, errorCode)
                            }
                        }, BodyCreateWorkOrderNew().apply {
                            this.type = type
                            this.summarize = summarize
                            this.order = _order
                            this.stock = _stock
                            this.description = _description
                            this.damagePart = damage.toMutableList()
                            // Only the value 1 maps to true; any other affectRide value becomes
                            // false.
                            this.isAffectRide = affectRide == 1
                            // photos receives the same list object that getPictures returns, not a
                            // copy.
                            this.photos = getPictures()
                        })
                    }
                }

                override fun showError(reason: String, errorCode: Int) {
                    // Each failed upload reports its own onError here, and because the URL count
                    // then stays short of filePath.size, no work order is submitted.
                    wqCb.onError(reason, errorCode)
                }
            })

        }
    }

    override val workOrder: WorkOrder get() {
        if (_workOrder == null)
            _workOrder = WorkOrder()
        return _workOrder!!
    }

    override val damage: DamageBean get() {
        if (damageBean == null)
            damageBean = DamageBean()
        return damageBean!!
    }

    override fun getPictures(): MutableList<String> {
        if (photoPaths == null)
            photoPaths = mutableListOf()
        return photoPaths!!
    }
}
