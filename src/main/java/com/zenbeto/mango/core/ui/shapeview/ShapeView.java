package com.zenbeto.mango.core.ui.shapeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenbeto.mango.core.R;
import com.zenbeto.mango.core.wegdit.shapeview.callback.CountdownListener;

/**
 * 带圆角、填充、描边背景的 TextView，支持分段多色文字与倒计时
 */
public class ShapeView extends AppCompatTextView {

    private ShapeConfig config = new ShapeConfig();

    private final SpannableStringBuilder spans = new SpannableStringBuilder();

    private CountDownTimer timer;

    private CountdownListener countdownListener;

    public ShapeView(Context context) {
        this(context, null);
    }

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShapeView);
        config.fillColor = a.getColor(R.styleable.ShapeView_sv_fillColor, 0);
        config.strokeColor = a.getColor(R.styleable.ShapeView_sv_strokeColor, 0);
        config.strokeWidth = a.getDimension(R.styleable.ShapeView_sv_strokeWidth, 0f);
        config.radius = a.getDimension(R.styleable.ShapeView_sv_radius, 0f);
        a.recycle();
        applyConfig();
    }

    public ShapeConfig getConfig() {
        return config;
    }

    /**
     * Rebuilds the background from the given config.
     */
    public void setConfig(ShapeConfig config) {
        this.config = config;
        applyConfig();
    }

    public void setColor(int color) {
        config.fillColor = color;
        applyConfig();
    }

    private void applyConfig() {
        GradientDrawable drawable;
        if (config.startColor != 0 || config.endColor != 0) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{config.startColor, config.endColor});
        } else {
            drawable = new GradientDrawable();
            drawable.setColor(config.fillColor);
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = config.radiusDp >= 0 ? config.radiusDp * density : config.radius;
        float strokeWidth = config.strokeWidthDp >= 0 ? config.strokeWidthDp * density : config.strokeWidth;
        drawable.setCornerRadius(radius);
        if (config.strokeVisible && strokeWidth > 0) {
            drawable.setStroke((int) strokeWidth, config.strokeColor);
        }
        if (config.pressedColor != 0) {
            GradientDrawable pressed = new GradientDrawable();
            pressed.setColor(config.pressedColor);
            pressed.setCornerRadius(radius);
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
            states.addState(new int[]{}, drawable);
            setBackground(states);
        } else {
            setBackground(drawable);
        }
    }

    public ShapeView appendText(String text) {
        return appendText(text, 0, 0);
    }

    public ShapeView appendText(String text, int colorRes) {
        return appendText(text, colorRes, 0);
    }

    /**
     * Appends a run of text in the given colour resource (0 keeps the view's colour) and size in
     * sp (0 keeps the view's size).
     */
    public ShapeView appendText(String text, int colorRes, int sizeSp) {
        int start = spans.length();
        spans.append(text == null ? "" : text);
        int end = spans.length();
        if (colorRes != 0) {
            spans.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), colorRes)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (sizeSp != 0) {
            spans.setSpan(new AbsoluteSizeSpan(sizeSp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spans);
        return this;
    }

    /**
     * Appends a run like appendText that runs the listener when tapped; target is the TextView
     * that shows the spans, so taps reach them.
     */
    public ShapeView appendClickableText(String text, int colorRes, int sizeSp, TextView target,
                                         final View.OnClickListener listener) {
        final boolean hasColor = colorRes != 0;
        final int color = hasColor ? ContextCompat.getColor(getContext(), colorRes) : 0;
        int start = spans.length();
        appendText(text, colorRes, sizeSp);
        spans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                if (hasColor) {
                    ds.setColor(color);
                }
                ds.setUnderlineText(false);
            }
        }, start, spans.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spans);
        target.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public ShapeView clearText() {
        spans.clear();
        setText("");
        return this;
    }

    public void setOnCountDownListener(CountdownListener listener) {
        countdownListener = listener;
    }

    /**
     * Ticks every second with the time left, and once more with 0 at the end.
     */
    public void startCountDown(long millis) {
        cancelCountdown();
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countdownListener != null) {
                    countdownListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                if (countdownListener != null) {
                    countdownListener.onTick(0L);
                }
            }
        }.start();
    }

    public void cancelCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelCountdown();
        super.onDetachedFromWindow();
    }

    public static class ShapeConfig {
        private int fillColor;
        private int strokeColor;
        private float strokeWidth;
        private float radius;
        private int startColor;
        private int endColor;
        private boolean strokeVisible = true;
        private float radiusDp = -1;
        private float strokeWidthDp = -1;
        private int pressedColor;

        public void setCornerRadius(int dp) {
            radiusDp = dp;
        }

        public void setStrokeWidth(int dp) {
            strokeWidthDp = dp;
        }

        public void setPressedColor(int color) {
            pressedColor = color;
        }

        public void setFillColor(int color) {
            fillColor = color;
        }

        public void setStrokeColor(int color) {
            strokeColor = color;
        }

        public void setStrokeVisible(boolean visible) {
            strokeVisible = visible;
        }

        public void setStartColor(int color) {
            startColor = color;
        }

        public void setEndColor(int color) {
            endColor = color;
        }
    }
}
