/*
 * Full-screen photo capture: it shows a camera preview under a mask image, lets the user toggle
 * the flash, and takes one picture through the CameraController singleton. The finished picture's
 * path goes back to the calling activity. A tap on the shutter disables it and starts capture;
 * CameraController then calls onResult, which closes the screen with either the path or a
 * cancelled result. Storage permission is requested on each resume, and the event logger the
 * shutter uses is created there as well. The QR code delegate methods are left empty.
 */
package com.zenbeto.mango.activity.account;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.zenbeto.mango.R;
import com.zenbeto.mango.util.CameraUtils;
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil;
import com.pelmebex.util.mycamera.CameraCallback;
import com.pelmebex.util.mycamera.CameraController;
import com.pelmebex.util.mycamera.MaskSurfaceView;

import java.io.File;

public class OpenSelfCameraActivity extends Activity implements
    QRCodeView.Delegate,CameraCallback{

  private MaskSurfaceView previewView;
  private ImageView maskImage,flashButton,takePhotoButton;
  private static final int PERMISSION_REQUEST_CODE = 0;
  private static final int REQUEST_CODE_PHOTO = 111;
  private String photoPath;
  private Button cancelButton;
  private AnalyzeMonitorUtil eventLogger;
  /**
   * Tracks the flash state locally, because the flash button flips between on and off and swaps
   * its icon to match; it starts off.
   */
  private Boolean flashOn = false;
  private CameraUtils cameraUtils;
  private boolean storagePermissionAsked = false;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate
        (savedInstanceState);

    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_selfcamera);
    previewView = (MaskSurfaceView) findViewById(R.id.camera_preview_layout);
    //设置遮罩尺寸
    previewView.setMaskOrigin(700, 1000);
    maskImage = (ImageView) findViewById(R.id.mask_img);
    maskImage.setImageResource(R.drawable.camer_bike);
    takePhotoButton = (ImageView) findViewById(R.id.take_photo_button);
    flashButton = (ImageView) findViewById(R.id.take_photo_light);
    cancelButton = (Button) findViewById(R.id.cancle_button);
    takePhotoButton.setOnClickListener(this::onTakePhotoClick);
    flashButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        cameraUtils = new CameraUtils(OpenSelfCameraActivity.this);
        // Each tap flips the controller's flash and the icon: white means on, gray means off.
        if (!flashOn){
          CameraController.getInstance().setFlashOn(true);
          flashButton.setImageResource(R.drawable.self_camera_white);
          flashOn = true;
        }else{
          CameraController.getInstance().setFlashOn(false);
          flashButton.setImageResource(R.drawable.self_camera_gray);
          flashOn = false;
        }

      }

    });
  }
  //拍照按钮点击
  private void onTakePhotoClick(View view) {
    // Disabled before capture so repeated taps cannot start a second picture; onResult closes the
    // screen on both outcomes, so the button stays disabled for the rest of this instance.
    takePhotoButton.setClickable(false);
    // eventLogger is assigned in onResume, which runs before the screen can receive taps.
    eventLogger.reportCustom("停车区外拍照","点击拍照按钮");
    CameraController.getInstance().takePicture(this);
  }
  /*闪光灯*/
  @TargetApi(Build.VERSION_CODES.N)
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void setFlashlight(boolean open) {
    // Checks the SDK level at runtime; on lower levels the method does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIdList = manager.getCameraIdList();
        for (String id : cameraIdList) {
          CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
          Boolean flashAvailable = characteristics.get(
              CameraCharacteristics.FLASH_INFO_AVAILABLE);
          Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
          // Only back-facing cameras that report a flash unit are switched; a missing
          // characteristic counts as no match, and every matching camera gets the same on/off
          // state.
          if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing
              == CameraCharacteristics.LENS_FACING_BACK) {
            manager.setTorchMode(id, open);
          }
        }
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 申请存储空间权限
   */
  private void requestStoragePermission() {
    // 无权限，先申请权限
    if (!storagePermissionAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Asked once per screen instance, so closing the dialog does not prompt again.
      storagePermissionAsked = true;
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);

    }
  }

  /**
   * 删除之前拍过的照片
   */
  private void deletePhotoFile() {
    // A null or empty path means there is no earlier photo, so nothing is deleted; the result of
    // delete is ignored.
    if (photoPath != null && !photoPath.equals("")) {
      File file = new File(photoPath);
      if (file.exists()) {
        file.delete();
      }
    }
  }
  /**
   * On success the path is returned under "data" with code 606; on failure the result is
   * cancelled. Either way the screen closes.
   */
  @Override public void onResult(boolean bSuc, String strFileName) {
    if (!bSuc) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // The path is also kept in photoPath, which deletePhotoFile reads.
    photoPath = strFileName;
    Intent intent = new Intent();
    intent.putExtra("data", photoPath);
    setResult(606, intent);
    finish();
  }

  @Override
  public void onCameraAmbientBrightnessChanged(boolean b) {

  }

  @Override
  public void onScanQRCodeSuccess(String s) {

  }

  @Override
  public void onScanQRCodeOpenCameraError() {

  }


  @Override protected void onResume() {
    super.onResume();
    // 申请存储空间权限
    requestStoragePermission();
    // Created on every resume, replacing any earlier logger instance.
    eventLogger = new AnalyzeMonitorUtil();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Restores the shutter that onTakePhotoClick disabled.
    takePhotoButton.setClickable(true);
  }
}
