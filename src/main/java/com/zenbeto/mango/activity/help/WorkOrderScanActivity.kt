/*
 * Lets the user enter a stock number by scanning a QR code or by typing it into a nine-box manual
 * panel, looks the number up through StockNumberApi, and returns the result to the calling screen.
 * Both paths end in queryStock, which stores the number, shows a waiting state and starts the
 * load. The load's callback posts message 0 or 1 to the activity handler, and onMessage either
 * finishes with setResult or shows a dialog. The scanner camera follows the activity lifecycle,
 * and whether the manual panel is visible decides if scanning resumes. lightOn holds the
 * flashlight state for both light buttons and the darkness callback.
 */
package com.zenbeto.mango.activity.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import cn.bingoogolapple.qrcode.core.QRCodeView

import com.pelmebex.app.AppConstants
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.StockNumberApi
import com.zenbeto.mango.service.network.impl.StockNumberLoader

import kotlinx.android.synthetic.main.activity_report_scan.*

class WorkOrderScanActivity : WqUmengTouchActivity(), QRCodeView.Delegate {

    // True while the flashlight is on. turnOnLight, turnOffLight and the manual panel's light
    // button all write it, and toggleLight reads it to choose a direction.
    private var lightOn:Boolean = false
    // Created on first use by getService and reused for every query; onDestroy closes its fields
    // and clears it.
    private var service: StockNumberApi? = null
    // Number of the last query. onMessage copies it into the result intent, so it must be set
    // before the load starts.
    private var stockNumber: String = ""
    // True when the last query came from a scan, false when it came from the manual panel. On a
    // failed lookup it decides whether the dialog's positive button restarts scanning.
    private var scanEnabled: Boolean = true

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    protected override fun createHandler(): ActivityHandler<WorkOrderScanActivity> {
        return ActivityHandler(this)
    }

