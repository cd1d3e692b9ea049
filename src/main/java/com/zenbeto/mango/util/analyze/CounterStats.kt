/*
 * Holds mutable counters and keeps the latest recorded value along with how many times one was
 * recorded.
 */
package com.zenbeto.mango.util.analyze

class CounterStats {
    private var lastValue = 0
    private var updateCount = 0

    var showCount: Int = 0
    var pageCount: Int = 0
    var userCount: Int = 0
    var clickCount: Int = 0

    fun recordValue(value: Int) {
        lastValue = value
        updateCount++
    }
}
