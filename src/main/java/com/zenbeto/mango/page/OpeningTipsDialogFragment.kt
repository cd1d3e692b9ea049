package com.zenbeto.mango.page

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.requireView
import com.zenbeto.mango.core.fragment.DialogFragmentHandler
import com.zenbeto.mango.core.fragment.WqDialogFragment
import com.zenbeto.mango.core.wegdit.percentlayout.PercentRelativeLayout
import com.zenbeto.mango.service.network.impl.ConfigRepository

/**
 * Dialog paging through ConfigRepository.getUnreadNotifies(). The pager, arrows and indicator are wired
 * only after the fetch finishes, so until then the dialog shows no pages.
 */
class OpeningTipsDialogFragment : WqDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatDialog_Transparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.layout_fragment_introduce, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lp = dialog!!.window!!.attributes
        lp.windowAnimations = R.style.DialogFragmentAnim
        requireView().findViewById<TextView>(R.id.introduce_btn_login)
                .text = getString(R.string.i_know)
        // Unlike MainTipFragment, this one closes on back press or an outside touch.
        isCancelable = true
        // If the fetch fails, onError does nothing, so the pager never gets an adapter.
        loadNotifies()
    }

    private fun setupListeners() {
            requireView().findViewById<PercentRelativeLayout>(R.id.introduce_root)
                    .setOnClickListener{
                        dismissAllowingStateLoss()
                    }
            requireView().findViewById<ViewPager>(R.id.introduce_vp)
                    .addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                        override fun onPageScrollStateChanged(state: Int) {
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }

                        // Hides the left arrow on the first page and the right arrow on the last.
                        // This assumes unreadNotifies still has the size the adapter reported.
                        override fun onPageSelected(position: Int) {
                            if (position == 0) {
                                requireView().findViewById<ImageView>(R.id.introduce_img_left).visibility = View.INVISIBLE
                            } else {
                                requireView().findViewById<ImageView>(R.id.introduce_img_left).visibility = View.VISIBLE
                            }
                            if (position == ConfigRepository.getUnreadNotifies().size - 1) {
                                requireView().findViewById<ImageView>(R.id.introduce_img_right).visibility = View.INVISIBLE
                            } else {
                                requireView().findViewById<ImageView>(R.id.introduce_img_right).visibility = View.VISIBLE
                            }
                        }
                    })
            requireView().findViewById<ImageView>(R.id.introduce_img_left)
                    .setOnClickListener{
                        // ViewPager clamps the index, so tapping on the first or last page does
                        // not leave the range.
                        requireView().findViewById<ViewPager>(R.id.introduce_vp).currentItem = requireView().findViewById<ViewPager>(R.id.introduce_vp).currentItem - 1
                    }
            requireView().findViewById<ImageView>(R.id.introduce_img_right)
                    .setOnClickListener{
                        requireView().findViewById<ViewPager>(R.id.introduce_vp).currentItem = requireView().findViewById<ViewPager>(R.id.introduce_vp).currentItem + 1
                    }
            requireView().findViewById<TextView>(R.id.introduce_btn_login)
                    .setOnClickListener{
                        dismissAllowingStateLoss()
                    }
            // One dot per notify. Dot i must match page i because onPageSelected looks it up by
            // position.
            for (i in ConfigRepository.getUnreadNotifies().indices) {
                requireView().findViewById<LinearLayout>(R.id.introduce_lin_indicator)
                        .addView((context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                                as LayoutInflater)
                                .inflate(R.layout.layout_indicator_introduce,
                                requireView().findViewById<LinearLayout>(R.id.introduce_lin_indicator), false))
            }
            requireView().findViewById<ViewPager>(R.id.introduce_vp)
                    .addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }

                        // Moves the marker to the selected dot's left edge. child.left is only
                        // meaningful once the dots have been laid out.
                        override fun onPageSelected(position: Int) {
                            val child = requireView().findViewById<LinearLayout>(R.id.introduce_lin_indicator)
                                    .getChildAt(position)
                            val x = child.left
                            val imageView = requireView().findViewById<View>(R.id.introduce_tv_indicator)
                            val params = imageView.layoutParams as RelativeLayout.LayoutParams
                            params.leftMargin = x
                            requireView().findViewById<View>(R.id.introduce_tv_indicator)
                                    .layoutParams = params
                        }
                    })
            // With a single notify there is nothing to page to, so the arrows and the indicator
            // row are hidden.
            if (ConfigRepository.getUnreadNotifies().size == 1) {
                requireView().findViewById<ImageView>(R.id.introduce_img_left).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.introduce_img_right).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.introduce_rel_indicator).visibility = View.GONE
            }
    }

    private fun loadNotifies() {
        ConfigRepository
                .fetchNotifies(object : com.zenbeto.mango.core.service.network.callback.Callback{
                    override fun onFinish() {
                        // Message 0 is the only one handleMessage acts on; it builds the pager
                        // once the data is in.
                        sendMessage(0)
                    }

                    override fun onError(reason: String, code: Int) {
                    }
                })
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog!!
        dialog.window!!.setLayout((1 * ViewGroup.LayoutParams.MATCH_PARENT),
                ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        Glide.get(context!!).clearMemory()
    }

    override fun createHandler(): Handler {
        return DialogFragmentHandler(this)
    }

    override fun handleMessage(msg: Message) {
        if (msg.what == 0) {
            // The adapter is set before setupListeners so the page count and the dot count both
            // come from the freshly fetched list.
            requireView().findViewById<ViewPager>(R.id.introduce_vp).adapter =
                    IntroPagerAdapter(childFragmentManager)
            setupListeners()
        }
    }

    private inner class IntroPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * A position past the list gets empty arguments, which makes NotifyFragment show a blank
         * Notify.
         */
        override fun getItem(position: Int): Fragment? {
            val notifyFragment = NotifyFragment()
            val args = Bundle()
            if (position < ConfigRepository.getUnreadNotifies().size) {
                args.putString("notify", Gson().toJson(ConfigRepository.getUnreadNotifies()[position]))
            }
            notifyFragment.arguments = args
            return notifyFragment
        }

        override fun getCount(): Int {
            // The page count follows unreadNotifies live, so changing that list after this point
            // changes what the pager reports.
            return ConfigRepository.getUnreadNotifies().size
        }
    }
}
