/*
 * Keeps the signed-in user's session on disk and serves it back through typed properties. The
 * login token is held in three places: a volatile in-memory field, a SharedPreferences entry and a
 * file under the app's files directory. Reads fall through those in that order, and writes update
 * all three. Account, wallet and region data from server beans are flattened into key/value maps
 * and written to their preference files with one putAll call each, while the many getters read
 * single keys back. Every preference access goes through the getPref/putPref helpers at the end,
 * which fetch the application context from BaseApp on each call.
 */
package com.zenbeto.mango.core.service.cache

import com.pelmebex.prefs.SharedPrefs
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.tryCatchFinally
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.valueOrDefault
import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.bean.Auth
import com.zenbeto.mango.core.service.bean.Cert
import com.zenbeto.mango.core.service.bean.MyWalletBean
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.service.bean.Profile
import com.zenbeto.mango.core.service.bean.UserInfo
import com.zenbeto.mango.core.service.bean.WalletNew
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

/**
 * A Kotlin object, so there is exactly one instance per process, and every property below reads
 * storage at call time rather than caching it, except the token and the plain in-memory fields.
 */
object UserSession {
    /**
     * Exposes the singleton to Java callers as a static field, so Java code can write
     * UserSession.instance instead of UserSession.INSTANCE; both refer to the same object.
     */
    @JvmField
    val instance: UserSession = this

    /**
     * The only in-memory copy of the token. Volatile makes a write from one thread visible to
     * readers on other threads. An empty string means "not loaded yet or logged out", so there is
     * no separate null state.
     */
    @Volatile
    private var cachedJwt = ""

    /**
     * Goes through the jwt getter, so the first check after process start can hit
     * SharedPreferences and then the token file before answering.
     */
    val isLoggedIn: Boolean get() = jwt.isNotEmpty()

    /**
     * 内存中没有时先读 SP，SP 中也没有时从文件缓存读取并写回 SP
     */
    val jwt: String
        get() {
            // Because emptiness doubles as "not loaded", a logged-out session repeats the
            // SharedPreferences read and the file read on every access.
            if (cachedJwt.isEmpty()) {
                cachedJwt = SharedPrefs.getString(BaseApp.getInstance().applicationContext, AppConfig.tokenSpFile, AppConfig.tokenKey)
                if (cachedJwt.isEmpty()) {
                    // The file acts as a backup for when the preference entry is empty, for
                    // example if the preference file was wiped but the files directory kept its
                    // token.
                    cachedJwt = readFromFile()
                    if (cachedJwt.isNotEmpty()) {
                        // Copies a token found only in the file back into SharedPreferences, so
                        // the next cold start stops at the preference lookup instead of reading
                        // the file again.
                        SharedPrefs.putString(BaseApp.getInstance().applicationContext, AppConfig.tokenSpFile, AppConfig.tokenKey, cachedJwt)
                    }
                }
            }

            return cachedJwt
        }

    /**
     * Writes memory first, then SharedPreferences, then the file. Passing an empty string here has
     * the same stored effect as clearJwt, but in the opposite order.
     */
    fun setJwt(_jwt: String) {
        cachedJwt = _jwt
        SharedPrefs.putString(BaseApp.getInstance().applicationContext, AppConfig.tokenSpFile, AppConfig.tokenKey, _jwt)
        // Overwrites the whole file, because saveToFile opens it with append set to false. Any
        // earlier token lines are therefore gone.
        saveToFile(cachedJwt)
    }

    fun clearJwt() {
        // 先清空存储再清内存：其它线程此时读取 jwt，不会把旧 token 从存储读回来
        SharedPrefs.putString(BaseApp.getInstance().applicationContext, AppConfig.tokenSpFile, AppConfig.tokenKey, "")
        saveToFile("")
        cachedJwt = ""
    }

