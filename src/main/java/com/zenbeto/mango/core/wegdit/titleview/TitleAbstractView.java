/*
 * Builds a title bar as a RelativeLayout with up to six optional slots: center, left and right
 * texts, left and right buttons, and a small additional view. Each slot is filled by inflating a
 * layout resource through a ViewStub. Field initializers ask the subclass for each slot's layout
 * id. XML attributes may then replace those ids, the height and the background, and initViews
 * inflates every slot whose id is non-zero. Each inflated root takes its layout id as its view id,
 * so the chainable setters find a slot with findViewById on that id and do nothing when the id is
 * 0.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbeto.mango.core.R;

public abstract class TitleAbstractView extends RelativeLayout {

    /**
     * Used both as the default bar height and as the width of the left button slot.
     */
    private int defaultHeight = getResources().getDimensionPixelSize(R.dimen.height_48);
    /**
     * These initializers run after the RelativeLayout constructor returns but before any
     * constructor body here. The abstract getters therefore reach the subclass before the
     * subclass's own fields are set, so an override must return a constant and must not read
     * subclass state.
     */
    private int centerLayoutId = getCenterLayoutId();    //中间布局ID
    private int leftLayoutId = getLeftLayoutId();       //左边布局ID
    private int rightLayoutId = getRightLayoutId();     //右边布局ID
    private int leftButtonLayoutId = getLeftButtonLayoutId();     //左边按钮布局ID
    private int rightButtonLayoutId = getRightButtonLayoutId();     //右边按钮布局ID
    private int additionalLayoutId = getAdditionalLayoutId();   //附加布局ID
    /**
     * Starts at the height_48 size; only the titleview_height attribute can replace it.
     */
    private int titleHeight = defaultHeight;
    /**
     * Kept unless the titleview_bg attribute supplies a drawable.
     */
    private Drawable background = getResources().getDrawable(R.drawable.title_bg_base);

    /**
     * Bars created in code skip initAttributes, so they always use the subclass ids, the default
     * height and the base background.
     */
    public TitleAbstractView(Context context) {
        super(context);
        initViews(context);
    }

    public TitleAbstractView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initViews, because initViews builds the slots from the
        // ids and height set here.
        initAttributes(context, attrs);
        initViews(context);
    }

    public TitleAbstractView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        initViews(context);
    }

    /**
     * Each slot attribute is read as a plain integer and falls back to the subclass getter. XML
     * can therefore swap a slot's layout, or drop the slot by giving 0. A replacement layout still
     * needs a root of the type the matching setter casts to: TextView for texts, ImageButton for
     * buttons.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // 获取属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleAbstractView);
        centerLayoutId = typedArray.getInt(R.styleable.TitleAbstractView_tv_center, getCenterLayoutId());
        leftLayoutId = typedArray.getInt(R.styleable.TitleAbstractView_tv_left, getLeftLayoutId());
        rightLayoutId = typedArray.getInt(R.styleable.TitleAbstractView_tv_right, getRightLayoutId());
        leftButtonLayoutId = typedArray.getInt(R.styleable.TitleAbstractView_bt_left, getLeftButtonLayoutId());
        rightButtonLayoutId = typedArray.getInt(R.styleable.TitleAbstractView_bt_right, getRightButtonLayoutId());
        additionalLayoutId = typedArray.getInt(R.styleable.TitleAbstractView_view_right_additional, getAdditionalLayoutId());
        titleHeight = typedArray.getDimensionPixelSize(R.styleable.TitleAbstractView_titleview_height, titleHeight);
        // 未设置背景时保留默认背景
        Drawable drawable = typedArray.getDrawable(R.styleable.TitleAbstractView_titleview_bg);
        if (drawable != null) {
            background = drawable;
        }
        // Returns the array to the framework; it must not be read after this.
        typedArray.recycle();
    }


    /**
     * Adds and inflates one ViewStub per non-zero id in a fixed order: center, right, left, left
     * button, right button, additional. In a RelativeLayout, later children draw over earlier
     * ones. Slots that share an edge stack in that order: the left button sits above the left
     * text, and the right button and additional view sit above the right text.
     */
    private void initViews(Context context) {
        // Full width and titleHeight tall; with no attributes that is MATCH_PARENT by the
        // height_48 size.
        setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                titleHeight));
        setBackgroundDrawable(background);
        ViewStub vsContent;
        RelativeLayout.LayoutParams lp;

        if (centerLayoutId != 0) {
            vsContent = new ViewStub(context);
            vsContent.setLayoutResource(centerLayoutId);
            // Giving the inflated root the layout resource id as its view id is what lets the
            // setters find this slot with findViewById(centerLayoutId).
            vsContent.setInflatedId(centerLayoutId);
            lp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            // The stub must have a parent before inflate(), which throws otherwise. inflate() then
            // replaces the stub with the layout's root at the same index and passes these layout
            // params on to it.
            addView(vsContent, lp);
            vsContent.inflate();
        }

        // Right text fills the bar's height and hugs the right edge.
        if (rightLayoutId != 0) {
            vsContent = new ViewStub(context);
            vsContent.setLayoutResource(rightLayoutId);
            vsContent.setInflatedId(rightLayoutId);
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_PARENT_RIGHT);
            addView(vsContent, lp);
            vsContent.inflate();
        }

        if (leftLayoutId != 0) {
            vsContent = new ViewStub(context);
            vsContent.setLayoutResource(leftLayoutId);
            vsContent.setInflatedId(leftLayoutId);
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_PARENT_LEFT);
            addView(vsContent, lp);
            vsContent.inflate();
        }

        if (leftButtonLayoutId != 0) {
            vsContent = new ViewStub(context);
            vsContent.setLayoutResource(leftButtonLayoutId);
            vsContent.setInflatedId(leftButtonLayoutId);
            // As wide as the default bar height and as tall as the bar, so the button is square
            // when titleHeight keeps its default.
            lp = new RelativeLayout.LayoutParams(defaultHeight,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_PARENT_LEFT);
            addView(vsContent, lp);
            vsContent.inflate();
        }

        if (rightButtonLayoutId != 0) {
            vsContent = new ViewStub(context);
            vsContent.setLayoutResource(rightButtonLayoutId);
            vsContent.setInflatedId(rightButtonLayoutId);
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_PARENT_RIGHT);
            addView(vsContent, lp);
            vsContent.inflate();
        }

        if (additionalLayoutId != 0) {
            vsContent = new ViewStub(context);
            vsContent.setLayoutResource(additionalLayoutId);
            vsContent.setInflatedId(additionalLayoutId);
            // A fixed pd_8 square pinned to the right edge. It has no vertical rule, so it sits at
            // the top, and the pd_12 top and right margins inset it from that corner.
            lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.pd_8),
                    getResources().getDimensionPixelOffset(R.dimen.pd_8));
            lp.setMargins(getResources().getDimensionPixelOffset(R.dimen.pd_12),
                    getResources().getDimensionPixelOffset(R.dimen.pd_12),
                    getResources().getDimensionPixelOffset(R.dimen.pd_12),
                    0
            );
            lp.addRule(ALIGN_PARENT_RIGHT);
            addView(vsContent, lp);
            vsContent.inflate();
        }
    }

    /**
     * Every setter follows one pattern: an id of 0 makes the call a no-op, otherwise the inflated
     * root is fetched by that id. This one does not change visibility, and a center root that is
     * not a TextView throws ClassCastException.
     */
    public TitleAbstractView setCenterText(String text) {
        if (centerLayoutId != 0) {
            ((TextView) findViewById(centerLayoutId)).setText(text);
        }
        return this;
    }

    /**
     * Forces the left slot visible before setting text, so the text shows even if the layout's
     * root starts hidden.
     */
    public TitleAbstractView setLeftText(String text) {
        if (leftLayoutId != 0) {
            findViewById(leftLayoutId).setVisibility(VISIBLE);
            ((TextView) findViewById(leftLayoutId)).setText(text);
        }
        return this;
    }

    /**
     * Makes the left text visible and clickable, then attaches the listener; passing null removes
     * the listener but the view stays clickable.
     */
    public TitleAbstractView setLeftClickListener(OnClickListener onClickListener) {
        if (leftLayoutId != 0) {
            findViewById(leftLayoutId).setVisibility(VISIBLE);
            findViewById(leftLayoutId).setClickable(true);
            findViewById(leftLayoutId).setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * Long presses use a separate listener, so both kinds can be set on the same view.
     */
    public TitleAbstractView setLeftLongClickListener(OnLongClickListener onLongClickListener) {
        if (leftLayoutId != 0) {
            findViewById(leftLayoutId).setVisibility(VISIBLE);
            findViewById(leftLayoutId).setClickable(true);
            findViewById(leftLayoutId).setOnLongClickListener(onLongClickListener);
        }
        return this;
    }

    /**
     * Mirrors setLeftText for the right text slot.
     */
    public TitleAbstractView setRightText(String text) {
        if (rightLayoutId != 0) {
            findViewById(rightLayoutId).setVisibility(VISIBLE);
            ((TextView) findViewById(rightLayoutId)).setText(text);
        }
        return this;
    }

    public TitleAbstractView setRightClickListener(OnClickListener onClickListener) {
        if (rightLayoutId != 0) {
            findViewById(rightLayoutId).setVisibility(VISIBLE);
            findViewById(rightLayoutId).setClickable(true);
            findViewById(rightLayoutId).setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * Buttons are not set clickable here; setOnClickListener makes the view clickable itself when
     * the listener is non-null.
     */
    public TitleAbstractView setLeftButtonClickListener(OnClickListener onClickListener) {
        if (leftButtonLayoutId != 0) {
            findViewById(leftButtonLayoutId).setVisibility(VISIBLE);
            findViewById(leftButtonLayoutId).setOnClickListener(onClickListener);
        }
        return this;
    }

    public TitleAbstractView setRightButtonClickListener(OnClickListener onClickListener) {
        if (rightButtonLayoutId != 0) {
            findViewById(rightButtonLayoutId).setVisibility(VISIBLE);
            findViewById(rightButtonLayoutId).setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * The left button root must be an ImageButton; resourceId is a drawable resource.
     */
    public TitleAbstractView setLeftButtonImage(int resourceId) {
        if (leftButtonLayoutId != 0) {
            findViewById(leftButtonLayoutId).setVisibility(VISIBLE);
            ((ImageButton) findViewById(leftButtonLayoutId)).setImageResource(resourceId);
        }
        return this;
    }

    public TitleAbstractView setRightButtonImage(int resourceId) {
        if (rightButtonLayoutId != 0) {
            findViewById(rightButtonLayoutId).setVisibility(VISIBLE);
            ((ImageButton) findViewById(rightButtonLayoutId)).setImageResource(resourceId);
        }
        return this;
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE as given and affects only the right text, not the
     * right button.
     */
    public TitleAbstractView setRightVisibility(int visibility) {
        if (rightLayoutId != 0) {
            findViewById(rightLayoutId).setVisibility(visibility);
        }
        return this;
    }

    /**
     * false maps to GONE rather than INVISIBLE.
     */
    public TitleAbstractView setAdditionalVisible(boolean visible) {
        if (additionalLayoutId != 0) {
            if (visible) {
                findViewById(additionalLayoutId).setVisibility(VISIBLE);
            } else {
                findViewById(additionalLayoutId).setVisibility(GONE);
            }
        }
        return this;
    }

    /**
     * Each getter returns its slot's layout resource, or 0 to leave the slot out. They are
     * package-private, so subclasses must live in this package, and they run during field
     * initialization.
     */
    abstract int getCenterLayoutId();

    abstract int getLeftLayoutId();

    abstract int getRightLayoutId();

    abstract int getLeftButtonLayoutId();

    abstract int getRightButtonLayoutId();

    abstract int getAdditionalLayoutId();

}
