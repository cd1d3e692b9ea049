/*
 * Gives a RelativeLayout a background built entirely in code from a ShapeConfig of shape,
 * gradient, corner, stroke, padding, elevation and press settings. The constructor reads XML
 * attributes into that config, applies padding and elevation, then builds the background.
 * getColorDrawable picks a plain, pressed/focused state-list or ripple background, and each
 * state's image comes from buildGradient. Pressed and ripple colors default to the background
 * color shifted by adjustColor, which lightens when every channel has room and darkens otherwise.
 * Changing config fields has no visible effect until config is reassigned or setColor is called,
 * since only those rebuild the background.
 */
package com.zenbeto.mango.core.wegdit.shapeview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.zenbeto.mango.core.R

/**
 * The three constructor overloads generated by JvmOverloads allow creation from code or from XML
 * inflation.
 */
class ShapeRelativeLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {


    // config
    var config: ShapeConfig = ShapeConfig()
        set(value) {
            field = value
            this.setBackgroundDrawable(getColorDrawable())
        }

    /**
     * Holds the drawable built in init; later rebuilds through the config setter or setColor go
     * straight to setBackgroundDrawable without updating this field.
     */
    private var backgroundDrawable: Drawable? = null


    /**
     * readAttributes must run first because padding, elevation and the background below are all
     * taken from config.
     */
    init {
        // read attribute
        readAttributes(attrs)

        this.isClickable = true
        // Each side uses the XML ShapeRelativeLayout padding only when it is nonzero and otherwise
        // keeps the view's existing padding, so a value of exactly 0 cannot override it.
        this.setPadding(
            if (config.paddingLeft != 0f) config.paddingLeft.toInt() else paddingLeft,
            if (config.paddingTop != 0f) config.paddingTop.toInt() else paddingTop,
            if (config.paddingRight != 0f) config.paddingRight.toInt() else paddingRight,
            if (config.paddingBottom != 0f) config.paddingBottom.toInt() else paddingBottom
        )

        // setElevations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = config.elevation
        }

