package com.zenbeto.mango.activity.rent

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.bumptech.glide.Glide
import com.pelmebex.log.NumberUtils
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.app.bean.WqMarker
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.util.DialogUtils

open class DestinationDetailActivity : FragmentActivity() {

    /**
     * Builds a photo info window only for markers titled with the near-stock key. Every other
     * marker gets null here and from getInfoContents.
     */
    inner class DestinationInfoWindowAdapter : AMap.InfoWindowAdapter {
        override fun getInfoContents(p0: Marker?): View? {
            return null
        }

        override fun getInfoWindow(marker: Marker?): View? {
            marker?.let {
                if (it.title == null)
                    return null
                // Set for every marker with a title, even when no custom window follows.
                selectedMarker = it
                if (it.title == AppConstants.instance.getMarkerNearStockKey()) {
                    // A marker with no matching WqMarker in markersOf gets no window.
                    val list = markersOf.filter { m -> m.id == it.id }
                    if (list.isEmpty())
                        return null
                    val view = layoutInflater.inflate(R.layout.layout_destination_stop_photo, null, false)
                    val photo = list[0].extraMsg?.get("photo")
                    val ll = view.findViewById<View>(R.id.ll_photo) as LinearLayout
                    val ivPhoto = view.findViewById<View>(R.id.iv_stop_photo) as ImageView
                    val tv = view.findViewById<View>(R.id.tv_distance) as TextView
                    val tvNoPhoto = view.findViewById<View>(R.id.tv_no_photo) as TextView
                    if (photo == null || photo.isEmpty()) {
                        setViewVisible(ll, false)
                        setViewVisible(tvNoPhoto, true)
                    } else {
                        setViewVisible(ll, true)
                        setViewVisible(tvNoPhoto, false)
                        Glide.with(this@DestinationDetailActivity).load(photo).into(ivPhoto)
                        // The distance line is only filled when a photo exists.
                        tv.text = "距离约" + NumberUtils.formatNumber(walkDistance) + "米"
                    }
                    // Attached even without a photo. A null url makes the click do nothing.
                    ivPhoto.setOnClickListener(PhotoClickListener(photo, list))
                    return view
                }
            }
            return null
        }

        inner class PhotoClickListener(private val url: String?, private val list: List<WqMarker>) : View.OnClickListener {
            override fun onClick(v: View?) {
                if (url != null)
                    DialogUtils.instance.showScalePhotoDialog(url, this@DestinationDetailActivity)
            }
        }
    }

    /**
     * A function object that dismisses the dialog it was given.
     */
    private class DismissDialogAction(private val dialog: AlertDialog) : () -> Unit {
        override fun invoke() {
            dialog.dismiss()
        }
    }

}
