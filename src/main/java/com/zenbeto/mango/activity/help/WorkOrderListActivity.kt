/*
 * Shows a paged list of work orders in a pull-to-refresh RecyclerView, with a loading layout that
 * switches between content, empty and error states. The refresh and load-more listeners call
 * refreshWorkOrders and loadNextPage. Their network callbacks post numbered messages to the
 * activity handler, and onMessage then updates the refresh layout, the loading layout and the
 * adapter. The adapter receives the list from getWorkOrders once, when it is first built, and
 * onMessage calls notifyDataSetChanged after each successful load.
 */
package com.zenbeto.mango.activity.help

import android.os.Bundle
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.WorkOrderListApi
import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.impl.WorkOrderList

class WorkOrderListActivity : WqUmengActivity() {

	/**
	 * Read only through getService, which creates it on first use, apart from onDestroy, which
	 * clears it.
	 */
	private var workOrderService: WorkOrderListApi? = null
	/**
	 * Built on first use by getWorkOrderAdapter and cleared in onDestroy.
	 */
	private var adapter: WorkOrderAdapter? = null

	override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

	override fun createHandler(): ActivityHandler<WorkOrderListActivity> = ActivityHandler(this)

	/**
	 * Messages arrive from the network callbacks below: 0 and 1 come from refreshWorkOrders, 2 and 3
	 * from loadNextPage. Each message carries its reason under the "msg" key.
	 */
	override fun onMessage(msg: Message) {
		// 0/1: refresh succeeded/failed, 2/3: load more succeeded/failed
		when (msg.what) {
			0 -> {
				// Load-more is enabled only once at least one page exists. No-more-data is set
				// when the total is below the page limit: with a limit of 20, a total of 12 marks
				// the end, while a total of 20 allows another request.
				findViewById<SmartRefreshLayout>(R.id.feedback_refresh)
					.finishRefresh(0)
					.setEnableLoadMore(getService().getWorkOrderPage() > 0)
					.setEnableAutoLoadMore(true)
					.setNoMoreData(getService().getWorkOrderTotal() < AppConfig.instance.pageLimit)
				// A successful refresh that leaves the page count at 0 returned nothing, so the
				// empty state is shown instead of the list.
				if (getService().getWorkOrderPage() > 0) {
					findViewById<LoadingLayout>(R.id.feedback_loading).showContent()
				} else {
					findViewById<LoadingLayout>(R.id.feedback_loading).showEmpty()
				}
				getWorkOrderAdapter().notifyDataSetChanged()
			}
			1 -> {
				// After a failed refresh, load-more is switched off. If pages were already loaded,
				// the list stays and only a toast appears; otherwise the error state replaces it,
				// and its text asks the user to pull down to retry.
				findViewById<SmartRefreshLayout>(R.id.feedback_refresh).finishRefresh(0, false).setEnableLoadMore(false)
				if (getService().getWorkOrderPage() > 0) {
					toast(this, "获取失败，${msg.data.getString("msg").extractCode()}")
				} else {
					findViewById<LoadingLayout>(R.id.feedback_loading).showError().setErrorText("加载失败，${msg.data.getString("msg").extractCode()}，下拉重试")
				}
			}
			2 -> {
				// Same handling as a successful refresh, except that it finishes the load-more
				// animation instead.
				findViewById<SmartRefreshLayout>(R.id.feedback_refresh)
					.finishLoadMore(0)
					.setEnableLoadMore(getService().getWorkOrderPage() > 0)
					.setEnableAutoLoadMore(true)
					.setNoMoreData(getService().getWorkOrderTotal() < AppConfig.instance.pageLimit)
				if (getService().getWorkOrderPage() > 0) {
					findViewById<LoadingLayout>(R.id.feedback_loading).showContent()
				} else {
					findViewById<LoadingLayout>(R.id.feedback_loading).showEmpty()
				}
				getWorkOrderAdapter().notifyDataSetChanged()
			}
			3 -> {
				// A failed page load leaves the list and the load-more settings as they were, so
				// the user can try again.
				findViewById<SmartRefreshLayout>(R.id.feedback_refresh).finishLoadMore(0, false)
				toast(this, "获取失败，${msg.data.getString("msg").extractCode()}")
			}
		}
	}

