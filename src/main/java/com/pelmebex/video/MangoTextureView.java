package com.pelmebex.video;

import android.content.Context;
import android.view.TextureView;

/**
 * TextureView that measures itself to the video's aspect ratio, swapping axes for 90 and 270
 * degree rotation.
 */
public class MangoTextureView extends TextureView {
    private int videoWidth;
    private int videoHeight;

    public MangoTextureView(Context context) {
        super(context);
    }

    /**
     * Layout is requested only on a real change, which avoids extra measure passes.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            requestLayout();
        }
    }

    @Override
    public void setRotation(float rotation) {
        // Rotation affects measurement because it can swap the axes, so a change needs a new
        // layout.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth, desiredHeight;
        float angle = getRotation();
        // Only exactly 90 or 270 swap the specs; values such as -90 or 450 are measured unswapped.
        if (angle == 90 || angle == 270) {
            int widthSize = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = widthSize;
        }
        // Fallback while the video size is unknown: spec size for EXACTLY and AT_MOST, 0 for
        // UNSPECIFIED.
        desiredWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        desiredHeight = getDefaultSize(videoHeight, heightMeasureSpec);
        // Both sizes must be positive, since the ratios below divide by them.
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                // the size is fixed
                desiredWidth = widthSize;
                desiredHeight = heightSize;
                // adjust size based on aspect ratio
                if (videoWidth * desiredHeight < desiredWidth * videoHeight) {
                    desiredWidth = desiredHeight * videoWidth / videoHeight;
                } else if (videoWidth * desiredHeight > desiredWidth * videoHeight) {
                    // Example: 1920x1080 video in an exact 1000x1000 box gives height
                    // 1000*1080/1920 = 562, truncated by integer division.
                    desiredHeight = desiredWidth * videoHeight / videoWidth;
                }
            } else if (widthMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                desiredWidth = widthSize;
                desiredHeight = desiredWidth * videoHeight / videoWidth;
                if (heightMode == MeasureSpec.AT_MOST && desiredHeight > heightSize) {
                    // couldn't match aspect ratio within the constraints
                    desiredWidth = heightSize * videoWidth / videoHeight;
                    desiredHeight = heightSize;
                }
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                desiredHeight = heightSize;
                desiredWidth = desiredHeight * videoWidth / videoHeight;
                if (widthMode == MeasureSpec.AT_MOST && desiredWidth > widthSize) {
                    // couldn't match aspect ratio within the constraints
                    desiredWidth = widthSize;
                    desiredHeight = widthSize * videoHeight / videoWidth;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                desiredWidth = videoWidth;
                desiredHeight = videoHeight;
                // Height is clamped first, then width, so the width clamp can shrink a result that
                // was already limited by height.
                if (heightMode == MeasureSpec.AT_MOST && desiredHeight > heightSize) {
                    // too tall, decrease both width and height
                    desiredWidth = heightSize * videoWidth / videoHeight;
                    desiredHeight = heightSize;
                }
                if (widthMode == MeasureSpec.AT_MOST && desiredWidth > widthSize) {
                    // too wide, decrease both width and height
                    desiredWidth = widthSize;
                    desiredHeight = widthSize * videoHeight / videoWidth;
                }
            }
        }
        // With swapped specs these are unrotated sizes, which fit the parent once the rotation is
        // applied.
        setMeasuredDimension(desiredWidth, desiredHeight);
    }
}
