package com.zenbeto.mango.activity.buy

import com.zenbeto.mango.activity.account.WithDrawActivity

/**
 * 加盟收益提现：JoinMangoBikeActivity 的"提现"。不带 from 的 WithDrawActivity 提现的就是加盟收益。
 */
class GoWithDrawActivity : WithDrawActivity()
