/*
 * Adapts a plain View into a RefreshComponent in the same way MatchParentViewComponent does for
 * headers, but a height of exactly 0 is the cue for Scale. Every drag and animation callback is
 * empty. onFinish returns 0, setNoMoreData returns false, and horizontal drag is not supported.
 * The spinner style is computed once from the view's layout params and cached.
 */
package com.zenbeto.mango.core.wegdit.smartrefresh.impl;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout;
import com.zenbeto.mango.core.wegdit.smartrefresh.a.RefreshComponent;
import com.zenbeto.mango.core.wegdit.smartrefresh.a.RefreshKernel;
import com.zenbeto.mango.core.wegdit.smartrefresh.a.RefreshLayout;
import com.zenbeto.mango.core.wegdit.smartrefresh.b.RefreshState;
import com.zenbeto.mango.core.wegdit.smartrefresh.b.SpinnerStyle;

public class ZeroHeightViewComponent implements RefreshComponent {

    /**
     * Cached once computed, so later layout param changes are ignored.
     */
    private SpinnerStyle spinnerStyle;         //显示样式
    private View view;                       //实际的View

    public ZeroHeightViewComponent(View view) {
        this.view = view;
    }


    @Override
    @NonNull
    public View getView() {
        return view;
    }

    /**
     * Never returns null: a null b_3 falls through to the height check. For example, a height of 0
     * gives Scale, while MATCH_PARENT, WRAP_CONTENT, 48px or missing params give Translate.
     */
    @Override
    public SpinnerStyle getSpinnerStyle() {
        if (spinnerStyle != null) {
            return spinnerStyle;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof SmartRefreshLayout.LayoutParams) {
            // The cache is written before the null test, so a null b_3 leaves it null and the
            // height check decides.
            spinnerStyle = ((SmartRefreshLayout.LayoutParams)params).b_3;
            if (spinnerStyle != null) { return spinnerStyle; }
        }
        if (params != null && params.height == 0) {
            //固定大小为0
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
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only SmartRefreshLayout.LayoutParams trigger a call: their a value goes to the kernel's
        // c method, unlike the header adapter, which calls b.
        if (params instanceof SmartRefreshLayout.LayoutParams) {
            kernel.c(((SmartRefreshLayout.LayoutParams) params).a);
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
        return false;
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        return false;
    }

    @Override
    @Deprecated
    public void setPrimaryColors(@ColorInt int... colors) {}
}
