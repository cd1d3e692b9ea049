/*
 * Shows four bill fragments in a ViewPager with four check tabs kept in sync. initData sets the
 * title text, fills the lazily created fragment list, attaches an adapter that reads the same
 * list, and then wires the listeners. Tab clicks and page swipes both go through updateTabState.
 * It checks exactly one tab and moves the pager only when it is not already on that page.
 * initFragments has to run before the adapter and the offscreen limit are set, because both read
 * the list size.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import com.zenbeto.mango.R
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.fragment.WqFragmentLazy
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import kotlinx.android.synthetic.main.activity_bill_category.*

class BillCategoryActivity : WqUmengActivity() {
    // Created on first use by getPagerAdapter and always read through it.
    private var pagerAdapter: TabPagerAdapter? = null
    // Created on first use by fragmentList; the same list instance backs both the tabs and the
    // adapter.
    private var fragments: MutableList<WqFragmentLazy>? = null
    // No handler is created, so onMessage has nothing to receive.
    override fun createHandler(): Handler? = null
    protected override fun onMessage(msg: Message) {}
    protected override fun getLayoutId(): Int = R.layout.activity_bill_category

    protected override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)
    protected override fun initData(savedInstanceState: Bundle?) {
        (this@BillCategoryActivity.contentView as TitleBackBtnCenterTvView).setCenterText("账户明细")
        // Must come before the next two lines, or the adapter count and page limit would both see
        // an empty list.
        this@BillCategoryActivity.initFragments()
        bill_category_vp.adapter = this@BillCategoryActivity.getPagerAdapter()
        // With four fragments this is 4, so every page stays attached and swiping back does not
        // rebuild it.
        bill_category_vp.offscreenPageLimit = this@BillCategoryActivity.fragmentList().size
        this@BillCategoryActivity.initListeners()
    }

    // Never returns null; the list is created on the first call and reused afterwards.
    private fun fragmentList(): MutableList<WqFragmentLazy> {
        if (this.fragments == null) {
            this.fragments = ArrayList()
        }

        return this.fragments!!
    }

    private fun getPagerAdapter(): TabPagerAdapter {
        if (this.pagerAdapter == null) {
            // Built once with the support fragment manager; later calls return the same adapter.
            this.pagerAdapter = this@BillCategoryActivity.TabPagerAdapter(this.getSupportFragmentManager())
        }

        return this.pagerAdapter!!
    }

    private fun initFragments() {
        // Insertion order fixes the page index: consume 0, recharge 1, gift balance 2, deposit 3.
        // That matches chk_1 through chk_4 in updateTabState.
        this.fragmentList().add(FragmentBillCategoryConsume().apply { setIsFirst(true) })
        this.fragmentList().add(FragmentBillCategoryRecharge())
        this.fragmentList().add(FragmentBillGiftBalance())
        this.fragmentList().add(FragmentBillCategoryDeposit())
    }

    private fun initListeners() {
        // Each tab passes its fixed page index into the shared sync method.
        bill_category_chk_1.setOnClickListener { view -> this@BillCategoryActivity.updateTabState(0) }
        bill_category_chk_2.setOnClickListener { view -> this@BillCategoryActivity.updateTabState(1) }
        bill_category_chk_3.setOnClickListener { view -> this@BillCategoryActivity.updateTabState(2) }
        bill_category_chk_4.setOnClickListener { view -> this@BillCategoryActivity.updateTabState(3) }
        bill_category_lin_check_balance.setOnClickListener { }
        bill_category_vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps the tabs in step with swipes; the pager is already on this position, so
            // updateTabState will not set it again.
            override fun onPageSelected(position: Int) {
                this@BillCategoryActivity.updateTabState(position)
            }

        })
    }

    // Indexes outside 0..3 match no branch and change nothing.
    private fun updateTabState(selectIndex: Int) {
        when (selectIndex) {
            0 -> {
                bill_category_chk_1.isChecked = true
                bill_category_chk_2.isChecked = false
                bill_category_chk_3.isChecked = false
                bill_category_chk_4.isChecked = false
                // The guard stops re-entry. For example, tab 3 clicked on page 0 sets currentItem
                // to 2, whose page-selected callback calls this method with 2 again, and that call
                // sees currentItem already 2.
                if (bill_category_vp.currentItem != 0) {
                    bill_category_vp.currentItem = 0
                }
            }
            1 -> {
                bill_category_chk_1.isChecked = false
                bill_category_chk_2.isChecked = true
                bill_category_chk_3.isChecked = false
                bill_category_chk_4.isChecked = false
                if (bill_category_vp.currentItem != 1) {
                    bill_category_vp.currentItem = 1
                }
            }
            2 -> {
                bill_category_chk_1.isChecked = false
                bill_category_chk_2.isChecked = false
                bill_category_chk_3.isChecked = true
                bill_category_chk_4.isChecked = false
                if (bill_category_vp.currentItem != 2) {
                    bill_category_vp.currentItem = 2
                }
            }
            3 -> {
                bill_category_chk_1.isChecked = false
                bill_category_chk_2.isChecked = false
                bill_category_chk_3.isChecked = false
                bill_category_chk_4.isChecked = true
                if (bill_category_vp.currentItem != 3) {
                    bill_category_vp.currentItem = 3
                }
            }
        }

    }

    // Serves fragments from the activity's list, so the page count follows the list size.
    private inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = this@BillCategoryActivity.fragmentList().size

        override fun getItem(position: Int): Fragment {
            var fg: Fragment? = null
            // A position past the end of the list falls through to the plain-fragment fallback
            // below.
            if (position < this@BillCategoryActivity.fragmentList().size) {
                fg = this@BillCategoryActivity.fragmentList()[position]
            }

            if (fg == null) {
                fg = Fragment::class.java.newInstance()
            }

            return fg!!
        }
    }
}
