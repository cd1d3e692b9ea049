package com.zenbeto.mango.core.wegdit.trade.view.kview

import com.zenbeto.mango.core.time.formatMillis
import com.zenbeto.mango.core.time.parseGmtMillis
import java.io.Serializable

class Quote : Serializable {
    var time: Long = 0
    /**
     * showTime prints as null until formatShowTime has run, and the four moving averages are not
     * printed.
     */
    override fun toString(): String {
        return ("Quotes{" +
                "t=" + time +
                ", o=" + open +
                ", h=" + high +
                ", l=" + low +
                ", c=" + close +
                ", e=" + amount +
                ", vol=" + volume +
                ", showTime='" + showTime + '\'' +
                ", floatX=" + floatX +
                ", floatY=" + floatY)
    }

    var open: Double = 0.toDouble()

    var high: Double =  0.toDouble()

    var low: Double =  0.toDouble()

    var close: Double =  0.toDouble()
    var amount: Long = 0

    var volume: Double  = 0.toDouble()

    var ma5: Double =  0.toDouble()

    var ma10: Double = 0.toDouble()

    var ma20: Double = 0.toDouble()

    var ma30: Double = 0.toDouble()

    private var showTime: String? = null
    var floatX: Float =  0.toFloat()
    var floatY: Float = 0.toFloat()
    /**
     * Recomputes showTime from time on every call and keeps it, so toString shows the text from
     * the last call.
     */
    fun formatShowTime(): String? {
        showTime = formatMillis(time)
        return showTime
    }

    @JvmOverloads
    constructor(o: Double, h: Double, l: Double, c: Double, t: Long, e: Long = -1, vol: Double = -1.0) {
        this.open = o
        this.high = h
        this.low = l
        this.close = c
        this.time = t
        this.amount = e
        this.volume = vol
    }

    constructor(o: String, h: String, l: String, c: String, t: String) : this(
        o.toDouble(),
        h.toDouble(),
        l.toDouble(),
        c.toDouble(),
        parseGmtMillis(t)
    )
}