    /**
     * Each nullable sub-object (profile, auth, cert) is replaced by a fresh instance made through
     * reflection. The bean classes therefore need a public no-argument constructor, or newInstance
     * throws. A new default instance is built for every key that needs one.
     */
    fun saveAccount(account: Account) {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        putMap[AppConfig.accountIdKey] = valueOrDefault(account._id)
        putMap[AppConfig.accountGenderKey] = valueOrDefault((account.profile ?: Profile::class.java.newInstance()).gender)
        putMap[AppConfig.accountAvatarKey] = valueOrDefault((account.profile ?: Profile::class.java.newInstance()).avator)
        putMap[AppConfig.accountNicknameKey] = valueOrDefault((account.profile ?: Profile::class.java.newInstance()).nickname)
        putMap[AppConfig.accountTelKey] = valueOrDefault((account.auth ?: Auth::class.java.newInstance()).tel)
        putMap[AppConfig.accountBindQqKey] = valueOrDefault((account.auth ?: Auth::class.java.newInstance()).qqOpenId)
        putMap[AppConfig.accountBindWxKey] = valueOrDefault((account.auth ?: Auth::class.java.newInstance()).wxOpenId)
        // The cert flags are stored without valueOrDefault, so they go into the map with whatever
        // type the Cert bean declares.
        putMap[AppConfig.accountStudentTeacherCheckKey] = (account.cert ?: Cert::class.java.newInstance()).isTeacherOrStudent
        putMap[AppConfig.accountStudentTeacherCheckStatusKey] = (account.cert ?: Cert::class.java.newInstance()).isTeacherOrStudentPassed
        putMap[AppConfig.accountVerifiedKey] = (account.cert ?: Cert::class.java.newInstance()).hasVerified
        // credit is narrowed to Int here because the credit getter reads it back with getPrefInt.
        putMap[AppConfig.accountCreditKey] = account.credit.toInt()
        putMap[AppConfig.accountNameKey] = valueOrDefault((account.cert ?: Cert::class.java.newInstance()).name)
        // All keys go to the account preference file in one putAll call. Keys not in this map,
        // such as mileage or wallet amounts, keep their earlier values.
        putPrefMap(AppConfig.accountSpFile, putMap)
    }

    /**
     * Resets the account keys and several flags kept in the same file. It leaves the
     * isFreeRideCard, isCommutingCard, freeDialog, tip, verifying, imToken, registrationId and
     * showPop keys untouched. The wallet amounts are left to clearWallet.
     */
    fun clearAccount() {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        putMap[AppConfig.accountIdKey] = ""
        putMap[AppConfig.accountGenderKey] = ""
        putMap[AppConfig.accountAvatarKey] = ""
        putMap[AppConfig.accountNicknameKey] = ""
        putMap[AppConfig.accountTelKey] = ""
        putMap[AppConfig.accountBindQqKey] = ""
        putMap[AppConfig.accountBindWxKey] = ""
        putMap[AppConfig.accountStudentTeacherCheckKey] = ""
        putMap[AppConfig.accountStudentTeacherCheckStatusKey] = ""
        // Boolean and numeric keys are reset with values of the same type their getters read
        // (getPrefBoolean, getPrefInt), so a later read gets false or 0 rather than a value stored
        // under another type.
        putMap[AppConfig.accountVerifiedKey] = false
        putMap[AppConfig.accountCreditKey] = 0
        putMap[AppConfig.mileageNumKey] = 0
        putMap[AppConfig.vipGradeKey] = 0
        putMap[AppConfig.vipAgioKey] = ""
        putMap[AppConfig.accountNameKey] = ""
        putMap[AppConfig.isNewUserFreeKey] = false
        putMap[AppConfig.isJoinBikeH5Key] = false
        putMap[AppConfig.couponCountKey] = 0
        putMap[AppConfig.unpaidOrderKey] = false
        putMap[AppConfig.accountFillLightKey] = false
        putMap[AppConfig.accountInstructionsKey] = false
        putMap[AppConfig.accountFillLightFirstShowKey] = false
        putMap[AppConfig.scanTipsKey] = false
        putMap[AppConfig.isFirstKey] = false
        putPrefMap(AppConfig.accountSpFile, putMap)
    }

    /**
     * Every amount is stored as Long, matching the Long getters. For example, a balance bean value
     * of 1250 is stored as 1250L and read back by balance as 1250.
     */
    fun saveWallet(wallet: WalletNew) {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        putMap[AppConfig.balanceAmountKey] = wallet.balance.toLong()
        putMap[AppConfig.balanceRedpacketAmountKey] = wallet.redPacketBalance.toLong()
        putMap[AppConfig.balanceWalletShowStateKey] = wallet.clientShowState
        // A missing deposit and a missing ticket both fall back to default instances, so channel
        // and rejectReason come from an empty Ticket rather than failing.
        val ticket = (wallet.deposit ?: WalletNew.Deposit::class.java.newInstance()).ticket ?: WalletNew.Deposit.Ticket::class.java.newInstance()
        putMap[AppConfig.balanceWalletDepositChannelKey] = ticket.channel
        putMap[AppConfig.balanceWalletRejectReasonKey] = ticket.rejectReason
        putMap[AppConfig.balanceRefundProcessingKey] = (ticket.refund ?: WalletNew.Deposit.Ticket.Refund::class.java.newInstance()).willProcessAt
        putPrefMap(AppConfig.accountSpFile, putMap)
    }

