/*
 * Declares the Retrofit service for the app's HTTP API: orders and reservations, wallet, balance
 * and deposit bills, payment tickets, coupons, account and login, records, and multipart image
 * uploads. Retrofit builds an implementation from these annotations at runtime. Each method tags
 * its request with static headers taken from the file-level constants: one MangoDomain value on
 * every method, and usually a MangoSign and a MangoConvert value as well. Caller-built RequestBody
 * values are sent as they are, while query objects are turned into strings. Nothing goes over the
 * network until the returned Call is executed or enqueued, and the interface holds no state of its
 * own.
 */
package com.zenbeto.mango.service.network

import com.google.gson.JsonObject
import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.bean.DepositOperationAd
import com.zenbeto.mango.core.service.bean.MyWalletBean
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.service.bean.Token
import com.zenbeto.mango.core.service.bean.UserInfo
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.service.network.bean.AdConfigBean
import com.zenbeto.mango.service.network.bean.AdPay
import com.zenbeto.mango.service.network.bean.AdPayDetailBean
import com.zenbeto.mango.service.network.bean.AliAuthBean
import com.zenbeto.mango.service.network.bean.BWithDrawBean
import com.zenbeto.mango.service.network.bean.BalanceDetailedBean
import com.zenbeto.mango.service.network.bean.BillGift
import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.service.network.bean.BorrowBean
import com.zenbeto.mango.service.network.bean.CardBean
import com.zenbeto.mango.service.network.bean.CardCommutesBean
import com.zenbeto.mango.service.network.bean.CardListBean
import com.zenbeto.mango.service.network.bean.CertBean
import com.zenbeto.mango.service.network.bean.ConfigObject
import com.zenbeto.mango.service.network.bean.Coupon
import com.zenbeto.mango.service.network.bean.CouponBean
import com.zenbeto.mango.service.network.bean.CouponCardListBean
import com.zenbeto.mango.service.network.bean.CreateOrderResult
import com.zenbeto.mango.service.network.bean.Credit
import com.zenbeto.mango.service.network.bean.CreditDetail
import com.zenbeto.mango.service.network.bean.DamageBean
import com.zenbeto.mango.service.network.bean.DestinationDetialBean
import com.zenbeto.mango.service.network.bean.DispatchBean
import com.zenbeto.mango.service.network.bean.FinishOrderBean
import com.zenbeto.mango.service.network.bean.FinishOrderEvaluate
import com.zenbeto.mango.service.network.bean.FinishOrderStatusBean
import com.zenbeto.mango.service.network.bean.FreeDialogBean
import com.zenbeto.mango.service.network.bean.FreePageBean
import com.zenbeto.mango.service.network.bean.GBCZBean
import com.zenbeto.mango.service.network.bean.GBRechargeBean
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.bean.InComeBean
import com.zenbeto.mango.service.network.bean.InvestFriendBean
import com.zenbeto.mango.service.network.bean.InvestShareBean
import com.zenbeto.mango.service.network.bean.JoinBikeBean
import com.zenbeto.mango.service.network.bean.JoinBikeOrder
import com.zenbeto.mango.service.network.bean.JoinOrder
import com.zenbeto.mango.service.network.bean.MainTipBean
import com.zenbeto.mango.service.network.bean.MarginListBean
import com.zenbeto.mango.service.network.bean.MyInvitationBean
import com.zenbeto.mango.service.network.bean.NumberResult
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.OrderAndReservation
import com.zenbeto.mango.service.network.bean.OrderDetail
import com.zenbeto.mango.service.network.bean.ReceiptBean
import com.zenbeto.mango.service.network.bean.ReceiptHistoryBean
import com.zenbeto.mango.service.network.bean.RecepitInformationPreBean
import com.zenbeto.mango.service.network.bean.RedpacketRecordBean
import com.zenbeto.mango.service.network.bean.RefundReason
import com.zenbeto.mango.service.network.bean.ReservationAndStock
import com.zenbeto.mango.service.network.bean.ScanStockDetail
import com.zenbeto.mango.service.network.bean.SchoolCheckFailReason
import com.zenbeto.mango.service.network.bean.SchoolCheckInfo
import com.zenbeto.mango.service.network.bean.SetPassWordBean
import com.zenbeto.mango.service.network.bean.ShareInfoBean
import com.zenbeto.mango.service.network.bean.StockAndPark
import com.zenbeto.mango.service.network.bean.StockDetail
import com.zenbeto.mango.service.network.bean.StudyCenterList
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.bean.TicketChargeGB
import com.zenbeto.mango.service.network.bean.UninvestFriendBean
import com.zenbeto.mango.service.network.bean.VideoList
import com.zenbeto.mango.service.network.bean.WithDrawPageBean
import com.zenbeto.mango.service.network.bean.WithdrawRecordBean
import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.bean.YetxBean

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

