/*
 * Reads a vehicle code from a camera QR scan or from manual nine-character entry, sends it to
 * VehicleQueryRepository and acts on the result. Both input paths end in submitCode. Its callbacks
 * send message 0 when the request finishes or 1 when it fails, and onMessage handles both. On
 * success the screen may start a Bluetooth box connection, then either opens
 * DestinationDetailActivity or returns the detail with result code 200, and closes. lightOn,
 * scanEnabled, stockNum and canScan are shared by the scan panel, the input panel and the dialog
 * callbacks. The repository is created lazily, and onDestroy closes it and drops the reference.
 */
package com.zenbeto.mango.activity.rent

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import cn.bingoogolapple.qrcode.core.QRCodeView

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.help.SetActivity
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.page.OpeningTipsDialogFragment
import com.zenbeto.mango.page.UnlockDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.ScanStockDetail
import com.zenbeto.mango.service.network.impl.VehicleQueryRepository
import com.zenbeto.mango.util.ActivityNavigator
import com.zenbeto.mango.util.BluetoothUtil
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil

import kotlinx.android.synthetic.main.activity_scan_code.*

import org.jetbrains.anko.startActivity

import java.util.Calendar

/**
 * Also acts as the scanner view's delegate, so it receives decoded results, camera-open failures
 * and ambient brightness changes.
 */
class ScanCodeActivity : WqUmengTouchActivity(), QRCodeView.Delegate {
    /**
     * 闪光灯是否开启
     */
    private var lightOn: Boolean = false
    /**
     * Returns the ActivityHandler that createHandlerHelper builds around this activity.
     */
    override fun createHandler(): Handler? {
        return createHandlerHelper()
    }

    /**
     * A single listener instance is kept for the activity's lifetime; initListeners registers this
     * same object with the Bluetooth client.
     */
    private val bluetoothCallback: BluetoothStateListener = BluetoothStateCallback()

    protected fun createHandlerHelper(): ActivityHandler<ScanCodeActivity> {
        return ActivityHandler(this)
    }

    private var unlockPending: Boolean = false