    /**
     * Unlike saveWallet, this also stores the mango balance but leaves the deposit channel, reject
     * reason and refund keys unchanged.
     */
    fun saveMyWallet(wallet: MyWalletBean) {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        putMap[AppConfig.balanceAmountKey] = wallet.balance.toLong()
        putMap[AppConfig.balanceWalletShowStateKey] = wallet.clientShowState
        putMap[AppConfig.balanceWalletMgbKey] = wallet.mangoBalance.toLong()
        putMap[AppConfig.balanceRedpacketAmountKey] = wallet.redPacketBalance.toLong()
        putPrefMap(AppConfig.accountSpFile, putMap)
    }

    /**
     * Resets the deposit and balance keys only. The red-packet and mango balance keys are not in
     * this map, and clearAccount does not reset them either, so they survive both clear methods.
     */
    fun clearWallet() {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        putMap[AppConfig.depositStateKey] = 0
        putMap[AppConfig.balanceAmountKey] = 0L
        putMap[AppConfig.balanceRefundProcessingKey] = ""
        putMap[AppConfig.balanceWalletShowStateKey] = 0
        putMap[AppConfig.balanceWalletDepositChannelKey] = ""
        putMap[AppConfig.balanceWalletRejectReasonKey] = ""
        putPrefMap(AppConfig.accountSpFile, putMap)
    }

    /**
     * Writes to many of the same keys as saveAccount and the wallet savers; whichever call runs
     * last decides their values. Gender, tel, the QQ/WeChat ids, credit and the cert name are not
     * written here, so they keep what saveAccount stored.
     */
    fun saveUserInfo(userInfo: UserInfo) {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        //账户
        putMap[AppConfig.mileageNumKey] = userInfo.mileage.toInt()
        putMap[AppConfig.vipGradeKey] = userInfo.vipGrade.toInt()
        putMap[AppConfig.vipAgioKey] = userInfo.vipDiscountRate
        val user = userInfo.user ?: UserInfo.Account::class.java.newInstance()
        putMap[AppConfig.accountIdKey] = valueOrDefault(user._id)
        val profile = user.profile ?: UserInfo.Account.Profile::class.java.newInstance()
        putMap[AppConfig.accountAvatarKey] = valueOrDefault(profile.avator)
        putMap[AppConfig.accountNicknameKey] = valueOrDefault(profile.nickname)
        val cert = user.cert ?: UserInfo.Account.Cert::class.java.newInstance()
        putMap[AppConfig.accountVerifiedKey] = cert.hasVerified
        putMap[AppConfig.accountStudentTeacherCheckKey] = cert.isTeacherOrStudent
        putMap[AppConfig.accountStudentTeacherCheckStatusKey] = cert.isTeacherOrStudentPassed
        //钱包
        val wallet = userInfo.wallet ?: UserInfo.Wallet::class.java.newInstance()
        // The deposit state is read back through getPrefInt, and clearWallet resets it to the Int
        // 0.
        putMap[AppConfig.depositStateKey] = (wallet.deposit ?: UserInfo.Wallet.Deposit::class.java.newInstance()).state
        putMap[AppConfig.balanceAmountKey] = wallet.balance.toLong()
        putMap[AppConfig.balanceRedpacketAmountKey] = wallet.redPacketBalance.toLong()
        //其它
        putMap[AppConfig.isNewUserFreeKey] = userInfo.isNewUserFree
        putMap[AppConfig.isJoinBikeH5Key] = userInfo.isJoinBikeH5
        putMap[AppConfig.isFreeRideCardKey] = userInfo.isFreeRideCard
        putMap[AppConfig.isCommutingCardKey] = userInfo.isCommutingCard
        putMap[AppConfig.couponCountKey] = userInfo.couponCount
        putMap[AppConfig.unpaidOrderKey] = userInfo.unPaidOrder
        //芒果币
        putMap[AppConfig.balanceWalletMgbKey] = wallet.mangoBalance.toLong()
        // A missing freeDeposit object yields a default instance, so the dialog flag and remaining
        // days are still written rather than skipped.
        val freeDeposit = userInfo.freeDeposit ?: UserInfo.FreeDeposit::class.java.newInstance()
        putMap[AppConfig.freeDialogKey] = freeDeposit.isFreeDepositWarning
        putMap[AppConfig.freeDialogDayKey] = freeDeposit.remainDays
        putPrefMap(AppConfig.accountSpFile, putMap)
    }

