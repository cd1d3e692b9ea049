/*
 * Lets the user pick a destination, either from up to three saved recent picks or from AMap input
 * tips fetched as they type. The saved picks come from SharedPrefListCache when the screen opens.
 * They are shown with an extra placeholder row that carries the clear-history button. Typing
 * switches the screen out of history mode for good, so later picks are saved to history before
 * use. When launched with "from" equal to "detail", a pick is returned as result 505 with
 * "destination" and "name". Otherwise a pick opens DestinationDetailActivity, and the screen then
 * closes.
 */
package com.zenbeto.mango.activity.rent

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.zenbeto.mango.R
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.ui.list.AutoRecycleView
import com.zenbeto.mango.core.util.AnimHelper
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.util.SharedPrefListCache
import org.jetbrains.anko.startActivity

/**
 * Receives its own tip results through Inputtips.InputtipsListener, registered in
 * requestInputTips.
 */
class DestinationActivity : Activity(), Inputtips.InputtipsListener {

    /**
     * Rebuilt from scratch on every successful tip callback, so it only ever holds the latest
     * query's results.
     */
    private var searchResults: ArrayList<HistoryEntry> = ArrayList()
    /**
     * Preference key under which the recent-picks list is stored and cleared.
     */
    private val historyKey: String = "sp_history"
    /**
     * Recent picks. The click handler caps them at three: with three entries the last one is
     * dropped and the new pick goes to the front, while with fewer the pick is appended to the
     * end.
     */
    private var history: ArrayList<HistoryEntry> = ArrayList()
    /**
     * True until the first text edit; it decides both which click branch runs and whether the
     * clear button is bound.
     */
    private var historyMode = true
    /**
     * The list shown in history mode: every saved entry followed by one placeholder row.
     */
    private var displayList: ArrayList<HistoryEntry> = ArrayList()
    /**
     * "detail" means hand the pick back as a result; any other value, including a missing extra,
     * means launch the detail screen.
     */
    private var from = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard closed when the screen opens, so the history list is not covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_destination)
        animateLayout(true)
        initListeners()
        from = intent.getStringExtra("from") ?: ""
        // Loads the saved picks; the list stays empty if nothing was stored.
        val list = SharedPrefListCache.instance.getObjectList(historyKey, HistoryEntry::class.java)
        history.addAll(list)
        if (history.size > 0) {
            displayList.addAll(history)
            // The placeholder's index always equals history.size, which onBind uses to show the
            // clear button and to ignore taps on that row. For example, two saved entries give
            // rows 0 and 1 as picks and row 2 as the clear row.
            displayList.add(HistoryEntry("", "", LatLng(0.0, 0.0)))
            // With no saved history nothing is bound, and the list stays empty until the first
            // search result.
            findViewById<AutoRecycleView>(R.id.auto).setData(displayList)
        }
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.back).setOnClickListener {
            // The screen only finishes after the slide-out animation ends.
            animateLayout(false) {
                finish()
            }
        }
        findViewById<AutoRecycleView>(R.id.auto).setAutoListener(object : AutoListenerAdapter() {
            override fun onBind(holder: RecyclerViewHolder, item: Any, i: Int) {
                val entry = item as HistoryEntry
                holder
                        .setText(R.id.name, entry.name)
                        .setText(R.id.address, entry.district)
                        .setOnClickListener(R.id.item_root) {
                            if (historyMode) {
                                // Taps on the placeholder row do nothing.
                                if (i == history.size) return@setOnClickListener
                                if (from == "detail") {
                                    intent.putExtra("destination", entry.latLng)
                                    intent.putExtra("name", entry.name)
                                    // 505 is the result code that DestinationDetailActivity checks
                                    // for request 888, where it reads "destination" and "name".
                                    setResult(505, intent)
                                } else {
                                    // Forwards the "data" extra this screen was started with,
                                    // together with the chosen place.
                                    startActivity<DestinationDetailActivity>(
                                            "data" to intent.getSerializableExtra("data"),
                                            "destination" to entry.latLng,
                                            "name" to entry.name,
                                            "from" to "main")
                                }
                                finish()
                            } else {
                                // Search-mode picks are stored first. For example, history [A, B,
                                // C] plus pick D becomes [D, A, B], while [A] plus D becomes [A,
                                // D].
                                if (history.size == 3) {
                                    history.removeAt(2)
                                    history.add(0, HistoryEntry(entry.name, entry.district, entry.latLng))
                                    SharedPrefListCache.instance.saveList(historyKey, history)
                                } else {
                                    history.add(HistoryEntry(entry.name, entry.district, entry.latLng))
                                    SharedPrefListCache.instance.saveList(historyKey, history)
                                }
                                if (from == "detail") {
                                    intent.putExtra("destination", entry.latLng)
                                    intent.putExtra("name", entry.name)
                                    setResult(505, intent)
                                } else {
                                    startActivity<DestinationDetailActivity>(
                                            "data" to intent.getSerializableExtra("data"),
                                            "destination" to entry.latLng,
                                            "name" to entry.name,
                                            "from" to "main")
                                }
                                finish()
                            }
                        }
                // Only the placeholder row in history mode shows the clear button; every other row
                // hides it, because rows are recycled.
                if (i == history.size && historyMode) {
                    holder.setVisibility(R.id.clear, View.VISIBLE)
                            .setOnClickListener(R.id.clear) {
                                // Clears both the in-memory list and the stored key, then shows an
                                // empty list.
                                val list = mutableListOf<HistoryEntry>()
                                history.clear()
                                SharedPrefListCache.instance.remove(historyKey)
                                findViewById<AutoRecycleView>(R.id.auto).setData(list)
                            }
                } else
                    holder.setVisibility(R.id.clear, View.GONE)
            }
        })
        findViewById<ImageView>(R.id.cancel).setOnClickListener {
            // Emptying the field triggers afterTextChanged, which hides the cancel icon again.
            findViewById<EditText>(R.id.et_destination).setText("")
        }
        findViewById<EditText>(R.id.et_destination).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit, even deleting all text, leaves history mode for the rest of this
                // screen.
                historyMode = false
                // Only non-blank trimmed text sends a tip request, and every such change sends a
                // new one.
                if (findViewById<EditText>(R.id.et_destination).text.toString().trim().length > 0) {
                    requestInputTips(findViewById<EditText>(R.id.et_destination).text.toString().trim())
                    findViewById<ImageView>(R.id.cancel).visibility = View.VISIBLE
                } else
                    findViewById<ImageView>(R.id.cancel).visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * onEnd is only called when hiding, after the bottom list's slide-out finishes and both views
     * are gone.
     */
    private fun animateLayout(show: Boolean, onEnd: () -> Any = {}) {
        if (show) {
            findViewById<RelativeLayout>(R.id.top).startAnimation(AnimHelper.slideInFromTop())
            findViewById<AutoRecycleView>(R.id.auto).startAnimation(AnimHelper.slideInFromBottom())
        } else {
            findViewById<RelativeLayout>(R.id.top).startAnimation(AnimHelper.slideOutUp())
            hideKeyboard()

            findViewById<AutoRecycleView>(R.id.auto).startAnimation(AnimHelper.slideOutDown {
                findViewById<RelativeLayout>(R.id.top).visibility = View.GONE
                findViewById<AutoRecycleView>(R.id.auto).visibility = View.GONE
                onEnd()
            })
            // Disables the window transition so that only the slide animations are seen.
            overridePendingTransition(0, 0)
        }
    }

    private fun requestInputTips(keyword : String){
        var query : InputtipsQuery?

        if(UserSession.instance.getCityName().isNotEmpty()){
            query = InputtipsQuery(keyword,UserSession.instance.getCityName())
        }else{
            query = InputtipsQuery(keyword,null)
        }

        // Results are restricted to the city only when the session knows a city name; otherwise
        // the search is nationwide.
        query.cityLimit = UserSession.instance.getCityName().isNotEmpty()
        var inputTips = Inputtips(this,query)
        inputTips.setInputtipsListener(this)
        // Asynchronous; results arrive in onGetInputtips.
        inputTips.requestInputtipsAsyn()
    }

    /**
     * 1000 is the success code; any other code shows the same not-found toast.
     */
    override fun onGetInputtips(poi: MutableList<Tip>?, p1: Int) {
        if (p1 == 1000) {// 正确返回
            searchResults.clear()
            poi?.forEach {
                val name = it.name
                val address = it.district
                // Tips without a point have no coordinate to navigate to, so they are left out of
                // the results.
                if (it.point == null) return@forEach
                val lat = LatLng(it.point.latitude, it.point.longitude)
                searchResults.add(HistoryEntry(name, address, lat))
            }
            // When nothing usable came back, the previous list stays on screen and only a toast is
            // shown.
            if (searchResults.isNotEmpty()) {
                findViewById<AutoRecycleView>(R.id.auto).setData(searchResults)
            } else {
                val toast = Toast.makeText(this, "未找到相关地址", Toast.LENGTH_SHORT)
                toast.show()
            }
        } else {
            val toast = Toast.makeText(this, "未找到相关地址", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun onBackPressed() {
        animateLayout(false) {
            finish()
        }
    }

    private fun hideKeyboard() {
        // peekDecorView returns null while no decor view exists, and then there is no window token
        // to hide the keyboard from.
        val v = window.peekDecorView();
        if (null != v) {
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager;
            imm.hideSoftInputFromWindow(v.windowToken, 0);
        }
    }

    /**
     * Stored by SharedPrefListCache and bound to the rows. latLng has no default, so every entry
     * needs a coordinate; the placeholder uses 0,0.
     */
    data class HistoryEntry(var name: String = "",
                            var district: String = "",
                            var latLng: LatLng)
}
