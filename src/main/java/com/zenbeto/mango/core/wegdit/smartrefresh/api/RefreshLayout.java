package com.zenbeto.mango.core.wegdit.smartrefresh.api;

import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener;
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener;

/**
 * 刷新布局的操作接口，监听器回调时传入
 */
public interface RefreshLayout {

    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishRefresh(int delayed, boolean success);

    RefreshLayout finishLoadMore(int delayed);

    RefreshLayout finishLoadMore(int delayed, boolean success);

    /**
     * Starts a refresh after delayed ms as if pulled; false when one is already running.
     */
    boolean autoRefresh(int delayed);

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout setEnableAutoLoadMore(boolean enabled);

    RefreshLayout setNoMoreData(boolean noMoreData);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);
}