    /**
     * Writes to the region preference file. Neither clearAccount nor clearWallet touches that
     * file, so region settings outlive logout.
     */
    fun saveRegion(region: NearRegions.Region) {
        val putMap: MutableMap<String, Any?> = hashMapOf()
        // The fallback argument is cityName, which reads the city last saved in the location
        // preference file.
        putMap[AppConfig.regionCityKey] = ifBlank(region.city, cityName)
        putMap[AppConfig.regionIdKey] = region._id
        putMap[AppConfig.regionOperationPatternKey] = region.operationPattern
        putMap[AppConfig.regionParkingPatternKey] = region.parkingPattern
        putMap[AppConfig.regionDispatchCostKey] = region.dispatchCost.toLong()
        val parkingDiscount = region.parkingDiscount ?: NearRegions.Region.ParkingDiscount::class.java.newInstance()
        putMap[AppConfig.regionParkingDiscountRateKey] = parkingDiscount.rate
        putMap[AppConfig.regionParkingDiscountContentKey] = (region.parkingDiscount ?: NearRegions.Region.ParkingDiscount::class.java.newInstance()).content
        putMap[AppConfig.regionParkingStopKey] = region.parkingSchedulingEnable
        putMap[AppConfig.regionParkingFindLostKey] = region.findLostAward
        putMap[AppConfig.regionMgbKey] = region.enableMangoBalance
        putMap[AppConfig.regionBorrowKey] = region.showCreditBorrow
        // These four region flags are nullable on the bean and are stored as false when absent.
        // getPrefBoolean therefore always finds a Boolean under those keys after a save.
        putMap[AppConfig.regionFreeKey] = region.enableFreeDeposit ?: false
        putMap[AppConfig.regionMangoCoinKey] = region.enableMangoCoin ?: false
        putMap[AppConfig.regionJoinBikeKey] = region.enableJoinBike ?: false
        putMap[AppConfig.regionFreeDepositKey] = region.isFreeDeposit ?: false
        putPrefMap(AppConfig.regionSpFile, putMap)
    }

    /**
     * getPrefString already applies nullToEmpty, so this returns an empty string when no region
     * has been saved.
     */
    val regionId get() = nullToEmpty(getPrefString(AppConfig.regionSpFile, AppConfig.regionIdKey))

    /**
     * Lives in its own preference file, separate from the region city and the location city, and
     * no clear method here resets it.
     */
    var selectedCity
        get() = nullToEmpty(getPrefString(AppConfig.selectedCitySpFile, AppConfig.selectedCityKey))
        set(city) = putPrefString(AppConfig.selectedCitySpFile, AppConfig.selectedCityKey, city)

