package com.zenbeto.mango.core.wegdit.smartrefresh.listener;

import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout;

/**
 * 下拉刷新监听
 */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