    override fun onMessage(msg: Message) {
        // Branches on msg.what: 0 after a stock-detail request finishes, 1 when it fails with a
        // message, and 10 after the account fetch finishes. Any other code, including the 11 sent
        // by registerScanCallback's error path, reaches the empty else branch.
        when (msg.what) {
            0 ->                     // 请求服务器数据
                if (obtainScanService().getScanStockDetail().succeed) {
                    showPage()
                    // When box or matchInfo is null, a new instance is created by reflection and
                    // its address is read instead of throwing. A non-empty address is uppercased
                    // and passed to BluetoothUtil.connectBox.
                    if (((obtainScanService().getScanStockDetail().box ?: ScanStockDetail.Box::class.java.newInstance()).matchInfo
                                    ?: ScanStockDetail.Box.MatchInfo::class.java.newInstance()).address
                                    .length > 0) {
                        val address = ((obtainScanService().getScanStockDetail().box ?: ScanStockDetail.Box::class.java.newInstance()).matchInfo
                                ?: ScanStockDetail.Box.MatchInfo::class.java.newInstance()).address.toUpperCase()
                        BluetoothUtil.connectBox(address)
                    }
                    // With the 'from' extra set to 'main', the result goes on to
                    // DestinationDetailActivity together with the detail, the incoming 'data'
                    // extra and the code. Otherwise the detail is put into the launching intent
                    // under 'data' and returned with result code 200.
                    if ("main" == fromSource) {
                        startActivity<DestinationDetailActivity>("from" to "scan", "scanData" to obtainScanService().getScanStockDetail(),
                                "data" to intent.getSerializableExtra("data"),
                                "stockNum" to stockNum)
                    } else {
                        val bundle = Bundle()
                        bundle.putSerializable("data", obtainScanService().getScanStockDetail())
                        intent.putExtras(bundle)
                        setResult(200, intent)
                    }

                    // Records 1 for a successful lookup, while the failure paths record 2. finish
                    // runs after either branch, so the screen closes after every success.
                    AnalyzeMonitorUtil.getCounter().counter.recordValue(1)
                    finish()
                } else {
                    AnalyzeMonitorUtil.getCounter().counter.recordValue(2)
                    // Failure routing by state: 7 shows a two-button dialog whose first callback
                    // opens AppConstants.cannotUnlockUrl, 6 returns without any dialog, and every
                    // other state gets the scan error dialog.
                    if (obtainScanService().getScanStockDetail().state.toInt() == 7) {
                        val title = obtainScanService().getScanStockDetail().error ?: ""
                        val content = obtainScanService().getScanStockDetail().description ?: ""
                        DialogUtils.showTwoButtonDialog(this, title, content, "", "", {
                            openWebPage("", AppConstants.cannotUnlockUrl)
                        }, {

                        })
                    } else if (obtainScanService().getScanStockDetail().state.toInt() == 6 || obtainScanService().getScanStockDetail().state.toInt() == 7) {
                        return
                    } else {
                        // The first callback goes to MainActivity, passing availableStockId when
                        // the server supplied one, and closes this screen. The second callback
                        // resubmits the same stockNum and canScan.
                        DialogUtils.showScanErrorDialog(this, obtainScanService().getScanStockDetail(), {
                            if (obtainScanService().getScanStockDetail().availableStockId.isNotEmpty()) {
                                startActivity<MainActivity>("availableStockId" to obtainScanService().getScanStockDetail().availableStockId)
                                finish()
                            } else {
                                startActivity<MainActivity>()
                                toast("")
                                finish()
                            }
                        }, {
                            submitCode(stockNum, canScan)
                        })
                    }
                }
            1 -> {
                // 操作失败，弹出确认框
                obtainScanService().getScanStockDetail().error = msg.data.getString("msg").nullToEmpty()
                obtainScanService().getScanStockDetail().state = 5
                obtainScanService().getScanStockDetail().issuedCoupon = false
                DialogUtils.showScanErrorDialog(this, obtainScanService().getScanStockDetail(), {
                    restartScanning()
                }, {

                })
            }
            //10,获取账户信息，有可能弹出框
            10 -> {
                // Runs only after the one-time account fetch. When isFreeDeposit is set, the
                // not-enough dialog appears and its action opens the recharge screen.
                if (obtainScanService().getFreeDialog().isFreeDeposit) {
                    DialogUtils
                            .showNotEnough(this, {
                                ActivityNavigator.openRecharge(this)
                            })
                }
            }
            else -> {

            }
        }
    }

    private var unlockDialog: UnlockDialog? = null

    private var scanService: VehicleQueryRepository? = null

    /**
     * 编号是否由扫码获得
     */
    private var canScan = true

    /**
     * Set to false while the manual-entry panel is open and back to true when onBackPressed closes
     * it.
     */
    private var scanEnabled: Boolean = true

    /**
     * 输入的车牌
     */
    private var stockNum = ""

