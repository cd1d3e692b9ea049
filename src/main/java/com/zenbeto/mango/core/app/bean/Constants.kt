/*
 * Holds the backend's integer and string codes as nested objects, each a table of named constants,
 * and turns a code back into display text by reflection. getENUMStr takes its fallback text from
 * the object's Default annotation. It then checks every declared field for one whose value equals
 * the given code, using that field's Alias text if present and otherwise the field name. The scan
 * never stops early, so with duplicate values the last match it meets wins. The second getENUMStr
 * overload takes the object as its first argument and forwards to the extension.
 */
package com.zenbeto.mango.core.app.bean

import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.service.network.annotation.Alias
import com.zenbeto.mango.core.service.network.annotation.Default

/**
 * Has no members of its own; callers reach the tables as Constants.OD_ORDER_STATE and so on.
 */
class Constants {

	@Default("未知的行程状态")
	object OD_ORDER_STATE {
		/**
		 * Codes 1 and 3 to 7 all carry the alias 已完成, and 2 shows its field name 已完成, so any code
		 * from 1 to 7 displays the same text. Only 0 keeps a different label.
		 */
		val 租用中 = 0
		val 已完成 = 2
		@Alias("已完成") val 异常结束 = 1
		@Alias("已完成") val 超时结束 = 3
		@Alias("已完成") val 长时无移动结束 = 4
		@Alias("已完成") val 后台结束订单 = 5
		@Alias("已完成") val 系统结束订单 = 6
		@Alias("已完成") val 禁停区结束 = 7
	}

	@Default("未知的押金状态")
	object FN_DEPOSIT_REFUND_STATE {
		/**
		 * The display text comes from the alias, not the field name, so 1 shows 已交纳 rather than
		 * 可退款.
		 */
		@Alias("未交纳") val 未缴纳 = 0
		@Alias("已交纳") val 可退款 = 1
		@Alias("冻结中") val 冻结中 = 2
		@Alias("退款中") val 退款中 = 3
	}

	@Default("未知的保证金状态")
	object DepositGuaranteeState {
		@Alias("未交纳") val 未缴纳 = 0
		@Alias("可退款") val 可退款 = 1
		@Alias("冻结中") val 冻结中 = 2
		@Alias("退款中") val 退款中 = 3
	}

	@Default("其它支付渠道")
	object FN_TICKET_CHANNEL {
		/**
		 * Values here are strings, and the lookup compares with equals, so the code must be passed
		 * as a String: "wx" gives 微信, while anything unmatched gives 其它支付渠道.
		 */
		val 微信 = "wx"
		val 支付宝 = "alipay"
		val 微信小程序 = "miniMango"
	}

	@Default("未知状态")
	object PassCardPaymentState {
		@Alias("未支付") val 未支付  = 0
		@Alias("已生效") val 已生效  = 1
		@Alias("已过期") val 已过期  = 2
	}

	@Default("未知反馈类型")
	object OP_WORK_ORDER_TYPE_MAP {
		@Alias("意见和建议") val 软件反馈 = 0
		@Alias("行程疑问") val 订单问题 = 1
		/**
		 * Has no alias, so 2 displays the field name itself.
		 */
		val 车辆问题 = 2
		@Alias("业务咨询") val 业务咨询 = 3
		@Alias("资金问题") val 资金问题 = 4
		@Alias("其他") val 其他 = 5
		@Alias("调度费问题") val 调度费问题 = 6
		/**
		 * Shares the alias of 6, so codes 6 and 7 display identical text.
		 */
		@Alias("调度费问题") val 调度费没问题 = 7
		@Alias("车辆损坏") val 车辆损坏 = 8
		@Alias("行程疑问") val 行程疑问 = 9
		@Alias("押金余额") val 押金余额 = 10
		@Alias("申请停车区") val 申请停车区 = 11
		@Alias("意见反馈") val 意见反馈 = 12
		@Alias("信用申诉") val 信用申诉 = 13
		@Alias("车辆堆积问题") val 车辆堆积问题 = 14
		@Alias("车辆违停问题") val 车辆违停问题 = 15
		@Alias("调度费返还") val 调度费返还 = 16
		@Alias("意见与建议") val 意见与建议 = 17
		@Alias("账户问题") val 账户问题 = 18
		@Alias("违规举报") val 违规举报 = 19
	}