	override fun initData(bundle: Bundle?) {
		(contentView as TitleBackBtnCenterTvView).setCenterText("历史反馈")
		findViewById<RecyclerView>(R.id.feedback_list).layoutManager = LinearLayoutManager(this)
		findViewById<RecyclerView>(R.id.feedback_list).adapter = getWorkOrderAdapter()
		findViewById<LoadingLayout>(R.id.feedback_loading)
			.setEmptyText("暂无反馈")
			.setEmptyImage(R.drawable.no_work_order)
			.showEmpty()
		// Load-more stays off until a refresh succeeds. autoRefresh(0) triggers the first
		// refreshWorkOrders through the refresh listener.
		findViewById<SmartRefreshLayout>(R.id.feedback_refresh)
			.setEnableLoadMore(false)
			.setOnRefreshListener(object : OnRefreshListener {
				override fun onRefresh(refreshLayout: RefreshLayout) {
					refreshWorkOrders()
				}
			})
			.setOnLoadMoreListener(object : OnLoadMoreListener {
				override fun onLoadMore(refreshLayout: RefreshLayout) {
					// The service's current status value is passed as the query for the next page.
					loadNextPage(getService().getWorkOrderStatus())
				}
			})
			.autoRefresh(0)
	}

	private fun refreshWorkOrders() {
		// onFinish posts message 0. handleError posts message 1 with the reason, which onMessage
		// reads back under "msg".
		getService().fetchWorkOrders(object : SessionErrorHandler() {
			override fun onFinish() {
				sendEmptyMessage(0)
			}

			override fun handleError(reason: String, code: Int) {
				sendMessage(1, reason)
			}
		})
	}

	private fun loadNextPage(query: String) {
		// Same pattern as refreshWorkOrders, but posts 2 on finish and 3 on error.
		getService().requestWorkOrders(object : SessionErrorHandler() {
			override fun onFinish() {
				sendEmptyMessage(2)
			}

			override fun handleError(reason: String, code: Int) {
				sendMessage(3, reason)
			}
		}, query)
	}

	override fun getLayoutId(): Int = R.layout.activity_workorder_list

	override fun onDestroy() {
		super.onDestroy()
		// This runs through getService, so it creates a service just to close it if none existed
		// yet.
		NetworkUtils.closeFields(getService())
		// Clearing both references makes any later getService or getWorkOrderAdapter build fresh
		// instances.
		workOrderService = null
		adapter = null
	}

	/**
	 * Creates a WorkOrderList the first time it is called, and again after onDestroy has cleared
	 * the field.
	 */
	private fun getService(): WorkOrderListApi {
		if (workOrderService == null) {
			workOrderService = WorkOrderList()
		}
		return workOrderService!!
	}

	private fun getWorkOrderAdapter(): WorkOrderAdapter {
		if (adapter == null) {
			// The adapter keeps the list it receives here, so later loads are only shown through
			// notifyDataSetChanged.
			adapter = WorkOrderAdapter(getService().getWorkOrders(), R.layout.item_feedback)
		}
		return adapter!!
	}

	private inner class WorkOrderAdapter(ds: List<WorkOrder>, layout: Int) : BaseRecyclerAdapter<WorkOrder>(ds, layout) {
		override fun convert(holder: RecyclerViewHolder, item: WorkOrder?, position: Int) {
			// A null item is treated as an error rather than drawn as a blank row.
			if (item == null) {
				throw NullPointerException()
			}
			// Only values 0 to 11 are looked up in the type map; for example, -1 or 12 shows the
			// fallback title.
			if (item.summarize < 0 || 11 < item.summarize) {
				holder.setText(R.id.item_feedback_tv_title, "无类型")
			} else {
				holder.setText(R.id.item_feedback_tv_title, getENUMStr(Constants.OP_WORK_ORDER_TYPE_MAP2, item.summarize))
			}
			// The time text is formatted from createdAt, and the state label is chosen by
			// processed.
			holder.setText(R.id.item_feedback_tv_time, DateUtils.formatDate(item.createdAt.extractCode()))
				.setText(R.id.item_feedback_tv_state, if (item.processed) "已完成" else "处理中")
				.setOnClickListener(R.id.item_feedback_list_root, object : View.OnClickListener {
					override fun onClick(v: View) {
						// The detail page is opened by route name, with the item's id as the
						// workOrderId parameter.
						openPage(this@WorkOrderListActivity, "WorkOrderDetailActivity?workOrderId=${item._id.extractCode()}")
					}
				})
			// The state colour follows the same processed flag as the state label set above, so
			// the two always agree.
			holder.findViewById<TextView>(R.id.item_feedback_tv_state).setTextColor(
				if (item.processed)
					ContextCompat.getColor(this@WorkOrderListActivity, R.color.color_666666)
				else
					ContextCompat.getColor(this@WorkOrderListActivity, R.color.color_fd4d00)
			)
		}
	}
}
