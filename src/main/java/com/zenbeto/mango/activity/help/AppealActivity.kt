/*
 * Collects a written reason and one photo for an appeal against a credit record, identified by the
 * creditId query parameter of the launching intent's data URI, then submits them through
 * AppealApi. The photo comes from the gallery or the camera, and either way it is compressed into
 * one fixed file, photoPath. The hasImage flag records whether that compression worked. The submit
 * button checks the reason and hasImage, shows a waiting state and calls submitAppeal with
 * photoPath. The callback posts message 0 or 1, which onMessage turns into finishing with a toast
 * or into an error toast.
 */
package com.zenbeto.mango.activity.help

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.util.BitmapCompressor
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.AppealApi
import com.zenbeto.mango.service.network.impl.CreditAppeal
import com.zenbeto.mango.util.PermissionUtil
import java.io.File

class  AppealActivity  : WqUmengTouchActivity(){
    /**
     * Read from the intent in initData; if it stays empty, the screen goes into its error state.
     */
    private var creditId=""
    private var reason=""
    /**
     * Gate for submitting: true only after the latest picked or captured image was compressed into
     * photoPath and shown.
     */
    private var hasImage=false
    private var storageDir:String=""
    /**
     * One target file shared by camera output, compression output and upload, so each new image
     * overwrites the previous one.
     */
    private var photoPath:String=""
    private var networkService: AppealApi?=null

