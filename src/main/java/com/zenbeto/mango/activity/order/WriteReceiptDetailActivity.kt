/*
 * Collects invoice details for a set of orders and submits them. initData reads the amount and
 * order ids from the intent and shows the amount. It then starts fetching the previously submitted
 * invoice info and binds the listeners. Network results arrive through SessionErrorHandler
 * callbacks that post message codes 0 to 3, and onMessage turns those codes into UI actions:
 * prefilling the form, showing an error toast, or moving to the finish screen. The two checkboxes
 * keep titleType in sync, and the submit button sends nothing until the confirmation dialog's
 * callback runs.
 */
package com.zenbeto.mango.activity.order

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setCheckedRecursive
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ReceiptApi
import com.zenbeto.mango.service.network.bean.RecepitInformationBean
import com.zenbeto.mango.service.network.impl.OrderReceiptRepository
import com.zenbeto.mango.util.DialogUtils
import org.jetbrains.anko.startActivity

class WriteReceiptDetailActivity : WqUmengActivity() {

    //发票金额
    private var receiptAmount = 0
    //0企业 1个人
    private var titleType = 0
    //订单id
    private var orderIds = arrayListOf<String>()

    //业务逻辑对象
    private var receiptService:ReceiptApi? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_receipt_detail
    }

    override fun createTitleView(): Any {
       return TitleBackBtnCenterTvView(this)
    }


    /**
     * 获取待处理事件机制
     */
    override fun createHandler(): Handler? {
        return createActivityHelper()
    }

    protected fun createActivityHelper(): ActivityHandler<WriteReceiptDetailActivity> {
        return ActivityHandler<WriteReceiptDetailActivity>(this)
    }

    /**
     * 处理待处理事件
     */
    override fun onMessage(msg: Message) {
        // Codes 0 and 1 come from submitReceipt's callbacks and codes 2 and 3 from
        // loadPreviousInfo's; only 1 and 3 carry text, which is read under the key "msg".
        when (msg.what) {
            0 ->{
                // Finishing right after opening the finish screen removes this form from the back
                // stack, so going back from the finish screen does not return to it.
                startActivity<WriteReceiptFinishActivity>()
                finish()
            }
            1-> {
                toast(this@WriteReceiptDetailActivity,"开发票失败，${msg.data.getString("msg").extractCode()}")
            }
            2  -> {
                fillPreviousInfo()
            }
            3-> {
                toast(this@WriteReceiptDetailActivity,"获取上一次提交的发票信息失败，${msg.data.getString("msg").extractCode()}")
            }
            else -> Unit
        }
    }



    override fun initData(arg0: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("发票详情")
        receiptAmount = intent.getIntExtra("data",0)
        orderIds = intent.getStringArrayListExtra("list")
        val tvreceipt = findViewById<TextView>(R.id.tv_receiptmoney)
        // The amount is passed to formatYuan as its decimal string, for example 100 becomes "100".
        tvreceipt.text = (formatYuan(receiptAmount.toString()))
         // The fetch is only started here; its result is applied later, by fillPreviousInfo, when
         // message 2 arrives.
         loadPreviousInfo()
        initListeners()

    }

    /**
     * 填充上一次提交的发票信息
     */
    private fun fillPreviousInfo() {
        // Reads from the same cached service object that ran fetchReceiptInfo; a null result
        // leaves every field as it is.
        val receiptInformationBean = getReceiptService().getReceiptInfoPre()
        if (receiptInformationBean != null) {
            val edtitle = findViewById<EditText>(R.id.et_receipt_title)
            edtitle.text = (Editable.Factory.getInstance().newEditable(receiptInformationBean.title))
            val tetaxnumber = findViewById<EditText>(R.id.et_taxnumber)
            tetaxnumber.text = (Editable.Factory.getInstance().newEditable(receiptInformationBean.taxNumber))
            val invoicecontent = findViewById<TextView>(R.id.tv_invoice_content)
            // Fixed text, the same as the invoice content sent by the submit button; no content
            // from the saved info is shown here.
            invoicecontent.text = ("*信息技术服务*技术服务费\n*经营租赁*其他有形动产经营租赁费")
            val edemail = findViewById<EditText>(R.id.et_email)
            edemail.text = (Editable.Factory.getInstance().newEditable(receiptInformationBean.email))
            // A saved titleType of 0 checks the business box and any other value checks the person
            // box, matching the field's 0 business / 1 person meaning.
            if (receiptInformationBean.titleType == 0) {
                val chbbusiness = findViewById<CheckBox>(R.id.chb_business)
                setCheckedRecursive(chbbusiness, true)
                val chbperson = findViewById<CheckBox>(R.id.chb_person)
                setCheckedRecursive(chbperson, false)
            } else {
                val chbperson = findViewById<CheckBox>(R.id.chb_person)
                setCheckedRecursive(chbperson, true)
                val chbbusiness = findViewById<CheckBox>(R.id.chb_business)
                setCheckedRecursive(chbbusiness, false)
            }
        }
    }


    /**
     * 绑定事件
     */
    fun initListeners() {
        // Each box clears the other when it is checked, so at most one stays checked; the
        // unchecked branch does nothing, so clearing the other box never changes titleType.
        findViewById<CheckBox>(R.id.chb_business).setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { compoundButton, b ->
            if (b) {
                val llreceipttitle = findViewById<LinearLayout>(R.id.ll_receipt_title)
                // The title section is shown for business invoices and hidden for personal ones.
                setViewVisible(llreceipttitle, true)
                findViewById<CheckBox>(R.id.chb_person).setChecked(false)
                titleType = 0
            }
        })

        findViewById<CheckBox>(R.id.chb_person).setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { compoundButton, b ->
            if (b) {
               findViewById<CheckBox>(R.id.chb_business).setChecked(false)
                val llreceipttitle = findViewById<LinearLayout>(R.id.ll_receipt_title)
                setViewVisible(llreceipttitle, false)
                titleType = 1
            }
        })


       val tvsure =  findViewById<ShapeView>(R.id.main_btn_finish_order)
        tvsure.setDebouncedClickListener {
            // The fields are read and trimmed once, when the button is pressed; those snapshot
            // values go to both the dialog and the request.
            val et_receipt_title = findViewById<EditText>(R.id.et_receipt_title).getText().toString().trim()//发票抬头
            val etetaxnumber= findViewById<EditText>(R.id.et_taxnumber).text.toString().trim()//税号
            val et_email = findViewById<EditText>(R.id.et_email).text.toString().trim()//邮箱

            DialogUtils.showReceiptDialog(this,
                et_receipt_title,etetaxnumber,et_email,
                titleType,
                {
                    // Runs only from the dialog's callback; titleType is read at that moment, not
                    // at the button press.
                    submitReceipt(orderIds, titleType, et_receipt_title,etetaxnumber,"*信息技术服务*技术服务费\n" +
                            "*经营租赁*其他有形动产经营租赁费",et_email)
                }
            )
        }
    }


    /**
     * 开发票
     */
    private fun submitReceipt(orderIds: java.util.ArrayList<String>,
                              titleType: Number,
                              title: String,
                              taxNumber: String,
                              invoiceContent: String,
                              email: String) {
        // Shows the waiting state before the request; the outcome reaches the UI only through
        // messages 0 and 1.
        showWaiting()
         getReceiptService().submitReceiptInfo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(s: String, i: Int) {
                sendMessage(1, s)
            }
        }, RecepitInformationBean().apply {
            this.orderIds = orderIds
            this.title = title
            this.titleType = titleType
            this.taxNumber = taxNumber
            this.invoiceContent = invoiceContent
            this.email = email
        })
    }


    /**
     * 获取上一次提交的发票信息
     */
    private fun loadPreviousInfo() {
         getReceiptService().fetchReceiptInfo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(s: String, i: Int) {
                 sendMessage(3, s)
            }
        })

    }

    /**
     * 获取业务逻辑对象
     */
    private fun getReceiptService():ReceiptApi {
        // Creates one OrderReceiptRepository on first call and keeps it, so every later call in
        // this activity, including the fetch and the getReceiptInfoPre read, goes through that
        // same instance.
        return receiptService?:let {
            OrderReceiptRepository().also{
                receiptService =it
            }
        }
    }




}
