package com.zenbeto.mango.core.wegdit.adapter

/**
 * The same adapter under the name PermissionListActivity uses.
 */
typealias RecyclerBaseAdapter<T> = BaseRecyclerAdapter<T>