    /**
     * Holds the 'from' extra. The value 'main' makes a successful lookup open
     * DestinationDetailActivity instead of returning a result.
     */
    private var fromSource = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_scan_code
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    /**
     * Order matters here. initListeners attaches the input field's watcher before fillTestBikeNum
     * types into the field, so the nine character boxes fill in.
     */
    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvRightTvView)
                .setCenterText("")
                .setRightText("")
                .setRightClickListener {
                    showOpeningTips()
                }

        if (intent != null) {
            fromSource = intent.getStringExtra("from") ?: ""
        }

        scan_code_scanner.setDelegate(this)
        initListeners()

        checkNightMode()

        fillTestBikeNum()

        // The flag lives in UserSession, so once it is set the account fetch for message 10 is
        // skipped on later openings of this screen.
        if (!UserSession.accountChecked) {
            UserSession.accountChecked = true
            registerScanCallback()
        }

        AnalyzeMonitorUtil.getCounter().reportView("cid-ScanCodeActivity")
    }

    private var tempBikeNum = ""

    /**
     * The code is typed into the field only in a debuggable build and only when the 'tempBikeNum'
     * extra is non-empty.
     */
    private fun fillTestBikeNum() {
        tempBikeNum = intent.getStringExtra("tempBikeNum") ?: ""
        if (DebugLog.isDebuggable() && !TextUtils.isEmpty(tempBikeNum)) {
            Toast.makeText(this, "测试环境下自动填充", Toast.LENGTH_SHORT).show()
            input_code_edt.setText(tempBikeNum)
        }
    }

    /**
     * Night means hours 20 to 23 or 0 to 4 on the device clock. For example, 21:30 and 04:59
     * qualify, but 05:00 does not.
     */
    private fun checkNightMode() {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        if (hour >= 20 || hour <= 4) {
            // On the first night-time visit the user is asked once, and all three choices set
            // isFillLightFirstShow. The settings choice leaves isFillLight unchanged. On later
            // visits the flash turns on after 500 ms only if fill light was chosen.
            if (!UserSession.isFillLightFirstShow) {
                DialogUtils.showFillLightTip(this, {
                    startActivity<SetActivity>()
                    UserSession.isFillLightFirstShow = true
                }, {
                    UserSession.isFillLight = true
                    UserSession.isFillLightFirstShow = true
                    turnOnFlash()
                }, {
                    UserSession.isFillLight = false
                    UserSession.isFillLightFirstShow = true
                })
            } else {
                if (UserSession.isFillLight) {
                    handler.postDelayed({
                        turnOnFlash()
                    }, 500)
                }
            }
        }
    }

    /**
     * 重新开启扫描
     */
    private fun restartScanning() {
        // The guard keeps error-dialog callbacks from resuming spotting behind the manual-entry
        // panel.
        if (scanEnabled) {
            scan_code_scanner.startCamera()
            scan_code_scanner.showScanRect()
            scan_code_scanner.startSpot()
        }
    }

    private fun initListeners() {

        bluetoothCallback.also {
            // While registered, the listener makes BluetoothUtil.onBluetoothOpened run whenever
            // Bluetooth is switched on.
            BluetoothUtil.client.registerBluetoothStateListener(it)
        }

        scan_lin_light.setOnClickListener {
            toggleFlash()
        }

        // Switching to manual entry stops spotting and hides the frame but leaves the camera
        // running. scanEnabled set to false blocks restartScanning until back is pressed.
        scan_lin_enter_code.setOnClickListener {
            scanEnabled = false
            activity_input_code.visibility = View.VISIBLE
            scan_code_scanner.stopSpot()
            scan_code_scanner.hiddenScanRect()
            val centerText = contentView as TitleBackBtnCenterTvRightTvView
            centerText.setCenterText("车辆编号启动")
        }

        input_code_lin_light.setOnClickListener {
            // toggleFlash already flips lightOn and updates the scan-panel icon. This branch then
            // sets lightOn to the same value and updates the input-panel icon to match.
            if (!lightOn) {
                toggleFlash()
                lightOn = true
                input_code_img_light.setImageResource(R.drawable.light_on)
                input_code_img_light.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                input_code_tv_light.text = ""
            } else {
                toggleFlash()
                lightOn = false
                input_code_img_light.setImageResource(R.drawable.light_off)
                input_code_img_light.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                input_code_tv_light.text = ""
            }
        }

        input_code_edt.addTextChangedListener(object : TextWatcher {
            // Copies the typed text into nine single-character boxes, so characters after the
            // ninth are not shown. Box i is stroke1 while fewer than i-1 characters are typed,
            // gray at exactly i-1 (the next box to fill) and colorPrimary once filled. For
            // example, with 3 characters boxes 1-3 are primary, box 4 is gray and boxes 5-9 are
            // stroke1.
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    input_code_tv_1.text = if (editable.length > 0) "${editable[0]}" else ""
                    input_code_tv_2.text = if (editable.length > 1) "${editable[1]}" else ""
                    input_code_tv_3.text = if (editable.length > 2) "${editable[2]}" else ""
                    input_code_tv_4.text = if (editable.length > 3) "${editable[3]}" else ""
                    input_code_tv_5.text = if (editable.length > 4) "${editable[4]}" else ""
                    input_code_tv_6.text = if (editable.length > 5) "${editable[5]}" else ""
                    input_code_tv_7.text = if (editable.length > 6) "${editable[6]}" else ""
                    input_code_tv_8.text = if (editable.length > 7) "${editable[7]}" else ""
                    input_code_tv_9.text = if (editable.length > 8) "${editable[8]}" else ""

                    input_code_tv_1.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 0) R.color.stroke1 else if (editable.length < 1) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_2.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 1) R.color.stroke1 else if (editable.length < 2) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_3.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 2) R.color.stroke1 else if (editable.length < 3) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_4.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 3) R.color.stroke1 else if (editable.length < 4) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_5.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 4) R.color.stroke1 else if (editable.length < 5) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_6.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 5) R.color.stroke1 else if (editable.length < 6) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_7.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 6) R.color.stroke1 else if (editable.length < 7) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_8.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 7) R.color.stroke1 else if (editable.length < 8) R.color.color_gray else R.color.colorPrimary))
                    input_code_tv_9.setBackgroundColor(ContextCompat.getColor(this@ScanCodeActivity, if (editable.length < 8) R.color.stroke1 else if (editable.length < 9) R.color.color_gray else R.color.colorPrimary))
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        input_code_tv_done.setOnClickListener {
            // Manual submission uses the trimmed text, and canScan false marks the code as typed.
            // Empty input only shows a toast.
            stockNum = input_code_edt.text.toString().trim()
            if (stockNum.isEmpty()) {
                toast("")
            } else {
                canScan = false
                // The text is non-empty at this point, so only a code of exactly nine characters
                // is sent. For example, 12345678 gets a toast and no request. recordValue(1) runs
                // both before and after submitCode.
                if (stockNum.isNotEmpty() && stockNum.length == 9
                        || stockNum.isEmpty()) {
                    AnalyzeMonitorUtil.getCounter().counter.recordValue(1)
                    submitCode(stockNum, canScan)
                    AnalyzeMonitorUtil.getCounter().counter.recordValue(1)
                } else {
                    toast("")

                }
            }
        }
    }

    private fun vibrate3() {
        // Vibrates for 200 ms on each decoded QR code. Android requires the VIBRATE permission for
        // this call.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(200)
    }

    private fun showOpeningTips() {
        // Shows the tips dialog fragment under the localClassName tag. commitAllowingStateLoss
        // lets the commit go through even after the activity state has been saved.
        val ft = supportFragmentManager.beginTransaction()
        val fragment = OpeningTipsDialogFragment()
        ft.add(fragment, localClassName)
        ft.commitAllowingStateLoss()
    }

    private fun toggleFlash() {
        // turnOnFlash and turnOffFlash are the methods that set lightOn, which keeps it in step
        // with the scan-panel icon.
        if (!lightOn) {
            turnOnFlash()
        } else {
            turnOffFlash()
        }
    }

    private fun turnOnFlash() {
        scan_code_scanner.openFlashlight()
        lightOn = true
        scan_img_light.setImageResource(R.drawable.light_on)
        scan_tv_light.text = ""
    }

    private fun turnOffFlash() {
        scan_code_scanner.closeFlashlight()
        lightOn = false
        scan_img_light.setImageResource(R.drawable.light_off)
        scan_tv_light.text = ""
    }

    override fun onResume() {
        super.onResume()
        // The camera restarts on every resume, but spotting and the scan frame return only while
        // the manual-entry panel is hidden.
        scan_code_scanner.startCamera()
        if (activity_input_code.visibility == View.GONE) {
            scan_code_scanner.showScanRect()
            scan_code_scanner.startSpot()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops spotting, hides the frame and stops the camera in the reverse order of onResume,
        // so each pause is matched by the next resume.
        scan_code_scanner.stopSpot()
        scan_code_scanner.hiddenScanRect()
        scan_code_scanner.stopCamera()
    }

    override fun onRestart() {
        super.onRestart()

        if (unlockPending) {
            (unlockDialog ?: UnlockDialog::class.java.newInstance()).show()
        }
    }

    override fun onBackPressed() {
        // While the manual-entry panel is open, back closes the panel instead of the activity. It
        // clears the input, hides the panel, closes the flashlight if it is on and resumes
        // scanning.
        if (activity_input_code.visibility != View.GONE) {
            input_code_edt.setText("")
            (contentView as TitleBackBtnCenterTvRightTvView).setCenterText("")
            activity_input_code.visibility = View.GONE
            if (lightOn) {
                scan_code_scanner.closeFlashlight()
            }
            scanEnabled = true
            restartScanning()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        //关闭摄像头预览，并且隐藏扫描框
        scan_code_scanner.onDestroy()
        super.onDestroy()

        // The repository is closed and its reference cleared, so a later obtainScanService call
        // would build a new instance.
        NetworkUtils.closeFields(obtainScanService())
        scanService = null
    }

    /**
     * 摄像头扫码
     * @param result
     */
    override fun onScanQRCodeSuccess(result: String?) {
        // Vibrates on every decode, valid or not.
        vibrate3()
        // A null result becomes an empty string before extractCode takes the code out using
        // AppConfig.weixinUrlPattern.
        val code = extractCode(result.nullToEmpty(), AppConfig.weixinUrlPattern)
        //扫码校验
        if (code.isEmpty()) {
            // An empty code marks the shared detail as state 6 with no error text. The dialog's
            // first callback restarts the camera, frame and spotting directly, without the
            // scanEnabled check.
            AnalyzeMonitorUtil.getCounter().counter.recordValue(2)
            obtainScanService().getScanStockDetail().error = ""
            obtainScanService().getScanStockDetail().state = 6
            obtainScanService().getScanStockDetail().issuedCoupon = false
            DialogUtils.showScanErrorDialog(this, obtainScanService().getScanStockDetail(), {
                scan_code_scanner.startCamera()
                scan_code_scanner.showScanRect()
                scan_code_scanner.startSpot()
            }, {

            })
        } else {
            // canScan true passes on to requestStockDetailWithFlag that the code came from the
            // camera.
            canScan = true
            stockNum = code
            AnalyzeMonitorUtil.getCounter().counter.recordValue(1)
            submitCode(stockNum, canScan)
        }
    }


    override fun onScanQRCodeOpenCameraError() {
        // When the camera cannot open, this records a failure, shows a toast and closes the
        // screen.
        AnalyzeMonitorUtil.getCounter().counter.recordValue(2)
        toast("")
        finish()
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        // Darkness only turns the flash on; the flash is never turned off here when the scene
        // brightens.
        if (isDark) {
            turnOnFlash()
        }
    }

//**********************   扫码相关功能   ********************************************************/

    /**
     * 提交参数获取扫码
     */
    private fun submitCode(stockNum: String, canScan: Boolean) {
        // Shows the waiting indicator, then reports back as message 0 when the request finishes or
        // 1 with the error text. Both branches in onMessage read and write the detail object held
        // by the repository.
        showWaiting()
        obtainScanService().requestStockDetailWithFlag(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(msg: String, code: Int) {
                sendMessage(1, msg)
            }
        }, stockNum, canScan)
    }

    /**
     * 获取账户信息
     */
    private fun registerScanCallback() {
        // Runs once per UserSession flag. Finishing sends 10 and an error sends 11, which
        // onMessage leaves unhandled.
        obtainScanService().fetchStockDetail(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(10)
            }

            override fun handleError(msg: String, status: Int) {
                sendMessage(11, msg)
            }
        })
    }

    private fun obtainScanService(): VehicleQueryRepository {
        // Created lazily, so every request, callback and dialog in this screen shares one
        // repository and its detail object until onDestroy clears it.
        if (scanService == null) {
            scanService = VehicleQueryRepository()
        }
        return scanService!!
    }
}