	@Default("未知反馈类型")
	object OP_WORK_ORDER_TYPE_MAP2 {
		@Alias("计费不准") val 计费不准 = 0
		@Alias("无法停车") val 无法停车 = 1
		@Alias("无法启动") val 无法启动 = 2
		@Alias("中途断电") val 中途断电 = 3
		@Alias("车速慢") val 车速慢 = 4
		@Alias("站架打不开") val 站架打不开 = 5
		@Alias("车辆损坏") val 车辆损坏 = 6
		@Alias("余额问题") val 余额问题 = 8
		@Alias("押金问题") val 押金问题 = 9
		@Alias("上报违停") val 上报违停 = 10
		@Alias("上报积压") val 上报积压 = 11
		/**
		 * Declared out of numeric order; the lookup matches by value, so position does not change
		 * the result.
		 */
		@Alias("意见与建议") val 意见与建议 = 7
	}

	@Default("未知结果")
	object OP_CREDIT_APPEAL_RESULT {
		val 通过 = 0
		val 驳回 = 1
	}

	@Default("未知的支付类型")
	object FN_TICKET_TYPE {
		/**
		 * getBillTitleStr below branches on these two codes.
		 */
		@Alias("充值车费") val 充值 = 0
		@Alias("交纳押金") val 支付押金 = 1
	}

	@Default("未知的退款状态")
	object FN_TICKET_STATE {
		val 待支付 = 0
		val 已支付 = 1
		val 已取消 = 2
		val 退款中 = 3
		val 退款已确认 = 4
		val 已退款 = 5
		val 退款失败 = 6
		/**
		 * Branches on type first and reads state only for deposit payments. For example, type 1
		 * with state 4 gives 已申请退款, the same as states 3 and 6. Type 0 ignores state entirely, and
		 * any other type returns 未知的账单类型.
		 */
		fun getBillTitleStr(type: Int, state: Int): String {
			return when (type) {
				FN_TICKET_TYPE.充值 -> "充值车费"
				FN_TICKET_TYPE.支付押金 -> when (state) {
					待支付 -> "待支付"
					已支付 -> "交纳押金"
					已取消 -> "已取消"
					退款中 -> "已申请退款"
					退款已确认 -> "已申请退款"
					已退款 -> "退款完成"
					退款失败 -> "已申请退款"
					else -> "未知的退款状态"
				}
				else -> "未知的账单类型"
			}
		}
	}

	/**
	 * Carries no Default annotation, so an unmatched code falls back to getENUMStr's generic
	 * 未知类型或状态.
	 */
	object RC_ORDER_FINISH_CLICK {
		val 跳转连接 = 0
		val 弹窗 = 1
	}

	object REPORT_INTENT {
		val 车辆堆积 = 0
		val 车辆停放 = 1
	}

	object OP_REGION_PARKING_PATTERN {
		val 旧停车区 = 0
		val 新停车区 = 1
		val 新旧停车区 = 2
	}

	object OP_REGION_OPERATION_PATTERN {
		val 不可停 = 0
		val 可停收费 = 1
		val 可停不收费 = 2
	}

	object JumpPageType {
		val 钱包页面 = 0
		val 我的红包 = 1
	}

	@Default("其它账单")
	object FN_BALANCE_BILL_SIGNAL {
		/**
		 * No field has an alias, so getENUMStr returns field names, e.g. 17 gives 余额充值.
		 */
		val 充值 = 0
		val 管理员充值 = 1
		val 管理员扣钱 = 2
		val 充值退款 = 3
		val 支付订单租金 = 4
		val 支付订单保险 = 5
		val 撤销退款 = 6
		val 订单免单 = 7
		val 支付停车调度费用 = 8
		val 订单免调度费 = 9
		val 畅行卡余额支付 = 10
		val 果币充值 = 11
		val 果币支付订单租金 = 12
		val 果币支付订单保险 = 13
		val 果币订单免单 = 14
		val 果币支付停车调度费用 = 15
		val 果币订单免调度费 = 16
		val 余额充值 = 17
		val 余额转果币 = 18
	}

	@Default("其它账单")
	object FN_DEPOSIT_BILL_TYPE {
		val 支付押金 = 0
		val 退还押金 = 1
	}

	@Default("未知的押金状态")
	object FN_DEPOSIT_SHOW_STATE {
		val 未交纳 = 0
		val 可自动退款 = 1
		val 需手动退款 = 2
		val 退款中可撤销 = 3
		val 退款中不可撤销 = 4
		val 退款失败 = 5
		val 冻结中 = 6
		val 已免押 = 7
		val 充值免押且交押金 = 8
		val 押金退款中 = 9
	}