private const val domain_old = "MangoDomain:domain_old"
/**
 * Sends header MangoSign with value sign_old. It goes with domain_old on most methods;
 * getFirstScreenAd and the oss multipart uploads are the only old-domain methods that send no
 * MangoSign header.
 */
private const val sign_old = "MangoSign:sign_old"
/**
 * Sends MangoConvert with value nobody. It appears only on methods typed Call<NoBody>, but several
 * other NoBody methods use joker_json_old instead, so the return type alone does not tell which
 * header a method sends.
 */
private const val convert_nobody = "MangoConvert:nobody"
/**
 * Used only with domain_old and never with a MangoSign header: on getFirstScreenAd and on each oss
 * upload that returns ImgUpLoad.
 */
private const val convert_open_json = "MangoConvert:open_json"
/**
 * This is the most frequent converter marker here, and it only ever appears together with
 * domain_old and sign_old.
 */
private const val convert_joker_json_old = "MangoConvert:joker_json_old"
/**
 * The three v4 constants are always used as a full set. Besides the dotted client/v4 paths, they
 * also tag getRegionData, getStockData and getUserInfo, which sit under v8, v6 and v5 paths.
 */
private const val domain_v4 = "MangoDomain:domain_v4"
private const val sign_v4 = "MangoSign:sign_v4"
private const val convert_joker_json_v4 = "MangoConvert:joker_json_v4"

/**
 * Every method only describes a request. A returned Call can run once through execute or enqueue,
 * and a retry needs clone().
 */
interface MangoApi {
    //获取当前运营中活动
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/operation/activityCenter")
    fun getActivityCenter(): Call<MutableList<BorrowBean>>

    //消费记录接口v7
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/balanceBill/consume")
    fun getConsumeBillsV7(@Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number): Call<List<BillNew>>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST
    fun postUrl(@Url url: String, @Body body: RequestBody): Call<AdPay>

    /**
     * Kotlin callers that leave out plat send plat=Android. Java callers must pass it themselves,
     * because Kotlin default arguments on an interface method are not visible from Java. No
     * MangoSign header is attached here.
     */
    @Headers("$domain_old", "$convert_open_json")
    @GET("guide/firstScreenAdV2")
    fun getFirstScreenAd(@Query("lngLat") lngLat: String, @Query("plat") plat: String = "Android"): Call<AdConfigBean>

    //充值记录接口v7
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/balanceBill/balanceRecharge")
    fun getBalanceRechargeBills(@Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number): Call<List<GBCZBean>>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/balanceBill/mangobalanceRecharge")
    fun getMangoBalanceRechargeBills(@Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number): Call<List<BillNew>>

    //押金记录
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    @GET("client/v4/finance.depositBill")
    fun getDepositBills(@Query("query") query: JsonObject, @Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number, @Query("selector") selector: String, @Query("populateSelector") populateSelector: JsonObject): Call<List<BillNew>>

    //余额充值记录
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    @GET("client/v4/finance.balanceBill/recharge")
    fun getRechargeBills(@Query("query") query: JsonObject, @Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number, @Query("selector") selector: String, @Query("populateSelector") populateSelector: JsonObject): Call<List<BillNew>>

    //余额收支明细
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    @GET("client/v4/finance.balanceBill/consume")
    fun getConsumeBills(@Query("query") query: JsonObject, @Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number, @Query("selector") selector: String, @Query("populateSelector") populateSelector: JsonObject): Call<List<BillNew>>

