/*
 * Adapts a plain View into a RefreshHeader so any view can sit in a SmartRefreshLayout's header
 * position. Only getView, getSpinnerStyle, onInitialized and isSupportHorizontalDrag do anything;
 * the other callbacks are empty and onFinish returns 0. The spinner style is worked out from the
 * view's layout params on first request and then cached in a field.
 */
package com.zenbeto.mango.core.wegdit.smartrefresh.impl;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout;
import com.zenbeto.mango.core.wegdit.smartrefresh.a.RefreshHeader;
import com.zenbeto.mango.core.wegdit.smartrefresh.a.RefreshKernel;
import com.zenbeto.mango.core.wegdit.smartrefresh.a.RefreshLayout;
import com.zenbeto.mango.core.wegdit.smartrefresh.b.RefreshState;
import com.zenbeto.mango.core.wegdit.smartrefresh.b.SpinnerStyle;

public class MatchParentViewComponent implements RefreshHeader {

    /**
     * Cached once computed, so later changes to the view's layout params are not reflected.
     */
    private SpinnerStyle spinnerStyle;         //显示样式
    private View view;                       //实际的View

    public MatchParentViewComponent(View view) {
        this.view = view;
    }

    @Override
    @NonNull
    public View getView() {
        return view;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Precedence is: a style already stored in the params' b_3 field, then a height of
        // MATCH_PARENT gives Scale, then anything else gives Translate, including missing params.
        // For example, a height of MATCH_PARENT (-1) yields Scale, while WRAP_CONTENT (-2) or
        // 120px yields Translate.
        if (spinnerStyle != null) {
            return spinnerStyle;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof SmartRefreshLayout.LayoutParams) {
            // A null b_3 leaves the cache null, so the height check below still runs.
            spinnerStyle = ((SmartRefreshLayout.LayoutParams)params).b_3;
            if (spinnerStyle != null) { return spinnerStyle; }
        }
        if (params != null && params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            return spinnerStyle = SpinnerStyle.Scale;
        }
        return spinnerStyle = SpinnerStyle.Translate;
    }

    @Override
    public void onPulling(float percent, int offset, int height) {

    }

    @Override
    public void onReleasing(float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    @Deprecated
    public void setPrimaryColors(@ColorInt int... colors) {

    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
        // Only when the view carries SmartRefreshLayout.LayoutParams is that object's a value
        // passed to the kernel's b method; other params leave the kernel untouched.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof SmartRefreshLayout.LayoutParams) {
            kernel.b(((SmartRefreshLayout.LayoutParams) params).a);
        }
    }

    @Override
    public void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        return 0;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {

    }

    @Override
    public void onMoving(float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void onEndAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Always false, so this component never takes part in horizontal drags.
        return false;
    }


}
