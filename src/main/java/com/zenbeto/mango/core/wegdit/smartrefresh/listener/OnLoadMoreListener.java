package com.zenbeto.mango.core.wegdit.smartrefresh.listener;

import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout;

/**
 * 上拉加载更多监听
 */
public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