    // Receives what the queryStock callback posts: 0 when the load finishes, 1 with a reason when
    // it fails.
    override fun onMessage(msg: Message) {

        when (msg.what) {

            0 -> {

                // Reads the outcome from the same shared loader instance that ran the query.
                if (getService().getNumberResult().success) {

                    val resultCode = AppConstants.resultCodeA
                    val it = Intent(this, WorkOrderCreateActivity::class.java)
                    // A null id is sent as an empty string, so the caller always gets a non-null
                    // extra.
                    it.putExtra("stockId", nullToEmpty(getService().getNumberResult().id))
                    it.putExtra("stockNumber", stockNumber)
                    setResult(resultCode, it)
                    finish()

                } else {
                    WqDialog(this)
                            .setTitle("无效的车辆编号")
                            .setMessage("")
                            .setPositiveButton("") {
                                // Only a scan-started query turns the camera and scan box back on;
                                // after manual entry the panel stays as it is.
                                if (scanEnabled) {
                                    report_scan_code_scanner.startCamera()
                                    report_scan_code_scanner.showScanRect()
                                    report_scan_code_scanner.startSpot()
                                }
                            }
                            .setNegativeButton("") { finish() }
                            .show()
                }
            }


            1 -> {
                // Shows the failure reason from the message's "msg" entry. The dialog cannot be
                // cancelled, so the user must either resume scanning or leave.
                WqDialog(this)
                        .setTitle("")
                        .setMessage(nullToEmpty(msg.data.getString("msg")))
                        .setCancelable(false)
                        .setPositiveButton("") {
                            report_scan_code_scanner.startCamera()
                            report_scan_code_scanner.showScanRect()
                            report_scan_code_scanner.startSpot()
                        }.setNegativeButton("") { finish() }.show()
            }

        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_report_scan
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        report_scan_code_scanner.setDelegate(this)
        bindListeners()
    }

    // The camera starts on every resume, but the scan box and spotting return only when the manual
    // panel is hidden.
    override fun onResume() {
        super.onResume()
        report_scan_code_scanner.startCamera()
        if (report_input_code.getVisibility() == View.GONE) {
            report_scan_code_scanner.showScanRect()
            report_scan_code_scanner.startSpot()
        }
    }

    override fun onPause() {
        super.onPause()
        report_scan_code_scanner.stopSpot()
        report_scan_code_scanner.hiddenScanRect()
        report_scan_code_scanner.stopCamera()
    }

    override fun onBackPressed() {

        // While the manual panel is open, back clears the typed number, hides the panel, turns the
        // flashlight off if it is on, and resumes scanning instead of leaving.
        if (report_input_code.getVisibility() != View.GONE) {

            //初始化
            stockNumber = ""
            report_edt_number.setText(stockNumber)

            (contentView as TitleBackBtnCenterTvView).setCenterText("")
            report_input_code.visibility = View.GONE
            if (lightOn)
                report_scan_code_scanner.closeFlashlight()

            report_scan_code_scanner.startCamera()
            report_scan_code_scanner.showScanRect()
            report_scan_code_scanner.startSpot()

        } else {
            super.onBackPressed()
        }

    }

    override fun onDestroy() {
        // The scanner is released before super.onDestroy, and the loader's fields are closed after
        // it.
        report_scan_code_scanner.onDestroy()
        super.onDestroy()
        NetworkUtils.closeFields(getService())
        service = null
    }

    private fun vibrate2() {
        val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(200L)
    }

    // All listeners are set once from initData.
    private fun bindListeners() {

        report_scan_lin_light.setOnClickListener { toggleLight() }
        // Opening the manual panel stops spotting but leaves the camera running, so the flashlight
        // still works from the panel.
        report_scan_lin_enter_code.setOnClickListener {
            report_input_code.visibility = View.VISIBLE
           report_scan_code_scanner.stopSpot()
            (contentView as TitleBackBtnCenterTvView).setCenterText("")
        }

        // Routes through toggleLight so the scanner's flashlight and the scan-screen icons change
        // too, then updates the panel's own light icon.
        report_input_code_lin_light.setOnClickListener {
            if (!lightOn) {
                toggleLight()
                lightOn = true
                report_input_code_img_light.setImageResource(R.drawable.light_on)
                report_input_code_img_light.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                report_input_code_tv_light.text= ""
            } else {
                toggleLight()
                lightOn = false
                report_input_code_img_light.setImageResource(R.drawable.light_off)
                report_input_code_img_light.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                report_input_code_tv_light.text =""
            }
        }

        report_input_code_tv_done.setOnClickListener {

            // Surrounding whitespace is trimmed, so input made only of spaces counts as empty.
            stockNumber = report_edt_number.text.toString().trim()
            if (stockNumber.length == 0) {
                toast(this, "")
            } else {

                // Set before the length check, so input of the wrong length still marks this as a
                // manual attempt.
                scanEnabled = false
                // Only a trimmed length of exactly 9 is sent; for example, 8 or 10 characters just
                // show a toast.
                if (stockNumber.length != 0 && stockNumber.length != 9)
                    toast(this, "")
                else {

                    queryStock(stockNumber)
                }
            }
        }

        report_edt_number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {

                if (editable!=null) {

                    // Each of the nine boxes shows the character at its own index, or is blank
                    // once the text is shorter.
                    report_input_code_tv_1.text = if (editable.length > 0) editable.get(0).toString() else ""
                    report_input_code_tv_2.text = if (editable.length > 1) editable.get(1).toString() else ""
                    report_input_code_tv_3.text = if (editable.length > 2) editable.get(2).toString() else ""
                    report_input_code_tv_4.text = if (editable.length > 3) editable.get(3).toString() else ""
                    report_input_code_tv_5.text = if (editable.length > 4) editable.get(4).toString() else ""
                    report_input_code_tv_6.text = if (editable.length > 5) editable.get(5).toString() else ""
                    report_input_code_tv_7.text = if (editable.length > 6) editable.get(6).toString() else ""
                    report_input_code_tv_8.text = if (editable.length > 7) editable.get(7).toString() else ""
                    report_input_code_tv_9.text = if (editable.length > 8) editable.get(8).toString() else ""

                    // Box i (counting from 1) is colorPrimary when filled, color_gray when it is
                    // the next one to fill, and stroke1 otherwise. For length 3, boxes 1–3 are
                    // primary, box 4 is gray and boxes 5–9 are stroke1.
                    report_input_code_tv_1.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <0) R.color.stroke1 else if (editable.length <1) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_2.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <1) R.color.stroke1 else if (editable.length <2) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_3.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <2) R.color.stroke1 else if (editable.length <3) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_4.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <3) R.color.stroke1 else if (editable.length <4) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_5.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <4) R.color.stroke1 else if (editable.length <5) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_6.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <5) R.color.stroke1 else if (editable.length <6) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_7.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <6) R.color.stroke1 else if (editable.length <7) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_8.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <7) R.color.stroke1 else if (editable.length <8) R.color.color_gray else R.color.colorPrimary))
                    report_input_code_tv_9.setBackgroundColor(ContextCompat.getColor(this@WorkOrderScanActivity, if (editable.length <8) R.color.stroke1 else if (editable.length <9) R.color.color_gray else R.color.colorPrimary))
                }
            }
        })
    }

    // Flips the flashlight based on lightOn; the helpers it calls update that flag.
    private fun toggleLight() {
        if (!lightOn) {
            turnOnLight()
        } else {
            turnOffLight()
        }
    }

    private fun turnOnLight() {
        report_scan_code_scanner.openFlashlight()
        lightOn = true
        report_scan_img_light.setImageResource(R.drawable.light_on)
        report_scan_tv_light.text = ""
    }

    private fun turnOffLight() {
        report_scan_code_scanner.closeFlashlight()
        lightOn = false
        report_scan_img_light.setImageResource(R.drawable.light_off)
        report_scan_tv_light.text = ""
    }

    // Turns the light on when the scene is dark but never turns it off again; only the buttons can
    // do that.
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        if (isDark) {
            turnOnLight()
        }
    }

    override fun onScanQRCodeSuccess(s: String?) {
        vibrate2()
        // extractCode takes the scanned text (null becomes empty) and the configured URL pattern;
        // an empty result is treated as an invalid code.
        var code:String =  extractCode(nullToEmpty(s), AppConfig.instance.weixinUrlPattern)

        if(code.isEmpty()){
            // After the user confirms, the invalid-code dialog restarts the camera, scan box and
            // spotting.
            WqDialog(this)
                    .setTitle("车辆编号无效")
                    .setMessage("")
                    .setPositiveButton("") {
                        report_scan_code_scanner.startCamera()
                        report_scan_code_scanner.showScanRect()
                        report_scan_code_scanner.startSpot()
                    }
                    .setNegativeButton("") { finish() }
                    .setCancelable(false)
                    .show()
            return
        }

        // Marks this query as scan-started so that a failed lookup can resume scanning.
        scanEnabled = true

        queryStock(code)
    }

    override fun onScanQRCodeOpenCameraError() {
        toast(this, "")
        finish()
    }

    // Shared end point of the scan and manual paths; the number has already passed that path's
    // checks.
    private fun queryStock(number: String) {

        stockNumber = number

        showWaiting()

        // The callbacks do not update views themselves. They post handler messages, and onMessage
        // does the UI work.
        getService().loadStockNumber(object : SessionErrorHandler() {


            override fun onFinish() {
                sendEmptyMessage(0)
            }

            // The reason text travels with message 1, and onMessage reads it back from the "msg"
            // entry.
            override fun handleError(reason: String, errorCode: Int) {
                sendMessage(1, reason)
            }
        }, number)

    }

    // Lazily creates one StockNumberLoader, so the load in queryStock and the result check in
    // onMessage use the same instance.
    private fun getService(): StockNumberApi {
        if (service == null)
            service = StockNumberLoader()

        return service!!
    }
}
