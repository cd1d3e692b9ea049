/*
 * Holds app-wide constants: server base URLs for each environment, crypto and sign values,
 * third-party ids, numeric limits, local storage file names and keys, and the keys of DingRegistry
 * page messages. Values are either const vals, which Java reads as static fields, or plain
 * functions, which Java calls through the instance field. Several names are aliases of another
 * constant and carry the same string, so either spelling matches in a comparison.
 */
package com.zenbeto.mango.core.app

import android.net.Uri

/**
 * 全局配置：服务器地址、密钥、本地存储的文件名与键名
 */
object AppConfig {
    @JvmField
    val instance: AppConfig = this

    // ---------------------- 环境 ----------------------
    const val ENVIRONMENT_RELEASE_KEY = "environment_release"
    const val ENVIRONMENT_PRE_RELEASE_KEY = "environment_pre_release"
    const val ENVIRONMENT_DEV_LOCAL_KEY = "environment_dev_local"
    const val ENVIRONMENT_DEV_ONE_KEY = "environment_dev_one"
    const val ENVIRONMENT_DEV_TWO_KEY = "environment_dev_two"
    const val ENVIRONMENT_DEV_THREE_KEY = "environment_dev_three"
    const val ENVIRONMENT_DEV_FOUR_KEY = "environment_dev_four"
    /**
     * These two equal the uppercase constants above, so code using either name stores and compares
     * the same string.
     */
    const val environmentReleaseKey = ENVIRONMENT_RELEASE_KEY
    const val environmentPreReleaseKey = ENVIRONMENT_PRE_RELEASE_KEY

    // ---------------------- 服务器地址 ----------------------
    const val apiBaseUrl = "https://api.rideapp.example/"
    const val duetBaseUrl = "https://duet.rideapp.example/"
    const val releaseApiUrl = "https://pre-api.rideapp.example/"
    const val releaseDuetUrl = "https://pre-duet.rideapp.example/"
    const val stagingApiUrl = "https://staging-api.rideapp.example/"
    const val stagingWebUrl = "https://staging-duet.rideapp.example/"
    const val devApiUrl = "https://dev1-api.rideapp.example/"
    const val devWebUrl = "https://dev1-duet.rideapp.example/"
    const val devApiUrl2 = "https://dev2-api.rideapp.example/"
    const val devWebUrl2 = "https://dev2-duet.rideapp.example/"
    const val devApiUrl3 = "https://dev3-api.rideapp.example/"
    const val devWebUrl3 = "https://dev3-duet.rideapp.example/"
    const val intranetApiUrl = "https://intranet-api.rideapp.example/"
    const val intranetWebUrl = "https://intranet-duet.rideapp.example/"
    const val websiteUrl = "https://rideapp.example/"
    const val downloadPageUrl = "https://rideapp.example/download/"
    /**
     * Holds the same value as downloadPageUrl.
     */
    const val qqStoreUrl = "https://rideapp.example/download/"

    /** 页面路由：appSchemeUrl + 页面名 */
    const val appSchemeUrl = "zenbetomango://page/"

    /** 车辆二维码：九位车号或带车号的链接 */
    const val weixinUrlPattern = "^(https?://[^\\s]*)?[0-9]{9}$"

    /**
     * When the parsed URL has no host, the full websiteUrl string is returned instead.
     */
    fun getWebsiteHost(): String = Uri.parse(websiteUrl).host ?: websiteUrl

    // ---------------------- 密钥 ----------------------
    // 响应解密 (old / v4)
    const val cryptoKey1 = "YOUR_AES_KEY_001"
    const val cryptoKey2 = "YOUR_AES_IV_0002"
    const val cryptoKey6 = "YOUR_AES_KEY_006"
    const val cryptoKey7 = "YOUR_AES_IV_0007"
    // 请求签名 (old / v4)
    const val cryptoKey5 = "YOUR_SIGN_SECRET_5"
    const val cryptoKey10 = "YOUR_SIGN_SECRET_10"
    // 设备信息加密 (old / v4)
    private const val cryptoKey3 = "YOUR_AES_KEY_003"
    private const val cryptoKey4 = "YOUR_AES_IV_0004"
    private const val cryptoKey8 = "YOUR_AES_KEY_008"
    private const val cryptoKey9 = "YOUR_AES_IV_0009"

