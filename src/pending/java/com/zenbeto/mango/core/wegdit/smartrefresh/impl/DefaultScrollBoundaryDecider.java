/*
 * Answers whether a target view can still scroll up or down. A delegate, when set, answers both
 * questions outright. Otherwise the answer comes from ScrollBoundaryUtil, using the touch event
 * last stored by setTouchEvent, which is null if none was stored.
 */
package com.zenbeto.mango.core.wegdit.smartrefresh.impl;

import android.view.MotionEvent;
import android.view.View;

import com.zenbeto.mango.core.wegdit.smartrefresh.a.ScrollBoundaryDecider;
import com.zenbeto.mango.core.wegdit.smartrefresh.d.ScrollBoundaryUtil;

public class DefaultScrollBoundaryDecider implements ScrollBoundaryDecider {

    protected MotionEvent touchEvent;
    protected ScrollBoundaryDecider delegate;
    protected boolean inverted;

    /**
     * Package-private; a non-null delegate overrides both checks, including the inverted flag.
     */
    void setDelegate(ScrollBoundaryDecider delegate) {
        this.delegate = delegate;
    }
    void setTouchEvent(MotionEvent event) {
        this.touchEvent = event;
    }

    @Override
    public boolean canScrollUp(View targetView) {
        if (delegate != null) {
            return delegate.canScrollUp(targetView);
        }
        return ScrollBoundaryUtil.a(targetView, touchEvent);
    }

    @Override
    public boolean canScrollDown(View targetView) {
        if (delegate != null) {
            return delegate.canScrollDown(targetView);
        }
        // When inverted, the down check calls c and negates its result instead of calling b.
        if (inverted) {
            return !ScrollBoundaryUtil.c(targetView, touchEvent);
        }
        return ScrollBoundaryUtil.b(targetView, touchEvent);
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
