package com.zenbeto.mango.core.wegdit.smartrefresh;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbeto.mango.core.R;
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout;
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener;
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener;

/**
 * 下拉刷新、上拉加载更多的容器。
 * The one child from the layout is moved into a SwipeRefreshLayout, which draws the pull-down
 * spinner; load-more fires when the list inside is scrolled to its end (auto load-more) or pulled
 * up past it, and a footer line shows over the bottom edge while it runs.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int TIP_MILLIS = 1000;

    private final SwipeLayout swipe;
    private final TextView footer;
    private View scrollTarget;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean enableAutoLoadMore = true;
    private boolean noMoreData;
    private boolean loadingMore;

    private final Runnable hideFooter = new Runnable() {
        @Override
        public void run() {
            footer.setVisibility(GONE);
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeLayout(context);
        swipe.setColorSchemeResources(R.color.colorAccent);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notifyRefresh();
            }
        });
        footer = (TextView) LayoutInflater.from(context).inflate(R.layout.widget_refresh_footer, this, false);
        footer.setVisibility(GONE);
        addView(swipe, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(footer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content from the layout goes into the swipe layout, which fills this one.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != swipe && child != footer) {
                removeViewAt(i);
                swipe.addView(child, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            }
        }
        View target = findScrollTarget();
        if (target instanceof RecyclerView) {
            ((RecyclerView) target).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        loadMore(true);
                    }
                }
            });
        }
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        return finishRefresh(delayed, true);
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed, final boolean success) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
                if (!success) {
                    showTip("刷新失败");
                }
            }
        }, delayed);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        return finishLoadMore(delayed, true);
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed, final boolean success) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingMore = false;
                if (success) {
                    footer.setVisibility(GONE);
                } else {
                    showTip("加载失败");
                }
            }
        }, delayed);
        return this;
    }

    @Override
    public boolean autoRefresh(int delayed) {
        if (swipe.isRefreshing()) {
            return false;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!swipe.isRefreshing()) {
                    swipe.setRefreshing(true);
                    notifyRefresh();
                }
            }
        }, delayed);
        return true;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableAutoLoadMore(boolean enabled) {
        enableAutoLoadMore = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    private void notifyRefresh() {
        // A refresh reloads from the first page, so there may be more again.
        noMoreData = false;
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    /**
     * auto: reached by scrolling to the end rather than by pulling up past it.
     */
    private void loadMore(boolean auto) {
        if (!enableLoadMore || loadingMore || swipe.isRefreshing() || loadMoreListener == null
                || (auto && !enableAutoLoadMore)) {
            return;
        }
        if (noMoreData) {
            if (!auto && footer.getVisibility() != VISIBLE) {
                showTip("没有更多数据了");
            }
            return;
        }
        loadingMore = true;
        removeCallbacks(hideFooter);
        footer.setText("正在加载…");
        footer.setVisibility(VISIBLE);
        loadMoreListener.onLoadMore(this);
    }

    private void showTip(String tip) {
        footer.setText(tip);
        footer.setVisibility(VISIBLE);
        removeCallbacks(hideFooter);
        postDelayed(hideFooter, TIP_MILLIS);
    }

    /**
     * The first scrolling view inside the content: a list, scroll view or web page.
     */
    private View findScrollTarget() {
        if (scrollTarget == null && swipe.getChildCount() > 0) {
            scrollTarget = findScrollable(swipe);
        }
        return scrollTarget;
    }

    private static View findScrollable(View view) {
        if (view instanceof ScrollingView || view instanceof AbsListView
                || view instanceof ScrollView || view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private final class SwipeLayout extends SwipeRefreshLayout {

        SwipeLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // The list may sit deeper than the direct child (inside a LoadingLayout, say).
            View target = findScrollTarget();
            return target != null ? target.canScrollVertically(-1) : super.canChildScrollUp();
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            if (dyUnconsumed > 0) {
                loadMore(false);
            }
        }
    }
}