    override fun createHandler(): Handler {
        return createPresenter()
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    protected fun createPresenter(): ActivityHandler<AppealActivity> {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        // What 0 is posted from onFinish and 1 from handleError in bindListeners; any other value
        // is ignored.
        when(msg.what){
            0 ->{
                toast(this,"申诉成功，请耐心等待申诉结果！")
                finish()
            }
            1 ->{
                // Reads the "msg" string from the message data and passes it through extractCode
                // before appending it to the failure text.
                toast(this,"申诉失败，"+msg.data.getString("msg").extractCode())
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_appeal
    }

    override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("申诉")
        storageDir = Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.instance.cacheFileName
        photoPath = storageDir + File.separator + "credit_appeal" + ".jpg"
        val f = File(photoPath)
        // Deleting a leftover photo matters because the camera branch of onActivityResult judges
        // success by whether this file exists.
        if (f.exists()) {
            f.delete()
        }
        tryOrNull {
            creditId=intent.data.getQueryParameter("creditId")
        }
        // An empty creditId shows the error view, whether the data URI or the parameter was
        // missing; the listeners are still bound afterwards.
        if(creditId.isEmpty()){
            showError();
            setErrorText("请求失败，请重试")
        }
        bindListeners()
    }

    private fun bindListeners(){
        findViewById<TextView>(R.id.appeal_tv_submit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                reason=findViewById<EditText>(R.id.appeal_edt).text.toString().trim()
                // Checks run in order: an empty trimmed reason is reported before a missing image,
                // and the request is sent only when both pass.
                if(reason.isEmpty()) toast(this@AppealActivity,"请陈述申诉理由")
                else if(!hasImage) toast(this@AppealActivity,"请提供相关截图或照片")
                else{
                    showWaiting()
                    getNetworkService().submitAppeal(object : SessionErrorHandler(){
                        override fun onFinish() {
                            this@AppealActivity.sendEmptyMessage(0)
                        }

                        override fun handleError(reason: String, code: Int) {
                            this@AppealActivity.sendMessage(1,reason)
                        }

                    },creditId,reason,photoPath)
                }
            }
        })

        findViewById<ImageView>(R.id.appeal_img).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Both the gallery and the camera choice wait for the camera permission; the
                // granted callback arrives through onRequestPermissionsResult.
                PermissionUtil.instance.requestPermissions(this@AppealActivity, AppConstants.resultCodeB,
                        arrayOf(Manifest.permission.CAMERA), true,object:PermissionUtil.PermissionGrantedListener{
                    override fun onGranted() {
                        showPickDialog()
                    }
                })

            }
        })

        findViewById<EditText>(R.id.appeal_edt).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                var str=findViewById<EditText>(R.id.appeal_edt).text.toString()
                // Shows the remaining characters over the limit; with a limit of 200 and 35
                // characters typed, the label reads 165/200.
                findViewById<TextView>(R.id.appeal_tv_char_amount).text=(AppConfig.instance.maxTextLength-str.length).toString()+"/"+AppConfig.instance.maxTextLength
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * 载入图片
     */
    private fun showImage(photoUri: Uri): Boolean {
        // Memory and disk caching are off because every image lands at the same photoPath, so a
        // cached copy would show the previous picture.
        Glide.with(this).load(photoUri)
                .placeholder(R.drawable.icon_camera)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .transform(GlideRoundTransform(this,8))
                .into(findViewById<ImageView>(R.id.appeal_img))
        // Always true, so the callers' results depend only on whether compression succeeded.
        return true
    }

    /**
     * 显示选择对话框
     */
    private fun showPickDialog() {
        AlertDialog.Builder(this).setItems(arrayOf<CharSequence>("选择图片", "拍照"),
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        //相册
                        0 -> {
                            val intentPhoto = Intent(Intent.ACTION_PICK, null)
                            intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                            // requestCodeA routes the result to the gallery branch of
                            // onActivityResult.
                            startActivityForResult(intentPhoto, AppConstants.requestCodeA)
                        }
                        //拍照
                        1 -> {
                            if (DeviceUtils.isSdCardMounted()) {
                                ensureDirectory(storageDir)
                                val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    val outImageUri = FileProvider.getUriForFile(this, packageName + ".fileProvider", File(photoPath))
                                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outImageUri)
                                } else {
                                    val outImageUri = Uri.fromFile(File(photoPath))
                                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outImageUri)
                                }
                                // The camera app writes the full image straight into photoPath,
                                // and onActivityResult then compresses it in place.
                                startActivityForResult(intentCamera, AppConstants.requestCodeB)
                            } else {
                                toast(this,"未找到存储卡，无法存储照片。")
                            }
                        }

                        else -> {
                        }
                    }
                }).show()
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwarding lets PermissionUtil match the request and call the onGranted listener
        // registered in bindListeners.
        PermissionUtil.instance.onRequestPermissionsResult(requestCode,permissions,grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 检查缓存文件夹是否存在
     */
    private fun ensureDirectory(path: String) {
        val file = File(path)
        if (!file.exists()) {
            // mkdir creates only the last path segment, so the parent external storage directory
            // must already exist.
            file.mkdir()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result except a cancel clears hasImage. It is set again only when an image is
        // processed successfully.
        if (resultCode != Activity.RESULT_CANCELED) hasImage=false
        ensureDirectory(storageDir)
        // Gallery results are handled only when not cancelled and need a mounted card, non-null
        // data and a data URI; each failing check shows a toast and leaves hasImage false.
        if (requestCode == AppConstants.requestCodeA) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (DeviceUtils.isSdCardMounted()) {
                    if (data != null) {
                        val selectedImageUri = data!!.data
                        if (selectedImageUri != null) {
                            hasImage=processGalleryImage(selectedImageUri)
                        } else {
                            toast(this,"无法读取该图片，请选择其它图片！")
                        }
                    } else {
                        toast(this,"无法读取该图片，请选择其它图片！")
                    }
                } else {
                    toast(this,"未找到存储卡，无法存储照片！")
                }
            }
        } else if (requestCode == AppConstants.requestCodeB) {
            // The camera branch does not check resultCode; success is judged by whether photoPath
            // exists.
            val f = File(photoPath)
            if (f.exists()) {
                // Uri.parse of a plain path yields a URI whose path is the same string, which
                // processCameraImage reads back.
                val selectedImageUri = Uri.parse(photoPath)
                hasImage=processCameraImage(selectedImageUri)
            } else {
                toast(this,"未选择图片，请重试！")
            }
        }
    }


    /**
     * 处理从图库得到的图片
     */
    private fun processGalleryImage(selectedImageUri: Uri): Boolean {
        // Resolves the content URI to a file path, then compresses that file into photoPath with
        // bounds 1080 and 720; returns false on failure, otherwise shows the image.
        val file = File(BitmapCompressor.getRealPathFromUri(this, selectedImageUri))
        return if(!BitmapCompressor.compress(file, photoPath, 1080, 720)){
            false
        }else showImage(Uri.fromFile(File(photoPath)))
    }

    /**
     * 处理拍照得到的图片
     */
    private fun processCameraImage(selectedImageUri: Uri): Boolean {
        val path = selectedImageUri.path

        // Source and destination are both photoPath here, so the compressed image replaces the
        // camera's original.
        if (BitmapCompressor.compress(File(path), photoPath, 1080, 720)) {
            val photoUri = Uri.fromFile(File(photoPath))
            return showImage(photoUri)
        }else return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // getNetworkService creates a service if none exists, so closeFields always receives a
        // non-null instance.
        NetworkUtils.closeFields(getNetworkService())
        networkService=null
    }

    private fun getNetworkService(): AppealApi {
        // Created on first use and reused until onDestroy clears it.
        if(networkService==null) networkService=CreditAppeal()
        return networkService!!
    }



}