    fun getCryptoKey3() = cryptoKey3
    fun getCryptoKey4() = cryptoKey4
    fun getCryptoKey8() = cryptoKey8
    fun getCryptoKey9() = cryptoKey9

    // 第三方平台
    const val apiKeyAlt = "YOUR_ADSUYI_SPLASH_POS_ID"
    const val overrideDomain = "YOUR_ADSUYI_PLATFORM"
    const val smsChannel = "MangoAd"
    const val brandName = "示例出行"
    /**
     * Unlike the consts above, these ids are functions, so Java reaches them through the instance.
     */
    fun getApiKeyFallback() = "YOUR_ADSUYI_BANNER_POS_ID"
    fun getQqAppId() = "YOUR_GDT_APP_ID"
    fun getThirdPartyAppId() = "YOUR_GDT_BANNER_POS_ID"

    /** 签名时间戳超出范围时回调的错误码 */
    fun getMagicNumber() = 1099

    // ---------------------- 数值 ----------------------
    const val pageLimit = 20
    /**
     * Returns the same 20 as pageLimit, for Java callers.
     */
    fun getPageLimit() = pageLimit
    const val timeout = 30
    /**
     * 60,000 ms is one minute; splashDuration below is 2,000 ms, or two seconds.
     */
    const val oneMinuteMillis = 60_000L
    const val splashDuration = 2_000L
    const val maxTextLength = 200
    /**
     * Returns the same 200 for Java; getMinPasswordLength is a function with no const twin.
     */
    fun getMaxTextLength() = maxTextLength
    fun getMinPasswordLength() = 6
    /**
     * unsetValue and getUnsetValue both give 0.
     */
    const val unsetValue = 0
    fun getUnsetValue() = unsetValue

    // ---------------------- 本地存储 ----------------------
    const val runtimeSpFile = "mango_runtime"
    /**
     * The same file name as runtimeSpFile.
     */
    const val RUNTIME_SP_FILE = runtimeSpFile
    const val accountSpFile = "mango_account"
    const val regionSpFile = "mango_region"
    const val locationSpFile = "mango_location"
    /**
     * tokenSpFile and tokenFileName below hold the same string.
     */
    const val tokenSpFile = "mango_token"
    const val adImageSpFile = "mango_ad_image"
    /**
     * adIdSpKey and adIdKey below are different strings.
     */
    const val adIdSpKey = "mango_ad_id"
    const val selectedCitySpFile = "mango_selected_city"
    const val inputIpSpFile = "mango_input_ip"
    // LocationService writes the fix here, UserSession reads it from locationSpFile: one file
    fun getRecodeSpFile() = locationSpFile
    const val cacheFileName = "mango"
    /**
     * Returns this same value.
     */
    fun getCacheFileName() = cacheFileName
    const val tokenFileName = "mango_token"

    const val nowEnvironmentKey = "now_environment"
    /**
     * An alias with the same string as nowEnvironmentKey.
     */
    const val NOW_ENVIRONMENT_KEY = nowEnvironmentKey
    const val inputIpValueKey = "input_ip_value"
    const val tokenKey = "token"

    /**
     * From here to launchTimeKey, each key's string is its name in snake case; for example,
     * accountTelKey is account_tel.
     */
    const val accountIdKey = "account_id"
    const val accountTelKey = "account_tel"
    const val accountNameKey = "account_name"
    const val accountNicknameKey = "account_nickname"
    const val accountAvatarKey = "account_avatar"
    const val accountGenderKey = "account_gender"
    const val accountCreditKey = "account_credit"
    const val accountVerifiedKey = "account_verified"
    const val accountVerifyingKey = "account_verifying"
    const val accountBindQqKey = "account_bind_qq"
    const val accountBindWxKey = "account_bind_wx"
    const val accountFillLightKey = "account_fill_light"
    const val accountFillLightFirstShowKey = "account_fill_light_first_show"
    const val accountInstructionsKey = "account_instructions"
    const val accountStudentTeacherCheckKey = "account_student_teacher_check"
    const val accountStudentTeacherCheckStatusKey = "account_student_teacher_check_status"