    val isFreeRideCard get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.isFreeRideCardKey)

    val isCommutingCard get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.isCommutingCardKey)

    val accountId get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountIdKey))

    val gender get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountGenderKey))

    val avatar get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountAvatarKey))

    val nickname get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountNicknameKey))

    val tel get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountTelKey))

    /**
     * Shares its key with saveAccount, which overwrites it from auth.qqOpenId; clearAccount sets
     * it to an empty string.
     */
    var qqOpenId
        get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountBindQqKey))
        set(value) = putPrefString(AppConfig.accountSpFile, AppConfig.accountBindQqKey, value)

    var wxOpenId
        get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountBindWxKey))
        set(value) = putPrefString(AppConfig.accountSpFile, AppConfig.accountBindWxKey, value)

    val teacherOrStudent get() = getPrefString(AppConfig.accountSpFile, AppConfig.accountStudentTeacherCheckKey)

    val teacherOrStudentPassed get() = getPrefString(AppConfig.accountSpFile, AppConfig.accountStudentTeacherCheckStatusKey)

    /**
     * The verifying key is written only by this setter. No save or clear method in this object
     * includes it.
     */
    var isVerifying
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.accountVerifyingKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.accountVerifyingKey, value)

    var isVerified
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.accountVerifiedKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.accountVerifiedKey, value)

    val credit get() = getPrefInt(AppConfig.accountSpFile, AppConfig.accountCreditKey)

    val mileage get() = getPrefInt(AppConfig.accountSpFile, AppConfig.mileageNumKey)

    val vipGrade get() = getPrefInt(AppConfig.accountSpFile, AppConfig.vipGradeKey)

    val vipDiscountRate get() = getPrefString(AppConfig.accountSpFile, AppConfig.vipAgioKey)

    var isTipShown
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.tipShownKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.tipShownKey, value)

    var tipCount
        get() = getPrefInt(AppConfig.accountSpFile, AppConfig.tipCountKey)
        set(value) = putPrefInt(AppConfig.accountSpFile, AppConfig.tipCountKey, value)

    /** 对话框关闭时交出的兑换码（DismissAndSendAction） */
    fun setCodeValue(value: String) = putPrefString(AppConfig.accountSpFile, AppConfig.codeValueKey, value)

    var isTipClosed
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.tipClosedKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.tipClosedKey, value)

    val accountName get() = nullToEmpty(getPrefString(AppConfig.accountSpFile, AppConfig.accountNameKey))

    val couponCount get() = getPrefInt(AppConfig.accountSpFile, AppConfig.couponCountKey)

    val hasUnpaidOrder get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.unpaidOrderKey)

    val isNewUserFree get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.isNewUserFreeKey)

    val isJoinBikeH5 get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.isJoinBikeH5Key)

    var depositState
        get() = getPrefInt(AppConfig.accountSpFile, AppConfig.depositStateKey)
        set(value) = putPrefInt(AppConfig.accountSpFile, AppConfig.depositStateKey, value)

    /**
     * Any exception thrown by the read is turned into 0L by tryOrNull and the elvis fallback. The
     * same guard is used for redPacketBalance and mangoBalance.
     */
    val balance: Long get() = tryOrNull { getPrefLong(AppConfig.accountSpFile, AppConfig.balanceAmountKey) } ?: 0L

    val redPacketBalance: Long get() = tryOrNull { getPrefLong(AppConfig.accountSpFile, AppConfig.balanceRedpacketAmountKey) } ?: 0L

    val refundProcessing get() = getPrefString(AppConfig.accountSpFile, AppConfig.balanceRefundProcessingKey)

    val walletShowState get() = getPrefInt(AppConfig.accountSpFile, AppConfig.balanceWalletShowStateKey)

    val mangoBalance: Long get() = tryOrNull { getPrefLong(AppConfig.accountSpFile, AppConfig.balanceWalletMgbKey) } ?: 0L

    val depositChannel get() = getPrefString(AppConfig.accountSpFile, AppConfig.balanceWalletDepositChannelKey)

    val rejectReason get() = getPrefString(AppConfig.accountSpFile, AppConfig.balanceWalletRejectReasonKey)

    var isFillLight
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.accountFillLightKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.accountFillLightKey, value)

    var isInstructionsShown
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.accountInstructionsKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.accountInstructionsKey, value)

    var isFillLightFirstShow
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.accountFillLightFirstShowKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.accountFillLightFirstShowKey, value)

    var imToken
        get() = getPrefString(AppConfig.accountSpFile, AppConfig.imTokenKey)
        set(value) = putPrefString(AppConfig.accountSpFile, AppConfig.imTokenKey, value)

    /**
     * Latitude, longitude, accuracy and bearing are only read in this object. cityName is the one
     * location key it also writes.
     */
    val latitude get() = getPrefFloat(AppConfig.locationSpFile, AppConfig.locationLatKey)

    val longitude get() = getPrefFloat(AppConfig.locationSpFile, AppConfig.locationLngKey)

    val accuracy get() = getPrefFloat(AppConfig.locationSpFile, AppConfig.locationAccuracyKey)

    var cityName
        get() = getPrefString(AppConfig.locationSpFile, AppConfig.locationCityKey)
        set(city) = putPrefString(AppConfig.locationSpFile, AppConfig.locationCityKey, city)

    val bearing get() = getPrefFloat(AppConfig.locationSpFile, AppConfig.locationBearingKey)

    /**
     * The launch, active-time, check-time and function-version values sit in the runtime
     * preference file, which no method in this object clears.
     */
    var launchTime
        get() = getPrefLong(AppConfig.runtimeSpFile, AppConfig.launchTimeKey)
        set(value) = putPrefLong(AppConfig.runtimeSpFile, AppConfig.launchTimeKey, value)

    var lastActiveTime
        get() = getPrefLong(AppConfig.runtimeSpFile, AppConfig.lastActiveTimeKey)
        set(value) = putPrefLong(AppConfig.runtimeSpFile, AppConfig.lastActiveTimeKey, value)

    var lastCheckTime
        get() = getPrefLong(AppConfig.runtimeSpFile, AppConfig.lastCheckTimeKey)
        set(value) = putPrefLong(AppConfig.runtimeSpFile, AppConfig.lastCheckTimeKey, value)

    var functionVersion
        get() = getPrefInt(AppConfig.runtimeSpFile, AppConfig.functionVersionKey)
        set(value) = putPrefInt(AppConfig.runtimeSpFile, AppConfig.functionVersionKey, value)

    val regionCity get() = getPrefString(AppConfig.regionSpFile, AppConfig.regionCityKey)

    val regionOperationPattern get() = getPrefInt(AppConfig.regionSpFile, AppConfig.regionOperationPatternKey)

    val regionParkingPattern get() = getPrefInt(AppConfig.regionSpFile, AppConfig.regionParkingPatternKey)

    val regionDispatchCost get() = getPrefLong(AppConfig.regionSpFile, AppConfig.regionDispatchCostKey)

    /**
     * Read as Float, so the stored parkingDiscount.rate from saveRegion must be stored as a Float
     * for this getter to return it.
     */
    val regionParkingDiscountRate get() = getPrefFloat(AppConfig.regionSpFile, AppConfig.regionParkingDiscountRateKey)

    val regionParkingDiscountContent get() = getPrefString(AppConfig.regionSpFile, AppConfig.regionParkingDiscountContentKey)

    val isRegionParkingStop get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionParkingStopKey)

    val isRegionMgb get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionMgbKey)

    val regionFindLostAward get() = getPrefInt(AppConfig.regionSpFile, AppConfig.regionParkingFindLostKey)

    var showPop
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.showPopKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.showPopKey, value)

    val isRegionBorrow get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionBorrowKey)

    val isFreeDialog get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.freeDialogKey)

    val freeDialogDay get() = getPrefInt(AppConfig.accountSpFile, AppConfig.freeDialogDayKey)

    val isRegionFree get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionFreeKey)

    val isRegionMangoCoin get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionMangoCoinKey)

    val isRegionJoinBike get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionJoinBikeKey)

    var scanTips
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.scanTipsKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.scanTipsKey, value)

    var isFirst
        get() = getPrefBoolean(AppConfig.accountSpFile, AppConfig.isFirstKey)
        set(value) = putPrefBoolean(AppConfig.accountSpFile, AppConfig.isFirstKey, value)

    val isRegionFreeDeposit get() = getPrefBoolean(AppConfig.regionSpFile, AppConfig.regionFreeDepositKey)

    var registrationId
        get() = getPrefString(AppConfig.accountSpFile, AppConfig.registrationIdKey)
        set(value) = putPrefString(AppConfig.accountSpFile, AppConfig.registrationIdKey, value)

    /** 服务器时间与本机时间之差（毫秒），签名时间戳用 */
    var expireTime: Long = 0L

    /** 是否开启返利邀请 */
    var flag: Boolean = false

    /** 实名认证后是否需要弹窗 */
    var showCertPopup: Boolean = false

    /** 本次运行是否已查过扫码前的账户状态（扫码页只查一次） */
    var accountChecked: Boolean = false

    /** 发送验证码的时间，用于倒计时 */
    var syncTime: Long = 0L

    /** 所在区域是否使用果币余额 */
    fun isEnableMangoBalance(): Boolean = isRegionMgb

    /**
     * Exposes the same value as the isEnableMangoBalance() function. JvmName renames this getter
     * on the JVM because both would otherwise compile to the signature isEnableMangoBalance() and
     * clash.
     */
    val isEnableMangoBalance: Boolean
        @JvmName("enableMangoBalanceValue") get() = isRegionMgb

    /**
     * The cityName property's getter already compiles to getCityName(), so this function is
     * renamed on the JVM to avoid a duplicate signature. The same reason applies to the three
     * JvmName functions below.
     */
    @JvmName("cityNameOf")
    fun getCityName(): String = cityName

    /**
     * Widens the stored Float to Double. For example, a stored 113.25f comes back as 113.25,
     * though values that Float cannot represent exactly keep their Float rounding.
     */
    @JvmName("longitudeOf")
    fun getLongitude(): Double = longitude.toDouble()

    @JvmName("latitudeOf")
    fun getLatitude(): Double = latitude.toDouble()

    /** 定位精度 */
    fun getZoomLevel(): Double = accuracy.toDouble()

    @JvmName("regionIdOf")
    fun getRegionId(): String = regionId

    /**文件缓存使用**/
    private val filePath get() = BaseApp.getInstance().filesDir.toString() + File.separator + AppConfig.tokenFileName

    /**
     * Creates the parent directories and an empty file when missing, then overwrites the content.
     * Any IOException is printed and swallowed, so callers such as setJwt cannot tell whether the
     * file write failed.
     */
    private fun saveToFile(data: String) {
        val file = File(filePath)
        if (!file.exists()) {
            file.parentFile.mkdirs()
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            // 获取文件输出流
            // 通过FileWriter类，获取字符流
            val out = FileWriter(file, false)
            val bw = BufferedWriter(out)
            // 向文件输入信息
            bw.write(data)
            // 关流（先开后关，后开先关）
            bw.close()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Creates an empty file when missing so that the FileInputStream below finds a file to open.
     * In that case the loop reads nothing and the result is an empty string, which the jwt getter
     * treats as "no token".
     */
    private fun readFromFile(): String {
        val file = File(filePath)
        if (!file.exists()) {
            file.parentFile.mkdirs()
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Decodes the file as UTF-8, independent of the platform's default charset.
        val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(filePath), "utf-8"))
        var line = ""
        var data = ""
        // 读到空行或文件末尾为止，保留最后一行非空内容
        tryCatchFinally({
            do {
                // Example: a file holding "abc", a newline, then "def" returns "def". A file
                // holding "abc", a blank line, then "xyz" returns "abc", because the blank line
                // stops the loop.
                line = valueOrDefault(bufferedReader.readLine())
                if (line.isNotEmpty()) {
                    data = line
                }
            } while (line.isNotEmpty())
        }, { }, {
            bufferedReader.close()
        })
        return data
    }

    /** SharedPreferences **/
    fun getPrefString(fileName: String, name: String): String {
        // Of all the typed getters, only the string one is wrapped in nullToEmpty; the Boolean,
        // Int, Long and Float getters return whatever SharedPrefs gives back.
        return nullToEmpty(SharedPrefs.getString(BaseApp.getInstance().applicationContext, fileName, name))
    }

    fun putPrefString(fileName: String, name: String, value: String) {
        SharedPrefs.putString(BaseApp.getInstance().applicationContext, fileName, name, value)
    }

    /**
     * Each helper asks BaseApp for the application context on every call, so none of them can run
     * before BaseApp has an instance.
     */
    fun getPrefBoolean(fileName: String, name: String): Boolean {
        return SharedPrefs.getBoolean(BaseApp.getInstance().applicationContext, fileName, name)
    }

    fun putPrefBoolean(fileName: String, name: String, value: Boolean) {
        SharedPrefs.putBoolean(BaseApp.getInstance().applicationContext, fileName, name, value)
    }

    fun getPrefInt(fileName: String, name: String): Int {
        return SharedPrefs.getInt(BaseApp.getInstance().applicationContext, fileName, name)
    }

    fun putPrefInt(fileName: String, name: String, value: Int) {
        SharedPrefs.putInt(BaseApp.getInstance().applicationContext, fileName, name, value)
    }

    fun getPrefLong(fileName: String, name: String): Long {
        return SharedPrefs.getLong(BaseApp.getInstance().applicationContext, fileName, name)
    }

    fun putPrefLong(fileName: String, name: String, value: Long) {
        SharedPrefs.putLong(BaseApp.getInstance().applicationContext, fileName, name, value)
    }

    fun getPrefFloat(fileName: String, name: String): Float {
        return SharedPrefs.getFloat(BaseApp.getInstance().applicationContext, fileName, name)
    }

    /**
     * The map mixes String, Int, Long, Boolean and possibly null values. Each value must be stored
     * with the type its matching getter expects, for example Long for balanceAmountKey and Int for
     * depositStateKey.
     */
    fun putPrefMap(fileName: String, map: Map<String, Any?>) {
        SharedPrefs.putAll(BaseApp.getInstance().applicationContext, fileName, map)
    }
}