	@Default("未知的赠送金额")
	object RC_RED_PACKET_BALANCE_TYPE_ENUMS {
		val 红包收入 = 0
		val 红包支出 = 1
	}

	@Default("未知的认证类型")
	object SCHOOL_IDENTITY_TYPE_ENUMS {
		val 教师认证 = 0
		val 学生认证 = 1
	}

	@Default("未知的认证状态")
	object SCHOOL_IDENTITY_STATUS_ENUMS {
		val 未认证 = 0
		val 认证中 = 1
		val 已认证 = 2
		val 认证失败 = 3
		val 证件已过期 = 4
	}

	@Default("未知的分享跳转类型")
	object AD_SHARE_JUMP_TYPE_ENUMS {
		val 开屏页面 = 0
		val 结束页面跳转 = 1
		val 侧滑栏 = 2
		val 活动公告 = 3
		val 结束轮播图 = 4
		val 首页飘窗 = 5
		val 开始行程页面Banner = 6
		val 红包页面的Banner = 7
		val 优惠券 = 8
	}

	@Default("未知的分享类型")
	object AD_SHARE_TYPE_ENUMS {
		val 微信 = 0
		val 朋友圈 = 1
		val QQ = 2
		val QZone = 3
		val QrCode = 4
	}

	@Default("未知的统计类型")
	object USER_MONITOR_TYPE_ENUMS {
		val 开屏广告 = 0
		val 活动公告 = 1
		val 充值banner = 2
		val 结束行程广告 = 3
		val 登录页面 = 4
		val 实名认证 = 5
		val 缴纳押金 = 6
		val 当日下单用户 = 7
		val 当日新增注册 = 8
		val 当日新增缴纳押金 = 9
		val 当日新增下单 = 10
		val 当日新增申请退押金 = 11
		val 当日活跃独立用户 = 12
		val 接受邀请后交押金 = 13
		val 接受邀请后有效下单 = 14
		val 好友列表 = 15
		val 新版好友分享页 = 16
		/**
		 * 17 is not assigned, so looking up 17 returns 未知的统计类型.
		 */
		val 分享网页 = 18
		val 当日新增实名账户数 = 19
		val 卡券页面banner = 20
		val 首页banner = 21
		val 主页活动气泡 = 22
		val 未购买状态畅行卡页面 = 23
		val 已购买状态畅行卡页面 = 24
		val 未交纳状态保证金页面 = 25
		val 已交纳状态保证金页面 = 26
		val 坚持退回押金用户 = 27
		val 继续用押金用户 = 28 
        val 未购买状态通勤卡页面 = 29
        val 已购买状态通勤卡页面 = 30
	}

	@Default("未知格式")
	object 时间解析格式 {
		/**
		 * The T and Z are quoted, so in date patterns they are matched as literal characters
		 * rather than read as a zone.
		 */
		val 后台系统时间 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
		val 年月日时分秒 = "yyyy-MM-dd HH:mm:ss"
		val 年月日时分 = "yyyy-MM-dd HH:mm"
		val 年月日 = "yyyy年MM月dd日"
		val 年月日2 = "yyyy-MM-dd"
		val 月日 = "MM-dd"
		val 月日时分 = "MM-dd HH:mm"
		var 月日字 = "MM月dd日"
	}

	object AC_USER_PASSWORD_STATE {
		val 已注册有密码 = 0
		val 已注册无密码 = 1
		val 未注册 = 2
	}

	@Default("未知部位")
	object BikePart {
		val 车把 = 0
		val 刹车 = 1
		val 车筐 = 2
		val 坐垫 = 3
		val 二维码 = 4
		val 脚蹬 = 5
		val 链条 = 6
		val 其它 = 7
	}

	@Default("未知问题")
	object IssueType {
		val 未享受优惠 = 0
		val 违规判定错误 = 1
		val 结束后多计费 = 2
		val 调度费问题 = 3
		val 其他 = 4
		val 退押金 = 5
		val 押金退款进度 = 6
		val 余额退款 = 7
		val 申请核对余额 = 8
	}

	@Default("未知问题")
	object IllegalParkingLocation {
		val 机动车道 = 0
		val 非机动车道 = 1
		val 人行道 = 2
		val 楼道内 = 3
		val 车库内 = 4
		val 其他位置 = 5
	}

