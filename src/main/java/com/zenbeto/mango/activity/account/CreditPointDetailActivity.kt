/*
 * Shows one credit-point record, chosen by the creditId query parameter of the launching intent's
 * URI. The record is loaded through a lazily created CreditDetailApi whenever the pull-to-refresh
 * layout refreshes. loadDetail's callback posts message 0 from onFinish or message 1 from
 * handleError. onMessage then either binds the service's detail into the views or shows an error
 * page with a retry action. bindDetail sets the sign, name, date, optional photo and, for type 1
 * credits only, an appeal section whose progress icon and texts follow the appeal's state and
 * result.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.closeFields
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.CreditDetailApi
import com.zenbeto.mango.service.network.bean.Appeal
import com.zenbeto.mango.service.network.bean.Credit
import com.zenbeto.mango.service.network.bean.CreditDetail
import com.zenbeto.mango.service.network.impl.CreditDetailService

class CreditPointDetailActivity : WqUmengTouchActivity() {
    private var detailService: CreditDetailApi? = null
    /**
     * Stays empty unless the intent URI yields a creditId; initData starts a refresh only when
     * this is non-empty.
     */
    private var creditId: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_credit_point_detail
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Message 0 means the load finished and the service holds the detail; message 1 carries the
     * error reason under the "msg" key of its data bundle.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // Ends the refresh animation with no delay before the views are filled.
                findViewById<SmartRefreshLayout>(R.id.credit_detail_refresh).finishRefresh(0)
                bindDetail(getDetailService().getCreditDetail())
            }

            1 -> {
                // The false argument ends the refresh as failed rather than successful.
                findViewById<SmartRefreshLayout>(R.id.credit_detail_refresh).finishRefresh(0, false)
                showError()
                setErrorText(getString(R.string.refresh_error).format(msg.data.getString("msg").extractCode()))
                // Retry leaves the error page and calls autoRefresh, which calls loadDetail again
                // through the refresh listener set in initData.
                setErrorClickListener(View.OnClickListener {
                    showPage()
                    findViewById<SmartRefreshLayout>(R.id.credit_detail_refresh).autoRefresh(0)
                })
            }
        }

    }

    override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText(getString(R.string.credit_point_detail_title))
        // intent.data can be null when the activity is opened without a URI, so the read runs
        // inside tryOrNull.
        tryOrNull {
            creditId = intent.data.getQueryParameter("creditId")
        }
        // Load-more is off because the page shows a single record; pull-to-refresh is the only way
        // a load starts.
        findViewById<SmartRefreshLayout>(R.id.credit_detail_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        loadDetail()
                    }
                })
        // Without an id no request is sent and the error page appears with a generic retry
        // message.
        if (creditId.isEmpty()) {
            showError()
            setErrorText(getString(R.string.request_fail_retry))
        } else {
            findViewById<SmartRefreshLayout>(R.id.credit_detail_refresh).autoRefresh(0)
        }
        // The appeal button gets its click handler in both branches, but bindDetail decides
        // whether it is visible.
        bindAppealClick()
    }

    private fun bindAppealClick() {
        findViewById<TextView>(R.id.credit_detail_tv_appeal)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The current creditId is passed on so the appeal page acts on the same
                        // record.
                        openPage(this@CreditPointDetailActivity, "AppealActivity?creditId=$creditId")
                    }
                })
    }

    /**
     * A missing credit or appeal is replaced by a reflectively created default instance, so every
     * later read sees default field values instead of null; this needs no-arg constructors on both
     * classes.
     */
    private fun bindDetail(detail: CreditDetail) {
        var credit = detail.credit ?: Credit::class.java.newInstance()
        var appeal = detail.appeal ?: Appeal::class.java.newInstance()
        // Type 0 is shown as a gain and any other type as a loss, e.g. type 0 with point 5 gives
        // "+5", type 1 gives "-5".
        findViewById<TextView>(R.id.credit_detail_tv_2).text =
                (if ((credit.type == 0))
                    "+"
                else
                    "-") + "${credit.point}"

        findViewById<TextView>(R.id.credit_detail_tv_value_1).text = credit.name.extractCode()
        findViewById<TextView>(R.id.credit_detail_tv_value_2).text = DateUtils.formatDate(credit.createdAt.extractCode())
        // Only the first photo is shown and opened on tap; an empty or null list hides the photo
        // row.
        if (credit.photos != null && credit.photos!!.size > 0) {
            findViewById<LinearLayout>(R.id.credit_detail_lin_img).visibility = View.VISIBLE
            Glide.with(this)
                    .load(credit.photos!![0])
                    .placeholder(R.drawable.loading)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .dontAnimate()
                    .into(findViewById<ImageView>(R.id.credit_detail_tv_value_3))
            findViewById<ImageView>(R.id.credit_detail_tv_value_3).setOnClickListener(
                    object :View.OnClickListener{
                        override fun onClick(v: View?) {
                            openPage(this@CreditPointDetailActivity,"PhotoViewerActivity?url=${credit.photos!![0]}")
                        }
                    }
            )
        } else {
            findViewById<LinearLayout>(R.id.credit_detail_lin_img).visibility = View.GONE
        }

        // Only type 1 credits get appeal UI; every other type hides both the appeal button and the
        // appeal section.
        if (credit.type == 1) {
            var cAppeal = credit.appeal ?: Appeal::class.java.newInstance()
            // Whether an appeal exists is read from credit.appeal, while the reason, dates and
            // photos shown below come from detail.appeal.
            if (!cAppeal.appealed) {
                //未申诉
                findViewById<TextView>(R.id.credit_detail_tv_reason).text = ""
                findViewById<LinearLayout>(R.id.credit_detail_lin_appeal).visibility = View.GONE
                findViewById<TextView>(R.id.credit_detail_tv_appeal).visibility = View.VISIBLE
            } else {
                //已申诉
                findViewById<LinearLayout>(R.id.credit_detail_lin_appeal).visibility = View.VISIBLE
                findViewById<TextView>(R.id.credit_detail_tv_appeal).visibility = View.GONE

                findViewById<TextView>(R.id.credit_detail_tv_value_4).text = appeal.reason.extractCode()

                findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_1).text = DateUtils.formatDate(appeal.createdAt.extractCode())
                // Both date fields are filled from the same appeal createdAt value.
                findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_2).text = DateUtils.formatDate(appeal.createdAt.extractCode())
                if (appeal.photos != null && appeal.photos!!.size > 0) {
                    findViewById<LinearLayout>(R.id.credit_detail_lin_img_2).visibility = View.VISIBLE
                    Glide.with(this)
                            .load(appeal.photos!![0])
                            .placeholder(R.drawable.loading)
                            .skipMemoryCache(true)
                            .centerCrop()
                            .dontAnimate()
                            .into(findViewById<ImageView>(R.id.credit_detail_tv_value_6))
                    findViewById<ImageView>(R.id.credit_detail_tv_value_6).setOnClickListener(
                            object :View.OnClickListener{
                                override fun onClick(v: View?) {
                                    openPage(this@CreditPointDetailActivity,"PhotoViewerActivity?url=${appeal.photos!![0]}")
                                }
                            }
                    )
                } else {
                    findViewById<LinearLayout>(R.id.credit_detail_lin_img_2).visibility = View.GONE
                }
                // State 0 is shown as an appeal still under way; any other state is treated as
                // decided and shows the result.
                if ((credit.appeal ?: Appeal::class.java.newInstance()).state == 0) {
                    findViewById<TextView>(R.id.credit_detail_tv_reason).text = getString(R.string.credit_point_appealing)
                    findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_3).text = getString(R.string.credit_point_appeal_time)
                    findViewById<TextView>(R.id.credit_detail_tv_progress_3).setTextColor(ContextCompat.getColor(this@CreditPointDetailActivity, R.color.font1))
                    findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_3).setTextColor(ContextCompat.getColor(this@CreditPointDetailActivity, R.color.font1))
                    findViewById<ImageView>(R.id.credit_detail_img_progress_3).setImageResource(R.drawable.check_1_enable)
                } else {
                    // The text is the label for appeal.result from OP_CREDIT_APPEAL_RESULT
                    // followed by reJectReason, with ifBlank given an empty fallback.
                    findViewById<TextView>(R.id.credit_detail_tv_reason).text = Constants.OP_CREDIT_APPEAL_RESULT.getENUMStr(appeal.result) + appeal.reJectReason.ifBlank("")
                    findViewById<TextView>(R.id.credit_detail_tv_progress_3).setTextColor(ContextCompat.getColor(this@CreditPointDetailActivity, R.color.color_black))
                    findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_3).setTextColor(
                            ContextCompat.getColor(this@CreditPointDetailActivity, R.color.color_black)
                    )
                    // Result 0 shows agreedAt with the check_1_pre icon; any other result shows
                    // rejectedAt with the check_1_bad icon.
                    if (appeal.result == 0) {
                        findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_3).text = DateUtils.formatDate(appeal.agreedAt.extractCode())
                        findViewById<ImageView>(R.id.credit_detail_img_progress_3).setImageResource(R.drawable.check_1_pre)
                    } else {
                        findViewById<TextView>(R.id.credit_detail_state_2_tv_value_3_3).text = DateUtils.formatDate(appeal.rejectedAt.extractCode())
                        findViewById<ImageView>(R.id.credit_detail_img_progress_3).setImageResource(R.drawable.check_1_bad)
                    }
                }
            }
        } else {
            // Non-appealable credits get all appeal fields cleared or hidden.
            findViewById<TextView>(R.id.credit_detail_tv_reason).text = ""
            findViewById<TextView>(R.id.credit_detail_tv_appeal).visibility = View.GONE
            findViewById<LinearLayout>(R.id.credit_detail_lin_appeal).visibility = View.GONE
        }
    }

    /**
     * The request runs against the same service instance that onMessage later reads the detail
     * from.
     */
    private fun loadDetail() {
        getDetailService().loadCreditDetail(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        }, creditId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service is closed and dropped here, so a later getDetailService call would build a
        // new one.
        getDetailService().closeFields()
        detailService = null
    }

    /**
     * Creates the service on first use and reuses it until onDestroy clears the field.
     */
    private fun getDetailService(): CreditDetailApi {
        if (detailService == null) {
            detailService = CreditDetailService()
        }
        return detailService!!
    }
}
