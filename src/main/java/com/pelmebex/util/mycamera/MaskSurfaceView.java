/*
 * Fills itself with a transparent SurfaceView whose size drives the camera preview. On
 * construction it records the screen size and registers itself with the CameraController
 * singleton. When the inner surface gets its size, it stores that size and passes the holder,
 * format, surface size and screen size to startPreview; when the surface is destroyed it calls
 * closeCamera. setMaskOrigin and getMaskSize share the stored fields, so getMaskSize reflects the
 * last setMaskOrigin and surfaceChanged calls.
 */
package com.pelmebex.util.mycamera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class MaskSurfaceView extends FrameLayout
{
	private Context context;
	private int surfaceWidth;
	private int surfaceHeight;
	private int screenWidth;
	private int screenHeight;
	private int maskX;
	private int maskY;
	
	private MaskSurface surface;
	
	private class MaskBounds
	{
		private int[] bounds;
		
		/**
		 * Copies the fields when built, so each getMaskSize call returns a new array of origin x,
		 * origin y, surface width and surface height; the sizes stay 0 until the first
		 * surfaceChanged.
		 */
		private MaskBounds()
		{
			bounds = new int[]{
					maskX,
					maskY,
					surfaceWidth,
					surfaceHeight
			};
		}
	}

	/**1.取屏幕宽高	2.创建SurfaceView	*/
	@SuppressWarnings("deprecation")
	public MaskSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		this.screenHeight = display.getHeight();
		this.screenWidth = display.getWidth();

		surface = new MaskSurface(context);
		// Both -1 values are MATCH_PARENT, so the surface covers the whole frame.
		addView(surface, -1, -1);
		
		CameraController.getInstance().setMaskSurfaceView(this);
	}

	public void setMaskOrigin(Integer x, Integer y)
	{
		maskX = x;
		maskY = y;
	}
	public int[] getMaskSize()
	{
		return new MaskBounds().bounds;
	}
	
	private class MaskSurface extends SurfaceView implements SurfaceHolder.Callback
	{
		private SurfaceHolder holder;
		
		public MaskSurface(Context context)
		{
			super(context);
			
			holder = getHolder();
			holder.setFormat(PixelFormat.TRANSPARENT); // 透明
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(this);
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			surfaceWidth = width;
			surfaceHeight = height;
			// 启动camera画预览画面
			CameraController.getInstance().startPreview(holder, format, surfaceWidth, surfaceHeight, screenWidth, screenHeight);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			CameraController.getInstance().closeCamera();
		}
	}
}