	@Default("未知问题")
	object SelfHelpServiceType {
		val 软件反馈 = 0
		val 订单问题 = 1
		val 车辆问题 = 2
		val 业务咨询 = 3
		val 资金问题 = 4
		val 其他 = 5
		val 调度费问题 = 6
		val 调度费无问题 = 7
		val 车辆损坏 = 8
		val 行程疑问 = 9
		val 押金余额 = 10
		val 申请停车区 = 11
		val 意见反馈 = 12
		val 信用申诉 = 13
		val 车辆堆积 = 14
		val 乱停乱放 = 15
	}

	@Default("未知问题")
	object AllianceBikeRecordState {
		/**
		 * Numbering starts at 1, so 0 falls to 未知问题.
		 */
		val 已支付 = 1
		val 已过期 = 2
		val 回购中 = 3
		val 已回购 = 4
	}

	@Default("未知状态")
	object AllianceWithdrawRecordState {
		val 提现中 = 0
		val 已完成 = 1
		val 已失败 = 2
	}

    @Default("未知状态")
	object CardTypeEnums {
        val 免押金卡 = 0
        val 畅行卡 = 1
    }

    @Default("未知状态")
    object DepositFreeCardPurchaseState {
        val 立即免押 = 0
        val 生效中 = 1
        val 续卡 = 2
    }

    @Default("未知状态")
    object CommuteCardPurchaseState {
        val 未支付 = 0
        val 已生效 = 1
        val 已过期 = 2
        val 已购买未生效 = 3
    }

    @Default("未知状态")
    object CommuteCardRefundPopup {
        val 退款失败 = 0
        val 退保证金 = 1
        val 退款成功 = 2
        val 跳转保证金 = 3
    }

    @Default("未知状态")
    object PassCardPurchaseState {
        val 未支付 = 0
        val 已生效 = 1
        val 已过期 = 2
        val 已购买未生效 = 3
    }

    @Default("未知状态")
    object PassCardRefundPopup {
        val 退款失败 = 0
        val 退保证金 = 1
        val 退款成功 = 2
        val 跳转保证金 = 3
    }

    @Default("未知的预约状态")
    object OD_RESERVATION_STATE {
        val 预约中 = 0
        val 已取消 = 1
        val 已完成 = 2
    }

    @Default("其它支付方式")
    object PayType {
        /**
         * String codes; the alias gives the label, e.g. "balance" shows 余额.
         */
        @Alias("余额") val BALANCE = "balance"
        @Alias("微信") val WX = "wx"
        @Alias("支付宝") val ALIPAY = "alipay"
    }

    @Default("其它原因")
    object CancelSubscribeReason {
        @Alias("行程有变") val reasonPlan = "plan"
        @Alias("价格太贵") val reasonPrice = "price"
        @Alias("有其他出行工具") val reasonTool = "tool"
    }

    @Default("其它原因")
    object CancelUseBikeReason {
        @Alias("取消用车") val rent = "rent"
    }

}

/**
 * 查找值等于 value 的字段，返回其 Alias 注解名称，没有时返回字段名
 */
inline fun Any.getENUMStr(value: Any): String {
    // Used when the receiver has no Default annotation.
    var result = "未知类型或状态"
    // The annotation's value goes through ifBlank, with the generic text as the second argument.
    javaClass.getAnnotation(Default::class.java)?.value?.let { tip ->
        result = ifBlank(tip, "未知类型或状态")
    }
    // Every match overwrites result without breaking. Class.getDeclaredFields returns fields in no
    // particular order, so which duplicate wins is not fixed.
    javaClass.declaredFields.forEach { field ->
        field.isAccessible = true
        // The comparison is equals on boxed values, so an Int code matches an Int field, but 1L
        // does not match 1.
        if (field.get(this) == value) {
            val text = field.getAnnotation(Alias::class.java)?.value
            // When an alias is present, its text goes through ifBlank with "---" as the second
            // argument, and the field name is used if that returns null. Without an alias the
            // field name is used, e.g. OD_ORDER_STATE with 0 gives 租用中.
            result = if (text != null) ifBlank(text, "---") ?: field.name else field.name
        }
    }
    return result
}

/**
 * getENUMStr called with the enum object first
 */
@JvmName("getENUMStrOf")
fun getENUMStr(enum: Any, value: Any): String = enum.getENUMStr(value)