    //押金退款
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v2/account/wallet/depositRefund")
    fun refundDeposit(@Body body: RequestBody): Call<WalletNew>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/account/wallet/balance")
    fun updateWalletBalance(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/account/wallet/withdraw")
    fun withdrawWallet(@Body body: RequestBody): Call<NoBody>

    //获取支付宝授权
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/account/user/alipayAuth")
    fun getAlipayAuth(): Call<AliAuthBean>

    /**
     * This is the sibling of transformMangoBalance, which PUTs to the
     * balance/transformMangoBalance path below this one. Both take a caller-built body and are
     * typed NoBody.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/account/wallet/transformBalance")
    fun transformBalance(@Body body: RequestBody): Call<NoBody>

    /**
     * This v1 ticket call carries convert_nobody, unlike the v7 wallet PUTs around it, which use
     * joker_json_old.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @PUT("client/v1/finance/ticket/refundAccount")
    fun refundAccount(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/account/wallet/balance/transformMangoBalance")
    fun transformMangoBalance(@Body body: RequestBody): Call<NoBody>

    //生成余额充值订单
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v5/finance/ticket/balance")
    fun createBalanceCharge(@Body body: RequestBody): Call<TicketCharge>

    //余额充值使用
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/balance")
    fun createBalanceChargeGB(@Body body: RequestBody): Call<TicketChargeGB>

    /**
     * The amount is sent exactly as Number.toString() renders it, so 50 and 50.0 are different
     * query values. On the JVM, java.util.ArrayList is the same class as Kotlin's ArrayList.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/account/rechargeCoupon/available")
    fun getAvailableRechargeCoupons(@Query("rechargeAmount") rechargeAmount: Number): Call<ArrayList<CouponBean>>

    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v1/account/verify")
    fun verifyAccount(@Body body: RequestBody): Call<NoBody>

    //取消退押金申请
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v2/account/wallet/cancelDepositRefund")
    fun cancelDepositRefund(): Call<WalletNew>

    /**
     * Sends a DELETE with no body to the same v1 token path that refreshToken PUTs to. createToken
     * instead POSTs to the v5 token path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @DELETE("client/v1/account/token")
    fun deleteToken(): Call<NoBody>

    /**
     * Pages by a lastId value rather than by skip and limit. The parameter is a non-null String,
     * so every request includes lastId.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v1/order")
    fun getOrders(@Query("lastId") lastId: String): Call<MutableList<Order>>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v2/order/latest")
    fun getLatestOrder(): Call<Order>

    //新建订单
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v5/order")
    fun createOrder(@Body body: RequestBody): Call<CreateOrderResult>

    //新建订单
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/order")
    fun createOrderV7(@Body body: RequestBody): Call<CreateOrderResult>

    //承租 发起余额支付
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("touringCar/v1/finance/balance")
    fun createTouringBalancePay(@Body body: RequestBody): Call<AdPay>

    //订单详情
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v1/order/{id}")
    fun getOrderDetail(@Path("id") id: String): Call<OrderDetail>

    /**
     * Takes a body and decodes the updated Order. unlockOrder below hits the sibling unLock path
     * without a body.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v5/order/order/lockWithExpires")
    fun lockOrderWithExpires(@Body body: RequestBody): Call<Order>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v5/order/order/unLock")
    fun unlockOrder(): Call<Order>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/order/order/cancelOrderAfterScan")
    fun cancelOrderAfterScan(@Body body: RequestBody): Call<NoBody>

    /**
     * PUTs to the v5 snap path and decodes OrderAndReservation, the same type as
     * getProcessingOrder. getOrderSnapStatus PUTs to the v7 snap path and decodes
     * FinishOrderStatusBean instead.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v5/order/order/snap")
    fun snapOrder(): Call<OrderAndReservation>

    //拍照还车
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v8/order/order/takePhotoFinishOrder")
    fun finishOrderWithPhoto(@Body body: RequestBody): Call<NoBody>

    /**
     * Retrofit fills {id} from orderId and URL-encodes it, so a slash inside the value is sent as
     * %2F rather than starting a new path segment.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/order/order/{id}/badOrderReason")
    fun submitBadOrderReason(@Path("id") orderId: String, @Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/order/order/{id}/reasonForOutsideParkingLot")
    fun submitOutsideParkingReason(@Path("id") orderId: String, @Body body: RequestBody): Call<NoBody>

    /**
     * Body-less PUT, so the server has only the signed headers to go on.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/order/order/finishUnPaidOrder")
    fun finishUnpaidOrder(): Call<NoBody>

    /**
     * This refund and createEnsurePriceCharge below both use the v5 ensurePrice endpoints. The
     * charge returns a TicketCharge.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v5/account/coupon/ensurePriceRefund")
    fun refundEnsurePrice(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v5/finance/ensurePrice")
    fun createEnsurePriceCharge(@Body body: RequestBody): Call<TicketCharge>

    /**
     * Although the name starts with get, this is a body-less PUT to the v7 snap path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/order/order/snap")
    fun getOrderSnapStatus(): Call<FinishOrderStatusBean>

    /**
     * Takes the same body and result types as finishOrderFriendlyV8. The two differ only in the v7
     * and v8 path segment.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/order/order/friendlyFinish")
    fun finishOrderFriendly(@Body body: RequestBody): Call<FinishOrderBean>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v8/order/order/friendlyFinish")
    fun finishOrderFriendlyV8(@Body body: RequestBody): Call<FinishOrderBean>

    /**
     * A v8 path sent with the v4 header set. city is a plain String query.
     */
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    @GET("client/v8/homePage/regionData")
    fun getRegionData(@Query("city") city: String): Call<NearRegions>

    /**
     * lngLat is passed as one caller-formatted string, and Retrofit only URL-encodes it.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v6/checkDestinationStatus")
    fun getDestinationStatus(@Query("lngLat") lngLat: String): Call<DestinationDetialBean>

    /**
     * Reads the reservation. createReservation POSTs to the same path, and cancelReservation
     * DELETEs it.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v1/order/reservation")
    fun getReservation(): Call<ReservationAndStock>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v1/order/reservation")
    fun createReservation(@Body body: RequestBody): Call<ReservationAndStock>

    /**
     * Sends the type Int as a query parameter on a body-less DELETE, and uses convert_nobody,
     * unlike the GET and POST on this path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @DELETE("client/v1/order/reservation")
    fun cancelReservation(@Query("type") type: Int): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/order/order/processing")
    fun getProcessingOrder(): Call<OrderAndReservation>

    /**
     * The comment settings come from a client/v7/setting path, while submitUserComment POSTs to
     * the order path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/setting/userComment")
    fun getUserComment(): Call<FinishOrderEvaluate>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/order/order/userComment")
    fun submitUserComment(@Body body: RequestBody): Call<NoBody>

    /**
     * The trailing slash in the path is kept, so the request path ends in a slash.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v1/operation/stockProblemFeedBack/")
    fun getStockProblemFeedback(): Call<DamageBean>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/setting/polygonIntro")
    fun getPolygonIntro(): Call<MutableList<MainTipBean>>

    /**
     * Decodes into a java.util.ArrayList of MarginListBean.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/coupon/ensurePriceInfo")
    fun getEnsurePriceInfo(): Call<java.util.ArrayList<MarginListBean>>

    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v1/record/share")
    fun recordShare(@Body requestBody: RequestBody): Call<NoBody>

    /**
     * getShareInfo and postShare share this path. The POST has no body and uses convert_nobody.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/user/share")
    fun getShareInfo(): Call<ShareInfoBean>

    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v5/account/user/share")
    fun postShare(): Call<NoBody>

    @POST("client/v4/record/parkingLotPointAmendment")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun amendParkingLotPoint(@Body requestBody: RequestBody): Call<NoBody>

    @POST("client/v3/record/orderFinish")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun recordOrderFinish(@Body requestBody: RequestBody): Call<NoBody>

    /**
     * number and license are both required non-null strings and go into the query.
     */
    @GET("client/v1/ebike/stock/check")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun checkStockNumber(@Query("number") number: String, @Query("license") license: String): Call<NumberResult>

    /**
     * isScanQR goes out as true or false, the result of Boolean.toString().
     */
    @GET("client/v7/ebike/stock/number")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getStockDetailByNumber(@Query("number") number: String, @Query("license") license: String, @Query("isScanQR") isScanQR: Boolean): Call<ScanStockDetail>

    /**
     * Body-less PUT on the token path that decodes a new Token.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v1/account/token")
    fun refreshToken(): Call<Token>

    @GET("client/v1/setting/refundReason")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getRefundReasons(): Call<MutableList<RefundReason>>

    /**
     * createWorkOrderV7 posts to the v7 path with the same body and result types.
     */
    @POST("client/v1/operation/workOrder")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun createWorkOrder(@Body body: RequestBody): Call<WorkOrder>

    @POST("client/v7/operation/workOrder")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun createWorkOrderV7(@Body body: RequestBody): Call<WorkOrder>

    /**
     * Pages the work order list by lastId. getWorkOrder and commentWorkOrder address a single work
     * order by its id in the path.
     */
    @GET("client/v1/operation/workOrder")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getWorkOrders(@Query("lastId") lastId: String): Call<MutableList<WorkOrder>>

    @GET("client/v1/operation/workOrder/{id}")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getWorkOrder(@Path("id") id: String): Call<WorkOrder>

    @PUT("client/v1/operation/workOrder/{id}/comment")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun commentWorkOrder(@Path("id") id: String, @Body body: RequestBody): Call<WorkOrder>

    /**
     * recordShareV2 and updateShareV2 use POST and PUT on the same shareV2 path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v1/record/shareV2")
    fun recordShareV2(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v1/record/shareV2")
    fun updateShareV2(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v5/record/userMonitor")
    fun recordUserMonitor(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v1/record/businessMonitor")
    fun recordBusinessMonitor(@Body body: RequestBody): Call<NoBody>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segments in the base URL. The relative client paths keep those segments.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("/ad/adMonitor")
    fun recordAdMonitor(@Body body: RequestBody): Call<NoBody>

    //承租接口
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/charteredEbikeCard")
    fun createCharteredEbikeCardCharge(@Body body: RequestBody): Call<TicketCharge>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/operation/regionCommutingCard")
    fun getRegionCommutingCard(): Call<CardCommutesBean>

    //季卡计费
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/commutingCard/seasonCard")
    fun createSeasonCardCharge(@Body body: RequestBody): Call<TicketCharge>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/freeDeposit")
    fun createFreeDepositCharge(@Body body: RequestBody): Call<TicketCharge>

    /**
     * type is a Number, so an Int and a Double with the same value produce different query
     * strings.
     */
    @GET("client/v7/operation/ad")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getDepositOperationAd(@Query("type") type: Number): Call<DepositOperationAd>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/freeDepositAndCommutingCard")
    fun createFreeDepositAndCommutingCardCharge(@Body body: RequestBody): Call<TicketCharge>

    /**
     * getTicket reads a ticket from the client/v1 path, while checkTicket uses the touringCar
     * path. Both decode as TicketCharge.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v1/finance/ticket/{id}")
    fun getTicket(@Path("id") ticketId: String): Call<TicketCharge>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("touringCar/v1/finance/ticket/{id}/check")
    fun checkTicket(@Path("id") ticketId: String): Call<TicketCharge>

    //一些公用的配置文件
    @GET("client/v4/setting.config")
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    fun getConfig(@Query("keys") keys: String, @Query("version") version: String): Call<ConfigObject>

    //手机号更换的验证
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v1/account/verify/verifyCodeWhenUpdateTel")
    fun verifyCodeForTelUpdate(@Body body: RequestBody): Call<NoBody>

    //手机号更换的验证
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v1/account/verify/verifyWhenUpdateTel")
    fun verifyTelUpdate(@Body body: RequestBody): Call<NoBody>

    //获取公用的用户信息
    @GET("client/v5/userInfo")
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    fun getUserInfo(): Call<UserInfo>

    /**
     * Returns a TicketCharge, while createMangoBalanceFreeDepositCharge on the mangoBalance path
     * returns a TicketChargeGB.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/balance/rechargeFreeDeposit")
    fun createRechargeFreeDeposit(@Body body: RequestBody): Call<TicketCharge>

    /**
     * PUT with a caller-built body on the v7 user path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/account/user/sendSMS")
    fun sendSms(@Body body: RequestBody): Call<NoBody>

    /**
     * Sends the coupon code as a GET query parameter, so it appears in the request URL.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v1/account/coupon/exchange")
    fun exchangeCoupon(@Query("code") code: String): Call<Coupon>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/ebike/stock/number/beforeScan")
    fun getBeforeScanDialog(): Call<FreeDialogBean>

    /**
     * Body-less PUT that decodes the same CreateOrderResult type as createOrder and createOrderV7.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v3/order/{id}/retryStart")
    fun retryOrderStart(@Path("id") id: String): Call<CreateOrderResult>

    /**
     * Fills {id} from the path parameter, carries a body, and uses convert_nobody.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @PUT("client/v1/order/{id}/share")
    fun shareOrder(@Path("id") id: String, @Body body: RequestBody): Call<NoBody>

    //一些公用的配置文件
    @GET("client/v4/setting.config")
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    fun getConfigByKeys(@Query("keys") keys: String): Call<ConfigObject>

    //车辆评估状态更改
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @PUT("client/v7/ebike/stock/number/checkQualified")
    fun checkStockQualified(@Body body: RequestBody): Call<NoBody>

    //车辆评估状态更改
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @PUT("client/v7/ebike/stock/number/checkDisqualified")
    fun checkStockDisqualified(@Body body: RequestBody): Call<NoBody>

    //老师学生认证接口
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v5/account/user/teacherOrStudentCert")
    fun submitTeacherStudentCert(@Body body: RequestBody): Call<NoBody>

    /**
     * Unlike submitTeacherStudentCert, this certification call decodes a CertBean instead of
     * NoBody.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v2/account/user/cert")
    fun submitCert(@Body body: RequestBody): Call<CertBean>

    /**
     * POSTs a caller-built body and uses convert_nobody.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v7/account/push")
    fun registerPush(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v5/finance/freeRideCard")
    fun createFreeRideCardCharge(@Body body: RequestBody): Call<TicketCharge>

    @GET("client/v5/account/coupon/freeRideCard")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getFreeRideCard(): Call<CardBean>

    /**
     * Takes a query JsonObject plus paging on the old domain and has no selector parameter, unlike
     * the v4 list queries.
     */
    @GET("client/v7/record/redPacketBalance")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getRedPacketBalanceBills(@Query("query") query: JsonObject, @Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number): Call<MutableList<BillGift>>

    /**
     * The v4 list queries take a query filter, limit, sort, skip and a plain String selector. The
     * JsonObject values are stringified as described for the bill queries.
     */
    @GET("client/v4/traffic.video")
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    fun getVideoList(@Query("query") query: JsonObject, @Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number, @Query("selector") selector: String): Call<MutableList<VideoList>>


    /**
     * Has the same parameter shape as getVideoList but decodes as StudyCenterList.
     */
    @GET("client/v4/traffic.trainingBase")
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    fun getTrainingBase(@Query("query") query: JsonObject, @Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number, @Query("selector") selector: String): Call<MutableList<StudyCenterList>>

    /**
     * The Kotlin names differ from the query names: searchRadius is sent as stockSearchRadius and
     * searchScene as parkingPattern. JSONArray.toString() turns an array holding 1.5 and 2.5 into
     * [1.5,2.5], which is then URL-encoded.
     */
    @GET("client/v6/homePage/stockData")
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    fun getStockData(@Query("stockSearchRadius") searchRadius: Number, @Query("parkingPattern") searchScene: Number, @Query("zoom") zoom: Number, @Query("regionIds") regionIds: JSONArray, @Query("center") center: JSONArray): Call<StockAndPark>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/account/wallet/balance/charteredEbikeCard")
    fun payCharteredEbikeCard(@Body body: RequestBody): Call<NoBody>


    /**
     * Sends tel as a query parameter on a GET, so it appears in the URL.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/user/password")
    fun getPasswordInfo(@Query("tel") tel: String): Call<SetPassWordBean>

    @Headers("$domain_old", "$convert_open_json")
    @Multipart
    @POST("oss/teacherStudent")
    fun uploadTeacherStudentImage(@Part image: MultipartBody.Part): Call<ImgUpLoad>

    /**
     * PUTs to the same reSubmit path that the two GETs below read, and uses convert_nobody.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @PUT("client/v5/account/user/teacherOrStudentCert/reSubmit")
    fun resubmitTeacherStudentCert(@Body body: RequestBody): Call<NoBody>

    /**
     * getSchoolCheckInfo and getSchoolCheckFailReason send the same GET and differ only in the
     * type the response is decoded into.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/user/teacherOrStudentCert/reSubmit")
    fun getSchoolCheckInfo(): Call<SchoolCheckInfo>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/user/teacherOrStudentCert/reSubmit")
    fun getSchoolCheckFailReason(): Call<SchoolCheckFailReason>

    /**
     * Uses the same limit, sort and skip paging as the other v7 bill lists and decodes into
     * BalanceDetailedBean.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/mangoCoinBill")
    fun getMangoCoinBills(@Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number): Call<MutableList<BalanceDetailedBean>>

    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v1/operation/creditAppeal")
    fun submitCreditAppeal(@Body body: RequestBody): Call<NoBody>

    /**
     * Works the same way as the other oss uploads and differs only in the path.
     */
    @Headers("$domain_old", "$convert_open_json")
    @Multipart
    @POST("oss/creditAppeal")
    fun uploadCreditAppealImage(@Part image: MultipartBody.Part): Call<ImgUpLoad>

    /**
     * The v2 deposit ticket returns a TicketCharge.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v2/finance/ticket/deposit")
    fun createDeposit(@Body body: RequestBody): Call<TicketCharge>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/joinBike")
    fun createJoinBikeCharge(@Body body: RequestBody): Call<TicketCharge>


    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/withdrawBill/joinBikeIncome")
    fun getJoinBikeIncomeWithdrawals(): Call<MutableList<BWithDrawBean>>

    /**
     * getYetxBills and getWithdrawRecords hit the same path. Only this one sends paging, and each
     * decodes into its own element type.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/balanceWithdraw")
    fun getYetxBills(@Query("limit") limit: Number, @Query("sort") sort: JsonObject, @Query("skip") skip: Number): Call<MutableList<YetxBean>>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/finance/balanceWithdraw")
    fun getWithdrawRecords(): Call<MutableList<WithdrawRecordBean>>

    @GET("client/v7/account/user/joinBike/order")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getJoinBikeOrder(): Call<JoinOrder>

    @GET("client/v7/account/user/joinBike")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getJoinBike(): Call<JoinBikeOrder>

    /**
     * getJoinBikeWallet reads and updateJoinBikeIncome PUTs to the same joinBikeIncome wallet
     * path.
     */
    @GET("client/v7/account/wallet/joinBikeIncome")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getJoinBikeWallet(): Call<WithDrawPageBean>

    @PUT("client/v7/account/wallet/joinBikeIncome")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun updateJoinBikeIncome(@Body body: RequestBody): Call<NoBody>

    /**
     * getWallet decodes the v7 wallet into MyWalletBean, while getWalletV5 decodes the v5 wallet
     * into WalletNew.
     */
    @GET("client/v7/account/wallet")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getWallet(): Call<MyWalletBean>

    @GET("client/v5/account/wallet")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getWalletV5(): Call<WalletNew>

    /**
     * Both mangoBalance charge calls return a TicketChargeGB, like createBalanceChargeGB.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/mangoBalance")
    fun createMangoBalanceCharge(@Body body: RequestBody): Call<TicketChargeGB>


    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/finance/ticket/mangoBalance/rechargeFreeDeposit")
    fun createMangoBalanceFreeDepositCharge(@Body body: RequestBody): Call<TicketChargeGB>


    @PUT("client/v7/account/wallet/joinBikeAmount/refund")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun refundJoinBikeAmount(@Body body: RequestBody): Call<NoBody>

    @GET("client/v7/finance/ticket/joinBike/order")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getJoinBikeTicketOrders(): Call<MutableList<JoinBikeBean>>

    /**
     * Returns a read-only List, while most other list calls return a MutableList.
     */
    @GET("client/v1/account/credit")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getCredits(@Query("lastId") lastId: String): Call<List<Credit>>

    /**
     * The path parameter is named lastId but fills {id}.
     */
    @GET("client/v1/account/credit/{id}")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getCreditDetail(@Path("id") lastId: String): Call<CreditDetail>

    /**
     * type is an Int sent as a query parameter and decodes into a single RedpacketRecordBean.
     */
    @GET("client/v7/record/rebate")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getRebateRecords(@Query("type") type: Int): Call<RedpacketRecordBean>

    //邀请好友裂变
    @GET("client/v7/record/rebate/invitedBy")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getInvitedByList(): Call<MutableList<InvestFriendBean>>

    //邀请好友裂变
    @GET("client/v7/record/rebate/rankList")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getRebateRankList(): Call<InvestShareBean>

    @GET("client/v7/record/joinBikeInviteIncome")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getJoinBikeInviteIncome(): Call<MutableList<MyInvitationBean>>


    /**
     * This PUT sends a body and decodes a list of UninvestFriendBean.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @PUT("client/v7/record/rebate/unInvited")
    fun listUninvitedFriends(@Body body: RequestBody): Call<MutableList<UninvestFriendBean>>

    @GET("client/v7/record/joinBikeIncome")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getJoinBikeIncome(): Call<InComeBean>

    /**
     * This GET uses convert_nobody and a lastId-named parameter for {id}.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @GET("client/v1/ebike/stock/{id}/alarm")
    fun getStockAlarm(@Path("id") lastId: String): Call<NoBody>

    /**
     * Uses the v3 stock path for the stock with the given id, which is filled in from lastId.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v3/ebike/stock/{id}")
    fun getStockById(@Path("id") lastId: String): Call<StockDetail>

    //提交学习中心的埋点信息
    @Headers("$domain_v4", "$sign_v4", "$convert_joker_json_v4")
    @POST("client/v4/record.study")
    fun recordStudy(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$convert_open_json")
    @Multipart
    @POST("oss/cityTube")
    fun uploadCityTube(@Part image: MultipartBody.Part): Call<ImgUpLoad>

    /**
     * getCouponCards has no parameters, while getDispatchCoupons and getCouponInfo page with a
     * Number limit and skip.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/coupon")
    fun getCouponCards(): Call<CardListBean>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/coupon/dispatchCoupon")
    fun getDispatchCoupons(@Query("limit") limit: Number, @Query("skip") skip: Number): Call<MutableList<DispatchBean>>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v5/account/coupon/couponInfo")
    fun getCouponInfo(@Query("limit") limit: Number, @Query("skip") skip: Number): Call<CouponCardListBean>

    //开发票接口
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/order/order/invoice")
    fun getInvoice(@Query("lastId") lastId: String): Call<ReceiptBean>

    //开发票接口
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/record/invoice")
    fun getReceiptHistory(@Query("lastId") lastId: String): Call<MutableList<ReceiptHistoryBean>>

    /**
     * getInvoice GETs from this path and submitInvoice POSTs to it. getInvoicePreview reads from
     * the record path.
     */
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @POST("client/v7/order/order/invoice")
    fun submitInvoice(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    @GET("client/v7/record/invoice/prev")
    fun getInvoicePreview(): Call<RecepitInformationPreBean>

    //微信登陆的接口
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v5/account/user/wxOpenId")
    fun bindWxOpenId(@Body body: RequestBody): Call<NoBody>

    //微信登陆的接口
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @DELETE("client/v5/account/user/wxOpenId")
    fun unbindWxOpenId(): Call<NoBody>

    /**
     * bindQqOpenId and unbindQqOpenId use POST and DELETE on one path with convert_nobody, the
     * same as the WeChat pair above.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v5/account/user/qqOpenId")
    fun bindQqOpenId(@Body body: RequestBody): Call<NoBody>

    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @DELETE("client/v5/account/user/qqOpenId")
    fun unbindQqOpenId(): Call<NoBody>

    //获取个人信息
    @GET("client/v1/account/user")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getAccount(): Call<Account>

    //注销账户
    @DELETE("client/v1/account/user")
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    fun deleteAccount(): Call<NoBody>

    //更新个人信息
    @PUT("client/v1/account/user/profile")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun updateProfile(@Body body: RequestBody): Call<Account>

    //注册登陆
    @POST("client/v5/account/token")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun createToken(@Body requestBody: RequestBody): Call<Token>

    /**
     * The avatar upload sends its part without a MangoSign header.
     */
    @Headers("$domain_old", "$convert_open_json")
    @Multipart
    @POST("oss/avator")
    fun uploadAvatar(@Part image: MultipartBody.Part): Call<ImgUpLoad>

    /**
     * Body-less POST, so Retrofit sends an empty request body.
     */
    @Headers("$domain_old", "$sign_old", "$convert_nobody")
    @POST("client/v4/record/login")
    fun recordLogin(): Call<NoBody>

    @Headers("$domain_old", "$convert_open_json")
    @Multipart
    @POST("oss/dispatchWorkOrder")
    fun uploadDispatchWorkOrderImage(@Part image: MultipartBody.Part): Call<ImgUpLoad>

    @Headers("$domain_old", "$convert_open_json")
    @Multipart
    @POST("oss/reportedAbuse")
    fun uploadReportedAbuseImage(@Part image: MultipartBody.Part): Call<ImgUpLoad>


    //获取个人信息
    @GET("client/v7/account/user")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getUserInfoV7(): Call<UserInfo>

    /**
     * The touringCar order lookup decodes into AdPayDetailBean.
     */
    @GET("touringCar/v1/order/{id}")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getTouringOrder(@Path("id") id: String): Call<AdPayDetailBean>

    /**
     * The body parameter is named id but is sent unchanged as the request body.
     */
    @POST("client/v7/finance/ticket/commutingCard")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun createCommutingCardCharge(@Body id: RequestBody): Call<TicketCharge>

    @GET("client/v7/account/wallet/deposit")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getDepositPage(): Call<FreePageBean>

    /**
     * Reads the mangoBalance recharge page as a GBRechargeBean.
     */
    @GET("client/v7/account/wallet/mangoBalance/recharge")
    @Headers("$domain_old", "$sign_old", "$convert_joker_json_old")
    fun getMangoBalanceRecharge(): Call<GBRechargeBean>
}