    const val balanceAmountKey = "balance_amount"
    const val balanceRedpacketAmountKey = "balance_redpacket_amount"
    const val balanceRefundProcessingKey = "balance_refund_processing"
    const val balanceWalletDepositChannelKey = "balance_wallet_deposit_channel"
    const val balanceWalletMgbKey = "balance_wallet_mgb"
    const val balanceWalletRejectReasonKey = "balance_wallet_reject_reason"
    const val balanceWalletShowStateKey = "balance_wallet_show_state"
    const val depositStateKey = "deposit_state"
    const val couponCountKey = "coupon_count"
    const val mileageNumKey = "mileage_num"
    const val vipAgioKey = "vip_agio"
    const val vipGradeKey = "vip_grade"
    const val isCommutingCardKey = "is_commuting_card"
    const val isFreeRideCardKey = "is_free_ride_card"
    const val isJoinBikeH5Key = "is_join_bike_h5"
    const val isNewUserFreeKey = "is_new_user_free"
    const val unpaidOrderKey = "unpaid_order"
    const val imTokenKey = "im_token"
    const val functionVersionKey = "function_version"

    const val regionIdKey = "region_id"
    const val regionCityKey = "region_city"
    const val regionDispatchCostKey = "region_dispatch_cost"
    const val regionOperationPatternKey = "region_operation_pattern"
    const val regionParkingPatternKey = "region_parking_pattern"
    const val regionParkingDiscountContentKey = "region_parking_discount_content"
    const val regionParkingDiscountRateKey = "region_parking_discount_rate"
    const val regionParkingFindLostKey = "region_parking_find_lost"
    const val regionParkingStopKey = "region_parking_stop"
    const val regionMgbKey = "region_mgb"
    const val regionBorrowKey = "region_borrow"
    const val regionFreeKey = "region_free"
    const val regionMangoCoinKey = "region_mango_coin"
    const val regionJoinBikeKey = "region_join_bike"
    const val regionFreeDepositKey = "region_free_deposit"

    const val locationCityKey = "location_city"
    const val locationLatKey = "location_lat"
    const val locationLngKey = "location_lng"
    const val locationAccuracyKey = "location_accuracy"
    const val locationBearingKey = "location_bearing"
    /**
     * These getters return the same strings as the location keys above, for Java callers;
     * phone_head and phone_speed exist only as getters.
     */
    fun getLocationCityKey() = locationCityKey
    fun getLocationLatKey() = locationLatKey
    fun getLocationLngKey() = locationLngKey
    fun getLocationAccuracyKey() = locationAccuracyKey
    fun getPhoneHeadKey() = "phone_head"
    fun getPhoneSpeedKey() = "phone_speed"
    const val selectedCityKey = "selected_city"

    const val adIdKey = "ad_id"
    const val adPicKey = "ad_pic"
    const val isFirstKey = "is_first"
    const val showPopKey = "show_pop"
    const val freeDialogKey = "free_dialog"
    const val freeDialogDayKey = "free_dialog_day"
    const val scanTipsKey = "scan_tips"
    const val tipClosedKey = "tip_closed"
    const val tipCountKey = "tip_count"
    const val tipShownKey = "tip_shown"
    const val codeValueKey = "code_value"
    const val lastActiveTimeKey = "last_active_time"
    const val lastCheckTimeKey = "last_check_time"
    const val launchTimeKey = "launch_time"

    // ---------------------- 页面间消息 (DingRegistry) ----------------------
    const val needRefreshUserInfoKey = "need_refresh_user_info"
    /**
     * An alias with the same string as needRefreshUserInfoKey.
     */
    const val NeedRefreshUserInfoKey = needRefreshUserInfoKey
    fun getNeedRefreshUserInfoKey() = needRefreshUserInfoKey
    const val needRequestUserInfoKey = "need_request_user_info"
    fun getNeedRequestUserInfoKey() = needRequestUserInfoKey
    const val needRequestVideoDataKey = "need_request_video_data"
    fun getNeedRequestVideoDataKey() = needRequestVideoDataKey
    const val checkBrakeKey = "check_brake"
    const val registrationIdKey = "registration_id"
}
