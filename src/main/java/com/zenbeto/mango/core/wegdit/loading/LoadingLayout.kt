package com.zenbeto.mango.core.wegdit.loading

import android.content.Context
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zenbeto.mango.core.R

/**
 * 页面状态容器：内容、加载中、空数据、加载失败四种状态。
 * The children from the layout are the content; the three state views are added here.
 */
class LoadingLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val loadingView: View
    private val emptyView: View
    private val errorView: View
    private val emptyText: TextView
    private val emptyImage: ImageView
    private val errorText: TextView

    init {
        val inflater = LayoutInflater.from(context)
        loadingView = inflater.inflate(R.layout.widget_loading_progress, this, false)
        emptyView = inflater.inflate(R.layout.widget_loading_empty, this, false)
        errorView = inflater.inflate(R.layout.widget_loading_error, this, false)
        emptyText = emptyView.findViewById(R.id.widget_loading_empty_text)
        emptyImage = emptyView.findViewById(R.id.widget_loading_empty_img)
        errorText = errorView.findViewById(R.id.widget_loading_error_text)
        // Hidden until asked for; the content is hidden whenever one of them shows.
        addView(loadingView)
        addView(emptyView)
        addView(errorView)
        showContent()
    }

    fun showContent(): LoadingLayout = show(null)

    fun showLoading(): LoadingLayout = show(loadingView)

    fun showEmpty(): LoadingLayout = show(emptyView)

    fun showError(): LoadingLayout = show(errorView)

    fun setEmptyText(text: String): LoadingLayout {
        emptyText.text = text
        return this
    }

    fun setEmptyImage(@DrawableRes resId: Int): LoadingLayout {
        emptyImage.setImageResource(resId)
        emptyImage.visibility = View.VISIBLE
        return this
    }

    fun setErrorText(text: String): LoadingLayout {
        errorText.text = text
        return this
    }

    /**
     * A tap on the error page, for a retry.
     */
    fun setErrorClickListener(listener: View.OnClickListener?): LoadingLayout {
        errorView.setOnClickListener(listener)
        return this
    }

    // null shows the content and hides all three state views
    private fun show(state: View?): LoadingLayout {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val isState = child === loadingView || child === emptyView || child === errorView
            child.visibility = when {
                state == null -> if (isState) View.GONE else View.VISIBLE
                child === state -> View.VISIBLE
                else -> View.GONE
            }
        }
        return this
    }
}