        backgroundDrawable = getColorDrawable()
        if (backgroundDrawable != null) {
            setBackgroundDrawable(backgroundDrawable)
        }
    }


    private lateinit var gradientDrawable: GradientDrawable

    /**
     * Every branch returns a StateListDrawable or RippleDrawable, so the result is never null in
     * practice; it also forces the view clickable and focusable so pressed and focused states can
     * occur.
     */
    private fun getColorDrawable(): Drawable? {
        var colorDrawable: Drawable? = null
        isClickable = true
        isFocusable = true

        // Press handling is enabled by any one of isPress, a nonzero pressedColor or isRipple;
        // without any of them the background is a single default state.
        if (config.isPress || config.pressedColor != 0 || config.isRipple) {
            // Ripple is used only above API 21 with isRipple set; otherwise, including isRipple on
            // API 21, the pressed/focused state list is used.
            if (Build.VERSION.SDK_INT > 21 && config.isRipple) {
                if (config.pressedColor == 0) {
                    // The derived color is written back into config, so later rebuilds reuse it
                    // instead of recomputing from a possibly changed bgColor.
                    config.pressedColor = adjustColor(config.bgColor, 0.2f)
                }
                val color = ColorStateList.valueOf(config.pressedColor)
                // The ripple's content is the unpressed gradient and its mask is getShape, so the
                // ripple is clipped to the same corners.
                colorDrawable = RippleDrawable(color, buildGradient(0, 0f), getShape())
            } else {
                val stateListDrawable = StateListDrawable()
                // With pressedColor 0 this state gets bgColor adjusted by parameter; a white
                // background at the default 0.2 becomes 0xFFCCCCCC.
                stateListDrawable.addState(
                    intArrayOf(android.R.attr.state_pressed),
                    buildGradient(config.pressedColor, config.parameter)
                )
                // Focused uses twice the parameter, so white at 0.2 becomes 255 times 0.6, i.e.
                // 153 per channel.
                stateListDrawable.addState(
                    intArrayOf(android.R.attr.state_focused),
                    buildGradient(config.pressedColor, config.parameter * 2)
                )
                // The empty state set matches any state, so it must be added last or it would
                // shadow the pressed and focused entries.
                stateListDrawable.addState(intArrayOf(), buildGradient(0, 0f))

                colorDrawable = stateListDrawable
            }

        } else {
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(), buildGradient(0, 0f))
            colorDrawable = stateListDrawable
        }
        return colorDrawable
    }


    /**
     * Creates a fresh GradientDrawable on each call, stores it in the gradientDrawable field and
     * returns it; color and amount only matter when amount is nonzero.
     */
    private fun buildGradient(
        color: Int,
        amount: Float
    ): GradientDrawable {
        // set orientation
        var gradientOrientation = GradientDrawable.Orientation.BL_TR
        // Codes 0 to 7 select an orientation; any other value keeps BL_TR, and the XML default of
        // 1 gives BOTTOM_TOP.
        when (config.gradientOrientation) {
            0 -> gradientOrientation = GradientDrawable.Orientation.BL_TR
            1 -> gradientOrientation = GradientDrawable.Orientation.BOTTOM_TOP
            2 -> gradientOrientation = GradientDrawable.Orientation.BR_TL
            3 -> gradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT
            4 -> gradientOrientation = GradientDrawable.Orientation.RIGHT_LEFT
            5 -> gradientOrientation = GradientDrawable.Orientation.TL_BR
            6 -> gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM
            7 -> gradientOrientation = GradientDrawable.Orientation.TR_BL
        }


        // 检测特殊颜色
        val colors = if (config.centerColor != 0) {
            // A center color of 0 means no center stop, so a fully transparent center color cannot
            // be requested.
            intArrayOf(config.startColor, config.centerColor, config.endColor)
        } else {
            intArrayOf(config.startColor, config.endColor)
        }

        // A gradient is drawn only when startColor is nonzero; otherwise the fill is the solid
        // bgColor, and a zero endColor still acts as a transparent stop.
        if (config.startColor != 0) {
            gradientDrawable = GradientDrawable(gradientOrientation, colors)
        } else {
            gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(config.bgColor)
        }

        // set shape
        when (config.shape) {
            0 -> gradientDrawable.shape = GradientDrawable.RECTANGLE
            1 -> gradientDrawable.shape = GradientDrawable.OVAL
            2 -> gradientDrawable.shape = GradientDrawable.LINE
            3 -> gradientDrawable.shape = GradientDrawable.RING
        }

        gradientDrawable.shape = config.shape

        // Codes 0 to 2 choose linear, radial or sweep; other values leave the drawable's default
        // type.
        when (config.angleType) {
            0 -> gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
            1 -> gradientDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
            2 -> gradientDrawable.gradientType = GradientDrawable.SWEEP_GRADIENT
        }

        // The center is applied only when centerX is nonzero, so a centerY given with centerX 0 is
        // ignored.
        if (config.centerX != 0f) {
            gradientDrawable.setGradientCenter(config.centerX, config.centerY)
        }

        // A uniform radius takes precedence over the per-corner radii.
        if (config.radius != 0f) {
            gradientDrawable.cornerRadius = config.radius
        } else {
            if (config.topLeftRadius != 0f || config.topRightRadius != 0f || config.bottomRightRadius != 0f || config.bottomLeftRadius != 0f) {
                // GradientDrawable expects x and y radii per corner in the order top-left,
                // top-right, bottom-right, bottom-left, hence each value twice.
                gradientDrawable.cornerRadii = floatArrayOf(
                    config.topLeftRadius,
                    config.topLeftRadius,
                    config.topRightRadius,
                    config.topRightRadius,
                    config.bottomRightRadius,
                    config.bottomRightRadius,
                    config.bottomLeftRadius,
                    config.bottomLeftRadius
                )
            }
        }

        // The stroke width is truncated to whole pixels; a nonzero dashWidth turns the outline
        // into dashes separated by dashGap.
        if (config.strokeWidth != 0f) {
            gradientDrawable.setStroke(
                config.strokeWidth.toInt(),
                if (config.strokeColor != 0) config.strokeColor else 0
            )
            // 设置描边虚线宽度与虚线间隔
            if (config.dashWidth != 0f) {
                gradientDrawable.setStroke(
                    config.strokeWidth.toInt(),
                    if (config.strokeColor != 0) config.strokeColor else 0, config.dashWidth,
                    config.dashGap
                )
            } else {
                gradientDrawable.setStroke(
                    config.strokeWidth.toInt(),
                    if (config.strokeColor != 0) config.strokeColor else 0
                )
            }
        }


        // Only the pressed and focused states pass a nonzero amount; a given color replaces the
        // fill, otherwise bgColor is shifted by amount.
        if (amount != 0f) {
            if (color == 0) {
                gradientDrawable.setColor(adjustColor(config.bgColor, amount))
            } else {
                gradientDrawable.setColor(color)
            }
        }

        return gradientDrawable
    }


    /**
     * Copies every styled attribute into config; the TypedArray is recycled at the end and must
     * not be used afterwards.
     */
    private fun readAttributes(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.ShapeRelativeLayout
        )
        config.shape = a.getInt(
            R.styleable.ShapeRelativeLayout_shapes, 0
        )
        config.innerRadius = a.getDimension(
            R.styleable.ShapeRelativeLayout_InnerRadius, 0f
        )
        config.thickness = a.getDimension(
            R.styleable.ShapeRelativeLayout_Thickness, 0f
        )
        config.radius = a.getDimension(
            R.styleable.ShapeRelativeLayout_Radius, 0f
        )
        config.topLeftRadius = a.getDimension(
            R.styleable.ShapeRelativeLayout_TopLeftRadius, 0f
        )
        config.topRightRadius = a.getDimension(
            R.styleable.ShapeRelativeLayout_TopRightRadius, 0f
        )
        config.bottomLeftRadius = a.getDimension(
            R.styleable.ShapeRelativeLayout_BottomLeftRadius, 0f
        )
        config.bottomRightRadius = a.getDimension(
            R.styleable.ShapeRelativeLayout_BottomRightRadius, 0f
        )
        config.startColor = a.getColor(
            R.styleable.ShapeRelativeLayout_StartColor, 0
        )
        config.endColor = a.getColor(
            R.styleable.ShapeRelativeLayout_EndColor, 0
        )
        config.centerColor = a.getColor(
            R.styleable.ShapeRelativeLayout_CenterColor, 0
        )
        config.gradientOrientation = a.getInt(
            R.styleable.ShapeRelativeLayout_GradientOrientation, 1
        )
        config.angleType = a.getInt(
            R.styleable.ShapeRelativeLayout_Angle_type, 0
        )
        config.centerX = a.getFloat(
            R.styleable.ShapeRelativeLayout_CenterX, 0f
        )
        config.centerY = a.getFloat(
            R.styleable.ShapeRelativeLayout_CenterY, 0f
        )
        config.strokeWidth = a.getDimension(
            R.styleable.ShapeRelativeLayout_Stroke, 0f
        )
        config.strokeColor = a.getColor(
            R.styleable.ShapeRelativeLayout_StrokeColor, 0
        )
        config.paddingLeft = a.getDimension(
            R.styleable.ShapeRelativeLayout_PaddingLeft, 0f
        )
        config.paddingRight = a.getDimension(
            R.styleable.ShapeRelativeLayout_PaddingRight, 0f
        )
        config.paddingTop = a.getDimension(
            R.styleable.ShapeRelativeLayout_PaddingTop, 0f
        )
        config.paddingBottom = a.getDimension(
            R.styleable.ShapeRelativeLayout_PaddingBottom, 0f
        )
        // The default -0x1 has all bits set, i.e. opaque white.
        config.bgColor = a.getColor(
            R.styleable.ShapeRelativeLayout_BgColor, -0x1
        )
        config.dashWidth = a.getDimension(
            R.styleable.ShapeRelativeLayout_DashWidth, 0f
        )
        // The dash gap defaults to 1 when read from XML, unlike the field's default of 0.
        config.dashGap = a.getDimension(
            R.styleable.ShapeRelativeLayout_DashGap, 1f
        )
        config.elevation = a.getDimension(
            R.styleable.ShapeRelativeLayout_Elevations, 0f
        )
        config.isRipple = a.getBoolean(
            R.styleable.ShapeRelativeLayout_IsRipple, false
        )
        config.parameter = a.getFloat(
            R.styleable.ShapeRelativeLayout_Parameter, 0.2f
        )
        config.pressedColor = a.getColor(
            R.styleable.ShapeRelativeLayout_PressedColor, 0
        )
        config.isPress = a.getBoolean(
            R.styleable.ShapeRelativeLayout_isPress, false
        )
        a.recycle()
    }

    /**
     * Delegates measurement to RelativeLayout unchanged.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(
            widthMeasureSpec, heightMeasureSpec
        )
    }


    /**
     * Used as the ripple mask; it reads config when drawn rather than when built, and RectShape
     * supplies width and height from the drawable's bounds.
     */
    private fun getShape(): Drawable? {
        return ShapeDrawable(object : RectShape() {
            override fun draw(
                canvas: Canvas, paint: Paint
            ) {
                val width = this.width
                val height = this.height
                val rect = RectF(
                    0f, 0f, width, height
                )

                if (config.radius != 0f) {
                    canvas.drawRoundRect(
                        rect, config.radius, config.radius,
                        paint
                    )
                } else {
                    // With no radius of any kind the mask is a plain rectangle.
                    if (config.topLeftRadius == 0f && config.topRightRadius == 0f && config.bottomRightRadius == 0f && config.bottomLeftRadius == 0f) {
                        canvas.drawRect(rect, paint)
                    } else {
                        val path = Path()
                        path.addRoundRect(
                            rect, floatArrayOf(
                                config.topLeftRadius,
                                config.topLeftRadius,
                                config.topRightRadius,
                                config.topRightRadius,
                                config.bottomRightRadius,
                                config.bottomRightRadius,
                                config.bottomLeftRadius,
                                config.bottomLeftRadius
                            ), Path.Direction.CW
                        )
                        canvas.drawPath(
                            path, paint
                        )
                    }
                }
            }
        })
    }


    /**
     * Scales one 0 to 255 channel down, clamped at 0: 255 with fraction 0.2 gives 204.
     */
    private fun darken(
        color: Int, fraction: Float
    ): Int {
        return Math.max(color - color * fraction, 0f).toInt()
    }

    /**
     * Alpha is kept as is; only the red, green and blue channels are darkened.
     */
    private fun darkenColor(
        color: Int, fraction: Float
    ): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val newRed = darken(red, fraction)
        val newGreen =
            darken(green, fraction)
        val newBlue =
            darken(blue, fraction)
        return Color.argb(
            Color.alpha(color), newRed, newGreen, newBlue
        )
    }

    /**
     * Scales one channel up and clamps at 255: 100 with fraction 0.2 gives 120.
     */
    private fun lighten(
        color: Int, fraction: Float
    ): Int {
        return Math.min(color + color * fraction, 255f).toInt()
    }

    private fun lightenColor(
        color: Int, fraction: Float
    ): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val newRed = lighten(red, fraction)
        val newGreen =
            lighten(green, fraction)
        val newBlue =
            lighten(blue, fraction)
        return Color.argb(
            Color.alpha(color), newRed, newGreen, newBlue
        )
    }

    /**
     * True only when every channel stays strictly below 255 after lightening; a channel of 0
     * always passes because it cannot grow.
     */
    private fun canLighten(
        color: Int, fraction: Float
    ): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return red + red * fraction < 255 && green + green * fraction < 255 && blue + blue * fraction < 255
    }

    /**
     * The fraction is clamped to 0 to 1; for example 0xFF6464C8 with 0.2 lightens to 0xFF7878F0,
     * while white cannot lighten and darkens instead.
     */
    private fun adjustColor(
        color: Int, fraction: Float
    ): Int {
        var fractionTemp = fraction
        if (fractionTemp < 0) fractionTemp = 0f
        if (fractionTemp > 1) fractionTemp = 1f
        return if (canLighten(color, fractionTemp)) {
            lightenColor(color, fractionTemp)
        } else darkenColor(
            color,
            fractionTemp
        )
    }

    /**
     * Sets bgColor and rebuilds the whole background, so the pressed and focused shades follow the
     * new color unless pressedColor is already set.
     */
    fun setColor(color: Int) {
        config.bgColor = color
        this.setBackgroundDrawable(getColorDrawable())
    }


    /**
     * Replaces the background with a resource; config-based drawing returns only when config is
     * reassigned or setColor is called.
     */
    fun setDrawable(draw: Int) {
        setBackgroundResource(draw)
    }


    /**
     * Inner class, so each config belongs to one layout instance; the integer fields hold the
     * codes interpreted in buildGradient.
     */
    inner class ShapeConfig {

        /**
         * 0 rectangle, 1 oval, 2 line, 3 ring, matching the GradientDrawable constants.
         */
        var shape = 0


        var innerRadius = 0f


        var thickness = 0f


        /**
         * When nonzero, overrides all four corner radii in both the gradient and the ripple mask.
         */
        var radius = 0f


        var topLeftRadius = 0f


        var topRightRadius = 0f


        var bottomLeftRadius = 0f


        var bottomRightRadius = 0f


        /**
         * Zero means no gradient and a solid bgColor fill.
         */
        var startColor = 0


        var endColor = 0


        var centerColor = 0


        var gradientOrientation = 1


        var angleType = 0


        /**
         * Read as a fraction of the bounds when passed to setGradientCenter.
         */
        var centerX = 0f


        var centerY = 0f


        /**
         * Zero disables the outline entirely.
         */
        var strokeWidth = 0f


        var strokeColor = 0


        var paddingLeft = 0f


        var paddingRight = 0f


        var paddingTop = 0f


        var paddingBottom = 0f


        /**
         * The solid fill, and the base for derived pressed, focused and ripple colors.
         */
        var bgColor = 0


        var dashWidth = 0f


        var dashGap = 0f


        var elevation = 0f


        var isRipple = false


        /**
         * How far bgColor is shifted for the pressed state; focused uses double this value.
         */
        var parameter = 0.2f


        /**
         * Zero means derive the shade from bgColor; a nonzero value is used as is and also turns
         * press handling on.
         */
        var pressedColor = 0


        var isPress = false


    }
}
