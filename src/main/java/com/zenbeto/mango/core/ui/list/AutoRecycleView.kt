/*
 * A FrameLayout that inflates a pull-to-refresh wrapper, a RecyclerView and an empty/error panel,
 * and drives them from one shared data list. Construction reads the XML attributes first, then
 * inflates and wires the views. The adapter is built on demand from the item layout and forwards
 * each bind to the listener. The owner pushes results in through setData, addData or showError,
 * each of which stops the refresh spinner. A scroll listener calls onLoadMore when the user stops
 * at the last item.
 */
package com.zenbeto.mango.core.ui.list

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zenbeto.mango.core.R
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import kotlinx.android.synthetic.main.auto_recycleview.view.*

/**
 * 支持自动加载、下拉刷新的RecycleView封装
 */

class AutoRecycleView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Typed as AutoListenerAdapter, so callers must subclass it rather than implement AutoListener
    // directly.
    private var listener: AutoListenerAdapter? = null
    // The adapter holds this same list by reference, so after changing it directly, call
    // notifyDataChanged.
    val data = mutableListOf<Any>()
    private var layoutRes: Int? = null
    private var adapter: BaseRecyclerAdapter<Any>? = null
    private var loadEnable = false //是否自动进行加载更多
    private var refreshEnable = true
    private var showErrorEnable = true
    private var defaultText: String = ""
    // 0 is vertical linear, 1 is horizontal linear, 2 is horizontal staggered grid and 3 is
    // vertical staggered grid; any other value leaves the layout manager unchanged.
    private var layoutManagerType = 0
    private var gridSpan = 0
    // When true, vertical scrolling is turned off and no load-more listener is attached, so
    // onLoadMore never fires.
    private var scrollLayout = false
    private var scrollListener: RecyclerView.OnScrollListener? = null

    // Built lazily from layoutRes and cached; setLayout clears the cache so the next call rebuilds
    // it with the new item layout.
    private fun getAdapter(): BaseRecyclerAdapter<Any> {
        if (adapter == null) {
            adapter = object : BaseRecyclerAdapter<Any>(data, layoutRes!!) {
                override fun convert(holder: RecyclerViewHolder, bean: Any, pos: Int) {
                    listener?.onBind(holder, bean, pos)
                }
            }
        }
        return adapter!!
    }

    // Appends a page; an empty page only shows a short "no more data" toast and leaves the list as
    // it is.
    fun addData(data: List<Any>) {
        refresh.isRefreshing = false
        if (data.isEmpty()) {
            Toast.makeText(context, "没有更多数据了", Toast.LENGTH_SHORT).show()
        } else {
            this.data.addAll(data)
            getAdapter().notifyDataSetChanged()
        }
    }

    fun setData(data: List<Any>) {
        refresh.isRefreshing = false
        this.data.clear()
        // If the result is empty but showErrorEnable is false, the else branch runs, so the list
        // is cleared with no empty panel shown.
        if (data.isEmpty() && showErrorEnable) {
            error_tv.text = "暂无数据"
            listener?.onEmpty(error_tv, error_img)
            ll_empty.visibility = View.VISIBLE
        } else {
            ll_empty.visibility = View.GONE
            this.data.addAll(data)
        }
        // Runs in both branches so that cleared rows also disappear.
        getAdapter().notifyDataSetChanged()
    }

    fun notifyDataChanged() {
        getAdapter().notifyDataSetChanged()
    }

    // For example, error "timeout" shows the failure prefix followed by ",timeout"; an empty error
    // shows the prefix alone. Each call replaces the previous click handler, and the data is left
    // untouched.
    fun showError(error: String = "", click: () -> Unit = {}) {
        refresh.isRefreshing = false
        ll_empty.visibility = View.VISIBLE
        error_tv.text = "加载失败" + if (error.isEmpty()) "" else ",$error"
        error_tv.setOnClickListener { click() }
    }

    fun setRefresh(isRefresh: Boolean) {
        this.refreshEnable = isRefresh
        refresh.isEnabled = refreshEnable
    }

    fun setAutoListener(listener: AutoListenerAdapter) {
        this.listener = listener
    }

    fun setLoadEnable(loadEnable: Boolean) {
        this.loadEnable = loadEnable
    }

    fun setRefreshing(isRefresh: Boolean) {
        if (recycle == null) return
        refresh.isRefreshing = isRefresh
    }

    // Clears the cached adapter and rebuilds the views, which also reattaches the layout manager
    // and scroll listener.
    fun setLayout(resLayout: Int) {
        this.layoutRes = resLayout
        adapter = null
        setupViews()
    }

    private fun initView() {
        inflate(context, R.layout.auto_recycleview, this)
        setupViews()
    }

    @SuppressLint("ResourceAsColor")
    private fun setupViews() {
        // Each manager overrides canScrollVertically to report false when scrollLayout is set, so
        // an enclosing scrolling parent handles the gestures.
        when (layoutManagerType) {
            0 ->
                recycle.layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
                    override fun canScrollVertically(): Boolean {
                        return if (scrollLayout) false else super.canScrollVertically()
                    }
                }
            1 -> recycle.layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
                override fun canScrollVertically(): Boolean {
                    return if (scrollLayout) false else super.canScrollVertically()
                }
            }
            2 -> recycle.layoutManager = object : StaggeredGridLayoutManager(
                    gridSpan, StaggeredGridLayoutManager.HORIZONTAL
            ) {
                override fun canScrollVertically(): Boolean {
                    return if (scrollLayout) false else super.canScrollVertically()
                }
            }
            3 -> recycle.layoutManager =
                    object : StaggeredGridLayoutManager(gridSpan, StaggeredGridLayoutManager.VERTICAL) {
                        override fun canScrollVertically(): Boolean {
                            return if (scrollLayout) false else super.canScrollVertically()
                        }
                    }
        }
        recycle.adapter = getAdapter()
        refresh.isEnabled = refreshEnable
        refresh.setColorSchemeResources(R.color.colorPrimaryEnd)
        // The spinner stays on until the owner calls setData, addData or showError.
        refresh.setOnRefreshListener {
            listener?.onRefresh()
        }
        defaultText?.let {
            error_tv.text = it
        }
        if (scrollLayout) {
            recycle.isNestedScrollingEnabled = false
            recycle.setHasFixedSize(true)
        } else {
            // Removes the earlier listener so that repeated setupViews calls from setLayout do not
            // stack listeners that would each call onLoadMore.
            scrollListener?.let { recycle.removeOnScrollListener(it) }
            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    val lm = recyclerView.layoutManager
                    val totalItemCount = getAdapter().itemCount
                    // A staggered grid reports one last position per span, so the fold takes the
                    // largest, starting at -1; spans reporting [7, 9] give 9.
                    val lastVisibleItem = if (lm is StaggeredGridLayoutManager)
                        lm.findLastVisibleItemPositions(null).fold(-1) { a, b -> Math.max(a, b) }
                    else (lm as LinearLayoutManager).findLastVisibleItemPosition()
                    // This is the number of attached item views, which is roughly those on screen.
                    val visibleItemCount = recyclerView.childCount

                    // Fires only when the list overflows the screen, scrolling has settled on the
                    // last item and loading is enabled. With 20 items, 8 children and last visible
                    // 19 it fires; with 5 items all on screen, 5 < 5 fails.
                    if (visibleItemCount < data.size &&
                            newState == RecyclerView.SCROLL_STATE_IDLE &&
                            lastVisibleItem == totalItemCount - 1 &&
                            visibleItemCount > 0 &&
                            loadEnable &&
                            data.size > 0
                    ) {
                        // Shows the spinner during the load; addData turns it off again.
                        refresh.isRefreshing = true
                        listener?.onLoadMore()
                    }
                }
            }
            recycle.addOnScrollListener(scrollListener!!)
        }
    }

    private fun loadAttributes(attrs: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.AutoRecycleView)

        layoutManagerType = ta.getInt(R.styleable.AutoRecycleView_LayoutManager, 0)
        layoutRes = ta.getResourceId(R.styleable.AutoRecycleView_item_layout, 0)
        loadEnable = ta.getBoolean(R.styleable.AutoRecycleView_loadEnable, false)
        refreshEnable = ta.getBoolean(R.styleable.AutoRecycleView_refreshEnable, true)
        showErrorEnable = ta.getBoolean(R.styleable.AutoRecycleView_showError, true)
        layoutManagerType = ta.getInt(R.styleable.AutoRecycleView_LayoutManager, 0)
        // Defaults to one span when the attribute is absent.
        gridSpan = ta.getInt(R.styleable.AutoRecycleView_gridItem, 1)
        scrollLayout = ta.getBoolean(R.styleable.AutoRecycleView_isScrollLayout, false)
        // Any exception while reading the string leaves defaultText at its initial value.
        try {
            defaultText = ta.getString(R.styleable.AutoRecycleView_default_text)
        } catch (e: Exception) {
        }


        ta.recycle()
    }

    // The attributes must be loaded before initView, because setupViews reads them.
    init {
        loadAttributes(attrs)
        initView()
    }

}
